/*
 * Gives a PreferenceActivity AppCompat's action bar and toolbar by forwarding lifecycle calls,
 * content views and title changes to one AppCompatDelegate, created on first use.
 */
package com.brivania.java.android.appcompat;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

/**
 * A PreferenceActivity with the support action bar of AppCompat, through an AppCompatDelegate.
 */
public abstract class OAAppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate _delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory and the delegate's onCreate come before super.onCreate so AppCompat is
		// set up before the activity builds its content.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (_delegate == null) {
			_delegate = AppCompatDelegate.create(this, null);
		}
		return _delegate;
	}
}
