/*
 * Holds a date parameter. It is sent in a request as milliseconds since the epoch and read back
 * from a JSON integer token in the same unit. Equality and hashing use the Date alone, with null
 * handled as a value of its own.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPDate extends GPParameter {
	private Date m_value;

	public GPDate(String paramName) {
		setParamName(paramName);
		dataType = "GPDate";
	}

	public GPDate() {
		this("");
	}

	/**
	 * @return the m_value
	 */
	public Date getValue() {
		return m_value;
	}

	/**
	 * @param value
	 *            the m_value to set
	 */
	public void setValue(Date value) {
		this.m_value = value;
	}

	@Override
	public String generateValueParams() {
		// Date.getTime gives epoch milliseconds, so a Date whose getTime is 1000 is sent as
		// "1000". A non-null Date must have been set before this is called.
		return String.valueOf(m_value.getTime());
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		JsonToken nextToken = jsonParser.getCurrentToken();
		// Only an integer token is accepted, and the parser is not advanced. A float, a string or
		// null leaves the current Date as it was.
		if (nextToken == JsonToken.VALUE_NUMBER_INT)
			m_value = new Date(jsonParser.getLongValue());
	}

	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_value == null) ? 0 : m_value.hashCode());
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
		GPDate other = (GPDate) obj;
		if (m_value == null) {
			if (other.m_value != null)
				return false;
		} else if (!m_value.equals(other.m_value))
			return false;
		return true;
	}

}
