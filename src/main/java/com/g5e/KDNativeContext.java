/*
 * Holds one activity for the engine together with a list of result listeners. The list is public
 * and copy-on-write, so listeners can be added or removed while results are being handed on.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's context of one activity: the activity and the listeners that its activity results
 * are handed on to.
 */
public class KDNativeContext {

	public interface OnResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public final List<OnResultListener> onResultListeners = new CopyOnWriteArrayList<>();
	private final Activity m_Activity;

	public KDNativeContext(Activity activity) {
		m_Activity = activity;
	}

	public Activity getActivity() {
		return m_Activity;
	}
}
