/*
 * Base for components that hold one fixed AmsContext and reach shared service state only through
 * it.
 */
package gaia.ams.v5;

import com.nhb.common.Loggable;

public abstract class AmsExecutor implements Loggable {

	private final AmsContext context;

	protected AmsExecutor(AmsContext context) {
		this.context = context;
	}

	protected AmsContext getContext() {
		return this.context;
	}
}
