/*
 * Supplies the spinner rows from a list of IdentifyResult objects, one row per result. Each row is
 * a single TextView showing the result's display field value, or its layer name when that field is
 * absent. The drop-down row reuses the same view with larger text and a minimum height.
 */
package com.esri.android.action;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.esri.core.io.EsriServiceException;
import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.ArrayList;
import java.util.List;

public class IdentifyResultSpinnerAdapter implements SpinnerAdapter {

  Context context;
  List<IdentifyResult> results;

  /**
   * A null context is refused with an exception, while a null list becomes an empty one, so later
   * calls never see a null list.
   */
  public IdentifyResultSpinnerAdapter(Context context, List<IdentifyResult> results) {
    if (context != null) {
      this.context = context;
    } else {
      throw new EsriServiceException("The mContext cannot be null");
    }
    if (results != null) {
      this.results = results;
    } else {
      this.results = new ArrayList<IdentifyResult>();
    }
  }

  /**
   * Observers are ignored, so changes to the list after construction are not announced to the
   * spinner.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Not implemented
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    // Not implemented
  }

  @Override
  public int getCount() {
    return results.size();
  }

  @Override
  public Object getItem(int position) {
    return results.get(position).getLayerName();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    IdentifyResult result = results.get(position);

    // For example, with display field NAME and attributes holding NAME as "Main St", the row reads
    // "Main St"; without a NAME key it reads the layer name. The stored value is cast to String.
    String value = result.getAttributes().containsKey(result.getDisplayFieldName()) ? (String) result
        .getAttributes().get(result.getDisplayFieldName()) : result.getLayerName();

    // Only a TextView is reused; any other view is replaced by a new one.
    TextView tv = convertView != null && convertView instanceof TextView ? (TextView) convertView
        : new TextView(context);
    tv.setText(value);
    tv.setTextColor(Color.BLACK);
    tv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    tv.setGravity(Gravity.CENTER_VERTICAL);

    return tv;

  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TextView tv = (TextView) getView(position, convertView, parent);
    tv.setTextSize(20);
    tv.setMinHeight(50);
    return tv;
  }

}
