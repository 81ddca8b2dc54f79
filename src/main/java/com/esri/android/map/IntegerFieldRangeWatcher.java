/*
 * After each edit of a numeric popup field, clamps text that overflows the field's type, then
 * passes the field's current text to popupView.storeFieldValue. Only non-empty text in a small
 * integer or integer field is handled, and other types and empty text are neither clamped nor
 * stored. Because setText on the field fires the watcher again, a clamped value makes a second
 * pass that finds it in range and stores it.
 */
package com.esri.android.map;

import android.text.Editable;
import android.widget.EditText;

import com.esri.core.map.Field;

/**
 * Watches a numeric field and replaces out-of-range input with the nearest limit of the field
 * type. A small integer field uses the 16-bit range and an integer field the 32-bit int range.
 */
final class IntegerFieldRangeWatcher
extends PopupView.EmptyTextWatcher {
    final int fieldType;
    final EditText textField;
    final PopupView popupView;

    IntegerFieldRangeWatcher(PopupView popupView, int fieldType, EditText textField) {
        popupView.super();
        this.popupView = popupView;
        this.fieldType = fieldType;
        this.textField = textField;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Integer value;
        short shortValue;
        String maxValue = "2147483647";
        String minValue = "-2147483648";
        // Out-of-range input is replaced by the limit of the field type
        if (this.fieldType == Field.esriFieldTypeSmallInteger && s.length() > 0) {
            String shortMaxValue = "32767";
            try {
                value = Integer.valueOf(s.toString());
                shortValue = value.shortValue();
                // Narrowing to short changes any value outside the 16-bit range. For example,
                // 40000 becomes -25536, a difference of 65536, so the field is set to 32767, while
                // -40000 takes the minus branch and becomes -32768.
                if (value - shortValue != 0) {
                    if (s.toString().startsWith("-")) {
                        if (s.length() > 1) {
                            this.textField.setText("-32768");
                        }
                    } else {
                        this.textField.setText(shortMaxValue);
                    }
                }
            }
            catch (NumberFormatException e) {
                if (s.toString().startsWith("-")) {
                    // A lone minus sign cannot be parsed but is left as typed, so a negative
                    // number can still be entered. Any other unparseable text is replaced by the
                    // limit that matches its sign.
                    if (s.length() > 1) {
                        this.textField.setText("-32768");
                    }
                } else {
                    this.textField.setText(shortMaxValue);
                }
            }
            popupView.storeFieldValue(this.textField, this.fieldType, this.textField.getText().toString());
        } else if (this.fieldType == Field.esriFieldTypeInteger && s.length() > 0) {
            try {
                // Parsing here only tests that the text fits in an int. For example, 3000000000
                // fails and is replaced by 2147483647.
                Integer.valueOf(s.toString());
            }
            catch (NumberFormatException e) {
                if (s.toString().startsWith("-")) {
                    if (s.length() > 1) {
                        this.textField.setText(minValue);
                    }
                } else {
                    this.textField.setText(maxValue);
                }
            }
            popupView.storeFieldValue(this.textField, this.fieldType, this.textField.getText().toString());
        }
    }
}
