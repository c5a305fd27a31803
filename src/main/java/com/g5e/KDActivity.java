/*
 * Base activity that ties the window to engine needs: a settings observer keeps the requested
 * orientation in step with the system auto-rotate switch, the window is forced titleless, black
 * and fullscreen, and activity results are passed to the listeners held by the native context. A
 * logo splash is added as a separate overlay window when the activity attaches, and it stays until
 * dismissSplash fades it out or onDestroy removes it. m_Splash and m_SplashDismissed are shared by
 * those three methods, so calling dismissSplash before attachment keeps the splash from ever
 * appearing.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

public class KDActivity extends Activity {

	/**
	 * Its callbacks are delivered through m_Handler.
	 */
	private final ContentObserver m_SystemSettingsObserver;
	private ImageView m_Splash;
	/**
	 * Set by dismissSplash, so a later onAttachedToWindow never creates the splash.
	 */
	private boolean m_SplashDismissed;

	protected final Handler m_Handler;
	protected final KDNativeContext m_NativeContext = new KDNativeContext(this);

	public KDActivity() {
		m_Handler = new Handler();
		m_SystemSettingsObserver = new ContentObserver(m_Handler) {
			public void onChange(boolean bySelf, Uri uri) {
				// A nonzero value means auto-rotate is on, so fixed orientations widen to their
				// sensor forms; for example, PORTRAIT becomes SENSOR_PORTRAIT. When it is off, the
				// sensor forms narrow back, and any other orientation is left alone.
				if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				} else {
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				}
			}
			@Override
			public void onChange(boolean bySelf) {
				onChange(bySelf, null);
			}
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		// Applies the current setting at once, since the observer only fires on later changes.
		m_SystemSettingsObserver.onChange(true);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);
		KDUtils.setFullscreenUiVisibility(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
		// Reapplies the fullscreen settings after every layout pass, posted so they run once that
		// pass ends.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			getWindow().getDecorView().post(() -> {
				KDUtils.setFullscreenUiVisibility(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
			});
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		// A splash still shown has its overlay window removed with the activity.
		if (m_Splash != null) {
			getWindowManager().removeViewImmediate(m_Splash);
			m_Splash = null;
		}
		super.onDestroy();
	}

	public KDNativeContext getNativeContext() {
		return m_NativeContext;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go on to the engine's listeners, such as a store's payment screen.
		for (KDNativeContext.OnResultListener listener : m_NativeContext.onResultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only regaining focus reapplies the fullscreen settings.
		if (!hasFocus) {
			return;
		}
		KDUtils.setFullscreenUiVisibility(getWindow(), getWindow().getDecorView(), getWindow().getAttributes());
	}

	public void dismissSplash() {
		m_SplashDismissed = true;
		if (m_Splash == null) {
			return;
		}
		final ImageView splash = m_Splash;
		// Clearing the field first makes repeat calls return early and keeps onDestroy from
		// removing the view again; the local copy leaves the window manager when the 600 ms fade
		// ends.
		m_Splash = null;
		final Animator animator = ObjectAnimator.ofFloat(splash, "alpha", 0.f);
		animator.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				getWindowManager().removeView(splash);
				splash.setImageDrawable(null);
			}
		});
		animator.setDuration(600).setInterpolator(new AccelerateInterpolator());
		animator.start();
	}

	@Override
	public void onAttachedToWindow() {
		if (m_Splash == null && !m_SplashDismissed) {
			// The splash is looked up by name; an id of 0 means there is no drawable/logo and
			// nothing is shown.
			final int id = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if (id != 0) {
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(id);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A separate full-screen window of type LAST_APPLICATION_WINDOW. It is not
				// focusable, so input focus stays with the activity, and it is translucent, so the
				// fade blends with what lies beneath.
				final LayoutParams params = new LayoutParams(
						LayoutParams.LAST_APPLICATION_WINDOW,
						LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT
				);
				KDUtils.setFullscreenUiVisibility(getWindow(), m_Splash, params);
				getWindowManager().addView(m_Splash, params);
			}
		}
		super.onAttachedToWindow();
	}
}
