/*
 * Static helper that puts a window into immersive fullscreen.
 */
package com.g5e;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class KDUtils {

	/**
	 * Immersive fullscreen on the view (status and navigation bars hidden, sticky) and layout into
	 * the display cutout through the params. When the params are the window's own, the window gets
	 * them back; only a change is applied, so calling this on every layout pass settles.
	 */
	public static void setFullscreenUiVisibility(Window window, View view, WindowManager.LayoutParams params) {
		// The flags are set again on every call; the sticky mode shows the bars only briefly after
		// a swipe.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Cutout mode exists from API 28 (P); on older levels only the visibility flags apply.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& params.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			if (params == window.getAttributes()) {
				window.setAttributes(params);
			}
		}
	}
}
