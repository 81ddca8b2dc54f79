package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A named input or output value of a geoprocessing task; the subclass is its data type.
 */
public abstract class GPParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String paramName;

	protected String dataType;

	@JsonIgnore
	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	@JsonIgnore
	public String getDataType() {
		return dataType;
	}

	/**
	 * The value as it is sent in a request.
	 */
	public abstract String generateValueParams() throws Exception;

	/**
	 * Reads the value; the parser stands on its first token.
	 */
	public abstract void fromJson(JsonParser jsonParser) throws Exception;

	/**
	 * The parameter as a request entry: its name and its value.
	 */
	public Map<String, String> generateRequestParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put(paramName, generateValueParams());
		} catch (Exception e) {
			throw new EsriServiceException("Unable to write the value of " + paramName + ": " + e.getMessage());
		}
		return params;
	}

	/**
	 * Reads <code>{paramName, dataType, value}</code> into the subclass the data type names; null
	 * when no data type is known.
	 */
	public static GPParameter createFromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atObjectStart(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPParameter.");
		JsonNode node = new ObjectMapper().readTree(parser);
		JsonNode type = node.get("dataType");
		GPTaskInfo.GPParameterInfo info = new GPTaskInfo.GPParameterInfo();
		if (type != null)
			info.setDataType(type.getTextValue());
		if (info.getDataType() == null)
			return null;
		GPParameter parameter = (GPParameter) info.getDataType().newInstance();
		JsonNode name = node.get("paramName");
		parameter.setParamName(name == null ? null : name.getTextValue());
		JsonNode value = node.get("value");
		if (value != null) {
			JsonParser valueParser = value.traverse();
			valueParser.nextToken();
			parameter.fromJson(valueParser);
		}
		return parameter;
	}
}
