/*
 * Drives the login form, whose values live in the AppSettings singleton rather than in the form.
 * Server, company and user name are written to settings as soon as they are set and read back from
 * there. The typed password stays in this instance until missingAnyLoginData copies it into
 * settings. The constructor records the server, company and user in use at that moment, so
 * saveSettings can tell a switch of account, force a full settings refresh and clear SSO data.
 * saveSettings then checks the required fields and saves settings only when none is empty.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.core.AppSettings;

public class FormDataLogin extends FormData {
    /**
     * Values taken at construction; saveSettings compares the current settings with them to detect
     * a re-login.
     */
    private String _oldServer = null;
    private String _oldCompany = null;
    private String _oldUserName = null;

    private Boolean _loginButtonVisibility = false;

    /**
     * Password as typed, seeded from settings at construction; getTextValue returns it unless SSO
     * is checked, and missingAnyLoginData writes it back to settings.
     */
    private String _unencrypted_password = null;

    /**
     * Field IDs; each is a key in _fieldsIndexToDBNameMap and selects a settings-backed branch in
     * the getters and setters below.
     */
    public static final int SERVER = 0;
    public static final int COMPANY = 1;
    public static final int USER_NAME = 2;
    public static final int SSO = 3;
    public static final int PASSWORD = 4;
    public static final int REMEMBER_ME = 5;
    public static final int PASSWORD_TIMEOUT = 6;

    public static FormDataLogin createFormForLogin(boolean loginButtonVisibility, boolean editable) {
        return new FormDataLogin(loginButtonVisibility, editable);
    }

    /**
     * Reads the settings values first, then creates the fields, then fills the index-to-name map.
     */
    protected FormDataLogin(boolean loginButtonVisibility, boolean editable) {
        super("Login");
        _oldServer = AppSettings.getInstance().get_server();
        _oldCompany = AppSettings.getInstance().get_company();
        _oldUserName = AppSettings.getInstance().get_userID();
        _loginButtonVisibility = loginButtonVisibility;
        _unencrypted_password = AppSettings.getInstance().get_password();
        updateFields(editable);
        populateFieldsIndexToDBNameMap();
    }

    @Override
    protected void populateFieldsIndexToDBNameMap() {
        _fieldsIndexToDBNameMap.put(SERVER, "server");
        _fieldsIndexToDBNameMap.put(COMPANY, "company");
        _fieldsIndexToDBNameMap.put(USER_NAME, "user_name");
        _fieldsIndexToDBNameMap.put(SSO, "sso");
        _fieldsIndexToDBNameMap.put(PASSWORD, "password");
        _fieldsIndexToDBNameMap.put(REMEMBER_ME, "remember_me");
        _fieldsIndexToDBNameMap.put(PASSWORD_TIMEOUT, "password_timeout");
    }

    /**
     * A field is created only when getField returns null. On a repeat call only SERVER has its
     * editability and suggestions refreshed; the other fields keep their earlier state.
     */
    protected void updateFields(boolean editable) {
        FormField field = null;
        field = this.getField(SERVER);
        if (field == null) {
            FormField new_field = new FormField(this, SERVER, "server",
                    "Server");
            new_field.setRequiredOffForm(true);
            new_field.setFieldPasswordType(false);
            new_field.setEditable(editable);
            this.addField(new_field);
            field = new_field;
        }

        // Clearing first stops the three suggested URLs from being added again on each call.
        field.clearAutoCompleteTextValues();
        field.setEditable(editable);
        field.addAutoTextValue("https://www.brivania.com");
        field.addAutoTextValue("https://sandbox.brivania.com");
        field.addAutoTextValue("https://demo.brivania.com");

        if (getField(COMPANY) == null) {
            FormField new_field = new FormField(this, COMPANY, "company",
                    "Company");
            new_field.setRequiredOffForm(true);
            new_field.setEditable(editable);
            new_field.setFieldPasswordType(false);
            this.addField(new_field);
        }

        if (getField(USER_NAME) == null) {
            FormField new_field = new FormField(this, USER_NAME, "user_name",
                    "Username");
            new_field.setRequiredOffForm(true);
            new_field.setEditable(editable);
            new_field.setFieldPasswordType(false);
            this.addField(new_field);
        }

        if (getField(SSO) == null) {
            FormField new_field = new FormFieldToggle(this, SSO, null,
                    "Use single sign-on");
            new_field.setEditable(editable);
            this.addField(new_field);
        }

        // isSsoChecked reads the SSO field, so SSO has to be created above this point or the
        // lookup returns null.
        if (getField(PASSWORD) == null) {
            FormField new_field = new FormField(this, PASSWORD, "password",
                    "Password");
            // Read-only is applied only when the field is created, not later when the toggle
            // changes.
            if (isSsoChecked()) {
                new_field.setEditable(false);
            }
            new_field.setRequiredOffForm(true);
            new_field.setFieldPasswordType(true);
            this.addField(new_field);

        }
        // REMEMBER_ME and PASSWORD_TIMEOUT are not given the editable flag.
        if (getField(REMEMBER_ME) == null) {
            FormField new_field = new FormFieldToggle(this, REMEMBER_ME, null,
                    "Remember Me");
            this.addField(new_field);
        }
        if (getField(PASSWORD_TIMEOUT) == null) {
            FormField new_field = new FormField(this, PASSWORD_TIMEOUT, "password_timeout",
                    "Log out when inactive");
            this.addField(new_field);
        }
    }

    /**
     * Server, company and user name go straight into AppSettings, and the password is kept only in
     * memory. Every value, including the ones in the settings branches, is still passed to the
     * base form.
     */
    public void setTextValue(int fieldID, String textValue) {
        AppSettings appSettings = AppSettings.getInstance();
        switch (fieldID) {
            case SERVER:
                appSettings.set_server(textValue);
                break;
            case COMPANY:
                appSettings.set_company(textValue);
                break;
            case USER_NAME:
                appSettings.set_userID(textValue);
                break;
            case PASSWORD:
                _unencrypted_password = textValue;
                getField(PASSWORD).setFieldPasswordType(true);
                break;
        }
        super.setTextValue(fieldID, textValue);
    }

    /**
     * The base value is kept only for IDs with no case here. With SSO checked, PASSWORD falls back
     * to the base form's value. A timeout of 30 comes back as "30".
     */
    public String getTextValue(int fieldID) {
        String retValue;
        AppSettings appSettings = AppSettings.getInstance();
        retValue = super.getTextValue(fieldID);
        switch (fieldID) {
            case SERVER:
                retValue = appSettings.get_server();
                break;
            case COMPANY:
                retValue = appSettings.get_company();
                break;
            case USER_NAME:
                retValue = appSettings.get_userID();
                break;
            case PASSWORD:
                if (!isSsoChecked()) {
                    retValue = _unencrypted_password;
                }
                break;
            case PASSWORD_TIMEOUT:
                retValue = Integer.toString(appSettings.get_passwordTimeOut());
                break;
        }
        return retValue;
    }

    @Override
    public void setIntValue(int fieldID, int intValue) {
        AppSettings appSettings = AppSettings.getInstance();
        switch (fieldID) {
            case PASSWORD_TIMEOUT:
                appSettings.set_passwordTimeOut(intValue);
                break;
        }
        super.setIntValue(fieldID, intValue);
    }

    public int getIntValue(int fieldID) {
        AppSettings appSettings = AppSettings.getInstance();
        int retValue = super.getIntValue(fieldID);
        switch (fieldID) {
            case PASSWORD_TIMEOUT:
                retValue = appSettings.get_passwordTimeOut();
                break;
        }
        return retValue;

    }

    @Override
    public boolean getBoolValue(int fieldID) {
        boolean retValue = super.getBoolValue(fieldID);
        switch (fieldID) {
            case SSO:
                retValue = AppSettings.getInstance().is_ssoLogin();
                break;
            case REMEMBER_ME:
                retValue = AppSettings.getInstance().is_authenticationRemember();
                break;
        }
        return retValue;
    }

    @Override
    public void setBoolValue(int fieldID, boolean boolValue) {
        switch (fieldID) {
            case SSO:
                AppSettings.getInstance().set_ssoLogin(boolValue);

                break;
            case REMEMBER_ME:
                // Settings are written only when the flag actually changes.
                if (AppSettings.getInstance() != null && AppSettings.getInstance().is_authenticationRemember() != boolValue) {
                    AppSettings.getInstance().set_authenticationRemember(boolValue);
                }
                break;
        }
        super.setBoolValue(fieldID, boolValue);
    }

    /**
     * Returns true when settings were saved and false when a required field is empty.
     */
    public boolean saveSettings() {
        // First check if the user is trying to re-login.  It is, we need
        // to clear the below settings, which
        // are either server side or need to change.
        if (!_oldServer.equals(AppSettings.getInstance().get_server())
                || !_oldCompany.equals(AppSettings.getInstance().get_company())
                || !_oldUserName.equals(AppSettings.getInstance().get_userID())) {
            AppSettings.getInstance().set_settingRefreshAll(true);
            AppSettings.getInstance().set_enableSettingRefreshAll(false);
            AppSettings.getInstance().cleanupSsoData();
        }

        // With SSO the stored password is blanked. Otherwise leftover SSO data and the session ID
        // are removed.
        if (AppSettings.getInstance().is_ssoLogin()) {
            AppSettings.getInstance().set_password("");
        } else {
            AppSettings.getInstance().cleanupSsoData();
            AppSettings.getInstance().cleanupSessionID();
        }

        // Example: with an empty company, setErrorOnMissingDataField returns true, save is skipped
        // and false is returned.
        boolean saveFailed = true;
        if (!setErrorOnMissingDataField()) {
            AppSettings.getInstance().save();
            saveFailed = false;
        }

        return (!saveFailed);
    }

    /**
     * Checks company, server, user name and password in that order and stops at the first empty
     * one. Fields after it are left untouched. Example: with an empty server and user name,
     * company is marked valid, server gets "Required field", and user name keeps whatever error
     * state it had. The else branches only keep retVal true.
     */
    public boolean setErrorOnMissingDataField() {
        boolean retVal = false;

        retVal = setErrorLoginText(this.getField(COMPANY));

        if (!retVal) {
            retVal = setErrorLoginText(this.getField(SERVER));
        } else {
            retVal = true;
        }

        if (!retVal) {
            retVal = setErrorLoginText(this.getField(USER_NAME));
        } else {
            retVal = true;
        }

        if (!retVal) {
            retVal = setErrorLoginText(this.getField(PASSWORD));
        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Returns true and flags the field when it is missing. Password counts as missing only while
     * the SSO toggle is off.
     */
    private boolean setErrorLoginText(FormField field) {
        boolean retVal = false;
        switch (field._fieldID) {
            case PASSWORD:
                if (field.getTextValue().isEmpty() && !getField(SSO).getBoolValue()) {
                    field.setError(FormField.ERROR_MISSING_VALUE, "Required field");
                    retVal = true;
                }
                break;
            default:
                if (field.getTextValue().isEmpty()) {
                    field.setError(FormField.ERROR_MISSING_VALUE, "Required field");
                    retVal = true;
                }
        }
        // A field that has a value has any earlier error replaced by the valid state.
        if (!retVal) field.setError(FormField.ERROR_VALID, "");
        return retVal;
    }

    /**
     * With password login the typed password is written into settings before the credential state
     * is read. With SSO the SSO state is used. If neither flag is set, the result is ALL_OK.
     */
    public AppSettings.LoginCredentialsState missingAnyLoginData() {
        AppSettings.LoginCredentialsState ret = AppSettings.LoginCredentialsState.ALL_OK;
        AppSettings appSettings = AppSettings.getInstance();
        // If basic auth.
        if (appSettings.is_passwordLogin()) {
            appSettings.set_password(_unencrypted_password);
            ret = appSettings.getPasswordCredentialsState();
        } else { //SSO
            if (appSettings.is_ssoLogin()) {
                ret = appSettings.getSsoLoginCredentialsState();
            }
        }
        return ret;

    }

    /**
     * Expects the SSO field to exist; updateFields creates it before PASSWORD.
     */
    private boolean isSsoChecked() {
        FormField field = this.getField(SSO);
        return field.getBoolValue();
    }

}
