/*
 * Stand-in for the nhb common library's DBIAdapter: a jdbi DBI whose DAOs each run on their own
 * handle, closed with the DAO.
 */
package com.nhb.common.db.sql;

import org.skife.jdbi.v2.DBI;

public class DBIAdapter {

	private final DBI dbi;

	public DBIAdapter(DBI dbi) {
		this.dbi = dbi;
	}

	public <T> T openDAO(Class<T> daoClass) {
		return this.dbi.open(daoClass);
	}
}
