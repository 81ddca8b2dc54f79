/*
 * Handles the cancel button of a PopupContainer: it tells the editing listener, when one is set,
 * and then always leaves editing mode.
 */
package com.esri.android.map;

import android.view.View;

final class CancelButtonClickListener implements View.OnClickListener {
    
    CancelButtonClickListener(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        if(popupContainer.editingListener != null)
            popupContainer.editingListener.onCancel();
        popupContainer.setEditingMode(false);
    }

    final PopupContainer popupContainer;
}
