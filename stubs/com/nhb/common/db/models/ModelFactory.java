/*
 * Stand-in for the nhb common library's ModelFactory: creates the model class mapped to an
 * interface name, with the database adapter set on it.
 */
package com.nhb.common.db.models;

import com.nhb.common.db.sql.DBIAdapter;

import java.util.Properties;

public class ModelFactory {

	private final Properties classImplMapping = new Properties();
	private DBIAdapter dbAdapter;
	private ClassLoader classLoader = getClass().getClassLoader();

	public void addClassImplMapping(Properties mapping) {
		this.classImplMapping.putAll(mapping);
	}

	public void setDbAdapter(DBIAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@SuppressWarnings("unchecked")
	public <T> T getModel(String interfaceName) {
		String className = this.classImplMapping.getProperty(interfaceName);
		if (className == null) {
			throw new IllegalArgumentException("No model class is mapped for " + interfaceName);
		}
		try {
			AbstractModel model = (AbstractModel) Class.forName(className.trim(), true, this.classLoader)
					.getDeclaredConstructor().newInstance();
			model.setDbAdapter(this.dbAdapter);
			return (T) model;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create model " + className, e);
		}
	}
}
