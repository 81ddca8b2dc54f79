/*
 * Holds a table's id and name read from one JSON object, as found in a map service's tables array,
 * with equality and hashing over those two values.
 */
package com.esri.core.internal.metadata;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class TableInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	int id;
	String name;

	public TableInfo() {
	}

	private int getId() {
		return id;
	}

	private String getName() {
		return name;
	}

	/**
	 * Returns null unless the parser is on START_OBJECT. id stays 0 when absent, other keys are
	 * skipped, and on return the parser sits on the object's END_OBJECT.
	 */
	public static TableInfo fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		TableInfo info = new TableInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String tmpName = parser.getCurrentName();
			parser.nextToken();

			if ("id".equals(tmpName)) {
				info.id = parser.getIntValue();
			} else if ("name".equals(tmpName)) {
				info.name = parser.getText();
			} else {
				parser.skipChildren();
			}
		}

		return info;
	}

	@Override
	public final String toString() {
		return "Tables [id=" + id + ", name=" + name + "]";
	}

	/**
	 * Hashes the same two fields that equals compares, so equal infos always hash equal.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		TableInfo other = (TableInfo) obj;
		if (id != other.id) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		return true;
	}
}
