/*
 * Shows one identify result as a table whose rows each hold a label, a " : " separator and a value
 * in white text. Five fixed rows come first: layer ID, layer name, value, display field name and
 * geometry type. One row per attribute follows, and setResult clears the table before refilling
 * it.
 */
package com.esri.android.action;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.Set;

 public class IdentifyResultView extends TableLayout {
    private IdentifyResult result;

    public IdentifyResultView(Context context) {
      super(context);
    }

    public IdentifyResultView(Context context, IdentifyResult result) {
      super(context);
      this.result = result;
      if (result != null)
        populateRows();
    }

    public void setResult(IdentifyResult result) {
      // Clearing first keeps rows from an earlier result from piling up under the new ones.
      removeAllViews();
      this.result = result;
      if (result != null)
        populateRows();
    }

    private void populateRows() {
      addRow("Layer ID", String.valueOf(result.getLayerId()));
      addRow("Layer Name", result.getLayerName());
      addRow("Value", result.getValue() == null ? "" : result.getValue().toString());
      addRow("Display field name", result.getDisplayFieldName());
      // A result without geometry still gets a row, reading "None", so the fixed rows always
      // number five.
      if (result.getGeometry() != null)
        addRow("Geometry", result.getGeometry().getType().name());
      else
        addRow("Geometry", "None");
      if (result.getAttributes() != null) {
        Set<String> names = result.getAttributes().keySet();
        // For example, attributes NAME = "Main St" and ID = 7 add two rows after the five fixed
        // ones, seven in all, in the map's iteration order; a null attribute value shows as an
        // empty string.
        for (String name : names) {
          addRow(name, result.getAttributes().get(name) == null ? "" : result.getAttributes().get(
          name).toString());
        }
      }

    }

    private void addRow(String label1, String label2) {
      TableRow row = new TableRow(getContext());
      TextView tv = new TextView(getContext());
      tv.setGravity(Gravity.LEFT);
      tv.setText(label1);
      tv.setTextColor(Color.WHITE);
      row.addView(tv);
      tv = new TextView(getContext());
      tv.setGravity(Gravity.CENTER);
      tv.setText(" : ");
      tv.setTextColor(Color.WHITE);
      row.addView(tv);
      tv = new TextView(getContext());
      tv.setGravity(Gravity.LEFT);
      tv.setText(label2);
      tv.setTextColor(Color.WHITE);
      row.addView(tv);
      addView(row);
    }
 }
