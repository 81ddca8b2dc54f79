package com.esri.android.map;

import android.view.View;

final class PopupContainer$4 implements View.OnClickListener {
    
    PopupContainer$4(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        // Editing mode is on before the listener hears of it.
        popupContainer.setEditingMode(true);
        if(popupContainer.editingListener != null)
        {
            popupContainer.editingListener.onStartEditing();
        }
    }

    final PopupContainer popupContainer;
}
