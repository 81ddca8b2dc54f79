/*
 * Holds a text parameter value, sent as the raw string and read from any scalar JSON token.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Text parameter; the value is null until set or parsed.
 */
public class GPString extends GPParameter {
	private static final long serialVersionUID = 1L;

	private String m_value;

	public GPString(String paramName) {
		setParamName(paramName);
		dataType = "GPString";
	}

	public GPString() {
		this("");
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	@Override
	public String generateValueParams() {
		// The value is sent as is, without JSON quoting, and null stays null.
		return m_value;
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		// JSON null gives a null value; any other token is stored through getText, so a JSON
		// number 5 is kept as the string 5.
		if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL)
			m_value = null;
		else
			m_value = jsonParser.getText();
	}

	@Override
	public int hashCode() {
		// A null value hashes to 31.
		return 31 + ((m_value == null) ? 0 : m_value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GPString other = (GPString) obj;
		return m_value == null ? other.m_value == null : m_value.equals(other.m_value);
	}
}
