package com.esri.android.map;

import android.content.DialogInterface;

/**
 * Dialog button handler that downloads the selected attachment.
 */
final class PopupView$8
implements DialogInterface.OnClickListener {
    final PopupView popupView;

    PopupView$8(PopupView popupView) {
        this.popupView = popupView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        popupView.downloadSelected();
    }
}
