package com.brivania.java.android.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;

public abstract class OpenAirBaseActivity extends AppCompatActivity {
	
	private Toolbar _toolbar;
	
	// ////////////////////////////////////////////////////
	// Lifecycle
	//
	
	@Override
	protected void onPause() {
		super.onPause();
		// Every pause is reported to the application so it can track which screen is in front.
		OpenAirApplication.activityPaused(this);

	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Re-registered as the current activity on every resume, not only on creation.
        OpenAirApplication.getInstance().set_currentActivity(this);
		OpenAirApplication.activityResumed(this);
    }

	/*
	 * Every viewable window or popup (dialog, business grid editor, etc.) in
	 * the application must override this and return false if we shouldn't be
	 * checking for updates.
	 */
	public boolean isAppUpdateAllowed() {
		return true;
	}
	
	/**
	 * Toolbar setup happens only when the layout contains R.id.app_bar. Other layouts get no
	 * support action bar from here.
	 */
	protected void initUIComponents() {
		_toolbar = (Toolbar) findViewById(R.id.app_bar);
		
		if (_toolbar != null) {
			setSupportActionBar(_toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}
}
