/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdLayout), which no registry
 * serves: the Amazon banner view. The Amazon ad service is outside, so this plain stand-in has no
 * ads to give: every loadAd reports a failure ("no ads here") to its listener on the main thread,
 * as a failed network request would. Only the members the app calls.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean destroyed;

	public AdLayout(Context context) {
		super(context);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores the options and always reports a failure, unlike Amazon's AdLayout, which requests
	 * an ad from its service.
	 */
	public void loadAd(AdTargetingOptions options) {
		if (destroyed)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null)
					listener.onAdFailedToLoad(AdLayout.this, new AdError("no ads here"));
			}
		});
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
