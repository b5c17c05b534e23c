/*
 * Stand-in for the Mario application server's CloneableMessage: a message that outlives handle()
 * as a copy.
 */
package com.mario.entity.message;

public interface CloneableMessage extends Message {

	Message makeClone();
}
