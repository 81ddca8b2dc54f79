/*
 * Holds a raster parameter as a url and a format, written to a request as the JSON of the object
 * itself and read back from an object with url and format fields. GPRasterDataLayer reuses all of
 * it under its own data type.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A raster handed over by its url and its format.
 */
public class GPRasterData extends GPParameter {
	private static final long serialVersionUID = 1L;

	private String url;

	private String format;

	public GPRasterData(String paramName) {
		setParamName(paramName);
		dataType = "GPRasterData";
	}

	public GPRasterData() {
		this("");
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String generateValueParams() throws Exception {
		// The whole object goes to EsriJsonUtils.toJson, so what appears depends on its getters;
		// GPParameter marks getParamName and getDataType with @JsonIgnore.
		return EsriJsonUtils.toJson(this);
	}

	/**
	 * Reads <code>{url, format}</code>; the parser stands on its opening brace.
	 */
	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		// dataType in the message names the actual subclass, e.g. GPRasterDataLayer, when that is
		// what is parsing.
		if (!EsriJsonUtils.atObjectStart(jsonParser))
			throw new EsriServiceException("Unable to parse the Response for this " + dataType + ".");
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("url".equals(name)) {
				url = jsonParser.getText();
			} else if ("format".equals(name)) {
				format = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	@Override
	public int hashCode() {
		// With both fields null this gives 31, then 31·31 + 0 = 961.
		int result = 31 + ((url == null) ? 0 : url.hashCode());
		return 31 * result + ((format == null) ? 0 : format.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GPRasterData other = (GPRasterData) obj;
		return (url == null ? other.url == null : url.equals(other.url))
				&& (format == null ? other.format == null : format.equals(other.format));
	}
}
