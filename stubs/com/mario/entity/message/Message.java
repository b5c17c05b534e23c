/*
 * Stand-in for the Mario application server's Message: a request's data and where to reply.
 */
package com.mario.entity.message;

import com.mario.entity.MessageHandleCallback;
import com.nhb.common.data.PuElement;

public interface Message {

	PuElement getData();

	MessageHandleCallback getCallback();
}
