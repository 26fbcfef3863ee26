/*
 * Starts the operations dispatcher service and shows a white splash label. Once the activity
 * reports that it is bound to that dispatcher, it routes on whether a REST OAuth token is stored.
 * With a token, the dashboard opens after 2.5 seconds; without one, the login screen opens at
 * once. Either way the splash finishes itself so Back does not return to it.
 */
package com.alnolia.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.alnolia.R;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.views.ICVTextView;

public class SplashActivity extends ICVActivity
{
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent service = new Intent(this, OperationsDispatcherService.class);
		startService(service);
		// Turns off the no-connection alert in the shared settings while the splash is showing.
		settings.setAlertNoConnectionEnabled(false);
		
		setContentView(R.layout.splash);
		final ICVTextView label = (ICVTextView) findViewById(R.id.label);
		label.setTextColor(Color.WHITE);
		label.setTextSize(ICVTextView.ICVTextSize.SMALL);
	}

	@Override
	public void onBindToServiceOperationDispatcher()
	{
		super.onBindToServiceOperationDispatcher();
		
		if (settings.getRestOAuthToken() != null)
			handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	DashboardActivity.open(SplashActivity.this);
                    finish();
                }
            }, 2500);
		else
		{
			LoginActivity.open(this);
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Left during the delay (Back): the dashboard does not open after all.
		handler.removeCallbacksAndMessages(null);
	}
}
