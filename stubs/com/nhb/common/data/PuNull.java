/*
 * Stand-in for the nhb common library's PuNull. A handler returns IGNORE_ME when it answers later
 * through the message's callback instead of directly.
 */
package com.nhb.common.data;

public enum PuNull implements PuElement {

	IGNORE_ME;

	@Override
	public String toJSON() {
		return "null";
	}
}
