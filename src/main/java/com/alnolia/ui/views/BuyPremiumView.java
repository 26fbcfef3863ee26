/*
 * Shows a single button tied to the premium state of the account in the activity's settings.
 * onCreate must be called first: it creates the button, wires clicks to activity.checkIsPremium,
 * registers a purchase receiver on the application context, and applies the current state. In
 * showOnlyIfFree mode the view hides for premium accounts and offers a buy label to free ones. In
 * the other mode it shows the account's plan name, and a premium account's button stops reacting
 * to clicks.
 */
package com.alnolia.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.model.DataItem;
import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.Settings;

public class BuyPremiumView extends LinearLayout {
	private int viewAdWeight;
	private Settings settings;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			checkForPremiumAccount();
		}
	};
	private ICVButton button = null;
	private boolean showOnlyIfFree = false;

	public BuyPremiumView(Context context) {
		super(context);
	}

	public BuyPremiumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BuyPremiumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Re-reads the account state so the button reflects a change made elsewhere.
	 */
	public void reload() {
		checkForPremiumAccount();
	}

	/**
	 * Needs onCreate to have run, since the button is null before that. The button was added
	 * without explicit params, so LinearLayout supplies LinearLayout.LayoutParams and the cast
	 * holds.
	 */
	public void setWeights(int weightSum, int viewAdWeight) {
		setWeightSum(weightSum);
		this.viewAdWeight = viewAdWeight;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		layoutParams.weight = this.viewAdWeight;
	}

	/**
	 * There are four cases: premium with showOnlyIfFree hides the view; premium otherwise shows
	 * the plan and removes the click listener; free with showOnlyIfFree shows the buy label; free
	 * otherwise shows the plan. Nothing here makes a hidden view visible again.
	 */
	private boolean checkForPremiumAccount() {
		boolean isPremiumAccount = settings.getAccount().isPremium();
		if (isPremiumAccount) {
			if (showOnlyIfFree) {
				setVisibility(GONE);
			} else {
				button.setOnClickListener(null);
				button.setText(settings.getAccount().getString(DataItem.Key.plan.name()));
			}
		} else {
			if (showOnlyIfFree) {
				button.setText(R.string.ui_buyPremium);
			} else {
				button.setText(settings.getAccount().getString(DataItem.Key.plan.name()));
			}
		}
		return isPremiumAccount;
	}

	public void onCreate(final ICVActivity activity, boolean showOnlyIfFree) {
		this.showOnlyIfFree = showOnlyIfFree;
		setGravity(Gravity.CENTER);
		setOrientation(HORIZONTAL);
		settings = activity.settings;
		button = new ICVButton(getContext());
		button.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.checkIsPremium();
			}
		});
		addView(button);
		getContext().getApplicationContext().registerReceiver(receiver,
				new IntentFilter("com.alnolia.ACTION_PURCHASED_PREMIUM_ACCOUNT"));
		if (checkForPremiumAccount()) {
		}
	}

	/**
	 * Valid only after onCreate has registered the receiver.
	 */
	public void onDestroy() {
		getContext().getApplicationContext().unregisterReceiver(receiver);
	}
}
