/*
 * Handles the delete button of a PopupContainer. The editing listener's onDelete result decides
 * whether editing mode ends.
 */
package com.esri.android.map;

import android.view.View;

final class DeleteButtonClickListener implements View.OnClickListener {
    
    DeleteButtonClickListener(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        // Defaults to true, so with no listener set, editing mode still ends.
        boolean deleted = true;
        if(popupContainer.editingListener != null)
            deleted = popupContainer.editingListener.onDelete();
        if(deleted)
            popupContainer.setEditingMode(false);
    }

    final PopupContainer popupContainer;
}
