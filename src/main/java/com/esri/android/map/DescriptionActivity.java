package com.esri.android.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a pop-up media image full size, with its title and caption. The Intent carries the extras
 * TITLE, CAPTION, COLOR and BACKGROUND (as #RRGGBB), IMAGE (a Bitmap) and, optionally, SOURCE_URL.
 */
public class DescriptionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int textColor = parseColor(intent.getStringExtra("COLOR"), PopupContainer.DEFAULT_POPUP_TEXT_COLOR);
		int background = parseColor(intent.getStringExtra("BACKGROUND"), PopupContainer.DEFAULT_POPUP_BACKGROUND_COLOR);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(20, 10, 20, 10);
		layout.setBackgroundColor(background);

		TextView title = label(intent.getStringExtra("TITLE"), textColor, 22);
		title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		layout.addView(title);

		ImageView image = new ImageView(this);
		image.setAdjustViewBounds(true);
		image.setImageBitmap((Bitmap) intent.getParcelableExtra("IMAGE"));
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		layout.addView(label(intent.getStringExtra("CAPTION"), textColor, 16));
		String source = intent.getStringExtra("SOURCE_URL");
		if (source != null && source.length() > 0) {
			TextView link = label(source, textColor, 13);
			Linkify.addLinks(link, Linkify.WEB_URLS);
			layout.addView(link);
		}

		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(background);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private TextView label(String text, int color, int size) {
		TextView view = new TextView(this);
		view.setText(text == null ? "" : text);
		view.setTextColor(color);
		view.setTextSize(size);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 10, 0, 10);
		return view;
	}

	private static int parseColor(String color, int fallback) {
		try {
			return color == null ? fallback : Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
