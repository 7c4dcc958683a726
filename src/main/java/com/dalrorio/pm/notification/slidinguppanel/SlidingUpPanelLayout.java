package com.dalrorio.pm.notification.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Root of the overlay panel. Collapsed, the overlay window is the status-bar strip. Expanded, the
 * window is grown to the panel height. A vertical drag past the touch slop expands (down) or
 * collapses (up); shorter touches go on to the children.
 */
public class SlidingUpPanelLayout extends FrameLayout {
	public enum PanelState {
		COLLAPSED, EXPANDED
	}

	private PanelState state = PanelState.COLLAPSED;
	private WindowManager windowManager;
	private View rootView;
	private WindowManager.LayoutParams rootViewLP;
	private int panelHeight = WindowManager.LayoutParams.WRAP_CONTENT;
	private int collapsedHeight;
	private final int touchSlop;
	private float downY;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setWindowManager(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	/** The view added to the window manager. */
	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	/** The params the root view was added with; their height is changed on expand and collapse. */
	public void setRootViewLP(WindowManager.LayoutParams rootViewLP) {
		this.rootViewLP = rootViewLP;
	}

	/** Window height while expanded. An expanded panel is resized at once. */
	public void setPanelHeight(int px) {
		panelHeight = px;
		if (state == PanelState.EXPANDED && rootViewLP != null) {
			rootViewLP.height = px;
			updateWindow();
		}
	}

	/** Expanding keeps the current window height, and collapsing puts it back. */
	public void setPanelState(PanelState newState) {
		if (newState == null || newState == state) {
			return;
		}
		state = newState;
		if (rootViewLP != null) {
			if (state == PanelState.EXPANDED) {
				collapsedHeight = rootViewLP.height;
				rootViewLP.height = panelHeight;
			} else {
				rootViewLP.height = collapsedHeight;
			}
			updateWindow();
		}
	}

	private void updateWindow() {
		if (windowManager != null && rootView != null && rootViewLP != null) {
			try {
				windowManager.updateViewLayout(rootView, rootViewLP);
			} catch (IllegalArgumentException e) {
				// The root view is not attached.
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return drag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		drag(ev);
		return true;
	}

	/** Returns true once a move or up is further than the touch slop from the down point. */
	private boolean drag(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			return false;
		}
		float dy = ev.getY() - downY;
		if ((action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
				|| Math.abs(dy) <= touchSlop) {
			return false;
		}
		setPanelState(dy > 0 ? PanelState.EXPANDED : PanelState.COLLAPSED);
		return true;
	}
}
