/*
 * Hosts one banner ad in a centered horizontal row and hides it for premium accounts. onCreate
 * must be called first: it stores the activity's settings, builds an Amazon AdLayout and a Google
 * AdView, registers two receivers on the application context, and then runs setup. setup clears
 * the row and, unless the account is premium, adds and loads the Amazon banner when
 * Constants.BUILD_FOR_AMAZON is set and the Google banner otherwise. If the Amazon banner fails to
 * load, the Google banner replaces it. Connectivity broadcasts hide the view when offline and
 * rerun setup when online, and onDestroy unregisters both receivers.
 */
package com.alnolia.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.Constants;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.Utility;

public class ADView extends LinearLayout {
	public static final String UUID_DASHBOARD_SMARTPHONE = "ca-app-pub-0000000000000000/0000000000";
	public static final String UUID_DASHBOARD_TABLET = "ca-app-pub-0000000000000000/0000000000";
	private int viewAdWeight;
	private ICVActivity activity;
	private Settings settings;
	/**
	 * Runs on the purchase broadcast registered in onCreate. It can only hide the view; it never
	 * reloads or re-adds an ad.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			checkForPremiumAccount();
		}
	};
	/**
	 * setVisibility(VISIBLE) comes before setup so that setup's premium check can still hide the
	 * view afterwards. In the reverse order, a premium account would be shown again on every
	 * reconnect.
	 */
	private BroadcastReceiver receiverConnectionStatus = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			boolean isNetworkAvailable = Utility.isConnected(context);
			if (isNetworkAvailable) {
				ADView.this.setVisibility(VISIBLE);
				ADView.this.setup();
			} else
				ADView.this.setVisibility(GONE);
		}
	};
	private AdLayout viewADAmazon = null;
	private AdView viewADGooglePlay = null;

	public ADView(Context context) {
		super(context);
	}

	public ADView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ADView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Can be called before or after an ad is attached. The weight is stored, applied now to any
	 * attached ad view, and reapplied by addViewAD later. For example, setWeights(4, 3) gives the
	 * ad three quarters of the row width.
	 */
	public void setWeights(int weightSum, int viewAdWeight) {
		setWeightSum(weightSum);
		this.viewAdWeight = viewAdWeight;
		setViewADWeight();
	}

	/**
	 * getLayoutParams is null for a view not yet added to a parent, so such a view is skipped here
	 * and receives the weight when addViewAD attaches it.
	 */
	private void setViewADWeight() {
		if (viewADAmazon != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewADAmazon.getLayoutParams();
			if (layoutParams != null)
				layoutParams.weight = viewAdWeight;
		}
		if (viewADGooglePlay != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewADGooglePlay.getLayoutParams();
			if (layoutParams != null)
				layoutParams.weight = viewAdWeight;
		}
	}

	/**
	 * Returns true and hides the view for a premium account. For a free account it leaves
	 * visibility unchanged. It reads settings, so it needs onCreate to have run first.
	 */
	private boolean checkForPremiumAccount() {
		boolean isPremiumAccount = settings.getAccount().isPremium();
		if (isPremiumAccount)
			setVisibility(GONE);
		return isPremiumAccount;
	}

	/**
	 * @param UUID
	 *            : ad unit id used for the Google ad
	 */
	public void onCreate(final ICVActivity activity, String UUID) {
		// Must run before setup or any broadcast, because it sets the activity and settings fields
		// that those paths read.
		setGravity(Gravity.CENTER);
		setOrientation(HORIZONTAL);
		this.activity = activity;
		settings = activity.settings;
		viewADAmazon = new AdLayout(activity);
		viewADAmazon.setListener(new AdListener() {

			@Override
			public void onAdExpanded(final Ad ad) {
			}

			@Override
			public void onAdDismissed(final Ad ad) {
			}

			@Override
			public void onAdCollapsed(final Ad ad) {
			}

			@Override
			public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
			}

			// Clears the Amazon banner before adding the Google one, so the row never holds both.
			@Override
			public void onAdFailedToLoad(final Ad ad, final AdError error) {
				ICVLog.E("Error loading Amazon AD: " + error.getMessage());
				removeAllViews();
				setupGooglePlayAD();
			}
		});
		// Google
		viewADGooglePlay = new AdView(getContext());
		// Tablets get the fixed BANNER size, and phones get SMART_BANNER, which adapts to the
		// screen width.
		if (activity.isTablet())
			viewADGooglePlay.setAdSize(AdSize.BANNER);
		else
			viewADGooglePlay.setAdSize(AdSize.SMART_BANNER);
		viewADGooglePlay.setAdUnitId(UUID);
		// Registered on the application context, so the receivers stay active beyond this view
		// until onDestroy. onDestroy should pair with onCreate, because unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		getContext().getApplicationContext().registerReceiver(receiver,
				new IntentFilter("com.alnolia.ACTION_PURCHASED_PREMIUM_ACCOUNT"));
		getContext().getApplicationContext().registerReceiver(receiverConnectionStatus,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		setup();
	}

	private void setup() {
		// Clearing first keeps repeated calls, such as one per connectivity broadcast, from
		// stacking duplicate banners.
		removeAllViews();
		if (!checkForPremiumAccount())
			if (Constants.BUILD_FOR_AMAZON)
				setupAmazonAD(activity);
			else
				setupGooglePlayAD();
	}

	private void setupAmazonAD(ICVActivity activity) {
		addViewAD(viewADAmazon);
		AdTargetingOptions adOptions = new AdTargetingOptions();
		viewADAmazon.loadAd(adOptions);
	}

	private void setupGooglePlayAD() {
		addViewAD(viewADGooglePlay);
		AdRequest.Builder builder = new AdRequest.Builder();
		viewADGooglePlay.loadAd(builder.build());
	}

	private void addViewAD(View viewAD) {
		// A width of 0 plus a weight makes LinearLayout size the ad from its share of weightSum
		// rather than its measured width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		addView(viewAD, layoutParams);
		setViewADWeight();
	}

	public void onDestroy() {
		if (viewADAmazon != null)
			viewADAmazon.destroy();
		getContext().getApplicationContext().unregisterReceiver(receiver);
		getContext().getApplicationContext().unregisterReceiver(receiverConnectionStatus);
	}
}
