/*
 * Passes the geometry of the selected popup's graphic to the editing listener. It does nothing
 * when no listener is set and never changes editing mode.
 */
package com.esri.android.map;

import android.view.View;

final class GeometryButtonClickListener implements View.OnClickListener {
    
    GeometryButtonClickListener(PopupContainer popupcontainer) {
        popupContainer = popupcontainer;
    }

    public final void onClick(View view) {
        if(popupContainer.editingListener != null)
            popupContainer.editingListener.onGeometryEditing(popupContainer.getSelectedPopup().getGraphic().getGeometry());
    }

    final PopupContainer popupContainer;
}
