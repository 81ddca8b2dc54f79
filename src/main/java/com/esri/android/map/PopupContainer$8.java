package com.esri.android.map;

import android.view.View;

final class PopupContainer$8 implements View.OnClickListener {
    
    PopupContainer$8(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        if(popupContainer.editingListener != null)
            popupContainer.editingListener.onCancel();
        // Editing mode ends whether or not a listener is set.
        popupContainer.setEditingMode(false);
    }

    final PopupContainer popupContainer;
}
