/*
 * Stand-in for the nhb common library's Loggable (not served by any registry): an slf4j logger
 * named after the implementing class.
 */
package com.nhb.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Loggable {

	default Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}
}
