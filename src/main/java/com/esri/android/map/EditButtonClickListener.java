/*
 * Click handler for the popup container's edit button that switches the container into editing
 * mode and notifies its editing listener.
 */
package com.esri.android.map;

import android.view.View;

final class EditButtonClickListener implements View.OnClickListener {
    
    EditButtonClickListener(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        // Editing mode is on before the listener hears of it.
        popupContainer.setEditingMode(true);
        // With no listener set, only the mode change happens.
        if(popupContainer.editingListener != null)
        {
            popupContainer.editingListener.onStartEditing();
        }
    }

    final PopupContainer popupContainer;
}
