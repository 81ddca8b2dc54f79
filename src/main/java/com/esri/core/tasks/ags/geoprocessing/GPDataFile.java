/*
 * Wraps the URL of a data file used as a geoprocessing parameter. The URL can be set from a string
 * or read from the "url" member of a JSON response object. For a request, the whole object is
 * serialized to JSON through EsriJsonUtils rather than sent as plain text. Equality and hashing
 * depend only on the URL, and two null URLs count as equal.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPDataFile extends GPParameter {
	private URL m_url;

	/**
	 * @return the url
	 */
	public URL getUrl() {
		return m_url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		// A malformed string is rejected with an IllegalArgumentException; the previous URL stays in place.
		try {
			m_url = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Malformed URL: " + url, e);
		}
	}

	public GPDataFile(String paramName) {
		setParamName(paramName);
		dataType = "GPDataFile";
	}

	public GPDataFile() {
		this("");
	}

	@Override
	public String generateValueParams() throws Exception {
		return EsriJsonUtils.toJson(this);
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		// The parser must sit at the start of an object; otherwise no field is read and the call
		// fails at once.
		if (!EsriJsonUtils.atObjectStart(jsonParser))
			throw new EsriServiceException("Unable to parse the Response for thie GPDataFile.");
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			// Each pass reads a member name, then steps to its value. For unknown members,
			// skipChildren jumps over a nested object or array, so the next loop step lands on the
			// following member name. If "url" is absent, the previous URL is kept.
			jsonParser.nextToken();
			if ("url".equals(name)) {
				// A malformed URL here throws MalformedURLException out of fromJson.
				m_url = new URL(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_url == null) ? 0 : m_url.hashCode());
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
		GPDataFile other = (GPDataFile) obj;
		if (m_url == null) {
			if (other.m_url != null)
				return false;
		} else if (!m_url.equals(other.m_url))
			return false;
		return true;
	}

}
