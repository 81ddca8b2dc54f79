/*
 * Holds a 64-bit integer geoprocessing parameter. It is sent as decimal text and read from a JSON
 * integer token. Equality and hashing use only the value.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPLong extends GPParameter {
	private long m_value;

	public GPLong(String paramName) {
		setParamName(paramName);
		dataType = "GPLong";
	}

	public GPLong() {
		this("");
	}

	/**
	 * @return the m_value
	 */
	public long getValue() {
		return m_value;
	}

	/**
	 * @param value
	 *            the m_value to set
	 */
	public void setValue(long value) {
		m_value = value;
	}

	@Override
	public String generateValueParams() {
		// The value is written as plain decimal text, so -42 becomes "-42".
		return String.valueOf(m_value);
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		JsonToken nextToken = jsonParser.getCurrentToken();
		// Only an integer token is accepted, and the parser is not advanced. A float such as 3.5
		// or a quoted number leaves the value unchanged.
		if (nextToken == JsonToken.VALUE_NUMBER_INT)
			m_value = jsonParser.getLongValue();
	}
	
	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folding the upper 32 bits into the lower matches Long.hashCode; a value of 1 hashes to
		// 31 + 1 = 32.
		result = prime * result + (int) (m_value ^ (m_value >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPLong other = (GPLong) obj;
		if (m_value != other.m_value)
			return false;
		return true;
	}

}
