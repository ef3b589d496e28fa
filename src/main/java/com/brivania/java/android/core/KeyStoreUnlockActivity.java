/*
 * Shows the key store unlock screen. The enable button asks the shared key chain to unlock with
 * this activity, and the exit button or the back key closes the application. Each resume checks
 * the key chain and finishes the screen once it reports unlocked.
 */
package com.brivania.java.android.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.keychain.OAKeyChain;
import com.brivania.java.android.ui.OpenAirActivity;

public class KeyStoreUnlockActivity extends OpenAirActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keystore_unlock);

		Button setKeylockButton = (Button) findViewById(R.id.keyStoreUnlockEnableButton);
		// Both buttons are looked up defensively, so a layout lacking one just leaves that action
		// unwired.
		if (setKeylockButton != null) {
			setKeylockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OAKeyChain.getInstance().unlock(KeyStoreUnlockActivity.this);
				}
			});
		}
		Button exitButton = (Button) findViewById(R.id.keystoreUnlockExitButton);
		if (exitButton != null) {
			exitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OpenAirApplication.exitApplication(KeyStoreUnlockActivity.this);
				}
			});
		}
	}

	@Override
    protected void onPause() {
	    super.onPause();
    }

	@Override
    protected void onResume() {
	    super.onResume();
	    // Checked on every resume, including the first, so an already unlocked key chain closes
	    // the screen at once.
	    if (OAKeyChain.getInstance().isUnlocked()) {
	    	finish();
	    }
    }

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    OpenAirApplication.exitApplication(this);
    }
}
