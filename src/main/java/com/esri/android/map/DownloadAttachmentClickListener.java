/*
 * Forwards a dialog button press to the popup view's download of its selected attachment; neither
 * the dialog nor the button index is used.
 */
package com.esri.android.map;

import android.content.DialogInterface;

/**
 * Dialog button handler that downloads the selected attachment.
 */
final class DownloadAttachmentClickListener
implements DialogInterface.OnClickListener {
    final PopupView popupView;

    DownloadAttachmentClickListener(PopupView popupView) {
        this.popupView = popupView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        popupView.downloadSelected();
    }
}
