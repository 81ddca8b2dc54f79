/*
 * Downloads one popup attachment to a local file and reports the outcome to the owning PopupView.
 * run() builds the attachment URL from the popup's layer URL, object id and attachment id, fetches
 * it through AuthorizedRequest, and passes the stream and target file to popupView.writeStream.
 * The result, DOWNLOADED or ERROR, is put into popupView.downloadStatuses under the attachment id.
 * The attachment adapter is then refreshed through runOnUiThread, so the view's context must be an
 * Activity.
 */
package com.esri.android.map;

import android.app.Activity;

import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.popup.PopupInfoUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

final class AttachmentDownloader
implements Runnable {
    final AttachmentInfo attachment;
    final PopupView popupView;

    AttachmentDownloader(PopupView popupView, AttachmentInfo attachmentInfo) {
        this.popupView = popupView;
        this.attachment = attachmentInfo;
    }

    @Override
    public void run() {
        try {
            com.esri.core.internal.metadata.LayerInfo layer = PopupInfoUtil.getLayer(popupView.popupInfo);
            String layerURL = layer.getUrl();
            // Without a layer URL the method returns quietly: no status is recorded and the
            // adapter is not refreshed.
            if (layerURL == null) {
                return;
            }
            // For an object id of 12 and attachment id 5, the request goes to the layer URL
            // followed by /12/attachments/5, with f=json as the only parameter.
            StringBuilder urlBuilder = new StringBuilder(layerURL);
            urlBuilder.append('/');
            urlBuilder.append(popupView.objectId);
            urlBuilder.append("/attachments/");
            urlBuilder.append(this.attachment.getId());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("f", "json");
            InputStream inputstream = AuthorizedRequest.fetchStream(urlBuilder.toString(), params);
            File downloadAttachemntFile = popupView.getAttachmentFile(this.attachment);
            // A missing stream or a missing target file both end in the catch below, and the
            // stream is closed first so it is not left open.
            if (inputstream == null || downloadAttachemntFile == null) {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    }
                    catch (Exception closeException) {
                    }
                }
                throw new Exception("Could not save attachment to disk. Please check that your device has external storage attached such as a SD card.");
            }
            popupView.writeStream(inputstream, downloadAttachemntFile);
            popupView.downloadStatuses.put(new Integer(this.attachment.getId()), PopupView.AttachmentDownloadStatus.DOWNLOADED);
            ((Activity)popupView.getContext()).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    popupView.attachmentAdapter.notifyDataSetChanged();
                }
            });
            return;
        }
        catch (Exception e) {
            // Any exception from the layer lookup, the fetch or the write lands here, and its
            // message is stored on the ERROR status so the reason is recorded with it.
            PopupView.AttachmentDownloadStatus attachmentnDownloadStatus = PopupView.AttachmentDownloadStatus.ERROR;
            attachmentnDownloadStatus.errorMessage = e.getMessage();
            popupView.downloadStatuses.put(new Integer(this.attachment.getId()), attachmentnDownloadStatus);
            Activity activity = (Activity)popupView.getContext();
            activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    popupView.attachmentAdapter.notifyDataSetChanged();
                }
            });
            return;
        }
    }
}
