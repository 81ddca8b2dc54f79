/*
 * Holds a double-precision parameter value, sent as the text from String.valueOf and read from a
 * JSON number token. Equality compares bit patterns instead of using ==, which keeps equals
 * consistent with hashCode.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPDouble extends GPParameter {
	private double m_value;

	public GPDouble(String paramName) {
		setParamName(paramName);
		dataType = "GPDouble";
	}

	public GPDouble() {
		this("");
	}

	/**
	 * @return the value
	 */
	public double getValue() {
		return m_value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(double value) {
		m_value = value;
	}

	@Override
	public String generateValueParams() {
		// Double.toString formatting applies, so 2.5 becomes "2.5" and 1e10 becomes "1.0E10".
		return String.valueOf(m_value);
	}

	/**
	 * Float and integer tokens are read, so an integer literal such as 5 is taken as 5.0.
	 */
	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		JsonToken nextToken = jsonParser.getCurrentToken();
		if (nextToken == JsonToken.VALUE_NUMBER_FLOAT || nextToken == JsonToken.VALUE_NUMBER_INT)
			m_value = jsonParser.getDoubleValue();
	}

	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(m_value);
		// XOR-ing the high and low 32 bits of the bit pattern is the same folding Double.hashCode
		// uses.
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		GPDouble other = (GPDouble) obj;
		// Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which ==
		// would not do.
		if (Double.doubleToLongBits(m_value) != Double.doubleToLongBits(other.m_value))
			return false;
		return true;
	}

}
