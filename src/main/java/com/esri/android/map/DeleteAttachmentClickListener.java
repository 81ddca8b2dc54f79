/*
 * Forwards a dialog button press to the popup view's delete of its selected attachment; the dialog
 * and the index of the pressed button are ignored.
 */
package com.esri.android.map;

import android.content.DialogInterface;

/**
 * Dialog button handler that deletes the selected attachment.
 */
final class DeleteAttachmentClickListener
implements DialogInterface.OnClickListener {
    final PopupView popupView;

    DeleteAttachmentClickListener(PopupView popupView) {
        this.popupView = popupView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        popupView.deleteSelectedAttachment();
    }
}
