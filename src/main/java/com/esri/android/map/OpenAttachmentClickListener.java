/*
 * Forwards any press of the dialog button it is attached to into the stored PopupView's
 * openSelected, ignoring which dialog or button fired.
 */
package com.esri.android.map;

import android.content.DialogInterface;

/**
 * Dialog button handler that opens the selected attachment.
 */
final class OpenAttachmentClickListener
implements DialogInterface.OnClickListener {
    final PopupView popupView;

    OpenAttachmentClickListener(PopupView popupView) {
        this.popupView = popupView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        popupView.openSelected();
    }
}
