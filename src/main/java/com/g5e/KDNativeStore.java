/*
 * The contract between the engine and each store: Provider is what a store implements, and Product
 * and Request show its products and purchases. A provider gets a Context holding the native
 * context, the parsed config and the engine's Listener, and reports back through that Context.
 * Product queries and finished purchases answer through Consumer callbacks rather than return
 * values.
 */
package com.g5e;

import android.app.Activity;

import androidx.core.util.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store interface between the engine and a store provider.
 */
public class KDNativeStore {

	public interface Provider {
		void Close();
		String GetAppLink();
		String GetTitle();
		void GetProductsAsync(String[] productIDs, Consumer<Product[]> callback);
		Request BeginPurchase(Product product);
		void FinishPurchaseAsync(Request request, boolean consume, Consumer<Integer> callback);
		Request RestorePurchases();
		void AskReview();
	}

	public abstract static class Product {
		public abstract Object GetNativeObject();
		public abstract String GetID();
		public abstract String GetLocalizedTitle();
		public abstract String GetLocalizedDescription();
		public abstract String GetLocalizedPrice();
		public abstract String GetCurrencyCode();

		/**
		 * Optional data: there is no icon URL and no reward unless a product overrides these.
		 */
		public String GetIconURL() {
			return null;
		}

		public int GetRewardAmount() {
			return 0;
		}
	}

	/**
	 * States: -1 pending, 0 purchased, 1 failed, 2 restored, 3 canceled.
	 */
	public abstract static class Request {
		public abstract Object GetNativeObject();
		public abstract String GetOrderID();
		public abstract String GetProductID();
		public abstract String GetReceipt();
		public abstract int GetState();
		public abstract String GetLocalizedError();

		/**
		 * One unit per request unless a provider says otherwise.
		 */
		public int GetQuantity() {
			return 1;
		}
	}

	/**
	 * The engine's side, told of request state changes and of products that changed.
	 */
	public interface Listener {
		void onRequestStateChanged(Request request);
		void onProductsChanged();
	}

	/**
	 * What a provider gets: the native context, the store config and the engine's listener.
	 */
	public static class Context {
		private final KDNativeContext m_Native;
		private final JSONObject m_Config;
		private final Listener m_Listener;

		public Context(KDNativeContext nativeContext, String config, Listener listener) throws JSONException {
			m_Native = nativeContext;
			// The config is parsed once here: malformed JSON throws JSONException from the
			// constructor, and a null string makes getConfig return null.
			m_Config = config != null ? new JSONObject(config) : null;
			m_Listener = listener;
		}

		public KDNativeContext getNative() {
			return m_Native;
		}

		public JSONObject getConfig() {
			return m_Config;
		}

		/**
		 * The app's string resource of that name, or null when there is none.
		 */
		public String getString(String name) {
			final Activity activity = m_Native.getActivity();
			// Looked up by name in the activity's package: an existing name returns its text, and
			// an unknown name gives id 0 and so null instead of an exception.
			final int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
			return id != 0 ? activity.getString(id) : null;
		}

		public void onRequestStateChanged(Request request) {
			// Both forwards run on the caller's thread; a null listener given to the constructor
			// makes them throw NullPointerException.
			m_Listener.onRequestStateChanged(request);
		}

		public void onProductsChanged() {
			m_Listener.onProductsChanged();
		}
	}
}
