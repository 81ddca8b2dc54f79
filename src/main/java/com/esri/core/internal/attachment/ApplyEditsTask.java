/*
 * Posts an ApplyEditsParams to the layer URL plus "/applyEdits" and parses the JSON reply into
 * three result arrays. Index 0 holds the add results, 1 the delete results and 2 the update
 * results. execute calls fetchResults, which reads the reply token by token and closes the parser
 * whether parsing succeeds or fails.
 */
package com.esri.core.internal.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class ApplyEditsTask
		extends
		Task<FeatureEditResult[][]>{

	private static final long serialVersionUID = 1L;

	public ApplyEditsTask(ApplyEditsParams params, TaskListener<FeatureEditResult[][]> l) {
		super(params, l);
	}

	/**
	 * Creates a task without a listener.
	 */
	private ApplyEditsTask(ApplyEditsParams params) {
		super(params);
	}

	/**
	 * Synchronous method that applies edits to a source. The edits include
	 * adding new, updating, and deleting features.
	 * 
	 */
	private FeatureEditResult[][] fetchResults() throws Exception {
		JsonParser jp = JsonRequest.postJson(parameters.getUrl()
				+ "/applyEdits", parameters.getRequestParams());
		try {
		FeatureEditResult[][] resultEdits = null;
		ArrayList<FeatureEditResult> listedits = new ArrayList<FeatureEditResult>();
		// A reply that does not open with a JSON object is rejected with EsriServiceException
		// before any field is read.
		if (!EsriJsonUtils.atObjectStart(jp)) {
			throw new EsriServiceException("Unable to parse the editing result response.");
		}
		// A slot stays null if its key is missing from the reply or its value is not an array.
		resultEdits = new FeatureEditResult[3][];
		// Each pass reads a field name and then moves to its value token, which the branches below
		// consume.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			JsonToken token = jp.nextToken();
			if ("addResults".equals(name)) {
				if (token == JsonToken.START_ARRAY) {
					// The list is shared by all three sections, so it is cleared before each one.
					// toArray gives each slot its own array, so a later clear does not change
					// results already stored.
					listedits.clear();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						FeatureEditResult newEditEdit = FeatureEditResult.fromJson(jp);
						listedits.add(newEditEdit);
					}
					resultEdits[0] = listedits
							.toArray(new FeatureEditResult[0]);
				}
			} else if ("deleteResults".equals(name)) {
				if (token == JsonToken.START_ARRAY) {
					listedits.clear();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						FeatureEditResult newEditEdit = FeatureEditResult.fromJson(jp);
						listedits.add(newEditEdit);
					}
					resultEdits[1] = listedits
							.toArray(new FeatureEditResult[0]);
				}
			} else if ("updateResults".equals(name)) {
				if (token == JsonToken.START_ARRAY) {
					listedits.clear();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						FeatureEditResult newEditEdit = FeatureEditResult.fromJson(jp);
						listedits.add(newEditEdit);
					}
					resultEdits[2] = listedits
							.toArray(new FeatureEditResult[0]);
				}
			} else {
				// Unrecognized fields, including nested objects or arrays, are skipped so the loop
				// stays aligned on the top-level field names.
				jp.skipChildren();
			}
		}
		return resultEdits;
		} finally {
			jp.close();
		}
	}

	@Override
	protected final Object execute() throws Exception {
		return fetchResults();
	}
}
