/*
 * Shows an editable login form backed by a FormDataLogin instance, validates it as fields change,
 * and closes with RESULT_OK once the user accepts complete login data. onCreate reads the intent
 * extras, builds or restores the form data, inflates the layout and wires the views. While resumed
 * the activity observes the form data, and each change notification is routed by field id to the
 * server, single sign-on or remember-me rules. Accepting happens through the accept menu item or,
 * when the showLoginButton extra is set, through a login button; only one of the two is visible at
 * a time.
 */
package com.brivania.java.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataLogin;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.OpenAirFormActivity;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingStaticArrayViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class LoginPromptActivity extends OpenAirFormActivity implements Observer, CustomDialog.CustomDialogInterface {

    /**
     * Dialog ids; onDialogResult uses them to tell the remember-me alert from the timeout picker.
     */
    private static final int ALERT_MESSAGE_DIALOG = 1;
    private static final int TIMEOUT_DIALOG = 2;

    LoginPromptFormFragment _loginFormView;
    /**
     * Decides whether the login button or the accept menu item is shown; false when the intent has
     * no extras.
     */
    Boolean _bShowLoginButton = false;

    @Override
    public boolean isAppUpdateAllowed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to true when the intent carries no extras.
        boolean editable = true;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _bShowLoginButton = (Boolean) bundle.getSerializable("showLoginButton");
            editable = (Boolean) bundle.getSerializable("editable");
        }
        // Form data is set up and validated before setContentView, and
        // updatePasswordTimeoutEditable reads it, so this order must stay.
        initData(savedInstanceState, editable);
        updatePasswordTimeoutEditable();
        setContentView(R.layout.login_alert);
        // Registers this activity as the current one in the application object; onResume repeats
        // it.
        OpenAirApplication.getInstance().set_currentActivity(this);

        initUIComponents();
    }

    public void initData(Bundle savedInstanceState, boolean editable) {

        FormDataLogin formData = null;
        // A form found in the saved state under formData is reused; otherwise a fresh login form
        // is built from the two flags.
        if (savedInstanceState != null)
            formData = (FormDataLogin) savedInstanceState.getSerializable("formData");

        if (formData == null)
            formData = FormDataLogin.createFormForLogin(_bShowLoginButton, editable);
        setFormData(formData);

        // Validation runs once here so the remember-me and password fields start consistent with
        // the current server and SSO values.
        validateData();
    }

    @Override
    public void initUIComponents() {
        super.initUIComponents();

        _loginFormView = (LoginPromptFormFragment) getSupportFragmentManager().findFragmentById(R.id.loginFormFragment);

        Button loginButton = (Button) findViewById(R.id.loginButton);

        WebView webViewGDPR = (WebView) findViewById(R.id.gdpr);
        if (webViewGDPR != null) {

            // Html.fromHtml returns styled text, and appending an empty string turns it into a
            // plain String for loadData; the body style justifies the text built from the resource
            // strings.
            String HTMLString = Html.fromHtml("<![CDATA[<body style=\"text-align:justify;\">" + getResources().getString(R.string.gdpr1) + " " + getResources().getString(R.string.oracleTermOfUseLink) + getResources().getString(R.string.gdpr2) + " " + getResources().getString(R.string.oraclePrivacyPolicyLink) + "</body>]]>") + "";
            webViewGDPR.loadData(HTMLString, "text/html; charset=utf-8", "UTF-8");

        }


        if (loginButton != null) {
            if (_bShowLoginButton) {
                loginButton.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(new LoginButtonClickListener());
                // With the login button showing, up navigation is turned off.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else
                loginButton.setVisibility(View.GONE);
        }

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loginFormFragment);
        // The seventh child of the form fragment's layout opens the password timeout picker; the
        // index depends on the field order in that layout.
        linearLayout.getChildAt(6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginPromptActivity.this.processClick(LoginPromptActivity.this._formData.getField(FormDataLogin.PASSWORD_TIMEOUT));
            }

        });
    }

    public boolean isLoginDataComplete() {

        boolean bComplete = false;
        // Only ALL_OK and OA_SESSION_ID_MISSING count as complete; any other state marks the
        // missing field with an error and returns false.
        AppSettings.LoginCredentialsState loginState = ((FormDataLogin) _formData).missingAnyLoginData();

        switch (loginState) {
            case ALL_OK: {
                bComplete = true;
            }
            break;
            case OA_SESSION_ID_MISSING: {
                bComplete = true;
            }
            break;
            default:
                break;
        }

        if (!bComplete)
            ((FormDataLogin) _formData).setErrorOnMissingDataField();

        return bComplete;
    }

  @Override
  protected void onResume() {
    super.onResume();

    OpenAirApplication.getInstance().set_currentActivity(this);

    // Observing only while resumed pairs with deleteObserver in onPause, so changes made while
    // paused trigger no validation or dialogs.
    getFormData().addObserver(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    getFormData().deleteObserver(this);
    // Clears the application's login-in-action flag whenever the screen goes to the background.
    OpenAirApplication.getInstance().set_loginInAction(false);
  }

  @Override
  public void onDialogResult(int resultCode, int dialogId, DialogResult result) {
    switch (dialogId) {
        case ALERT_MESSAGE_DIALOG:{
          // OK on the remember-me alert turns remember-me back off; any other result leaves it on.
          if (resultCode == AlertDialog.ALERT_RESULT_OK){
            _formData.setBoolValue(FormDataLogin.REMEMBER_ME, false);
          }
          break;
        }
        case TIMEOUT_DIALOG:{
          // The picker returns the chosen record id, which is the timeout value parsed in
          // processClick.
          _formData.setIntValue(FormDataLogin.PASSWORD_TIMEOUT,result.getInt());
          break;
        }
        default:
          break;
    }

  }

  protected boolean onMenuAccept() {
    boolean result = true;
    AppSettings settings = AppSettings.getInstance();

    // Dirty state is read before validation and saving run, so the force-update flag reflects
    // edits made on this screen.
    boolean bFormDataDirty = _formData.isDirty();
    // Saving happens only when the data is complete; if saving reports failure the screen stays
    // open and false is returned.
    if (isLoginDataComplete() && ((FormDataLogin) _formData).saveSettings()) {
      if (settings != null)
        settings.set_forceUpdate(settings.is_forceUpdate() || bFormDataDirty);

      View viewWithFocus = getCurrentFocus();
      if (viewWithFocus != null) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(viewWithFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
      // Clears the forbid-next-update flag, which onBackPressed sets to true.
      OpenAirApplication.getInstance().setForbidNextUpdate(false);
      Intent intent = getIntent();
      setResult(Activity.RESULT_OK, intent);
      finish();
    } else
      result = false;

    return result;
  }

  protected boolean onMenuHome() {

    // settings must be reloaded
    // otherwise changed values (not saved) are applied on next start of this activity
    AppSettings settings = AppSettings.getInstance();
    settings.load();

    Intent intent = getIntent();
    // This path also finishes with RESULT_OK, so the caller cannot tell it from accepting by
    // result code.
    setResult(Activity.RESULT_OK, intent);

    View focusedView = getCurrentFocus();
    if (focusedView != null) {
      // Flags are 0 here, while the accept paths pass HIDE_NOT_ALWAYS.
      InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    finish();

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_login, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem miAccept = menu.findItem(R.id.menu_login_accept);
    // The accept item is hidden while the login button is shown, so only one accept path is
    // offered.
    if (miAccept != null)
      miAccept.setVisible(!_bShowLoginButton);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {

        case android.R.id.home: {
            result = onMenuHome();
        }
        break;

        case R.id.menu_login_accept: {
            result = onMenuAccept();
        }
        break;

        default: {
            result = super.onOptionsItemSelected(item);
        }
        break;
    }

    return result;
  }

  @Override
  public void onBackPressed() {

    // Before the first sync, back with incomplete password credentials exits the whole app, while
    // complete credentials allow a normal back; after a sync, back forbids the next update and
    // leaves through onMenuHome, which reloads settings and drops unsaved edits.
    if (!OpenAirApplication.isSynchronizedAtLeastOnce()) {
        AppSettings.LoginCredentialsState loginState = AppSettings.getInstance().getPasswordCredentialsState();
        if (loginState != AppSettings.LoginCredentialsState.ALL_OK)
            OpenAirApplication.exitApplication(this);
        else
            super.onBackPressed();
    } else {
        OpenAirApplication.getInstance().setForbidNextUpdate(true);
        onMenuHome();
    }
  }

  /**
   * Works like onMenuAccept but ignores the result of saveSettings and leaves the force-update
   * flag alone; incomplete data keeps the screen open with the error set by isLoginDataComplete.
   */
  class LoginButtonClickListener implements View.OnClickListener {
    public void onClick(View v) {

      if (isLoginDataComplete()) {

        ((FormDataLogin) _formData).saveSettings();
        View viewWithFocus = getCurrentFocus();
        if (viewWithFocus != null) {
          InputMethodManager inputManager = (InputMethodManager) LoginPromptActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(viewWithFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        OpenAirApplication.getInstance().setForbidNextUpdate(false);
        Intent intent = getIntent();
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    }
  }

  public void validateData() {
    // Server rules run before SSO rules.
    validateDataServer();
    validateUseSSO();
  }

  protected void validateDataServer() {
    FormField formFieldServer = _formData.getField(FormDataLogin.SERVER);

    if (formFieldServer != null) {
      if (formFieldServer.getTextValue().startsWith("http:")) {
        FormField rememberMe = _formData.getField(FormDataLogin.REMEMBER_ME);
        // Guarded by editability so remember-me is forced off and the warning set only on the
        // switch to http, not on every notification.
        if (rememberMe.isEditable()) {
          rememberMe.setBoolValue(false);
          rememberMe.setEditable(false);
          formFieldServer.setWarning("You have specified an unsecure connection. Using https is recommended.");
        }
      } else {
        FormField rememberMe = _formData.getField(FormDataLogin.REMEMBER_ME);
        // Switching away from http unlocks remember-me and clears the server error, but leaves
        // remember-me off.
        if (!rememberMe.isEditable()) {
          rememberMe.setEditable(true);
          formFieldServer.setError(FormField.ERROR_VALID, "");
        }
      }
    }
  }

  protected void validateUseSSO() {
    FormField formFieldUseSSO = _formData.getField(FormDataLogin.SSO);
    FormField formFieldPassword = _formData.getField(FormDataLogin.PASSWORD);

    if ((formFieldUseSSO != null) && (formFieldPassword != null)) {
      boolean bSSOChecked = formFieldUseSSO.getBoolValue();
      // With SSO checked the password is locked, its error cleared and its text emptied;
      // unchecking unlocks it but does not restore the old text.
      formFieldPassword.setEditable(!bSSOChecked);
      if (bSSOChecked)
        formFieldPassword.setError(FormField.ERROR_VALID, "");
      if(!formFieldPassword.isEditable()){
        formFieldPassword.setTextValue("");
      }
    }
  }

    @Override
    public void update(Observable observable, Object data) {

        FormField formField = null;

        // Notifications carry the changed field id as an Integer; other observables or a null
        // argument are ignored.
        if ((observable instanceof FormData) && (data != null)) {
            int fieldID = (Integer) data;

            formField = _formData.getField(fieldID);
        }

        if (formField != null) {
            switch (formField.getFieldID()) {
                case FormDataLogin.SERVER:
                    validateDataServer();
                    break;
                case FormDataLogin.SSO:
                    validateUseSSO();
                    break;
                case FormDataLogin.REMEMBER_ME:{
                    boolean rememberMe = formField.getBoolValue();
                    // Turning remember-me on shows a warning, and the timeout field is
                    // re-evaluated on either change.
                    if (rememberMe)
                        DialogFactory.showOAAlertMessageDialog(this, ALERT_MESSAGE_DIALOG,
                                getResources().getString(R.string.authentication_remember_alert),
                                getResources().getString(R.string.alert_title));
                    updatePasswordTimeoutEditable();
                }
            }

        }
    }

  private void updatePasswordTimeoutEditable(){
    boolean rememberState = _formData.getBoolValue(FormDataLogin.REMEMBER_ME);
    FormField timeForm = _formData.getField(FormDataLogin.PASSWORD_TIMEOUT);
    // The timeout is editable only while remember-me is off; the form must contain both fields.
    timeForm.setEditable(!rememberState);
  }

  private void processClick(FormField field){
    switch (field.getFieldID()){
      case FormDataLogin.PASSWORD_TIMEOUT:{
        ArrayList<ListRecord> items = new ArrayList<ListRecord>();

        String[] pickerRecordNames = getResources().getStringArray(R.array.password_timeOut);
        String[] pickerRecordValues = getResources().getStringArray(R.array.password_timeOut_values);

        // The arrays are parallel and the names array sets the count: entry i of the values array
        // is parsed as an int and becomes the id of the record named by entry i, so a value of
        // "15" gives id 15.
        for (int i = 0 ; i < pickerRecordNames.length; i++)
          items.add(new ListRecord(Integer.valueOf(pickerRecordValues[i]), pickerRecordNames[i]));

        EditingStaticArrayViewRec recEditingView = new EditingStaticArrayViewRec(items, true);

        // The field type is the dialog id, so the chosen value comes back to onDialogResult as
        // TIMEOUT_DIALOG.
        recEditingView._editFieldType =  TIMEOUT_DIALOG;
        recEditingView._editTitle = field.getDisplayName();
        recEditingView._pickerItemType = getString(R.string.password_timeOut_text);
        recEditingView._editType = EditingViewRec.EditType.ListMandatorySelection;
        // Preselects the current timeout so the picker opens on it.
        recEditingView.setSelectedPickerId(_formData.getIntValue(FormDataLogin.PASSWORD_TIMEOUT));

        DialogFactory.showPickerIdListDialog(LoginPromptActivity.this, recEditingView);

        break; 
      }
    }
  }
}
