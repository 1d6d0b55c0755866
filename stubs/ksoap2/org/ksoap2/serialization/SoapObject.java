// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject, which no reachable registry serves.
// An element with named child values: a request's method element, or the element of an answer.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	String namespace;

	String name;

	ArrayList<String> propertyNames = new ArrayList<String>();

	/** Each value is a String or, for an element of an answer with children, a SoapObject. */
	ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** The value is sent as its toString(); null is sent as a nil element. */
	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	/** The first value named so, or null when there is none. */
	public Object getProperty(String name) {
		// A missing name gives null in this stub, unlike ksoap2, which throws a RuntimeException.
		int i = propertyNames.indexOf(name);
		return i < 0 ? null : propertyValues.get(i);
	}
}
