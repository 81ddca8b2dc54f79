package com.esri.core.internal.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * A Gallery whose positions run on past the item count and wrap around to the first item, so it
 * can be scrolled endlessly. It remembers the last touch point so that a chart shown in an item
 * can be hit-tested when the item is clicked.
 */
public class InfiniteGallery extends Gallery {
	private float touchX, touchY;
	private SpinnerAdapter source;
	private DataSetObserver sourceObserver;
	private boolean observing;

	public InfiniteGallery(Context context) {
		super(context);
	}

	/**
	 * Shows the items of the adapter over and over; the adapter is asked only for positions below
	 * its own count.
	 */
	@Override
	public void setAdapter(final SpinnerAdapter adapter) {
		observeSource(false);
		source = adapter;
		sourceObserver = null;
		super.setAdapter(adapter == null ? null : new BaseAdapter() {
			{
				sourceObserver = new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}

					@Override
					public void onInvalidated() {
						notifyDataSetInvalidated();
					}
				};
				observeSource(true);
			}

			public int getCount() {
				return adapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
			}

			public Object getItem(int position) {
				return adapter.getItem(position % adapter.getCount());
			}

			public long getItemId(int position) {
				return adapter.getItemId(position % adapter.getCount());
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = adapter.getView(position % adapter.getCount(), convertView, parent);
				// Gallery lays out only its own layout params; items may come with another kind.
				if (view != null && view.getLayoutParams() != null && !(view.getLayoutParams() instanceof Gallery.LayoutParams)) {
					view.setLayoutParams(new Gallery.LayoutParams(view.getLayoutParams()));
				}
				return view;
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		observeSource(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		observeSource(false);
		super.onDetachedFromWindow();
	}

	private void observeSource(boolean observe) {
		if (source == null || sourceObserver == null || observe == observing) {
			return;
		}
		if (observe) {
			source.registerDataSetObserver(sourceObserver);
		} else {
			source.unregisterDataSetObserver(sourceObserver);
		}
		observing = observe;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	/** @return the x coordinate of the last touch, in this view's coordinates. */
	public float getTouchX() {
		return touchX;
	}

	/** @return the y coordinate of the last touch, in this view's coordinates. */
	public float getTouchY() {
		return touchY;
	}
}
