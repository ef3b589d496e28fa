/*
 * Shows the licence text from a bundled HTML asset in a web view and, when the launching intent
 * asks for an answer, shows agree and disagree buttons. onCreate fills the title and web view
 * first, reads the askForAnswer extra, then runs initUIComponents, which uses that flag to show
 * and wire the buttons. Agreeing records the agreed version in the app settings, saves them and
 * finishes with RESULT_OK; disagreeing only shows a warning dialog and leaves the screen open.
 */
package com.brivania.java.android.ui.settings;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.ui.OpenAirActivity;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;

public class EulaActivity extends OpenAirActivity implements CustomDialog.CustomDialogInterface {
  /**
   * Dialog id given to the disagree warning dialog.
   */
  private static final int DISAGREE = 0;
  /**
   * Stays false when the intent has no extras, so the screen is then read-only with both buttons
   * hidden.
   */
  boolean askForAnswer=false;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.eula);
    // Runs after setContentView because it looks up views from the inflated layout.
    PopulateEulaControls();

      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
          askForAnswer = (Boolean) bundle.getSerializable("askForAnswer");
      }

      initUIComponents();
  }

  @Override
  public void initUIComponents() {
    super.initUIComponents();
    Button disagreeButton = (Button) findViewById(R.id.eulaDisagreeButton);
    Button agreeButton = (Button) findViewById(R.id.eulaAgreeButton);

    if (disagreeButton != null){
      int disagreeVisibility =  (askForAnswer) ? View.VISIBLE : View.GONE;
      disagreeButton.setVisibility(disagreeVisibility);
    }

    if (agreeButton != null){
      int agreeVisibility =  (askForAnswer) ? View.VISIBLE : View.GONE;
      agreeButton.setVisibility(agreeVisibility);
    }

    if (askForAnswer) {
      // While an answer is required the action bar offers no up navigation.
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);

      if (disagreeButton != null) {
        disagreeButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            CustomDialog warningDialog = DialogFactory.createOAAlertMessageDialog(EulaActivity.this, DISAGREE,
              EulaActivity.this.getString(R.string.eulaDisagreeWarningText), EulaActivity.this.getString(R.string.eulaDisagreeWarning));
            // The warning cannot be cancelled, and with its cancel button disabled only the accept
            // button remains, relabelled with the close text.
            warningDialog.setCancelable(false);
            warningDialog.setAcceptText(EulaActivity.this.getString(R.string.eulaDisagreeWarningClose));
            warningDialog.disableCancelButton();
            warningDialog.show();

          }
        });
      }

      if (agreeButton != null) {
        agreeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            AppSettings appSettings = AppSettings.getInstance();
            if (appSettings != null) {
              // Stores the agreed version and persists it before the result is set; if no settings
              // instance exists the result is still RESULT_OK.
              appSettings.setEulaAgreedVersion(27);
              appSettings.save();
            }
            setResult(Activity.RESULT_OK);
            EulaActivity.this.finish();
          }
        });
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  private void PopulateEulaControls() {
    // Set the activity title
    this.setTitle(R.string.eulaTitle);

    // Load the web view with the EULA content
    WebView eulaText = (WebView) this.findViewById(R.id.eulaText);

    if (eulaText != null) {
      // JavaScript stays off, text is shown one size smaller, and built-in zoom controls are
      // enabled.
      eulaText.getSettings().setJavaScriptEnabled(false);
      eulaText.getSettings().setBuiltInZoomControls(true);
      eulaText.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
      Uri eula = Uri.parse("file:android_asset/eula.html");

      eulaText.loadUrl(eula.toString());
    }

    // Ensure that the agree button gets focus
    Button agreeButton = (Button) this.findViewById(R.id.eulaAgreeButton);

    // Focus is requested before initUIComponents decides whether the button is visible at all.
    if (agreeButton != null)
      agreeButton.requestFocus();

  }

  @Override
  public void onDialogResult(int resultCode, int dialogId, DialogResult result) {

  }
}
