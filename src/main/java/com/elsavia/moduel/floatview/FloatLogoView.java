/*
 * Shows a draggable logo image in a window managed through the given WindowManager, following the
 * finger and, on release, sliding to the nearer screen side. Touch events record the raw position,
 * and updatePosition either moves the window at once or starts a frame animation that the
 * main-thread handler runs. Two java.util.Timer chains share the same handler: after 3000 ms
 * without touch the dark image appears, and 600 ms later the side-specific image from updateImage
 * replaces it. A tap without a drag goes to the NoDuplicateClickListener unless a slide is still
 * running.
 */
package com.elsavia.moduel.floatview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.elsavia.local.LocalPrefs;
import com.elsavia.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FloatLogoView extends ImageView {
	public final static int MSG_IDLE_HIDE = 0;
	public final static int MSG_SHOW_EDGE = 1;
	public final static int MSG_ANIMATE = 2;
	public final static int ANIMATION_DELAY_MS = 16;
	public WindowManager windowManager;
	public LayoutParams layoutParams;
	public float downX;
	public float downY;
	public float rawX;
	public float rawY;
	public float floatX;
	public float floatY;
	public int leftImageId;
	public int rightImageId;
	public int logoImageId;
	public int darkImageId;
	public int spareImageId;
	public int spareImageId2;
	public Timer edgeTimer;
	public TimerTask edgeTask;
	public boolean edgeTimerStopped;
	public Timer idleTimer;
	public TimerTask idleTask;
	public boolean idleTimerStopped;
	public float startX;
	public float velocity;
	public int screenWidth;
	public int totalFrames;
	public int stepSize;
	public int frameIndex;
	public boolean needsImageUpdate;
	public boolean edgeShown;
	public boolean touching;
	public boolean dragging = false;
	public boolean animating;
	public boolean onRightEdge = false;
	public boolean clickEnabled = true;
	public NoDuplicateClickListener clickListener;
	/**
	 * Bound to the main looper so timer threads can post image changes and the animation can
	 * update the window layout; the three message codes form the idle-to-edge sequence and the
	 * slide loop.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			switch(msg.what){
			// Idle step: the dark image replaces the logo and the edge timer is armed, so
			// MSG_SHOW_EDGE follows 600 ms later unless a touch stops it first.
			case MSG_IDLE_HIDE:
				needsImageUpdate = false;
				setImageResource(darkImageId);
				stopIdleTimer();
				startEdgeTimer();
				break;
			case MSG_SHOW_EDGE:
				stopEdgeTimer();
				edgeShown = true;
				needsImageUpdate = true;
				updateImage();
				break;
			case MSG_ANIMATE:
				// slide the view frame by frame towards the screen edge
				needsImageUpdate = false;
				// frameIndex equals totalFrames + 1 only on the message after the last frame, so
				// clicks are re-enabled once the slide has finished.
				if(frameIndex == totalFrames + 1){
					clickEnabled = true;
				}
				// Frame count grows with slide distance: with stepSize 12, velocity -300 and
				// screenWidth 1080, 12*2*300/1080 = 6.66 truncates to 6, giving frames 0 to 6.
				totalFrames = (int) (stepSize * 2 * Math.abs(velocity) / screenWidth);
				if(frameIndex <= totalFrames){
					// Each frame moves x by velocity/totalFrames away from startX; because
					// velocity is startX minus the target, frame totalFrames lands exactly on the
					// target x.
					layoutParams.x = (int) (startX - frameIndex * velocity / totalFrames);
					windowManager.updateViewLayout(FloatLogoView.this,
							layoutParams);
					frameIndex++;
					// Each frame queues the next message 16 ms later; the chain stops on the
					// message where frameIndex has passed totalFrames, after the re-enable step
					// above has run.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_ANIMATE);
						}
					}, ANIMATION_DELAY_MS);
				}
				break;
			}
		}
	};

	/**
	 * Fills the caller's layoutParams in place, so the same object later passed to
	 * updateViewLayout carries the saved position; the idle timer starts at once.
	 */
	public FloatLogoView(Context context, LayoutParams layoutParams,
			WindowManager windowManager) {
		super(context);
		this.windowManager = windowManager;
		logoImageId = getDrawableId("cw_dialog_floating_logo");
		darkImageId = getDrawableId("cw_dialog_float_dark");

		this.layoutParams = layoutParams;
		dragging = false;
		int orientation = context.getResources().getConfiguration().orientation;
		// stepSize stays 0 for any other orientation, which makes totalFrames 0 in the slide
		// animation.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			stepSize = 20;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			stepSize = 12;
		}
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		layoutParams.type = LayoutParams.LAST_APPLICATION_WINDOW;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.flags = LayoutParams.FLAG_FULLSCREEN
				| LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		floatX = LocalPrefs.getFloatX(getContext());
		floatY = LocalPrefs.getFloatY(getContext());
		
		int w = windowManager.getDefaultDisplay().getWidth();
		// Any saved x above 0 is replaced by the full display width, so the logo starts either at
		// 0 or at the right edge.
		if(floatX>0){
			floatX = w;
		}
		
		onRightEdge = !LocalPrefs.isFloatOnLeft(getContext());
		layoutParams.x = (int) floatX;
		layoutParams.y = (int) floatY;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		setImageResource(logoImageId);
		startIdleTimer();
	}

	public float getFloatX() {
		return floatX;
	}

	public float getFloatY() {
		return floatY;
	}

	/**
	 * Every event resets animating and startX and re-reads the raw point and screen width, so
	 * ACTION_UP uses the release point; returning true keeps the rest of the gesture coming here.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		needsImageUpdate = false;
		touching = true;
		animating = false;
		startX = 0;
		rawX = event.getRawX();
		rawY = event.getRawY();
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = false;
			downX = event.getX();
			downY = event.getY();
			stopIdleTimer();
			stopEdgeTimer();
			break;
		case MotionEvent.ACTION_MOVE:
			int dX = Math.abs((int) (event.getX() - downX));
			int dY = Math.abs((int) (event.getY() - downY));
			// Movement over 5 pixels on either axis, measured inside the view from the down point,
			// turns the gesture into a drag; smaller jitter still counts as a tap on release.
			if (dX > 5 || dY > 5) {
				dragging = true;
				setImageResource(logoImageId);
				updatePosition();
			}
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			float middleX = screenWidth / 2;
			if (dragging) {
				animating = true;
				dragging = false;
				// Target example with screenWidth 1080: a release at rawX 400 slides from 400 -
				// downX to 0; a release at 700 slides from 700 toward 1080 + downX + getWidth().
				if (rawX <= middleX) {
					startX = rawX - downX;
					rawX = 0;
					onRightEdge = false;
				} else {
					startX = rawX;
					rawX = screenWidth + downX + getWidth();
					onRightEdge = true;
				}
				updatePosition();
				// The slide target becomes the stored position returned by getFloatX and
				// getFloatY.
				floatX = rawX;
				floatY = rawY - downY;
				startIdleTimer();
			} else {
				setImageResource(logoImageId);
				// A tap is ignored while clickEnabled is false, which updatePosition sets for the
				// length of a slide.
				if (clickListener != null && clickEnabled) {
					clickListener.onClick(FloatLogoView.this);
				}
			}
			downY = 0;
			downX = 0;
			break;
		}
		return true;
	}

	public void setNoDuplicateClickListener(
			NoDuplicateClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public boolean isOnRightEdge() {
		return onRightEdge;
	}

	/**
	 * needsImageUpdate is set only by MSG_SHOW_EDGE and cleared by touches, the idle step and
	 * animation frames, so this re-applies the side image only while the edge state is current.
	 */
	public void refreshImageIfNeeded() {
		if (needsImageUpdate) {
			updateImage();
		}
	}

	/**
	 * Resource ids are looked up by name on first use and cached; 0 marks an id not yet looked up.
	 */
	private void updateImage() {
		if (onRightEdge) {
			if (rightImageId == 0) {
				rightImageId = getDrawableId("cw_dialog_float_dark_right");
			}
			setImageResource(rightImageId);
		} else {
			if (leftImageId == 0) {
				leftImageId = getDrawableId("cw_dialog_float_dark_left");
			}
			setImageResource(leftImageId);
		}
	}

	private void updatePosition() {
		// Slide branch: velocity is the signed distance from start to target, y stays at the
		// release height, and the first frame is posted after 16 ms.
		if (animating) {
			clickEnabled = false;
			velocity = startX - rawX;
			frameIndex = 0;
			layoutParams.y = (int) (rawY - downY);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MSG_ANIMATE);
				}
			}, ANIMATION_DELAY_MS);
		} else {
			layoutParams.x = (int) (rawX - downX);
			layoutParams.y = (int) (rawY - downY);
			windowManager.updateViewLayout(FloatLogoView.this, layoutParams);
		}
	}

	/**
	 * The flag is set before cancelling so a task already running on the timer thread sees it and
	 * skips posting MSG_SHOW_EDGE.
	 */
	public void stopEdgeTimer() {
		edgeTimerStopped = true;
		if (edgeTimer != null) {
			edgeTimer.cancel();
			edgeTimer = null;
		}
		if (edgeTask != null) {
			edgeTask.cancel();
			edgeTask = null;
		}
	}

	public void startEdgeTimer() {
		edgeTimerStopped = false;
		edgeTimer = new Timer();
		edgeTask = new TimerTask() {
			public void run() {
				if (!edgeTimerStopped) {
					handler.sendEmptyMessage(MSG_SHOW_EDGE);
				}
			}
		};
		edgeTimer.schedule(edgeTask, 600);
	}

	public void startIdleTimer() {
		idleTimerStopped = false;
		idleTimer = new Timer();
		idleTask = new TimerTask() {
			public void run() {
				// The touching check keeps the logo bright while a finger is down, even if the
				// timer fires during the gesture.
				if (!touching && !idleTimerStopped) {
					handler.sendEmptyMessage(MSG_IDLE_HIDE);
				}
			}
		};
		idleTimer.schedule(idleTask, 3000);
	}

	public void stopIdleTimer() {
		idleTimerStopped = true;
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
		if (idleTask != null) {
			idleTask.cancel();
			idleTask = null;
		}
	}

	public boolean isEdgeShown() {
		return edgeShown;
	}

    private int getDrawableId(String key) {
        return ViewUtils.getDrawableId(getContext(), key);
    }
}
