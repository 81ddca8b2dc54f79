/*
 * Text watcher that hands each change of one edit field, with that field's type code, to the popup
 * view to store.
 */
package com.esri.android.map;

import android.text.Editable;
import android.widget.EditText;

/**
 * Stores every edit of the field as typed, without validation.
 */
final class FieldEditWatcher
extends PopupView.EmptyTextWatcher {
    final int fieldType;
    final EditText textField;
    final PopupView popupView;

    FieldEditWatcher(PopupView popupView, EditText textField, int fieldType) {
        // The base watcher is an inner class of PopupView, so it is bound to this popup view here.
        popupView.super();
        this.popupView = popupView;
        this.textField = textField;
        this.fieldType = fieldType;
    }

    @Override
    public void afterTextChanged(Editable s) {
        popupView.storeFieldValue(this.textField, this.fieldType, s.toString());
    }
}
