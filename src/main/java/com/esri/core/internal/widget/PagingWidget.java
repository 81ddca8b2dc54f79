/*
 * Builds a horizontal page-number strip: a previous button, a scrollable row of numbered labels
 * and a next button. Each addPage call appends a label numbered by its position. Tapping a label
 * or calling selectPage enlarges and bolds that label, restores the previously selected one and
 * reports the 1-based number to the listener. The arrow buttons never change the selection; they
 * only step the ViewGallery passed to the constructor. The shared currentPage field locates the
 * selected label at child index currentPage - 1 for layout, key scrolling and click handling.
 */
package com.esri.core.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagingWidget extends LinearLayout {

	/**
	 * Callback that receives 1-based page numbers; isEditMode returning true makes selectPage
	 * refuse every selection.
	 */
	public interface OnPageSelectedListener {
		public void execute(int pageNum);

		public boolean isEditMode();
	}

	/**
	 * Label text sizes, applied in dip units; selected labels also switch to bold.
	 */
	private static final int normalTextSize = 23;
	private static final int selectedTextSize = 30;

	/**
	 * 1-based number of the selected page, or -1 while nothing is selected; it indexes
	 * pageContainer children as currentPage - 1.
	 */
	int currentPage = -1;
	/**
	 * Holds one TextView per page, in page order, inside scrollView; selectPage casts its children
	 * to TextView.
	 */
	LinearLayout pageContainer;

	HorizontalScrollView scrollView;
	ImageButton prevButton = null;
	ImageButton nextButton = null;
	int backgroundColor;
	int textColor;

	private OnPageSelectedListener pageSelectedListener = null;

	private OnPageSelectedListener getPageSelectedListener() {
		return pageSelectedListener;
	}

	public void setOnPageSelectedListener(OnPageSelectedListener value) {
		this.pageSelectedListener = value;
	}

	public final int getPageCount() {
		return pageContainer.getChildCount();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only after a real size or position change, and only once a page is selected, asks the
		// scroll view to bring the selected label on screen, so a resize does not leave it
		// scrolled out of view.
		if (changed && pageContainer != null && scrollView != null && currentPage >= 0) {
			// getChildAt returns null for an out-of-range index, which the null check below
			// covers.
			View target = pageContainer.getChildAt(currentPage - 1);
			if (target != null) {
				Rect targetRect = new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
				scrollView.requestChildRectangleOnScreen(target, targetRect, true);
			}
		}

	}

	/**
	 * @param pageNum
	 *            from 1 to n
	 */
	public final boolean selectPage(int pageNum) {
		// A selection is refused, and currentPage left unchanged, until a listener exists; so the
		// constructor's selectPage(1) returns false, and the first addPage only selects page 1 if
		// the listener was set beforehand.
		if (pageSelectedListener == null) {
			return false;
		}

		if (pageSelectedListener != null && pageSelectedListener.isEditMode()) {
			return false;
		}

		// Accepts only an existing page that differs from the current one; with 3 pages, 0, 4 or
		// the already selected page return false and nothing is restyled.
		if (pageNum > 0 && pageNum <= pageContainer.getChildCount() && currentPage != pageNum) {

			// -1 means no earlier selection, so there is no label to restore.
			if (currentPage != -1) {
				TextView previousPage = (TextView) pageContainer.getChildAt(currentPage - 1);
				previousPage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalTextSize);
				previousPage.setTypeface(Typeface.DEFAULT);
				previousPage.setSelected(false);
			}
			TextView currentPageView = (TextView) pageContainer.getChildAt(pageNum - 1);
			currentPageView.setGravity(Gravity.CENTER);
			currentPageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, selectedTextSize);
			currentPageView.setTypeface(Typeface.DEFAULT_BOLD);
			currentPageView.setSelected(true);
			// The label's size changes, so the layout must be remeasured; the layout pass then
			// runs onLayout, which scrolls the label into view.
			requestLayout();
			// currentPage is updated before the listener runs, so the callback sees the new
			// selection already in place.
			currentPage = pageNum;
			postInvalidate();

			pageSelectedListener.execute(currentPage);
			return true;
		}
		return false;
	}

	/**
	 * Lays out the prev button, the scroll view and the next button side by side; container must
	 * not be null, since both button handlers call it.
	 */
	public PagingWidget(Context context, final ViewGallery container) {
		super(context);
		backgroundColor = Color.BLACK;
		textColor = 0xffe6e4e3;
		setGravity(Gravity.CENTER);
		setBackgroundColor(backgroundColor);
		scrollView = new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		// Makes the page row stretch to the viewport width when it is narrower, so the centre
		// gravity below can centre few pages.
		scrollView.setFillViewport(true);

		// 前の画像のボタン
		prevButton = new ImageButton(context);
		Drawable prevDrawable = createButtonDrawable(prevIconData);
		prevButton.setImageDrawable(prevDrawable);
		prevButton.setBackgroundDrawable(null);
		prevButton.setAdjustViewBounds(true);
		prevButton.setPadding(10, 5, 10, 5);
		// Sets the container's in and out animations from ViewGallery's previous-direction
		// factories before stepping back, so the transition uses them.
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.setInAnimation(ViewGallery.previousInAnimation());
				container.setOutAnimation(ViewGallery.previousOutAnimation());
				container.showPrevious();
			}
		});

		// ページコンテナ
		pageContainer = new LinearLayout(context);
		pageContainer.setPadding(10, 0, 10, 0);
		pageContainer.setGravity(Gravity.CENTER);
		scrollView.addView(pageContainer);
		// 次の画像のボタン
		nextButton = new ImageButton(context);
		Drawable nextDrawable = createButtonDrawable(nextIconData);
		nextButton.setImageDrawable(nextDrawable);
		nextButton.setBackgroundDrawable(null);
		nextButton.setAdjustViewBounds(true);
		nextButton.setPadding(10, 5, 10, 5);
		// Mirror of the prev handler, using the next-direction animations and showNext.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.setInAnimation(ViewGallery.nextInAnimation());
				container.setOutAnimation(ViewGallery.nextOutAnimation());
				container.showNext();
			}
		});

		LinearLayout.LayoutParams prevParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		prevParam.setMargins(10, 12, 5, 10);
		prevParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		addView(prevButton, prevParam);
		// Zero width with weight 1 gives the scroll view all horizontal space left after both
		// buttons take their wrapped widths.
		addView(scrollView, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f));

		LinearLayout.LayoutParams nextParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		nextParam.setMargins(5, 12, 10, 10);
		nextParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		addView(nextButton, nextParam);

		// No pages exist yet and no listener is set, so this call returns false and currentPage
		// stays -1.
		selectPage(1);
	}

	/**
	 * Keeps the colour in a field as well as applying it to the widget.
	 */
	public void setWidgetBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		setBackgroundColor(backgroundColor);
	}

	/**
	 * Stores the colour for labels added later by addPage and recolours every existing label now.
	 */
	public void setWidgetTextColor(int textColor) {
		this.textColor = textColor;
		// set label's color
		for (int i = 0; i < pageContainer.getChildCount(); i++) {
			View child = pageContainer.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTextColor(textColor);
			}
		}
	}

	public final void addPage() {
		final TextView child = new TextView(getContext());
		child.setPadding(14, 0, 14, 0);
		child.setTextSize(TypedValue.COMPLEX_UNIT_DIP, normalTextSize);
		child.setMinWidth(35);
		child.setGravity(Gravity.CENTER);
		// The number is fixed when the label is created, from the current child count; the third
		// call to addPage makes label "3" with pageNumber 3.
		final int pageNumber = pageContainer.getChildCount() + 1;
		child.setText(String.valueOf(pageNumber));
		child.setTextColor(textColor);
		// The handler keeps its own pageNumber and skips the call when that page is already
		// selected; selectPage still applies its own listener and edit-mode checks.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage != pageNumber) {
					selectPage(pageNumber);
				}
			}
		});
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT);
		param.gravity = Gravity.CENTER;
		pageContainer.addView(child, param);

		// The first label added tries to select itself, so a strip with a listener set starts on
		// page 1.
		if (pageNumber == 1) {
			selectPage(pageNumber);
		}
	}

	/**
	 * Scrolls the page row for a focus direction; directions other than FOCUS_LEFT and FOCUS_RIGHT
	 * are ignored.
	 */
	public final void handleKeyScroll(int direction) {
		if (scrollView == null) {
			return;
		}
		if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
			// Boundary cases: on page 1 a FOCUS_RIGHT jumps the row fully to its left end, and on
			// the last page a FOCUS_LEFT jumps it fully to its right end.
			if (currentPage == 1 && direction == View.FOCUS_RIGHT) {
				scrollView.fullScroll(View.FOCUS_LEFT);
			} else if (currentPage == pageContainer.getChildCount() && direction == View.FOCUS_LEFT) {
				scrollView.fullScroll(View.FOCUS_RIGHT);
			} else {
				// Otherwise scrolls by the selected label's width; a 40-pixel label gives
				// scrollBy(-40, 0) for FOCUS_LEFT and scrollBy(40, 0) for FOCUS_RIGHT. With
				// currentPage -1 the lookup returns null and nothing scrolls.
				View pageView = pageContainer.getChildAt(currentPage - 1);
				if (pageView == null) {
					return;
				}
				int distance = direction == View.FOCUS_LEFT ? -pageView.getWidth() : pageView.getWidth();
				scrollView.scrollBy(distance, 0);
			}
		}

	}

	/**
	 * Base64 text of the prev button's image, decoded by decodeBitmapDrawable.
	 */
	private final static String prevIconData = "iVBORw0KGgoAAAANSUhEUgAAAC0AAAAtCAYAAAA6GuKaAAAE/UlEQVRYCdWZy28bRRzHba9feZhEro2oSdVIlWjTSu2lPG5FgkMqeiEFKiFxgP+hJySIELeqf0GrihPqK5yQeEhwIaXicYFDKUhRLsgH542DvfFr+fyWHXdjrePx7nqjjjSancfOfOa3v+/M7G7csqzY0xYSTxuw8CYjhDZ2d3dP8WTPx+Px46QmYz/I5XKPSLeG4YgKOrG1tTW3t7e3ANxbhmGcAfrfVqt1v9ls3s3n8w8p39EFjwI6uba2Vuh0Oh+kUqk30+n0bDKZjJHPAfweE5lYX183C4XCD0C3dcBHDZ0Q4Ha7/RGwFzOZzAxpDEvHsHQM+CSuMm+aZqxcLq+USqWyDvgohWjgEqcBvuoAl0iTApxIJOwoFmciOeIJrs8DnD5MSxs7Ozvn8NnLgC5ks9kZXKMLLGBY2AZnEnExOJPT4bXbjMI9bNEJMBa9ghVnAbZdQizsDg74JtB/Uf6Y2HTX97sOG3qf6ASYaAMLYG9AjCa+/ROT+oKn8Udvfb98mNBKdB+LDwPxvLKwF7AIEejvqbuJi3zdD9CrPCxoEd0cfvk+wPNY96jy4T7AJm0V8DJgdS+4fmVhQA8UnXtwLLyJhX9xLCxr87q7Xuc6KLS26ATGAf6Zy88clxjKwmpCQaBt0TkusTBIdACbYmEH+I4C8JP6hXaLbt5Zh/uuEiI6lw8PJTqvSfmBjlR0YUBHLrqg0IciuiDQBqe14mGILgj0Myj/QzaON6IWnV/o3Pb29lmAXyOWNHe6G6zDywzoax32AnWX7T92uWuc62q1mm40GkeAfRboDDD2kdKjqWweLd5GVmnzJ/VD73RefXqVDYTmxbMB7AbHygpxz+ssIR3LWkw0cKPjtVrtBYoKXgOGUaazTlenp6d/r9fr3zFglniM2O++MeouAS2bSZwJf0u+Rgw19Bu8d5B/cJNPHasvYPFZL4tLmRxHAX6dF9YkVk9NTU3d6+0saN5YXFzU6cOamJioA/I3ILJdlwDMu8HVtaRMSoyRx7+LxAYrzir5ls5AOm10LS19dSYnJx/z6JeAlxfSd4GbAbLbhwMsb9ni33nueRkRx3hKTZ7SMvlQxNkdUKg0Qnt8fPw3vhTB0sgiUHGVo8Bm1L0KXNyE6zzwr/KJQN5aLcAfkAYGHxZa2NpY/BE75DUgxoC7eJDFcY0x4C/Jtw1CKOL0Ay2Dd4rFItxrnzCBumPxfeJUFhdXcUJo4uz2qHoeIm0DXsFVbuHjJj5+BYufEFgVesBluXwJt7L4JhJjVfmSvK8dMwi0sLnFaTniPAZst98ecCXOeBBxdjsXAp/BLc4xx1VkSex+4uoFR5wX8HFZAn2JMwxomWtQcX5DH9quEha0gPsSJxZPsAEZfKNekk50wsADk04nrja2ONnGRZyfs3uu4Aqu6icfHmVVQQOy1r9Cu8sbGxunaKhlxLChBdAWJ6nsnLcBWgV83xbu9nHA80zgJBMV6JR0MChozWxQJx71w4jTYoOy5FTo0Y9n0SgsrQayxck6fg2f/QqLl70sjtWrrO8rpL9yY0PdfGBKR+oAP6rUqFQqz3HQus4361XgGfL/wHUTF7rDWf0CJQZRiyEuDSMICSw+h0XfRnjvcLQ9yZjyd2uJsrvkfySv/XcrKmixi8EWfhrAF4ny9lMD+iEilP+Im9JAN0QJrZhEcBI7qmDYdFSrx0Ec4o+BfPI/XsQXCcjF/5UAAAAASUVORK5CYII=";

	/**
	 * Base64 text of the next button's image, decoded the same way.
	 */
	private final static String nextIconData = "iVBORw0KGgoAAAANSUhEUgAAAC0AAAAtCAYAAAA6GuKaAAAFMElEQVRYCdWZS28bVRiGx/dLbJqaFOQqCY6CVGDDquXWqlXZlIRNUwRSVhSy4gd0B4suA/wAJIRYgVpoKrEIbGADGxQ2IFQCAtXEVhLZiZTgJL5n+nzWHGvqjJOZ8UxQj3R8xjNnZp555/3Od44d0HVde9RK8FEDFt6wU+jt7e2T+/v7zwWDwVd4S3HO/5fvv2QymWW2206v56a/U+gTjUbjhd3d3TcjkcgbgUAg1Wq1fqd+zb6FsbGxe0DsuwFxck7AgadDxWLxAhd/LxaLXaWGUVsDWKvVavlqtbrAQ3yYy+XK9PFVcbvQodXV1dPtdvujZDJ5hfpYNBrVgOxA1+v1FtBF1F4E+ObExISA+6a43UCM4tuz8Xh8kpoWYFFZajgc1kT1RCKRHRoamgL2xsrKyrO0IaovxS60FgqFdGADeDkgsKKyFBN4DPBR3sIMb2R2bW3teQ77Am43EFvpdPpPQP8CMkeb6RAbHwqc/XK9HPWtvb09rVAoNPwITrtKN1Op1D1UXsAmP1NrBm+3UeDYR0PtSeosQXo9n88/QSdPFbcbiAouwau/Qp3jAaaURdRBaWU0MkaUTnCi+LfsvsmoUqL1JDjt2kN4pFTx9k+y0Ww2NcAvAy4JplvkQejTCU52ZqmvMapUCc7PxsfHPUlATqEFrmyAB1A8hC3OUi09Tt8YdRT1Z1C8RnDeyWazv7JvoHHcDTT37IB/B3QEIB2Pn+sH7kdwuoUW8D0UvwW4BjRsgYvUh6wiwck+TYKTMkmdRfE4wTlQ5rQ7eshNLQvg3wD2CR7/QYKwtwi0JCBjVBklAc3Q5wPAT9G6uv8gSiu+Yw9OL6AFvjc4xeMn1VNJK1YRxSkDB6dX0AIj4G6CU3eaOV15Sgj7lE5wcuxzgnMJj/uSOb1UuvscEpyMKg2Cs22VOc3ByUljfL/K9DbK9vvUre6F+mx4rbS6jQTnj9RPAV+0UlzAOa6mtacZXV5dX1+XmWFaXaRf6xe03G8DqGXmIXms0rIaDlVwMuWN8UZO0ffxSqUiih9a/IQeIZGcYU35FMB9bWgoXge6xExygylw41BiDvoFndza2jrPyn0ONae5z0OZsgeqBfgq9fvh4eHfOFbpOX7ga18FDvR0sKNcLr8uc2l8eomlWHeV03sJsQzWKfA27rI9z/H/evtYffcaOinAjBxvA3yOGpeEIt4VG5iLAfw3o8YtwL/EGrYXw15Cj2xubp5ntLjOWlGAM2oBbAHcArQI8G0eZAFgmWfbXiB4BT0iHuZnhDkmRJdE4UOA6wCvYQlZun1hADuaX3sBnRSFDeBpVJYVTT9LiMICvEg778QSZmsNDI2Hp7HEO6LwEcASdEVD4Xn6bzixhFfQ3aAzPBw/RGEBlqC7TSuWsB10Zli17VZpCboLDoKuIKMEN3UcdArU3LqBVkH3roOgu4vCMqz9L6vxxHEHnVlhte1I6VKpNEXikKC7fFxBp0DNrV3oMAo/DfA10vKLMg4fV9CZYdW23QlThBnbM4CegfeoTHffCLo7hodtZzoFdVRrV2lZlAbJcjrgOnMJMvOBuYTKdJ4GndUD2FW6gS2WgP0H2IoFcG+m+4ObOUrNVnB998lsy2YNkaovUmVW1uScTmFbZxp6H/t8vLOz8yQ7Q1S713TVz+lPvSfw68soLf9uXUOJFMG5TGqWTPcVHhaFPfdwr+JOoeX8DMrK/4gv0SZ5gALKLuF3+TvOP0uYyN1Am07vLNfkB7yDP+KZe3m8bXv06HNf361gdd8HKQaG1EFfBTgAAAAASUVORK5CYII=";

	/**
	 * Returns null for null or empty input; otherwise a state list whose background layer is
	 * transparent normally and filled with a solid colour when pressed or focused, with the icon
	 * drawn on top.
	 */
	private static Drawable createButtonDrawable(String imageData) {
		Drawable drawable = null;
		if (imageData != null && !"".equals(imageData)) {
			GradientDrawable normal = new GradientDrawable();
			normal.setColor(0x00000000);
			normal.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			// A radius of 100 rounds the corners well beyond the icon size.
			normal.setCornerRadius(100);

			GradientDrawable pressed = new GradientDrawable();
			pressed.setColor(0xffe19d00);
			pressed.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			pressed.setCornerRadius(100);

			Drawable icon = decodeBitmapDrawable(imageData);
			LayerDrawable normalLayer = new LayerDrawable(new Drawable[] { normal, icon });
			LayerDrawable pressedLayer = new LayerDrawable(new Drawable[] { pressed, icon });
			// Insets grow per layer: i = 0 gives the background 3 pixels on each side and i = 1
			// gives the icon 6, so the coloured backdrop shows around the icon.
			for (int i = 0; i < normalLayer.getNumberOfLayers(); i++) {
				int padding = 3 * (i + 1);
				normalLayer.setLayerInset(i, padding, padding, padding, padding);
				pressedLayer.setLayerInset(i, padding, padding, padding, padding);
			}

			StateListDrawable sld = new StateListDrawable();
			// A StateListDrawable uses the first entry that matches, so the pressed and focused
			// entries must come before the plain checked and unchecked ones; otherwise those two
			// would always match first and the pressed look would never show.
			sld.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed }, pressedLayer);
			sld.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed }, pressedLayer);
			sld.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_focused }, pressedLayer);
			sld.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_focused }, pressedLayer);
			sld.addState(new int[] { android.R.attr.state_checked }, normalLayer);
			sld.addState(new int[] { -android.R.attr.state_checked }, normalLayer);

			drawable = sld;
		}
		return drawable;
	}

	/**
	 * Returns null for null or empty input, or when BitmapFactory cannot decode the bytes;
	 * Base64.decode throws IllegalArgumentException on malformed text.
	 */
	private static Drawable decodeBitmapDrawable(String imageData) {
		BitmapDrawable bitmapDrawable = null;

		if (imageData != null && !"".equals(imageData)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Lets the system reclaim the bitmap's pixel memory under pressure and decode it again
			// when it is drawn.
			options.inPurgeable = true;

			byte[] data = Base64.decode(imageData, Base64.DEFAULT);
			if (data != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (bitmap != null) {
					bitmapDrawable = new BitmapDrawable(bitmap);
				}
			}

		}
		return bitmapDrawable;
	}

}
