/*
 * Wraps VideoView so the attached MediaController stays reachable. setMediaController keeps a
 * reference to it, and showControls and updateLayout use that reference. onTouchEvent raises a
 * flag on each press while a controller is attached. The activity reads that flag with
 * isTouchHandled and has to clear it with setTouchHandled(false) itself, because nothing here ever
 * resets it.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The media player's VideoView. It keeps its own MediaController so the activity can show the
 * controls, and flags the touches it handles itself (VideoView toggles the controls on a touch)
 * so the activity does not toggle them a second time.
 */
public class LorsaviaVideoView extends VideoView {

	private MediaController controller;
	/**
	 * Set only on ACTION_DOWN with a controller attached; it stays true across later touches until
	 * it is cleared from outside.
	 */
	private boolean touchHandled;

	public LorsaviaVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		this.controller = controller;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the press counts, so one tap sets the flag once; with no controller nothing is set
		// and the touch goes straight to VideoView.
		if (event.getAction() == MotionEvent.ACTION_DOWN && controller != null) {
			touchHandled = true;
		}
		return super.onTouchEvent(event);
	}

	public boolean isTouchHandled() {
		return touchHandled;
	}

	public void setTouchHandled(boolean touchHandled) {
		this.touchHandled = touchHandled;
	}

	public void showControls() {
		if (controller != null) {
			controller.show();
		}
	}

	/**
	 * Fits the video to the view's new size, as after a rotation, and moves shown controls along.
	 */
	public void updateLayout() {
		requestLayout();
		// Hiding and showing again re-places controls that are up for the new layout; hidden
		// controls stay hidden, and a missing controller is skipped.
		if (controller != null && controller.isShowing()) {
			controller.hide();
			controller.show();
		}
	}
}
