/*
 * A ViewAnimator that feeds its touch events to a GestureDetector. Long press, show press, single
 * tap and double tap go to optional listeners. A horizontal fling or a firm horizontal scroll
 * slides to the next or previous child, as long as there are at least two children. Each showNext
 * or showPrevious then calls the view-change listener, which is also how a caller asks for a
 * refresh.
 */
package com.esri.core.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class ViewGallery extends ViewAnimator {
	/**
	 * Length in milliseconds of every slide animation built below.
	 */
	private static final long animationDuration = 250;
	/**
	 * Each listener stays null until its setter is called. With a null listener the gesture is
	 * ignored, and the tap callbacks return false.
	 */
	OnEventListener mOnEventListenerULP, mOnEventListenerShwP,
			mOnEventListenerST, mOnEventListenerDT;
	private OnViewChangeListener viewChangeListener;

	public void setOnLongPressListener(OnEventListener listener) {
		mOnEventListenerULP = listener;
	}

	public void setOnShowPressListener(OnEventListener listener) {
		mOnEventListenerShwP = listener;
	}

	public void setOnSingleTapListener(OnEventListener listener) {
		mOnEventListenerST = listener;
	}

	public void setOnDoubleTapListener(OnEventListener listener) {
		mOnEventListenerDT = listener;
	}

	public void setOnViewChangeListener(OnViewChangeListener lister) {
		viewChangeListener = lister;
	}

	public interface OnEventListener {
		boolean execute(MotionEvent event);

	}

	public ViewGallery(Context context) {
		super(context);
	}

	public ViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {

				public final void onLongPress(MotionEvent mv) {

					if (mOnEventListenerULP != null) {
						mOnEventListenerULP.execute(mv);
					}
				}

				public final void onShowPress(MotionEvent mv) {

					if (mOnEventListenerShwP != null) {
						mOnEventListenerShwP.execute(mv);
					}
				}

				public final boolean onDoubleTap(MotionEvent mv) {

					if (mOnEventListenerDT != null) {
						return (mOnEventListenerDT.execute(mv));
					} else
						return false;
				}

				public final boolean onSingleTapConfirmed(MotionEvent mv) {

					if (mOnEventListenerST != null) {
						return (mOnEventListenerST.execute(mv));
					}
					return false;
				}

				public final boolean onDown(MotionEvent mv) {

					// Returning true from onDown makes onTouchEvent report the gesture as
					// consumed, so the view keeps getting the moves and the lift that scroll and
					// fling detection need.
					return true;
				}

				/*
				 * determines if user intends gesture to slide to next or
				 * previous view according to the horizontal swipe direction
				 */
				public final boolean onFling(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					// With zero or one child there is nothing to slide to, and returning false
					// leaves the fling unconsumed.
					if (getChildCount() < 2) {
						return false;
					}
					// Positive when the finger moved left between the down event and the fling,
					// e.g. 300 - 120 = 180.
					float swipeOffset = e1.getX() - e2.getX();
					return (slideByDistance(swipeOffset));
				}

				public final boolean onScroll(MotionEvent e1, MotionEvent e2,
						float xDisplacement, float distanceY) {
					if (getChildCount() < 2) {
						return false;
					}
					// xDisplacement is the detector's distanceX, the previous x minus the current
					// x, so it is positive when the finger moves left. A move of 4 px does
					// nothing, while 12 px slides; the scroll is consumed either way.
					if (xDisplacement > 10 || xDisplacement < -10) {// firm enough
																// scroll

						slideByDistance(xDisplacement);

					}

					return true;
				}

				/*
				 * slides to the next or previous view unless a slide
				 * animation is still running
				 */
				private boolean slideByDistance(float xDisplacement) {
					// && binds tighter than ||, so a slide starts only when an animation is still
					// unset (before the first slide) or both have ended. Scroll events that arrive
					// during a running slide therefore cannot skip several children in one drag.
					if (getInAnimation() == null || getOutAnimation() == null
							|| getInAnimation().hasEnded()
							&& getOutAnimation().hasEnded()) {
						// A leftward move (positive value) shows the next child; zero or negative
						// shows the previous one.
						if (xDisplacement > 0) {
							setInAnimation(nextInAnimation());
							setOutAnimation(nextOutAnimation());
							ViewGallery.this.showNext();
						} else {
							setInAnimation(previousInAnimation());
							setOutAnimation(previousOutAnimation());
							ViewGallery.this.showPrevious();

						}
					}

					return true;
				}
			});

	static Animation nextInAnimation() {
		// The incoming next view starts one parent width to the right (1.0) and ends in place
		// (0.0), with no vertical motion.
		TranslateAnimation right = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		right.setDuration(animationDuration);
		right.setInterpolator(new AccelerateInterpolator());
		return right;
	}

	static Animation nextOutAnimation() {
		// The outgoing view leaves to the left, matching nextInAnimation so the two views move
		// together.
		TranslateAnimation left = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		left.setDuration(animationDuration);
		left.setInterpolator(new AccelerateInterpolator());
		return left;
	}

	static Animation previousInAnimation() {
		// Mirror of nextInAnimation: the incoming previous view comes from one width to the left.
		TranslateAnimation left = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		left.setDuration(animationDuration);
		left.setInterpolator(new AccelerateInterpolator());
		return left;
	}

	static Animation previousOutAnimation() {
		TranslateAnimation right = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		right.setDuration(animationDuration);
		right.setInterpolator(new AccelerateInterpolator());
		return right;
	}

	public boolean onTouchEvent(MotionEvent event) {

		return (gestureDetector.onTouchEvent(event));

	}

	@Override
	public void showNext() {
		// The listener runs after super so that the displayed child has already changed when it is
		// notified.
		super.showNext();
		if (viewChangeListener != null) {
			viewChangeListener.execute();
		}
	}

	@Override
	public void showPrevious() {
		super.showPrevious();
		if (viewChangeListener != null) {
			viewChangeListener.execute();
		}
	}

	/**
	 * Fires the view-change listener without moving to another child.
	 */
	public final void refreshDisplayedChild() {
		if (viewChangeListener != null) {
			viewChangeListener.execute();
		}
	}

	public interface OnViewChangeListener {
		boolean execute();

	}
}
