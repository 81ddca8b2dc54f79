/*
 * Handles the save button of a PopupContainer. When an editing listener is set, it collects the
 * selected popup's edited attributes and passes them to onSave; editing mode then ends either way.
 */
package com.esri.android.map;

import android.view.View;

import java.util.Map;

final class SaveButtonClickListener implements View.OnClickListener {
    
    SaveButtonClickListener(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        if(popupContainer.editingListener != null)
        {
            Map map = popupContainer.getSelectedPopup().collectEditedAttributes();
            popupContainer.editingListener.onSave(map);
        }
        popupContainer.setEditingMode(false);
    }

    final PopupContainer popupContainer;
}
