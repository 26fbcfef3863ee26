/*
 * Builds an alert dialog that advertises a premium account upgrade and lets the user start the
 * purchase. The constructor inflates the content layout, then stacks into its container a title, a
 * price line, five feature rows built by addInfo, and a styled purchase button. Prices come from
 * the in-app billing manager; any price it cannot supply is shown as "---". The purchase button
 * starts disabled and half-transparent and is enabled only when the premium price is known and the
 * manager reports the item as purchasable. Pressing it dismisses the dialog and then notifies the
 * optional listener, which is expected to run the actual purchase.
 */
package com.alnolia.ui.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Utility;

public class PurchasePremiumAccountDialog extends AlertDialog 
{

	/**
	 * Callback through which the dialog hands the purchase request back to its owner.
	 */
	public interface OnPurchasePremiumAccountListener
	{
		public void onPurchasePremiumAccount();
	}

	public PurchasePremiumAccountDialog(final ICVActivity activity, final InAppBillingManager managerInAppBilling, final OnPurchasePremiumAccountListener listener) 
	{
		super(activity);

		View viewContent = activity.getLayoutInflater().inflate(R.layout.purchase_info, null);
		
		setView(viewContent);
		
		// Padding is read once in pixels and reused for every view below, so all rows share the
		// same spacing.
		int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.padding);
		int colorBackground = getContext().getResources().getColor(R.color.purchase_info);
		
		LinearLayout layoutContainer = (LinearLayout)viewContent.findViewById(R.id.layout_container);
		
		//Title
		ICVTextView textTitle = new ICVTextView(getContext());
		textTitle.setPadding(padding, padding, padding, padding);
		textTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textTitle.setTextColor(Color.WHITE);
		textTitle.setTextSize(ICVTextView.ICVTextSize.BIG);
		textTitle.setAllCaps(true);
		textTitle.setBackgroundColor(colorBackground);
		textTitle.setText(R.string.ui_buyPremium);
		layoutContainer.addView(textTitle);
		
		//Subtitle - Price of purchased
		ICVTextView textPrice = new ICVTextView(getContext());
		// The price line gets double vertical padding so it stands out between the title and the
		// feature rows.
		textPrice.setPadding(padding, padding*2, padding, padding*2);
		textPrice.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textPrice.setTextColor(getContext().getResources().getColor(R.color.text_normal));
		textPrice.setTextSize(ICVTextView.ICVTextSize.BIG);
		textTitle.setAllCaps(true);
		textPrice.setBackgroundColor(Color.WHITE);
		// Text is set later, once the premium price is looked up, so the view is added empty here.
		layoutContainer.addView(textPrice);
		
		//Feature 1
		String keyProductPlaceholder = "PRICE-PLACEHOLDER";
		String title = getContext().getString(R.string.ui_buyPremium_feature1);
		String description = getContext().getString(R.string.ui_buyPremium_feature1sub);
        String profilePrice = managerInAppBilling.getPrice(InAppBillingManager.PurchaseType.EXTERNAL_PROFILE.getId());
		if(profilePrice == null)
		{
			profilePrice = "---";
		}
		// Puts the profile price into the description. For example, a description ending "for
		// PRICE-PLACEHOLDER each" with a price of "$0.99" becomes "for $0.99 each".
		description = description.replace(keyProductPlaceholder, profilePrice);
		addInfo(title, description, layoutContainer, colorBackground);
		
		//Feature 2
		title = getContext().getString(R.string.ui_buyPremium_feature2);
		description = getContext().getString(R.string.ui_buyPremium_feature2sub);
        // The theme price is looked up for the product id that getId builds from "01", and is
        // substituted into the description the same way as the profile price.
        String themePrice = managerInAppBilling.getPrice(InAppBillingManager.PurchaseType.THEME.getId("01"));
		if(themePrice == null)
		{
			themePrice = "---";
		}
		description = description.replace(keyProductPlaceholder, themePrice);
		addInfo(title, description, layoutContainer, colorBackground);
		
		//Feature 3
		title = getContext().getString(R.string.ui_buyPremium_feature3);
		description = getContext().getString(R.string.ui_buyPremium_feature3sub);
        addInfo(title, description, layoutContainer, colorBackground);
		
		//Feature 4
		title = getContext().getString(R.string.ui_buyPremium_feature4);
        // Features 4 and 5 have no description, so addInfo builds a row holding only the title.
        addInfo(title, null, layoutContainer, colorBackground);
		
		//Feature 5
		title = getContext().getString(R.string.ui_buyPremium_feature5);
        addInfo(title, null, layoutContainer, colorBackground);
		
		//Purchase button
        ICVButton buttonPurchase = (ICVButton)viewContent.findViewById(R.id.button_purchase);
        // Starts disabled and at half opacity so the button cannot be pressed until the premium
        // price check below enables it.
        buttonPurchase.setEnabled(false);
        buttonPurchase.setAlpha(0.5f);
        buttonPurchase.setTextColor(Color.WHITE);
        buttonPurchase.setTextSize(ICVTextView.ICVTextSize.XBIG);
        buttonPurchase.setText(R.string.ui_buyPremium_now);
        buttonPurchase.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				// The dialog closes before the listener runs, so the purchase flow the listener
				// starts is not shown behind this dialog.
				dismiss();
				if(listener != null)
				{
					listener.onPurchasePremiumAccount();
				}
			}
		});
    
		StateListDrawable buttonBgStates = new StateListDrawable();
		// The pressed state is added before the empty state set because the empty set matches
		// every state and the first matching entry wins; reversing the order would leave the
		// pressed color unused.
		buttonBgStates.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(getContext().getResources().getColor(R.color.purchase_info_pressed)));
		buttonBgStates.addState(new int[]{},new ColorDrawable(getContext().getResources().getColor(R.color.purchase_info)));
		Utility.setBackground(buttonPurchase, buttonBgStates);

		//Price
		String premiumPrice = managerInAppBilling.getPrice(InAppBillingManager.PurchaseType.PREMIUM_ACCOUNT.getId());
		// When no price is known, the button keeps the disabled look set above.
		if(premiumPrice != null)
		{
			textPrice.setText(premiumPrice);
			if(managerInAppBilling.isPurchable(InAppBillingManager.PurchaseType.PREMIUM_ACCOUNT.getId()))
			{
				buttonPurchase.setEnabled(true);
		        buttonPurchase.setAlpha(1.0f);
			}
			else
			{
				buttonPurchase.setEnabled(false);
		        buttonPurchase.setAlpha(0.5f);
			}
		}
		else
		{
			textPrice.setText("---");
		}
	}

	
	/**
	 * Appends one feature row to the container: a vertical block with the shared background,
	 * holding a title and an optional smaller description, each skipped when null.
	 */
	private void addInfo(String infoLabel, String infoDescriptionLabel, LinearLayout layoutContainer, int colorBackground)
	{
		int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.padding);
		
		LinearLayout infoLayout = new LinearLayout(getContext());
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setPadding(padding, padding, padding, padding);
		infoLayout.setBackgroundColor(colorBackground);
		// The view is added before its layout params are read, because addView gives it the
		// container's LinearLayout params; without a parent, getLayoutParams would not return
		// them.
		layoutContainer.addView(infoLayout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)infoLayout.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // A 2-pixel top margin leaves a thin gap between stacked rows, through which the
        // container's background shows.
        layoutParams.topMargin = 2;

        //Information of purchase
		if(infoLabel != null)
		{
			ICVTextView textInfoTitle = new ICVTextView(getContext());
			textInfoTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textInfoTitle.setTextColor(Color.WHITE);
			textInfoTitle.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
			textInfoTitle.setText(infoLabel);
			infoLayout.addView(textInfoTitle);
	        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)textInfoTitle.getLayoutParams();
	        titleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
		if(infoDescriptionLabel != null)
		{
			ICVTextView textInfoSubTitle = new ICVTextView(getContext());
			textInfoSubTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textInfoSubTitle.setTextColor(Color.WHITE);
			textInfoSubTitle.setTextSize(ICVTextView.ICVTextSize.SMALL);
			textInfoSubTitle.setText(infoDescriptionLabel);
			infoLayout.addView(textInfoSubTitle);
	        LinearLayout.LayoutParams subTitleParams = (LinearLayout.LayoutParams)textInfoSubTitle.getLayoutParams();
	        subTitleParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
		
		// The negative Close button is set again on every addInfo call with the same label and an
		// empty listener. The dialog still closes on press, because AlertDialog dismisses itself
		// after a button click.
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.ui_close), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
	}
}
