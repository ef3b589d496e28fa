/*
 * A splash screen that hides the internal-use label and then closes itself with RESULT_OK five
 * seconds after it is resumed.
 */
package com.brivania.java.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.brivania.java.android.R;

public class SplashScreenActivity extends OpenAirActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		// The label is looked up by id and hidden only if it exists in the layout.
		TextView splashForInternalUseOnlyView = (TextView) findViewById(R.id.splashForInternalUse);
		if (splashForInternalUseOnlyView != null) {
			try {
				splashForInternalUseOnlyView.setVisibility(View.GONE);
			} catch (Exception e) {
				splashForInternalUseOnlyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Every resume posts a new delayed close. The no-argument Handler is bound to the looper
		// of the thread that calls onResume.
		super.onResume();
		
		// Close the splash screen after five seconds
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clean up the splash screen
				SplashScreenActivity.this.setResult(RESULT_OK);
				SplashScreenActivity.this.finish();
			}
		}, 5000L);
	}
}
