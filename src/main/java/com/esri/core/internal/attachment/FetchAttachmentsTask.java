/*
 * Fetches attachment metadata for one feature with a GET to <url>/<objectId>/attachments, passing
 * the format and any attachment ids as query parameters. The reply object's attachmentInfos array
 * is turned into AttachmentInfo objects. Other members are skipped, and the parser is closed in a
 * finally block.
 */
package com.esri.core.internal.attachment;

import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A task to fetch feature attachments' meta-data.
 * 
 */
public final class FetchAttachmentsTask extends
		com.esri.core.internal.tasks.BaseTask<AttachmentInfo[]> {
	private static final long serialVersionUID = 1L;

	public FetchAttachmentsTask(AttachmentParams parameters,
			TaskListener<AttachmentInfo[]> listener) {
		super(parameters, listener);
	}

	public FetchAttachmentsTask(AttachmentParams parameters) {
		super(parameters);
	}

	@Override
	protected final Object execute() throws Exception {
		StringBuilder strBuilder = new StringBuilder(taskParams.getUrl());
		strBuilder.append('/');
		// The cast fails with ClassCastException unless taskParams is an AttachmentParams.
		strBuilder.append(((AttachmentParams) taskParams).objectId);
		strBuilder.append("/attachments");
		JsonParser response = JsonRequest.getJson(strBuilder.toString(), taskParams.generateRequestParams());

		ArrayList<AttachmentInfo> infoList = new ArrayList<AttachmentInfo>();
		try {
		if (!EsriJsonUtils.atObjectStart(response)) {
			throw new EsriServiceException(
					"Unable to parse the result response.");
		}
		while (response.nextToken() != JsonToken.END_OBJECT) {
			String attrName = response.getCurrentName();
			// Moves onto the member's value so the array test and skipChildren see the value
			// token.
			response.nextToken();
			if ("attachmentInfos".equals(attrName)) {
				if (response.getCurrentToken() == JsonToken.START_ARRAY) {
					// Clearing keeps only the last attachmentInfos array if the member is
					// repeated.
					infoList.clear();
					while (response.nextToken() != JsonToken.END_ARRAY) {
						infoList.add(AttachmentInfo.fromJson(response));
					}
				}
			} else {
				response.skipChildren();
			}
		}
		} finally {
			response.close();
		}

		// Empty when the reply has no attachmentInfos array.
		return infoList.toArray(new AttachmentInfo[0]);
	}
}
