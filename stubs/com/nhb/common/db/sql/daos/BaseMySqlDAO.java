/*
 * Stand-in for the nhb common library's BaseMySqlDAO: the base of jdbi sql objects; jdbi implements
 * close() by closing the object's handle.
 */
package com.nhb.common.db.sql.daos;

public abstract class BaseMySqlDAO implements AutoCloseable {

	@Override
	public abstract void close();
}
