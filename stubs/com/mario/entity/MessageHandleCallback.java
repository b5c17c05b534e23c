/*
 * Stand-in for the Mario application server's MessageHandleCallback: takes a reply given later.
 */
package com.mario.entity;

import com.mario.entity.message.Message;
import com.nhb.common.data.PuElement;

public interface MessageHandleCallback {

	void onHandleComplete(Message message, PuElement result);
}
