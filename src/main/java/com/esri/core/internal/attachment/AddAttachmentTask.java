/*
 * Uploads a file as an attachment to one feature and parses the service's JSON reply into a
 * FeatureEditResult. execute reads objectId, file and contentType from its AttachmentParams and
 * builds <url>/<objectId>/addAttachment?f=json. It sends the file with JsonRequest.uploadFile,
 * then walks the top-level object looking for the addAttachmentResult member.
 */
package com.esri.core.internal.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureEditResult;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A task that uploads a file attachment to a feature.
 * 
 */
public final class AddAttachmentTask extends
		com.esri.core.internal.tasks.BaseTask<FeatureEditResult> {
	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentParams parameters,
			TaskListener<FeatureEditResult> listener) {
		super(parameters, listener);
	}

	private AddAttachmentTask(AttachmentParams parameters) {
		super(parameters);
	}

	@Override
	protected final Object execute() throws Exception {
		// taskParams must be an AttachmentParams, or this cast throws ClassCastException.
		AttachmentParams parameters = (AttachmentParams) taskParams;

		StringBuilder strBuilder = new StringBuilder(taskParams.getUrl());
		strBuilder.append('/');
		strBuilder.append(parameters.objectId);
		strBuilder.append("/addAttachment");
		// The format goes in the query string because generateRequestParams is not used for the
		// upload.
		strBuilder.append("?f=json");
		JsonParser response = JsonRequest.uploadFile(strBuilder.toString(),
				parameters.file, parameters.contentType);

		// Stays null if the reply has no addAttachmentResult member.
		FeatureEditResult result = null;
		try {
		if (!EsriJsonUtils.atObjectStart(response)) {
			throw new EsriServiceException(
					"Unable to parse the Add Attachement result response.");
		}
		while (response.nextToken() != JsonToken.END_OBJECT) {
			String attrName = response.getCurrentName();
			// Advances from the field name to its value, so fromJson or skipChildren start on the
			// value.
			response.nextToken();
			if ("addAttachmentResult".equals(attrName)) {
				result = FeatureEditResult.fromJson(response);
			} else {
				response.skipChildren();
			}
		}
		} finally {
			// Closes the parser even when parsing throws.
			response.close();
		}

		return result;
	}
}
