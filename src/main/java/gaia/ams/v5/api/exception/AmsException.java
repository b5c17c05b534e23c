package gaia.ams.v5.api.exception;

import gaia.ams.v5.api.statics.Status;
import lombok.Getter;

/**
 * A business failure whose status goes back to the caller.
 */
@Getter
public class AmsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public AmsException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public AmsException(Status status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}
}
