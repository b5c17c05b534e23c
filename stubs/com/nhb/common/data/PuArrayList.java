/*
 * Stand-in for the nhb common library's PuArrayList: a PuArray over an ArrayList, Java-serializable
 * so that it can travel through a Hazelcast topic.
 */
package com.nhb.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PuArrayList implements PuArray {

	private static final long serialVersionUID = 1L;

	private final List<Object> values = new ArrayList<>();

	@Override
	public void addFrom(Object value) {
		this.values.add(value);
	}

	@Override
	public int size() {
		return this.values.size();
	}

	@Override
	public Object get(int index) {
		return this.values.get(index);
	}

	@Override
	public Iterator<Object> iterator() {
		return this.values.iterator();
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
