/*
 * Lists identify results in a spinner and opens a details dialog for the row the user picks. A
 * pick reaches setSelection, which calls onClick to start a ShowDetailsTask. The task shows a
 * loading dialog on the UI thread, builds an IdentifyResultView for that result in the background,
 * then shows the details dialog and dismisses the loading one.
 */
package com.esri.android.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.core.tasks.ags.identify.IdentifyResult;

import java.util.List;

public class IdentifyResultSpinner extends Spinner {
  public IdentifyResultSpinner(Context context, List<IdentifyResult> results) {
    super(context);
    setPrompt("Results List");
    setAdapter(new IdentifyResultSpinnerAdapter(context, results));
  }

  @Override
  public void onClick(DialogInterface dialog, int position) {
    new ShowDetailsTask().execute(new Integer(position));
  }

  /**
   * The platform's list, as a dialog or a drop-down, hands the chosen row here, not to onClick.
   */
  @Override
  public void setSelection(int position) {
    super.setSelection(position);
    // Passing a null dialog works here because onClick reads only the position.
    onClick(null, position);
  }

  private final class ShowDetailsTask extends AsyncTask<Integer, Void, Void> {
    ScrollView scrollView;
    Integer position;
    AlertDialog detailsDialog;
    AlertDialog loadingDialog;

    private void showDetails() {
      detailsDialog.show();
      loadingDialog.dismiss();
    }

    private Void buildDetails(Integer... params) {

      // The position indexes the adapter's results list, so it must lie between 0 and the list
      // size minus one.
      position = params[0];

      // Build the view
      scrollView = new ScrollView(getContext());
      HorizontalScrollView hScrollView = new HorizontalScrollView(getContext());
      IdentifyResultView view = new IdentifyResultView(IdentifyResultSpinner.this.getContext(),
          ((IdentifyResultSpinnerAdapter) getAdapter()).results.get(position));
      // Nesting the table in a horizontal scroller inside a vertical one lets wide or long detail
      // tables scroll both ways.
      hScrollView.addView(view);
      scrollView.addView(hScrollView);
      // detailsDialog already exists because onPreExecute created it before doInBackground ran.
      detailsDialog.setView(scrollView);
      return null;
    }

    protected final void onPreExecute() {

      // Show a progress dialog
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle("Details");
      loadingDialog = builder.create();
      TextView tv = new TextView(IdentifyResultSpinner.this.getContext());
      tv.setText("Loading details...");

      loadingDialog.setView(tv);
      loadingDialog.show();

      AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(getContext());
      detailsBuilder.setTitle("Details");
      detailsDialog = detailsBuilder.create();

    }

    protected final void onPostExecute(Void result) {
      // dismiss progress dialog
      detailsDialog.show();
      // The details dialog is shown before the loading dialog is dismissed, so a dialog stays on
      // screen throughout.
      loadingDialog.dismiss();
    }

    protected final Void doInBackground(Integer... params) {
      return buildDetails(params);
    }
  }
}
