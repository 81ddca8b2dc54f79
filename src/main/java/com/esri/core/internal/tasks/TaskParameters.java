package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * The inputs of a task: the service url and the request parameters sent to it.
 */
public abstract class TaskParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The request parameters; by default those of {@link #getRequestParams()}.
	 */
	public Map<String, String> generateRequestParams() throws Exception {
		return getRequestParams();
	}

	/**
	 * The request parameters under their other name; none by default.
	 */
	public Map<String, String> getRequestParams() throws Exception {
		return null;
	}

	public boolean validate() {
		return true;
	}

	public boolean isPostRequest() {
		return false;
	}

	@Override
	public int hashCode() {
		return 31 + ((url == null) ? 0 : url.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TaskParameters other = (TaskParameters) obj;
		return url == null ? other.url == null : url.equals(other.url);
	}
}
