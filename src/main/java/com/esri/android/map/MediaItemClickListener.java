/*
 * Opens a full-screen dialog for the media item the user tapped in the popup's media list.
 * onItemClick builds a RelativeLayout with a title on top, a caption at the bottom and a new
 * InfiniteGallery between them, and stores the gallery in popupView.gallery. The gallery gets an
 * adapter backed by the same mediaAdapter.mediaViews list, and the layout is shown in a
 * ContentDialog before the tapped position is selected. Tapping a long caption opens a scrolling
 * detail pane over the bottom of the layout, while tapping the gallery either reads a value out of
 * a chart or opens an image's link. The detailScroll field belongs to the listener rather than to
 * the layout, so it outlives a single dialog.
 */
package com.esri.android.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esri.core.internal.widget.InfiniteGallery;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.text.DecimalFormat;

import org.achartengine.GraphicalView;
import org.achartengine.model.ValueObject;
import org.achartengine.model.b;

final class MediaItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Scrolling pane for long captions. It stays null until a caption first needs it, then is kept
     * on this listener across dialogs.
     */
    ScrollView detailScroll = null;
    final PopupView.MediaAdapter mediaAdapter;
    final PopupView popupView;

    MediaItemClickListener(PopupView popupView, PopupView.MediaAdapter adapter) {
        this.popupView = popupView;
        this.mediaAdapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // A position past the end of mediaViews falls back to the first item. For example,
        // position 4 with three items shows item 0.
        final PopupView.MediaItemView item = this.mediaAdapter.mediaViews.get(position >= this.mediaAdapter.mediaViews.size() ? 0 : position);
        final RelativeLayout mainLayout = new RelativeLayout(popupView.getContext());
        mainLayout.setBackgroundColor(popupView.backgroundColor);
        mainLayout.setTag(PopupView.TAG_BACKGROUND);
        // The minimum size is the screen size, so the dialog background covers the whole display.
        mainLayout.setMinimumHeight(popupView.screenHeight);
        mainLayout.setMinimumWidth(popupView.screenWidth);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        final TextView titleView = new TextView(popupView.getContext());
        // Fixed ids let the gallery's layout rules below refer to the title and caption views. The
        // caption id is used by the ABOVE rule before the caption is added.
        titleView.setId(101);
        final TextView captionView = new TextView(popupView.getContext());
        captionView.setId(102);
        titleView.setTextSize(18.0f);
        titleView.setTextColor(popupView.textColor);
        titleView.setTag(PopupView.TAG_LABEL);
        titleView.setText(item.title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLines(2);
        RelativeLayout.LayoutParams titleViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 80);
        titleViewLayout.alignWithParent = true;
        titleViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainLayout.addView(titleView, titleViewLayout);
        RelativeLayout.LayoutParams galleryLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        galleryLayout.alignWithParent = true;
        galleryLayout.addRule(RelativeLayout.BELOW, titleView.getId());
        galleryLayout.addRule(RelativeLayout.ABOVE, captionView.getId());
        galleryLayout.bottomMargin = 50;
        galleryLayout.topMargin = 50;
        popupView.gallery = new InfiniteGallery(popupView.getContext());
        popupView.gallery.setBackgroundColor(popupView.backgroundColor);
        popupView.gallery.setTag(PopupView.TAG_BACKGROUND);
        // No overlap: only the full-width item is built, so the title and caption are its own.
        popupView.gallery.setSpacing(0);
        mainLayout.addView(popupView.gallery, galleryLayout);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        captionView.setTextColor(popupView.textColor);
        captionView.setTag(PopupView.TAG_LABEL);
        captionView.setText(item.caption);
        captionView.setGravity(Gravity.CENTER_HORIZONTAL);
        captionView.setLines(2);
        captionView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams captionViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 80);
        captionViewLayout.alignWithParent = true;
        captionViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(captionView, captionViewLayout);
        captionView.setOnClickListener(new View.OnClickListener(){
            // Text view inside detailScroll. It belongs to this caption's listener, so each new
            // dialog starts with it null.
            private TextView detailText;

            @Override
            public void onClick(View v) {
                String capption = (String)captionView.getText();
                float captionTextLen = captionView.getPaint().measureText(capption);
                // Only captions that do not fit in about two lines open the detail view
                if (captionTextLen < v.getWidth() * 1.99) {
                    return;
                }
                // Pane height is about 55 pixels per line of caption, capped at 350. A 900-pixel
                // caption in a 300-pixel view gives 3 * 55 = 165, while a 3000-pixel caption would
                // give 550 and is capped.
                int displayViewHeight = Math.min(350, (int)(captionTextLen / v.getWidth() * 55.0f));
                // The existing pane is reused only when this listener also built its text view.
                // After a new dialog opens, detailText is null, so a fresh pane is built and added
                // to the new layout even though detailScroll is already set.
                if (detailScroll != null && this.detailText != null) {
                    this.detailText.setText(((TextView)v).getText());
                    detailScroll.setVisibility(View.VISIBLE);
                    // New layout params carry the height computed for this caption, since the text
                    // may differ from the one the pane was built for.
                    RelativeLayout.LayoutParams detailScrollLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, displayViewHeight);
                    detailScrollLayout.alignWithParent = true;
                    detailScrollLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    detailScroll.setLayoutParams(detailScrollLayout);
                    detailScroll.invalidate();
                    mainLayout.requestLayout();
                } else {
                    detailScroll = new ScrollView(popupView.getContext());
                    detailScroll.setBackgroundColor(popupView.backgroundColor);
                    detailScroll.setTag(PopupView.TAG_BACKGROUND);
                    this.detailText = new TextView(popupView.getContext());
                    this.detailText.setTextSize(18.0f);
                    this.detailText.setTextColor(popupView.textColor);
                    this.detailText.setTag(PopupView.TAG_LABEL);
                    this.detailText.setBackgroundColor(popupView.backgroundColor);
                    this.detailText.setText(((TextView)v).getText());
                    this.detailText.setGravity(Gravity.CENTER);
                    detailScroll.addView(this.detailText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    RelativeLayout.LayoutParams captionViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, displayViewHeight);
                    captionViewLayout.alignWithParent = true;
                    captionViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mainLayout.addView(detailScroll, captionViewLayout);
                    // Tapping the expanded text hides the pane, and the next caption tap shows it
                    // again through the reuse branch.
                    this.detailText.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            detailScroll.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        popupView.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Folds the gallery position into the list range. For example, position 7 with
                // three items gives item 1.
                int gallaryItemId = position %= mediaAdapter.mediaViews.size();
                PopupView.MediaItemView item = mediaAdapter.mediaViews.get(gallaryItemId);
                if (view instanceof GraphicalView) {
                    // The touch point recorded by the gallery is looked up in the chart. When the
                    // result is a b, the caption shows its a() and b() values and, unless c() is
                    // NaN, c() as a percentage, so 0.256 prints as (25.60%).
                    float x = ((InfiniteGallery)parent).getTouchX();
                    float y = ((InfiniteGallery)parent).getTouchY();
                    GraphicalView graphView = (GraphicalView)view;
                    ValueObject t = graphView.a(x, y);
                    if (t instanceof b) {
                        b chartObject = (b)t;
                        captionView.setText(chartObject.a() + " " + chartObject.b() + (Double.isNaN(chartObject.c()) ? "" : " (" + new DecimalFormat("##.00").format(chartObject.c() * 100.0) + "%)"));
                    } else {
                        // Any other tap on a chart restores the item's own caption.
                        captionView.setText(mediaAdapter.mediaViews.get(gallaryItemId).caption);
                    }
                    if (detailScroll != null) {
                        detailScroll.setVisibility(View.GONE);
                    }
                    captionView.invalidate();
                } else if (view instanceof ImageView && item.mediaInfo.getValue() instanceof PopupImageMediaValue) {
                    PopupImageMediaValue value = (PopupImageMediaValue)item.mediaInfo.getValue();
                    String link = popupView.formatFieldValue(value.getLinkURL(), null);
                    if (link != null && link.length() > 0) {
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // This flag is needed because the activity is started from the application
                        // context rather than from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        popupView.getContext().getApplicationContext().startActivity(intent);
                    }
                }
            }
        });
        // Gallery adapter over the same list as mediaAdapter. Its items have no objects or ids,
        // and getView builds a new view on every call without reusing the recycled one.
        popupView.gallery.setAdapter(new BaseAdapter(){
            ProgressBar loadingBar;

            public int getCount() {
                return mediaAdapter.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return 0L;
            }

            public View getView(int position, View v, ViewGroup parent) {
                PopupView.MediaItemView item = mediaAdapter.mediaViews.get(position);
                LinearLayout.LayoutParams mediaViewsLayouts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                mediaViewsLayouts.gravity = Gravity.CENTER_VERTICAL;
                // The title and caption follow whichever item was built last, and any open caption
                // pane is hidden.
                captionView.setText(item.caption);
                titleView.setText(item.title);
                if (detailScroll != null) {
                    detailScroll.setVisibility(View.GONE);
                }
                // An image item with no media value, or whose source URL formats to null or empty,
                // shows a red notice instead of loading.
                if (item.mediaInfo.getType() == PopupMediaInfo.MEDIA_TYPE.IMAGE) {
                    PopupImageMediaValue value = (PopupImageMediaValue)item.mediaInfo.getValue();
                    String src = null;
                    if (value != null) {
                        src = popupView.formatFieldValue(value.getSourceURL(), null);
                    }
                    if (src == null || src.length() == 0) {
                        TextView noUrlProvided = new TextView(popupView.getContext());
                        noUrlProvided.setTextColor(Color.RED);
                        noUrlProvided.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                        noUrlProvided.setText(PopupView.localize(PopupContainer.PopupString.ags_no_url_provided));
                        noUrlProvided.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                        noUrlProvided.setGravity(Gravity.CENTER);
                        return noUrlProvided;
                    }
                }
                // A loaded item shows its chart, an invalid-data notice for a pie chart without a
                // chart, or otherwise the item's bitmap.
                if (item.loaded) {
                    if (item.chart != null) {
                        GraphicalView chartView = new GraphicalView(popupView.getContext(), item.chart);
                        item.chart.a(0.0f, 0.0f);
                        chartView.setLayoutParams(mediaViewsLayouts);
                        return chartView;
                    }
                    if (item.mediaInfo.getType() == PopupMediaInfo.MEDIA_TYPE.PIECHART) {
                        TextView invalidChartNotice = new TextView(popupView.getContext());
                        invalidChartNotice.setTextColor(Color.RED);
                        invalidChartNotice.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                        invalidChartNotice.setText(PopupView.localize(PopupContainer.PopupString.ags_data_for_pie_chart_is_invalid));
                        invalidChartNotice.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                        invalidChartNotice.setGravity(Gravity.CENTER);
                        return invalidChartNotice;
                    }
                    ImageView imageView = new ImageView(popupView.getContext());
                    imageView.setImageBitmap(item.bitmap);
                    imageView.setLayoutParams(mediaViewsLayouts);
                    return imageView;
                }
                // An item not yet loaded starts loading and an indeterminate spinner is shown.
                // Only a later getView call that finds item.loaded set shows the media itself.
                item.loadMedia(position);
                LinearLayout spinner = new LinearLayout(popupView.getContext());
                spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                spinner.setGravity(Gravity.CENTER);
                // The field keeps only the most recently created progress bar.
                this.loadingBar = new ProgressBar(popupView.getContext());
                this.loadingBar.setIndeterminate(true);
                this.loadingBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                spinner.addView(this.loadingBar);
                return spinner;
            }
        });
        // The selection is set after the dialog is shown, so the gallery opens on the tapped
        // position.
        popupView.new ContentDialog(popupView.getContext(), mainLayout).show();
        popupView.gallery.setSelection(position);
    }

}
