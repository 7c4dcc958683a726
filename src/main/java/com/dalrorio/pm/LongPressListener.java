/*
 * Detects a press held longer than 1800 ms on the view it is attached to, then calls the
 * subclass's onLongPress. ACTION_DOWN records the start time and schedules a check 1810 ms later,
 * and the handler fires if the finger is still down. ACTION_UP fires instead only if that check
 * has not already done so, and ACTION_CANCEL drops the pending check.
 */
package com.dalrorio.pm;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.dalrorio.pm.util.Logger;

public abstract class LongPressListener implements OnTouchListener {

	private long pressStartMillis;
	private long pressEndMillis;
	private boolean pressing = false;
	private boolean longPressFired = false;

	private Handler longPressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!pressing) {
				return;
			}
			// The 1810 ms delay set on DOWN makes this elapsed time already exceed 1800 for a
			// press still held; the pressing check above ignores a message left over after
			// release.
			if (System.currentTimeMillis() - pressStartMillis > 1800) {
				longPressFired = true;
				onLongPress();
			}
		}

	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		Logger.debug("onTouch=" + action);
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			pressStartMillis = System.currentTimeMillis();
			pressing = true;
			longPressFired = false;
			longPressHandler.sendEmptyMessageDelayed(0, 1810);
			break;

		case MotionEvent.ACTION_UP:
			pressing = false;
			longPressHandler.removeMessages(0);
			
			// The delayed check already called onLongPress for this press, so UP only resets the
			// flag and does not call it a second time.
			if (longPressFired) {
				longPressFired = false;
				break;
			}
			
			pressEndMillis = System.currentTimeMillis();
			if (pressEndMillis - pressStartMillis > 1800) {
				onLongPress();
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			pressing = false;
			longPressHandler.removeMessages(0);
			break;
		}

		// Returning false passes every event on to the view's own touch handling.
		return false;
	}

	protected abstract void onLongPress();
}
