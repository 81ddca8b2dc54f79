/*
 * Holds one boolean geoprocessing parameter value. For a request it is sent as the text "true" or
 * "false", and it is read back from a JSON boolean token. Equality and hashing depend on that
 * value alone.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPBoolean extends GPParameter {
	private boolean m_value;

	public GPBoolean(String paramName) {
		setParamName(paramName);
		dataType = "GPBoolean";
	}

	public GPBoolean() {
		this("");
	}

	/**
	 * @return the m_value
	 */
	public boolean getValue() {
		return m_value;
	}

	/**
	 * @param value
	 *            the m_value to set
	 */
	public void setValue(boolean value) {
		m_value = value;
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(m_value);
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		JsonToken token = jsonParser.getCurrentToken();
		// Only the current token is inspected and the parser is not advanced. Any token other than
		// a JSON boolean, such as a quoted "true" or null, leaves the previous value unchanged.
		if (token == JsonToken.VALUE_FALSE || token == JsonToken.VALUE_TRUE)
			m_value = jsonParser.getBooleanValue();
	}

	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the constants Boolean.hashCode uses, so true hashes to 31 + 1231 =
		// 1262 and false to 1268.
		result = prime * result + (m_value ? 1231 : 1237);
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
		GPBoolean other = (GPBoolean) obj;
		// Only the value is compared; the inherited parameter name plays no part in this equality.
		if (m_value != other.m_value)
			return false;
		return true;
	}

}
