/*
 * Stand-in for the nhb common library's AbstractModel: a model that opens DAOs on its adapter.
 */
package com.nhb.common.db.models;

import com.nhb.common.Loggable;
import com.nhb.common.db.sql.DBIAdapter;

public abstract class AbstractModel implements Loggable {

	private DBIAdapter dbAdapter;

	void setDbAdapter(DBIAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
	}

	protected <T> T openDAO(Class<T> daoClass) {
		return this.dbAdapter.openDAO(daoClass);
	}
}
