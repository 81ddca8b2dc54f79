/*
 * Holds the values the attachment tasks read: the target feature's objectId, attachment ids, the
 * file to upload with its content type, and a global id field. The fields are package-private so
 * tasks in this package read them directly. generateRequestParams turns only the format and the
 * ids into request parameters.
 */
package com.esri.core.internal.attachment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters shared by the attachment tasks.
 * 
 */
public final class AttachmentParams extends
		com.esri.core.internal.tasks.TaskParameters {

	private static final long serialVersionUID = 1L;

	int objectId;

	int[] attachmentIds;

	File file;

	String contentType;

	String globalIdField;

	public final int getObjectId() {
		return objectId;
	}

	public final void setObjectId(int value) {
		objectId = value;
	}

	private int[] getAttachmentIds() {
		return attachmentIds;
	}

	public final void setAttachmentIds(int[] value) {
		attachmentIds = value;
	}

	public final File getFile() {
		return file;
	}

	public final void setFile(File value) {
		file = value;
		// Setting a new file clears contentType, so setContentType must be called after setFile
		// for a type to be kept.
		contentType = null;
	}

	public final String getContentType() {
		return contentType;
	}

	public final void setContentType(String value) {
		contentType = value;
	}

	public final void setGlobalIdField(String value) {
		globalIdField = value;
	}

	@Override
	public final boolean validate() {
		// No checks are made; any combination of values passes.
		return true;
	}

	@Override
	public final Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");

		if (attachmentIds != null && attachmentIds.length > 0) {
			// Skipped for null or empty arrays, so no attachmentIds entry is sent then.
			params.put("attachmentIds", joinIds(attachmentIds));
		}

		return params;
	}

	private static String joinIds(int[] ids) throws Exception {

		StringBuilder strBuilder = new StringBuilder();
		boolean bFirst = true;
		// Negative ids are dropped, so {3, -1, 7} yields "3,7".
		for (int i : ids) {
			if (i < 0) // negative ids are skipped
				continue;

			if (bFirst) {
				strBuilder.append(i);
				bFirst = false;
			} else {
				strBuilder.append(',');
				strBuilder.append(i);
			}
		}

		return strBuilder.toString();
	}
}
