/*
 * A bar that shows a message together with an optional close button, OK button, determinate
 * progress bar and spinning indeterminate indicator, and that fades in and out. initializeViews
 * inflates the layout into this view, caches its children and starts the bar hidden, and every
 * later call works on those cached children. DisplayState collects optional settings, and
 * customizeDisplay applies only the ones that were set. Hiding can be delayed and is checked again
 * when it runs. The close button hides the bar before notifying any registered close listener.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class NotificationBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Each field stays null until its setter is called, and null means that part is left
	 * unchanged. Setters return this so they can be chained, for example new
	 * DisplayState().setClose(false).setOkButton(true).
	 */
	public static class DisplayState {
		public Boolean close = null;
		public Boolean determinate = null;
		public Boolean indeterminate = null;
		public Boolean okButton = null;
		public Integer textColor = null;

		public DisplayState setClose(boolean value) {
			close = Boolean.valueOf(value);
			return this;
		}

		public DisplayState setDeterminate(boolean value) {
			determinate = Boolean.valueOf(value);
			return this;
		}

		public DisplayState setIndeterminate(boolean value) {
			indeterminate = Boolean.valueOf(value);
			return this;
		}

		public DisplayState setOkButton(boolean value) {
			okButton = Boolean.valueOf(value);
			return this;
		}

		public DisplayState setTextColor(int value) {
			textColor = Integer.valueOf(value);
			return this;
		}
	}

	/**
	 * Each fade animation is created on first use and reused for every later fade.
	 */
	public AlphaAnimation fadeInAnimation;
	public AlphaAnimation fadeOutAnimation;

	/**
	 * The OK listener is kept so that unsetOkClickListener can check it is removing the same
	 * listener. The close listener is called from onClick.
	 */
	public OnClickListener okClickListener;
	public OnClickListener closeClickListener;

	public ProgressBar progressBar;
	public ImageView indeterminateSpinner = null;
	public TextView messageView = null;
	public ImageView closeButton = null;
	public Button okButton = null;

	public NotificationBar(Context context, AttributeSet attr) {
		super(context, attr);
		initializeViews();
	}

	public NotificationBar(Context context, AttributeSet attr, int n) {
		super(context, attr, n);
		initializeViews();
	}

	public NotificationBar(Context context) {
		super(context);
		initializeViews();
	}

	/**
	 * Creates the fade in animation.
	 * 
	 * @return the animation
	 */
	private Animation getFadeInAnimation() {
		// The start listener makes the bar visible as the fade begins, since the bar is GONE while
		// hidden.
		if (fadeInAnimation == null) {
			fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(250);
			fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					setVisibility(VISIBLE);
				}
			});
		}

		return fadeInAnimation;
	}

	/**
	 * Creates the fade out animation.
	 * 
	 * @return the animation
	 */
	private Animation getFadeOutAnimation() {
		// The bar is set GONE only when the fade ends, so it stays visible while fading.
		if (fadeOutAnimation == null) {
			fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(250);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}

		return fadeOutAnimation;
	}

	/**
	 * Creates the rotate animation.
	 * 
	 * @return the animation
	 */
	private RotateAnimation getRotateAnimation() {
		// Returns a new animation on each call: one turn every 1000 ms around the view's center,
		// repeating forever at constant speed.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		rotateAnimation.setStartOffset(0);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);

		rotateAnimation.setInterpolator(new LinearInterpolator());

		return rotateAnimation;
	}

	/**
	 * Must run before any other method, because all of them use the cached child views. Every
	 * constructor calls it.
	 */
	public final void initializeViews() {
		LogAdapter.verbose("NotificationBar", "initialize()");

		// Inflate the custom NotificationBar view
		inflate(getContext(), LayoutIds.notification_bar, this);

		// Find and save views that will need to be manipulated
		progressBar = (ProgressBar) findViewById(ViewIds.notifbar_progress);
		messageView = (TextView) findViewById(ViewIds.notifbar_message);
		closeButton = (ImageView) findViewById(ViewIds.notifbar_close);
		okButton = (Button) findViewById(ViewIds.notifbar_ok);
		indeterminateSpinner = (ImageView) findViewById(ViewIds.notifbar_indeterminate_spinner);

		// Capture the "close" button taps
		closeButton.setOnClickListener(this);

		// Hide initially
		setVisibility(GONE);
	}

	/**
	 * Applies only the non-null settings, in this fixed order, and then resets the spinner
	 * animation once more.
	 */
	public void customizeDisplay(DisplayState displayState) {
		if (displayState.okButton != null) {
			displayOkButton(displayState.okButton.booleanValue());
		}
		if (displayState.close != null) {
			displayCloseButton(displayState.close.booleanValue());
		}
		if (displayState.determinate != null) {
			displayProgressBar(displayState.determinate.booleanValue());
		}
		if (displayState.indeterminate != null) {
			displayIndeterminateProgress(displayState.indeterminate.booleanValue());
		}
		if (displayState.textColor != null) {
			setTextColor(displayState.textColor.intValue());
		}

		refresh();
	}

	public void display(boolean isDisplay) {
		if (isDisplay) {
			show();
		} else {
			hide();
		}
	}

	public void displayCloseButton(boolean display) {
		closeButton.setVisibility(display ? VISIBLE : GONE);
		refresh();
	}

	public void displayIndeterminateProgress(boolean isDisplay) {
		if (isDisplay) {
			showIndeterminateProgress();
		} else {
			hideIndeterminateProgress();
		}
	}

	public void displayOkButton(boolean display) {
		okButton.setVisibility(display ? VISIBLE : GONE);
		refresh();
	}

	public void displayProgressBar(boolean display) {
		progressBar.setVisibility(display ? VISIBLE : GONE);
		refresh();
	}

	/**
	 * Every hide variant ends in hideDelayed, where delay is in milliseconds and a null message
	 * keeps the current text.
	 */
	public void hide() {
		hideDelayed(null, 0);
	}

	public void hide(int delay) {
		hideDelayed(null, delay);
	}

	public void hide(String message) {
		hideDelayed(message, 0);
	}

	/**
	 * The message is set even when the bar is already hidden, so the next show displays it.
	 */
	public void hideDelayed(String message, int delay) {
		if (message != null) {
			setMessage(message);
		}

		// No need to hide if it is already hidden
		if (getVisibility() != VISIBLE) {
			return;
		}

		// Visibility is checked again when the runnable runs, because the bar may have been hidden
		// during the delay, for example by another hide.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getVisibility() != VISIBLE) {
					return;
				}

				// Start the fade out animation for this view
				clearAnimation();
				// The clearAnimation before this call drops any fade-in still running, so this
				// fade-out replaces it.
				startAnimation(getFadeOutAnimation());
			}
		}, delay);
	}

	/**
	 * Clearing the animation stops the rotation and leaves the spinner with no animation, so a
	 * later showIndeterminateProgress starts a new one.
	 */
	public void hideIndeterminateProgress() {
		indeterminateSpinner.setVisibility(GONE);
		indeterminateSpinner.clearAnimation();
	}

	/**
	 * Resets the spinner's animation, if it has one.
	 */
	private void refresh() {
		// Called after most display changes. It does nothing when the spinner has no animation.
		Animation anim = indeterminateSpinner.getAnimation();
		if (anim != null) {
			anim.reset();
		}
	}

	/**
	 * Both progress checks read visibility alone, so they reflect the last display call, not
	 * whether the bar itself is showing.
	 */
	public boolean isProgressDeterminate() {
		return progressBar.getVisibility() == VISIBLE;
	}

	public boolean isProgressIndeterminate() {
		return indeterminateSpinner.getVisibility() == VISIBLE;
	}

	@Override
	public void onClick(View v) {
		// Only the close button is routed here, while OK clicks go straight to okClickListener.
		// The fade-out is scheduled before the close listener runs.
		if (v == closeButton) {
			hide();

			if (closeClickListener != null) {
				closeClickListener.onClick(v);
			}
		}
	}

	/**
	 * Replaces any previous close listener and returns the close button's view id, so the caller
	 * can tell its clicks apart.
	 */
	public int setCloseClickListener(OnClickListener closeClickListener) {
		this.closeClickListener = closeClickListener;
		return closeButton.getId();
	}

	public void setMessage(String message) {
		messageView.setText(message);
		refresh();
	}

	/**
	 * Replaces any previous OK listener on both the field and the button, and returns the button's
	 * view id.
	 */
	public int setOkClickListener(OnClickListener okClickListener) {
		this.okClickListener = okClickListener;
		okButton.setOnClickListener(okClickListener);
		return okButton.getId();
	}

	public void setProgress(int progress) {
		// The value is passed straight to the ProgressBar, which clamps it to its range.
		progressBar.setProgress(progress);
	}

	public void setTextColor(int color) {
		messageView.setTextColor(color);
	}

	/**
	 * Shows this notification bar with a fade-in animation.
	 */
	public void show() {
		// When the bar is already visible it is only redrawn and no animation restarts. Otherwise
		// the fade-in's start listener sets the bar VISIBLE.
		if (getVisibility() == VISIBLE) {
			postInvalidate();
		} else {
			refresh();

			// Start fade out animation for view that will become visible
			startAnimation(new AlphaAnimation(1.0f, 0.0f));

			// Start the fade in animation for this view
			startAnimation(getFadeInAnimation());
		}
	}

	public void show(String message) {
		setMessage(message);
		show();
	}

	public void showIndeterminateProgress() {
		indeterminateSpinner.setVisibility(VISIBLE);

		// Only start a new rotation if none is running yet
		Animation anim = indeterminateSpinner.getAnimation();
		if (anim == null || !anim.hasStarted()) {
			indeterminateSpinner.startAnimation(getRotateAnimation());
		} else {
			// A rotation that is already running is rewound rather than doubled up.
			refresh();
		}
	}

	/**
	 * Removes the listener only if it is the same instance that was set. Otherwise it returns
	 * false and changes nothing.
	 */
	public boolean unsetCloseClickListener(OnClickListener closeClickListener) {
		if (closeClickListener == this.closeClickListener) {
			this.closeClickListener = null;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Works like the close variant but also detaches the listener from the button itself.
	 */
	public boolean unsetOkClickListener(OnClickListener okClickListener) {
		if (okClickListener == this.okClickListener) {
			this.okClickListener = null;
			okButton.setOnClickListener(null);
		} else {
			return false;
		}
		return true;
	}
}
