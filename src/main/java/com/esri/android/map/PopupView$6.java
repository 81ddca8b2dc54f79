package com.esri.android.map;

import android.content.DialogInterface;

/**
 * Dialog button handler that deletes the selected attachment.
 */
final class PopupView$6
implements DialogInterface.OnClickListener {
    final PopupView popupView;

    PopupView$6(PopupView popupView) {
        this.popupView = popupView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        popupView.deleteSelectedAttachment();
    }
}
