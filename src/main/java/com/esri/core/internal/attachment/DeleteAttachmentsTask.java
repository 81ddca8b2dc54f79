/*
 * Deletes attachments of one feature by posting the parameters from
 * AttachmentParams.generateRequestParams to <url>/<objectId>/deleteAttachments. Those parameters
 * are the format and the comma-separated attachment ids. Each element of the reply's
 * deleteAttachmentResults array is read into a FeatureEditResult, and other top-level members are
 * skipped. The results come back as an array, which is empty if the member is missing or is not an
 * array.
 */
package com.esri.core.internal.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A task that deletes attachments of a feature.
 * 
 */
public final class DeleteAttachmentsTask extends
		com.esri.core.internal.tasks.BaseTask<FeatureEditResult[]> {
	private static final long serialVersionUID = 1L;

	public DeleteAttachmentsTask(AttachmentParams parameters,
			TaskListener<FeatureEditResult[]> listener) {
		super(parameters, listener);
	}

	private DeleteAttachmentsTask(AttachmentParams parameters) {
		super(parameters);
	}

	@Override
	protected final Object execute() throws Exception {
		AttachmentParams parameters = (AttachmentParams) taskParams;

		StringBuilder strBuilder = new StringBuilder(taskParams.getUrl());
		strBuilder.append('/');
		strBuilder.append(parameters.objectId);
		strBuilder.append("/deleteAttachments");
		// Unlike the add task, the format is sent as a posted parameter rather than in the URL.
		JsonParser response = JsonRequest.postJson(strBuilder.toString(), parameters.generateRequestParams());

		ArrayList<FeatureEditResult> resultList = new ArrayList<FeatureEditResult>();
		try {
		if (!EsriJsonUtils.atObjectStart(response)) {
			throw new EsriServiceException(
					"Unable to parse the result response.");
		}
		while (response.nextToken() != JsonToken.END_OBJECT) {
			String attrName = response.getCurrentName();
			response.nextToken();
			if ("deleteAttachmentResults".equals(attrName)) {
				if (response.getCurrentToken() == JsonToken.START_ARRAY) {
					// Clearing keeps only the last deleteAttachmentResults array if the member
					// appears more than once.
					resultList.clear();
					while (response.nextToken() != JsonToken.END_ARRAY) {
						resultList.add(FeatureEditResult.fromJson(response));
					}
				}
			} else {
				response.skipChildren();
			}
		}
		} finally {
			response.close();
		}

		// Passing a zero-length array lets toArray allocate one of the right size.
		return resultList.toArray(new FeatureEditResult[0]);
	}
}
