/*
 * A non-cancelable loading dialog that shows a spinner with an optional message, then switches to
 * an icon with a finishing message. Callers set message resource ids with setMessages, then call
 * startLoading and later stopLoadingWithSuccess. Its width is fixed at two thirds of the shorter
 * screen side.
 */
package com.alnolia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alnolia.R;
import com.alnolia.ui.views.ICVTextView;

public class DialogLoading extends Dialog {

	private ImageView imageView;
	private ProgressBar viewLoader;
	/**
	 * A resource id of 0 means no message; setLabel then hides the text view.
	 */
	public int messageLoadingResId = 0;
	public int messageFinalizingResId = 0;
	
	private ICVTextView textMessage;
	
	public DialogLoading(Context context) {
		super(context, R.style.Theme_DialogLoading);
		initialize();
	}
	
	public DialogLoading(Context context, int theme) {
		super(context, theme);
		initialize();
	}
	
	public DialogLoading(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initialize();
	}
	
	/**
	 * Shared by all three constructors. setCancelable(false) applies even to the constructor that
	 * takes a cancelable flag, so back cannot dismiss the dialog.
	 */
	private void initialize(){
		
		setCancelable(false);
		setContentView(R.layout.dialog_loading);
		
		imageView = (ImageView)findViewById(R.id.icon);

		viewLoader = (ProgressBar)findViewById(R.id.loader);
		textMessage = (ICVTextView)findViewById(R.id.text_message);
		textMessage.setTextColor(Color.WHITE);
		textMessage.setTextSize(ICVTextView.ICVTextSize.NORMAL);
		
		imageView.setVisibility(View.GONE);
		viewLoader.setVisibility(View.VISIBLE);
		textMessage.setText(null);
		
		WindowManager windowManager =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display =  windowManager.getDefaultDisplay();
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        
        // Dialog width is two thirds of the shorter screen side
        int min = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        // Copies the current window attributes so that only width and height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        // Example: a 1080x1920 screen gives min 1080 and a width of 720; integer division drops
        // any fraction.
        lp.width = min * 2 / 3; 
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
	}
	
	/**
	 * Only stores the ids; they take effect at the next startLoading or stopLoadingWithSuccess.
	 */
	public void setMessages(int resIdLoading, int resIdFinalizing){
		
		messageLoadingResId = resIdLoading;
		messageFinalizingResId = resIdFinalizing;
	}
	
	public void startLoading(){
		
		viewLoader.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		setLabel(messageLoadingResId);
	}
	
	/**
	 * Shows the string for resId, or clears and hides the label when resId is 0.
	 */
	private void setLabel(int resId){
		
		if(resId == 0){
			textMessage.setText(null);
			textMessage.setVisibility(View.GONE);
		}
		else {
			textMessage.setText(getContext().getString(resId));
			textMessage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Replaces the spinner with the icon and shows the finishing message, if one is set.
	 */
	public void stopLoadingWithSuccess(){
		
		viewLoader.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		setLabel(messageFinalizingResId);
	}
}
