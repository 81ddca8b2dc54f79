/*
 * Holds a distance with a units string as one geoprocessing parameter. For a request, the object
 * is serialized to JSON through EsriJsonUtils. fromJson reads the "distance" and "units" members
 * of a response object and skips all others. Equality and hashing use both fields.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPLinearUnit extends GPParameter {
	/**
	 * The defaults 0.0 and "" mean a new unit has non-null units. setUnits(null) can still make it
	 * null, and equals and hashCode handle that case.
	 */
	private double distance = 0.0;
	private String units = "";

	/**
	 * @return the distance
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * @return the units
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * @param units
	 *            the units to set
	 */
	public void setUnits(String units) {
		this.units = units;
	}

	public GPLinearUnit(String paramName) {
		setParamName(paramName);
		dataType = "GPLinearUnit";
	}

	public GPLinearUnit() {
		this("");
	}

	@Override public String generateValueParams() throws Exception {
		return EsriJsonUtils.toJson(this);
	}

	@Override public void fromJson(JsonParser jsonParser) throws Exception {
		// The parser must be at the start of an object. Members absent from the response keep
		// their previous values.
		if (!EsriJsonUtils.atObjectStart(jsonParser))
			throw new EsriServiceException("Unable to parse the Response for this GPLinearUnit.");
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("distance".equals(name)) {
				// The distance must be a JSON number; an integer such as 5 is read as 5.0.
				distance = jsonParser.getDoubleValue();
			} else if ("units".equals(name)) {
				units = jsonParser.getText();
			} else {
			// Unknown members, including nested objects or arrays, are stepped over so the loop
			// resumes at the next member name.
			jsonParser.skipChildren();
			}
		}
	}

	private static final long serialVersionUID = 1L;

	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// The distance bits are folded as in Double.hashCode and then combined with the units
		// hash, so equal fields always give equal hashes.
		temp = Double.doubleToLongBits(distance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		return result;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPLinearUnit other = (GPLinearUnit) obj;
		if (Double.doubleToLongBits(distance) != Double.doubleToLongBits(other.distance))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		return true;
	}
}
