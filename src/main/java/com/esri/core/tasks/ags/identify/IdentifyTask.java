package com.esri.core.tasks.ags.identify;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class IdentifyTask extends com.esri.core.internal.tasks.Task<IdentifyResult[]> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new IdentifyTask with the specified parameters.
	 * 
	 * @param params
	 *            Parameters of the identify task.
	 */
	public IdentifyTask(IdentifyParameters params) {
		this(params.getParams());
	}

	/**
	 * Constructs a new IdentifyTask with the specified parameters.
	 * 
	 * @param param
	 *            Parameters of the identify task.
	 */
	IdentifyTask(IdentifyRequest param) {
		// Java requires the superclass call first, so the null check can only come after it.
		super(param, null);

		if (param == null) {
			throw new EsriServiceException(
					"The identify task requires input parameters");
		}

		// Throws if a required parameter is missing.
		param.validate();

		// By now validate has appended "/identify" to the URL and rejected a missing geometry or
		// extent and non-positive sizes. generateRequestParams relies on all of this.
		this.setParameters(param);
	}

	/**
	 * Executes identify query and returns identified results synchronously.
	 */
	@Override
	public final IdentifyResult[] execute() throws Exception {
		ArrayList<IdentifyResult> results = new ArrayList<IdentifyResult>();

		final JsonParser parser = JsonRequest.getJson(parameters.getUrl(), parameters
				.generateRequestParams());
		try {

		if (!EsriJsonUtils.atObjectStart(parser)) {
			throw new EsriServiceException(
					"Unable to parse the Identify result Response.");
		}

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String name = parser.getCurrentName();
			parser.nextToken();

			if ("results".equals(name)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Each array element starts on its own opening brace, which parse requires.
					results.add(new IdentifyResult().parse(parser));
				}
			} else {
				parser.skipChildren();
			}
		}

		} finally {
			parser.close();
		}

		// A response without a "results" field gives an empty array, not null.
		return results.toArray(new IdentifyResult[0]);
	}
}
