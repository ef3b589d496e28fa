/*
 * Holds the process-wide state of the app: the single instance and context, which activity is
 * current and when it was last paused, the status display handler, and the login and sync flags.
 * onCreate records the instance, fixes the default locale and runs stored-version upgrade steps.
 * After that, activities report their pauses and resumes here. activityResumed clears stale
 * credentials, then unlocks the key chain or prepares the encrypted database, and then calls
 * syncDataFromServer. That method uses selectDataUpdateType to choose a kind of refresh, and then
 * either starts a full sync through SyncService or asks for login through a prompt or an SSO web
 * view. Most flags are static, so every caller reads the same values through getInstance.
 */
package com.brivania.java.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.core.KeyStoreUnlockActivity;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.core.Security;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TimeDb;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.keychain.OAKeyChain;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.OpenAirBaseActivity;
import com.brivania.java.android.ui.Refreshable;
import com.brivania.java.android.ui.SplashScreenActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.StatusDisplayHolder;
import com.brivania.java.android.ui.expense.AttachmentThread;
import com.brivania.java.android.ui.settings.EulaActivity;
import com.brivania.java.android.ui.settings.LoginPromptActivity;
import com.brivania.java.android.ui.settings.SsoWebViewActivity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class OpenAirApplication extends Application {

	/**
	 * Request codes passed to startActivityForResult, so the launching activity can tell which
	 * screen returned a result; askForLoginCredentialsInUiThread uses the login and SSO web view
	 * codes.
	 */
	public static final int REQ_CODE_LOGIN = 100;
	public static final int REQ_CODE_EULA = 101;
	public static final int REQ_CODE_SPLASH = 102;
	public static final int REQ_CODE_SSO_WEBVIEW = 103;
	
	private static final int UPDATE_DATA_DIALOG = 0;
	private static final String TAG = "OpenAirApplication";
	private static int _progress = 0;
	/**
	 * Read in activityResumed: while this stays false and the do-not-show preference is off,
	 * resuming an OpenAir activity does not trigger a sync.
	 */
	public static boolean has_shown_upgrade_popup = false;
	
	// injected services
	private SyncService _syncService;
	/**
	 * Fills _syncService once binding completes and clears it when the service disconnects, so
	 * getSyncService returns null before the first connection and after a disconnect.
	 */
	private ServiceConnection _syncServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			_syncService = ((SyncService.SyncBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			_syncService = null;
		}
	};
	
	// connectors
	private Connector _con;
	
	/**
	 * Both are assigned first in onCreate; static helpers such as getAppVersionCode read _context
	 * and fail over to their defaults if it is still null.
	 */
	private static OpenAirApplication _instance;
	private static Context _context;
	
	private static SharedPreferences _prefs;

	public boolean _ssoLoginInProgress = false;

	/* application status is stored in this fields */
    private static StatusDisplayHandler _statusHandler;
    private static boolean _allowUpdate;
    private static boolean _loginInAction;
    private static boolean _applictionExiting;
    
    /*
     * Module indicator variables and values
     */
    public static final String MODULE_TE = "te";
    public static final String MODULE_TA = "ta";
    
    public static final int EXPENSE = 0;
    public static final int TIMESHEET = 1;
    
    /*
     * Activity LifeCycle Variables
     */
    private Activity _currentActivity;
    private String _lastNotifyMessage;
    /**
     * Written by activityPaused and activityResumed; the last pause time drives the credential
     * timeout and the five-minute skip rule in selectDataUpdateType.
     */
    private static boolean _activityVisible;
    private static long _activityLastTime;
    
    /**
     * Guards unbindSyncService so that unbindService is not called again after a successful
     * unbind.
     */
    private boolean _isSyncServiceBound;
    
    /**
     * Set only at the end of onCreate, after the upgrade steps have run; isInitialized reports it.
     */
    private boolean appInstanceInitialized = false;

    private AttachmentThread _attachmentThread=null;
    
    
    /**
     * One-shot switch: the next syncDataFromServer call that reaches this check resets it to false
     * and starts no update.
     */
    private boolean _forbidNextUpdate=false;
    
    public boolean getForbidNextUpdate(){
    	return _forbidNextUpdate;
    }
    
    public void setForbidNextUpdate(boolean forbidNextUpdate){
    	_forbidNextUpdate=forbidNextUpdate;
    }
    
    public AttachmentThread getAttachmentThread(){
    	// Created lazily; passing null to setAttachmentThread makes the next call build a fresh
    	// thread object.
    	if(_attachmentThread==null){
    		_attachmentThread = new AttachmentThread();
    	}
    	return _attachmentThread;

    }
    
    public void setAttachmentThread(AttachmentThread attachmentThread){
    	_attachmentThread=attachmentThread;
    }
    
    /**
     * Application context of the running instance.
     * @return application context, or null if the application has not been created yet
     */
    public static Context getAppContext(){
    	
    	return _instance != null ? _instance.getApplicationContext() : null;
    	
    }
    
    public static boolean isApplicationContextReady(){
    	
    	boolean result = false;
    	
    	// Goes through getInstance, so this check can also rebuild form rules as a side effect.
    	if (getInstance() == null || getInstance().getApplicationContext() == null){
			// The OpenAirApplication.getInstance() is not initialized thus 
    		// application context is not valid.   		
    	}
    	else{
    		result = true;
    	}
    	
    	return result;
    	
    }

	@Override
	public void onCreate() {
		
		// _context must be set before handleApplicationUpgrade runs, because the version code
		// lookup reads it.
		_context = getApplicationContext();
		_instance = this;
		super.onCreate();
		// Every later default-locale formatting in the process uses US conventions.
		Locale.setDefault(Locale.US);

		handleApplicationUpgrade();

		// Marks form rules dirty, so the first getInstance call made while the database is
		// accessible rebuilds them.
		FormRulesHelper.setDirtyForRebuild(true);
		
		_instance.appInstanceInitialized = true;

	}
		
	/*
	 * Bind to Sync Service (Sync Service will get injected via Service Connection)
	 */
	private void bindSyncService() {
		// BIND_AUTO_CREATE creates the service if it is not running; _syncService stays null until
		// onServiceConnected runs.
		Intent syncIntent = new Intent(getBaseContext(), SyncService.class);
		syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		bindService(syncIntent, _syncServiceConnection, Context.BIND_AUTO_CREATE);
		_isSyncServiceBound = true;
	}	
	
	/* Start the Sync Service */
	private void startSyncService() {
		Intent syncIntent = new Intent(getBaseContext(), SyncService.class);
		startService(syncIntent);
		_isSyncServiceBound = true;
	}
	
	/* Unbind from the Sync Service */
	private void unbindSyncService() {
		if(_isSyncServiceBound) {
			unbindService(_syncServiceConnection);
	    	_isSyncServiceBound = false;
		}
	}
	
	/*
	 * Helpers
	 */
	public SyncService getSyncService() {
		return _syncService;
	}

	@Override
	public void onTerminate() {
		
		
		super.onTerminate();
	}
	
	/**
	 * Compares the stored version with the installed version code and runs the upgrade steps only
	 * when the stored one is lower. It then always stores the current code, so each step runs once
	 * per upgrade. Example: stored 12, installed 20, so upgradeApplication(12) runs the 13 and 14
	 * steps and then 20 is saved.
	 */
	private void handleApplicationUpgrade() {

		boolean versionChangeDetected = false;
		int previousApplicationVersion = getApplicationVersionUpgradedFrom();
		
		// Zero means no earlier version could be found, as with a fresh install that has no legacy
		// database, so no upgrade step runs.
		if (previousApplicationVersion != 0) {
			if (previousApplicationVersion < getAppVersionCode()) {
				versionChangeDetected = true;
			}
		}
		
		if (versionChangeDetected) {
			upgradeApplication(previousApplicationVersion);
		}
		
		// Loading before setting keeps the other settings intact when save writes them back.
		AppSettings.getInstance().load();
		AppSettings.getInstance().set_appVersionForApplicationUpgrade(getAppVersionCode());
		AppSettings.getInstance().save();
		
	}
	
	/**
	 * A negative stored code aborts start-up with an exception. A zero code falls back to the
	 * user_version of the legacy unencrypted database if that file exists; otherwise it stays 0.
	 */
	private int getApplicationVersionUpgradedFrom() {
		
		int upgradeVersionCode = AppSettings.getInstance().get_appVersionForApplicationUpgrade();
		
		if (upgradeVersionCode < 0) { 
			
			// Log: Invalid version code available. cannot determine upgrade version.
			throw new RuntimeException("Invalid version code in application settings");
			
		} else if (upgradeVersionCode <= 0) {
			
			// No version stored in the settings yet; read it from an existing unencrypted database.
			if (DbHelper.unencryptedDatabaseExists()) {
				
				// Loads the SQLCipher native libraries, which must happen before any database is
				// opened through this class.
				SQLiteDatabase.loadLibs(this);
				SQLiteDatabase db = SQLiteDatabase.openDatabase(DbHelper.getUnencryptedDatabasePath(), "", null, 0);
				upgradeVersionCode = getUserVersionFromDb(db);
				db.close();
				
			}
			
		}
		return upgradeVersionCode;

	}
	
	private int getUserVersionFromDb(SQLiteDatabase db) {
		
		if (db == null) {
			throw new InvalidParameterException("Database is invalid");
		}
		
		boolean dbDataInvalid = false;
		String errMsgPrefix = "Database invalid data: ";
		Cursor cur = null;
		int userVersion = 0;
		
		try {
			
			String column = "user_version";
			
			String queryStr = String.format("PRAGMA %s", column);
			cur = db.rawQuery(queryStr, null);
						
			if (cur != null && cur.getColumnCount() == 1 && cur.getColumnName(0).compareToIgnoreCase(column) == 0 && cur.moveToFirst()) {
				
				if (cur.getString(0) != null) {
					dbDataInvalid = false;
				} else {
					dbDataInvalid = true;
				}
				
			} else {
				dbDataInvalid = true;				
			}
			
			if (dbDataInvalid) {
				
				String msg = errMsgPrefix + "user_version cannot be found.";
				throw new DataNotAvailableException(msg);
				
			}
			
			userVersion = Integer.parseInt(cur.getString(0));
			
		} catch(Exception exc) {

			throw new DataNotAvailableException(errMsgPrefix + exc.getMessage(), exc);

		} finally {
			
			// Runs on both success and failure, so the cursor is always released before the method
			// returns or throws.
			if(cur != null)
				cur.close();

		}

		return userVersion;
	
	}
	
	/**
	 * The steps stack up: old 12 runs both steps, old 13 runs only the 14 step, and 14 or higher
	 * runs neither.
	 */
	private void upgradeApplication(int oldVersionCode)	{
		
		if (oldVersionCode < 13) {
			upgradeApplicationToVersion13();
		}
		
		if (oldVersionCode < 14) {
			upgradeApplicationToVersion14(oldVersionCode);
		}
		
	}
	
	private void upgradeApplicationToVersion15() {
		
		AppSettings.getInstance().save();
		
	}
	
	// Re-decrypt the stored password with the old key size and reset the EULA agreement.
	private void upgradeApplicationToVersion13() {

		changeCryptographyKeySize(128);
		AppSettings.getInstance().setEulaAgreedVersion(0);
		AppSettings.getInstance().save();		

	}
	
	/**
	 * Turns the old boolean eulaAgreed preference into a numeric agreed version. Only an install
	 * upgraded from exactly 13 with the flag true keeps version 13; every other case stores 0. The
	 * legacy key is then removed, so this mapping cannot be applied twice.
	 */
	private void upgradeApplicationToVersion14(int oldVersionCode) {
		
		int eulaAgreedVersion = 0;
		SharedPreferences settings = AppSettings.getInstance().getInternalPreferences();
		if(oldVersionCode == 13 && settings.getBoolean("eulaAgreed", false)) {
			eulaAgreedVersion = 13;
		}
		
		AppSettings.getInstance().setEulaAgreedVersion(eulaAgreedVersion);
		AppSettings.getInstance().save();

		if(settings.contains("eulaAgreed")) {
			settings.edit().remove("eulaAgreed").apply();
		}
		
	}
	
	/**
	 * Decrypts the stored password using the given key size and stores the plain value through
	 * set_password. If decryption throws, the password is set to an empty string instead. Saving
	 * and then loading makes the in-memory settings match what was persisted.
	 */
	private void changeCryptographyKeySize(int oldKeySize) {

		String encryptedPassword = AppSettings.getInstance().get_passwordEncrypted();
		
		// Skipped when there is no encrypted password, so a settings file without one is left
		// untouched.
		if (!encryptedPassword.isEmpty()) {
			
			try {

				String decryptedPassword = Security.decrypt(Security.getCompKey("COMP_KEY_PLACEHOLDER"), oldKeySize, encryptedPassword, AppSettings.getInstance().get_ivString());
				AppSettings.getInstance().set_password(decryptedPassword);
			
			} catch (Exception e) {

				e.printStackTrace();
				AppSettings.getInstance().set_password("");

			}
			
			AppSettings.getInstance().save();
			AppSettings.getInstance().load();
			
		}
		

	}

	// Application Getters and Setters
	public static OpenAirApplication getInstance() {
		
		// Besides returning the instance, this rebuilds form rules when they are flagged dirty. If
		// the database is not yet accessible, the flag stays set and a later call tries again.
		if((_instance != null) && (FormRulesHelper.isDirtyForRebuild())) {
			if(DbHelper.isDatabaseAccessible()) {
				FormRulesHelper.updateRules();
			}
		}
		return _instance;
	
	}

	public SharedPreferences getPreferences() {
		// Cached in a static field after the first lookup, so every caller shares one preferences
		// object.
		if (_prefs == null)
			_prefs = getSharedPreferences("OpenAir", Context.MODE_PRIVATE);
		return _prefs;
	}

	
	/*************************************************************************************************************************************
	 * *** Local Application Helpers ***
	 *************************************************************************************************************************************/

	public static String getAppVersionName() {
		// Falls back to this default if the package lookup throws, for example when _context is
		// still null.
		String version = "1.0.0";

		try {
			version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public static int getAppVersionCode() {
		
		// Falls back to 1 on failure; with a stored version above 1 that means no upgrade step
		// runs.
		int version = 1;
		
		try {
			version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;

	}

	public static int getDatabaseVersionCode() {
		return getAppVersionCode();
	}
	
	/**
	 * Forwards to the current activity only if it implements Refreshable; otherwise it does
	 * nothing.
	 */
	public void refresh() {
		if (get_currentActivity() != null) {
			Activity visibleActivity = get_currentActivity();
			if (visibleActivity != null && visibleActivity instanceof Refreshable) {
				((Refreshable) visibleActivity).refresh();
			}
		}
	}

	/*************************************************************************************************************************************
	 * *** Current Activity Getters and Setters ***
	 *************************************************************************************************************************************/
	public void set_currentActivity(Activity _currentActivity) {
		this._currentActivity = _currentActivity;

	}

	public Activity get_currentActivity() {
		return _currentActivity;
	}
	
	/**
	 * Getters and Setter for Activity LifeCycle Events
	 */
	public static boolean is_activityVisible() {
		return _activityVisible;
	}
	
	public static long get_activityLastTime() {
		return _activityLastTime;
	}
	
	public static void set_activityLastTime(long activityLastLime) {
		_activityLastTime = activityLastLime;
	}
	
	/**
	 * Handle the paused activity.
	 * @param pausedActivity activity which is paused.
	 */
	public static void activityPaused(Activity pausedActivity) {
		
		// The pause time is what forgetAuthenticationIfInactiveForTooLong and selectDataUpdateType
		// measure inactivity against.
		_activityVisible = false;
		_activityLastTime = Calendar.getInstance().getTimeInMillis();
		
	}
	
	/**
	 * Handle resumed activity and update application cached data if necessary.
	 * @param resumedActivity resumed activity.
	 */
	public static void activityResumed(Activity resumedActivity) {

		// Does nothing while the exiting flag is set, so a resume during exit starts no unlock,
		// migration or sync.
		if (!isApplictionExiting()) {

			_activityVisible = true;
			
			// Runs before the key chain checks, so expired credentials are cleared before any
			// later login decision reads them.
			forgetAuthenticationIfInactiveForTooLong();
			
			// Skipped during a sync and for the splash, EULA and unlock screens, so the unlock
			// screen does not launch itself again when it resumes.
			if (!DaoManager.getInstance().get_SyncInProgress() && !isOAKeychainRestoreExcludedActivity(resumedActivity)) {
				
				if (OAKeyChain.getInstance().isLocked()) {
					
					Intent keystoreUnlockIntent = new Intent(resumedActivity, KeyStoreUnlockActivity.class);
					resumedActivity.startActivity(keystoreUnlockIntent);
	
				} else if (OAKeyChain.getInstance().isUnlocked() && !DbHelper.isDatabaseAccessible()) {
					
					if (DbHelper.unencryptedDatabaseExists() && DbHelper.encryptedDatabaseExists()) {
						
						// Deleting the encrypted copy first means the next check always takes the
						// migration path from the unencrypted file.
						DbHelper.deleteEncryptedDatabase();
						
					}
					
					if (DbHelper.unencryptedDatabaseExists()) {

						DbHelper.genAndStoreOfflineStoragePassword();
						DbHelper.migrateToSqlCipherDatabase();
						
					} else if (DbHelper.encryptedDatabaseExists()) {

						boolean keyRestoredFromPreferences = handleOAKeyChainEncryptionKeyRestore(resumedActivity);						

						if (! keyRestoredFromPreferences) {
							
							DbHelper.deleteEncryptedDatabase();
							OAKeyChain.getInstance().reset();
							
						}
						
					} else {
						
						DbHelper.genAndStoreOfflineStoragePassword();
						// Opening a writable database creates it with the password just generated.
						DbHelper.getInstance().getWritableDatabase();
						
					}

				}
				
			}
			
			// Activities other than OpenAir always sync here; an OpenAir activity syncs only once
			// the upgrade popup is disabled or has already been shown.
			if (!(resumedActivity instanceof OpenAir) || getInstance().doNotShowUpgradePopUpDialog() || has_shown_upgrade_popup)
				getInstance().syncDataFromServer(resumedActivity);	// forward call to non static method.

		}

	}

	public void storeUpgradePopUpDialogStatus(boolean doNotShowAgain) {
		
        // Kept in its own preference file; doNotShowUpgradePopUpDialog reads the same key and
        // defaults to false.
        SharedPreferences mSharedPreferences = getSharedPreferences("UpgradePopUpDialog",0);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putBoolean("do_not_show_again", doNotShowAgain);
        mEditor.apply();
        
    }

    public boolean doNotShowUpgradePopUpDialog() {
        
        SharedPreferences mSharedPreferences = getSharedPreferences("UpgradePopUpDialog",0);
        return mSharedPreferences.getBoolean("do_not_show_again", false);
        
    }

	/**
	 * Applies only when remembering authentication is off. The timeout is in minutes: with 15, the
	 * limit is 900000 ms, so a pause at 10:00 and a resume at 10:16 (960000 ms) clears the
	 * password, SSO data and session id. Before any pause is recorded the last time is 0, so the
	 * gap covers the whole epoch time.
	 */
	private static void forgetAuthenticationIfInactiveForTooLong() {
		
		boolean bTimeOut;
		AppSettings appSettings = AppSettings.getInstance();
		long nowTime = Calendar.getInstance().getTimeInMillis();
	
		
		if (appSettings != null && !appSettings.is_authenticationRemember()) {
			
			bTimeOut = nowTime - _activityLastTime >= (appSettings.get_passwordTimeOut() * 60 * 1000) ? true : false;
			
			
			if (bTimeOut) {
				
				appSettings.set_password("");
				appSettings.cleanupSsoData();
				appSettings.cleanupSessionID();
				appSettings.save();
				
			}
			
		}

	}
	
	/**
	 * Returns false both when the restore reports failure and when it throws
	 * DataNotAvailableException; in the second case the message is shown as a long toast. The
	 * caller treats false by deleting the encrypted database.
	 */
	private static boolean handleOAKeyChainEncryptionKeyRestore(Activity resumedActivity) {
		
		boolean result = false;
		
		try {
			result = OAKeyChain.getInstance().restoreEncryptionKeyFromPreferences();
		} catch (DataNotAvailableException exc) {
			StatusDisplayHandler.DisplayToast(exc.getMessage(), Toast.LENGTH_LONG);
		}

		return result;
		
	}
	
	protected static boolean isOAKeychainRestoreExcludedActivity(Activity resumedActivity) {
			
		// Rejects null explicitly so callers get a clear exception instead of a false result.
		if (resumedActivity == null) {
			throw new InvalidParameterException("Null is invalid parameter value");
		}
		
		return
				resumedActivity instanceof SplashScreenActivity ||
				resumedActivity instanceof EulaActivity ||
				resumedActivity instanceof KeyStoreUnlockActivity;

	}
	
	public static void exitApplication(Context context) {
		
		// Only brings the home screen to the front; activities are not finished and the exiting
		// flag is not changed.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);                    

	}

	/**
	 * Get application exiting flag.
	 * @return <b>true</b> the application is exiting. <b>false</b> the application is running.
	 */
	public static boolean isApplictionExiting() {
		return _applictionExiting;
	}

	/**
	 * Set application exiting flag.
	 * @param applicationExitingFlag <b>true</b> the application is exiting. <b>false</b> the application is running.
	 */
	public static void setApplictionExiting(boolean applicationExitingFlag) {
		_applictionExiting = applicationExitingFlag;
	}
	
	public boolean is_loginInAction() {
		return _loginInAction;
	}

	public void set_loginInAction(boolean loginInAction) {
		this._loginInAction = loginInAction;
	}

	public boolean checkLoginCredentials() {
		
		AppSettings appSettings = AppSettings.getInstance();
		
		// True when either enabled login method, SSO or password, reports ALL_OK; if neither
		// method is enabled the result is false.
		boolean bCredentialsOk =
				(
						appSettings.is_ssoLogin()
						&&
						AppSettings.LoginCredentialsState.ALL_OK == appSettings.getSsoLoginCredentialsState()
						)
					||
					(
						appSettings.is_passwordLogin()
						&&
						AppSettings.LoginCredentialsState.ALL_OK == appSettings.getPasswordCredentialsState()
					)
				;
		return bCredentialsOk;
		
	}

	public void getSsoUrlFromServer(final PropertyChangeListener propertyChangeListener) {

		// The Connector is built in onPreExecute on the UI thread, updateSsoUrl runs in the
		// background, and onPostExecute hands the Boolean result to the listener on the UI thread.
		// It arrives as the new value of an event with a null property name and false as the old
		// value, and the sync-ended notification follows.
		AsyncTask<Void, Void, Boolean> retrieveSsoUrlTaks = new AsyncTask<Void, Void, Boolean>() {

			private Connector connector = null;

			@Override
			protected void onPostExecute(Boolean result) {
				
				propertyChangeListener.propertyChange(new PropertyChangeEvent(
						this, null, false, result));
				NotificationCenter.notifySyncEnded();
				
			}
			
			@Override
			protected void onPreExecute() {
				init();
			}
			private void init() {
				connector = new Connector();
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				return connector.updateSsoUrl();
			}

		};
		retrieveSsoUrlTaks.execute();		
		
	}

	/**
	 * Allow activity to ask for login credentials and store new credentials in AppSettings object.
	 * If <b>editable</b> parameter is <b>false</b> the user cannot modify data in displayed widgets.
	 * @param activity activity asks to login to the server application.
	 * @param bEditable if <b>true</b> user can edit and enter new credentials otherwise credentials are non modifiable.
	 */
	public void askForLoginCredentials(final Activity activity, final Bundle operationState, final boolean bEditable) {

		/* the following code does work in UI thread,
		 * allowing it to run in UI thread ensures, 
		 * that the dialog is not displayed pendingly */
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				askForLoginCredentialsInUiThread(activity, operationState, bEditable);
			}
			
		});

	}

	/**
	 * Chooses between the SSO web view and the login prompt. The force flag is reset on every
	 * call, so forcing primary login affects only this one request.
	 */
	private void askForLoginCredentialsInUiThread(final Activity activity,
            final Bundle operationState, final boolean bEditable) {
            
            AppSettings appSettings = AppSettings.getInstance();

            // When primary login data is forced, the && short-circuits and the SSO state is not
            // checked at all.
            boolean querySsoUrl =
                appSettings.is_forceRequestPrimaryLoginData() == false
                &&
                querySsoUrlAndShowWebView()
                ;
            appSettings.set_forceRequestPrimaryLoginData(false);
            
            if (querySsoUrl) {
            	
            	/* as we want to query the sso url
            	   as non-blocking UI task, we use 
            	   an event listener and chain of called
            	   events */
                PropertyChangeListener listener = new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        
                        boolean resultQuery = false;
                        boolean validResponse = false;
                        
                        // The web view opens only when the task returned true and a non-empty SSO
                        // URL is stored. Otherwise nothing is launched, and the login prompt is
                        // not offered as a fallback.
                        if (event.getNewValue() instanceof Boolean && (Boolean)event.getNewValue()) {
                        	validResponse = true;                        	
                        }
                        
                        resultQuery = AppSettings.getInstance().get_ssoUrl() != null && AppSettings.getInstance().get_ssoUrl().length() > 0;
                        if (validResponse && resultQuery) {
                            Intent ssoWebviewLogin = new Intent(OpenAirApplication.this, SsoWebViewActivity.class);                            
                            ssoWebviewLogin.putExtra("operationState", operationState);
                            // CLEAR_TOP with SINGLE_TOP reuses a web view activity already in the
                            // task instead of stacking a second one.
                            ssoWebviewLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    		

        					activity.startActivityForResult(ssoWebviewLogin, REQ_CODE_SSO_WEBVIEW);
						}
						                        
                    }
					
                };
                getSsoUrlFromServer(listener);      

                
            }
            else if (_loginInAction == false) {

            	_loginInAction = true;
                        
            	Intent login = new Intent(this, LoginPromptActivity.class);
            	login.putExtra("showLoginButton", true);
            	login.putExtra("operationState", operationState);
                login.putExtra("editable", bEditable);

                activity.startActivityForResult(login, REQ_CODE_LOGIN);

            }

        }

	/**
	 * Only the OA_SESSION_ID_MISSING state selects the web view; every other state, and password
	 * login, returns false.
	 */
	private boolean querySsoUrlAndShowWebView() {
		
		AppSettings appSettings = AppSettings.getInstance();
		
		boolean showSsoWebView = false;
		
		if (appSettings.is_ssoLogin()) {
		
			switch(appSettings.getSsoLoginCredentialsState()) {
			case OA_SESSION_ID_MISSING:
				showSsoWebView = true;
				break;
			default:
				showSsoWebView = false;
				break;					
			}
			
		}
		return showSsoWebView;
		
	}

	/**
     * Allow activity to ask for login credentials and store new credentials in AppSettings object.
     * If <b>editable</b> parameter is <b>false</b> the user cannot modify data in displayed widgets.
     * @param activity activity asks to login to the server application.
     * @param bEditable if <b>true</b> user can edit and enter new credentials otherwise credentials are non modifiable.
     */
    public void askForLoginCredentials(final Activity activity, final boolean bEditable) {
        askForLoginCredentials(activity, null, bEditable);
    }

	public static boolean is_allowUpdate() {
		return _allowUpdate;
	}

	public static void set_allowUpdate(boolean allowUpdate) {
		_allowUpdate = allowUpdate;
	}
	
	/**
	 * EXPENSE maps to MODULE_TE and TIMESHEET to MODULE_TA; any other value returns null.
	 */
	public static String moduleToStr(int mode) {
		String moduleStr = null;
		
		switch(mode) {
			case OpenAirApplication.EXPENSE:
				moduleStr = OpenAirApplication.MODULE_TE;
			break;
			case OpenAirApplication.TIMESHEET:
				moduleStr = OpenAirApplication.MODULE_TA;
			break;
		}
		
		return moduleStr;
	}
	
	public boolean isInitialized() {
		return appInstanceInitialized ;
	}

	/**
	 * The old handler is deinitialised before it is replaced. The new one starts with the current
	 * sync-in-progress state and the last status message from NotificationCenter.
	 */
	public void changeStatusHandler(StatusDisplayHandler newStatusHandler, String message) {
							
        DaoManager daoManager = DaoManager.getInstance();
	
		if(_statusHandler != null) {
			_statusHandler.deinit();
		}
		
		_statusHandler = newStatusHandler;

        if(_statusHandler != null) {
            _statusHandler.setInitialStatus(daoManager.get_SyncInProgress(), NotificationCenter.getLastNotifiedStatusMessage());
        }		
		
	}
	
	public void removeStatusHandlerForActivity(Activity activity) {
	
		if(_statusHandler != null) {
			// Removes the handler only if it belongs to the given activity, so a handler that a
			// newer activity already installed is kept.
			if(_statusHandler.getActivity() == activity) {
				_statusHandler.deinit();
				_statusHandler = null;
			}
		}
		
	}
	
	public void refreshStatusHandler(StatusDisplayHolder statusHolder) {
	
		if(statusHolder != null && statusHolder.getStatusDisplayHandler() != null) {
        	// Copies the service's UI-blocking state onto the handler before installing it, so the
        	// new screen starts blocked or unblocked to match.
        	statusHolder.getStatusDisplayHandler().set_UIBlocking(SyncService.isServiceBlockingUI());
		}
		
    	changeStatusHandler(statusHolder.getStatusDisplayHandler(), _con != null ? _con.getCurrentMessage() : null);
	}


    /**
     * 
     * Allow optionally disable or enable current user interface.
     */
	public void set_statusUIBlocking(boolean statusUIBlocking) {
		
		if(_statusHandler != null) {
			_statusHandler.set_UIBlocking(statusUIBlocking);
		}

	}

	public boolean get_statusUIBlocking() {
		
		// Reports false when no handler is installed.
		return (_statusHandler != null) ? _statusHandler.get_UIBlocking() : false;

	}

	public void setStatusAlertDialogErrorHandler(StatusDisplayHandler.AlertDialogErrorHandler alertDialogErrorHandler) {
		
		if(_statusHandler != null) {
			_statusHandler.setAlertDialogErrorHandler(alertDialogErrorHandler);
		}
	
	}

	public void Update() {

		handleUpdate();
	
	}
	
	/**
	 * Without valid credentials, it asks for login with a bundle tagged serverSyncData; the fields
	 * are editable only if the user has never synchronized. With valid credentials, it starts a
	 * full sync.
	 */
	private void handleUpdate() {
		
		AppSettings appSettings = AppSettings.getInstance();
		OpenAirApplication app = getInstance();
		
		boolean isAuthenticated = app.checkLoginCredentials();
		
		if (!isAuthenticated) {

			Bundle operationState = new Bundle();
			operationState.putString("operationState", "serverSyncData");
			app.askForLoginCredentials(_currentActivity, operationState, !isUserSynchronized());

		} else {
			
			SyncService.runSyncTask(Connector.UpdateType.UPDATE_FULL);
			
		}
		
	}

	/**
	 * Takes the elapsed milliseconds since the last update. Zero or less gives the never-synced
	 * text, and under one hour gives "some time.". Longer gaps give days, then hours. For example,
	 * 90000000 gives "1 day and 1 hour.", 174600000 gives "2 days." because the 30-minute
	 * remainder is dropped, and 7200000 gives "2 hours.".
	 */
	public String composeUpdateDataDialogMessage(long timeSinceLastUpdate) {

		StringBuffer timeOfLastSynchronization = new StringBuffer("");
				
		if(timeSinceLastUpdate <= 0) {
			
			timeOfLastSynchronization.append(getResources().getString(R.string.sync_never));

		} else {
		
			timeOfLastSynchronization.append(getResources().getString(R.string.sync_update) + " ");
			
			if(timeSinceLastUpdate < 3600000) {		
				
				timeOfLastSynchronization.append("some time.");
				
			} else {
				
				if(timeSinceLastUpdate >= 86400000) {
					
					timeOfLastSynchronization.append(timeSinceLastUpdate/86400000).append(" day");
					if ((timeSinceLastUpdate/86400000) > 1) {
						timeOfLastSynchronization.append("s");
					}
					timeSinceLastUpdate %= 86400000;
					
					if(timeSinceLastUpdate >= 3600000) {
						timeOfLastSynchronization.append(" and ");
					}
					else {
						timeOfLastSynchronization.append(".");
					}
				
				}
				
				if(timeSinceLastUpdate >= 3600000) {
				
					timeOfLastSynchronization.append(timeSinceLastUpdate/3600000).append(" hour");
					if ((timeSinceLastUpdate/3600000) > 1) {
						timeOfLastSynchronization.append("s");
					}
					timeOfLastSynchronization.append(".");
		
				}
				
			}	

		}
		
		return timeOfLastSynchronization.toString();
		
	}

	/**
	 * Acts only for OpenAirBaseActivity screens with an unlocked database. Returns true when an
	 * update was started or the sync dialog was shown. SKIP_UPDATE reaches the default branch and
	 * returns false.
	 */
	public boolean syncDataFromServer(Activity activity) {		
		boolean isUpdated = false;
		if(activity instanceof OpenAirBaseActivity) {

			if(DbHelper.isDatabaseUnlocked()) {
				
				OpenAirBaseActivity baseActivity = (OpenAirBaseActivity)activity;

				AppSettings appSettings = AppSettings.getInstance();
				
				if(_forbidNextUpdate){
					_forbidNextUpdate=false;
					
				}else if(baseActivity.isAppUpdateAllowed() && appSettings.isEulaAgreed()) {

					APP_UPDATE update_operation = selectDataUpdateType();
					
					switch(update_operation) {
					
					case NO_UPDATE:
						return isUpdated;
					
					case FIRST_RUN:
						getInstance().Update();
						isUpdated = true;
						break;
					
					case REFRESH_ALL:
						// Clears every table before the full update, so the sync rebuilds local
						// data from scratch.
						DbHelper.getInstance().clearAllDbTables();
						getInstance().Update();
						isUpdated = true;
						break;

					case DATA_REFRESH_TIMEOUT:
						// Also persists the refresh-all flag, so selectDataUpdateType keeps
						// returning REFRESH_ALL while that flag stays set.
						Toast.makeText(activity, "Regular data refresh", Toast.LENGTH_LONG).show();
						appSettings.set_settingRefreshAll(true);
						appSettings.save();
						DbHelper.getInstance().clearAllDbTables();
						getInstance().Update();
						isUpdated = true;
						break;

					case FORCE_UPDATE:
						// getDateOfLastUpdate returns elapsed time wrapped in a Date, so getTime
						// here is milliseconds since the last update.
						String updateDateDialogMessage = composeUpdateDataDialogMessage(getDateOfLastUpdate().getTime());

						/*
						 * check if keyguard is not showing
						 */
						KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
						// The dialog is shown only when the keyguard is not restricting input;
						// otherwise nothing happens and the method returns false.
						boolean showing = kgMgr.inKeyguardRestrictedInputMode();

						if(!showing) {

							new AlertDialog.Builder(baseActivity)
						    .setTitle("Update data")
						    .setMessage(updateDateDialogMessage)
						    .setIcon(android.R.drawable.ic_dialog_info)
						    .setPositiveButton("Sync now!", new DialogInterface.OnClickListener() {						        
						        public void onClick(DialogInterface dialog, int id) {
									getInstance().Update();	
						        }	
						    })
						    .setNegativeButton("Sync later.", new DialogInterface.OnClickListener() {			        
						        // Continue
						        public void onClick(DialogInterface dialog, int whichButton) {
						        }
						    })
						    .show();

							isUpdated = true;
							
						}

						break;

					default:
						break;

					}

				}
				
			}			
			
		}

		return isUpdated;

	}
	
	/**
	 * Returns how long ago the last server update was, as milliseconds wrapped in a Date, or null
	 * if there was none. Example: last update at 10:00 and now 10:07 gives Date(420000).
	 */
	public Date getDateOfLastUpdate() {

		Date lastServerUpdateTime = Connector.getServerDateWithLocalTimeZoneOffset();
		Date date = null;

		if (lastServerUpdateTime == null) {
			
			date = null;
			
		} else {
			
			Date currentDate = new Date();
			long timeSinceLastUpdate = currentDate.getTime() - lastServerUpdateTime.getTime();
			date = new Date(timeSinceLastUpdate);
			
		}
		
		return date;

	}

	
	/**
	 * Same as getDateOfLastUpdate but measured from the last full sync, using Calendar for the
	 * current time.
	 */
	public Date getDateOfLastFullSync() {

		Date lastServerFullSyncTime = Connector.getFullSyncTimeRespectingTimeZone();
		Date date = null;

		if (lastServerFullSyncTime == null) {
			
			date = null;
			
		} else {
			
			long timeSinceFullSync = Calendar.getInstance().getTimeInMillis() - lastServerFullSyncTime.getTime();
			date = new Date(timeSinceFullSync);
			
		}
		
		return date;

	}

	/**
	 * Later checks override earlier ones. Offline means NO_UPDATE, and never synced means
	 * FIRST_RUN. Otherwise: over five minutes since the update gives FORCE_UPDATE; a full sync
	 * seven or more days old returns DATA_REFRESH_TIMEOUT at once; activity within five minutes
	 * gives SKIP_UPDATE; the force flag gives FORCE_UPDATE; refresh-all gives REFRESH_ALL.
	 * Example: update 20 minutes ago, full sync 2 days ago, pause 1 minute ago, no flags:
	 * FORCE_UPDATE, then SKIP_UPDATE.
	 */
	public APP_UPDATE selectDataUpdateType() {

		APP_UPDATE update_operation = APP_UPDATE.NO_UPDATE;
		AppSettings appSettings = AppSettings.getInstance();

		// Reloads from storage so the flags checked below reflect the latest saved values.
		appSettings.load();

		if(!Connector.isOnline()) {

			NotificationCenter.notifyNoInternet();		

			update_operation = APP_UPDATE.NO_UPDATE;

		} else if(isSynchronizedAtLeastOnce()) {	// data already present

			Date dateOfLastUpdate = getDateOfLastUpdate();
			long timeSinceLastUpdate = dateOfLastUpdate.getTime();

			if(timeSinceLastUpdate > 300000) { // 5 minutes 1000*60*5
				
				update_operation = APP_UPDATE.FORCE_UPDATE;
				
			}

			Date dateOfLastFullSync = Connector.getFullSyncTimeRespectingTimeZone();

			if(dateOfLastFullSync != null) {
				
				dateOfLastFullSync = getDateOfLastFullSync();
				long timeSinceFullSync = dateOfLastFullSync.getTime();

				if(timeSinceFullSync > 0 && timeSinceFullSync >= 604800000) { // 604800000 = 7 DAYS 24*3600*7*1000
					
					return (update_operation = APP_UPDATE.DATA_REFRESH_TIMEOUT);
					
				}

			}
			
			long _activityLastTime = OpenAirApplication.get_activityLastTime();
			long timeAfterLastActivity = Calendar.getInstance().getTimeInMillis() - _activityLastTime;
			
			if(timeAfterLastActivity < 300000) { // 5 minutes 1000*60*5
				
				update_operation = APP_UPDATE.SKIP_UPDATE;
				
			}

			if(appSettings.is_forceUpdate()) {
			
				update_operation = APP_UPDATE.FORCE_UPDATE;
				// The force flag is cleared only in memory here; it is not saved in this method.
				appSettings.set_forceUpdate(false);
				
			}
			
			if(appSettings.is_settingRefreshAll()) {
				
				update_operation = APP_UPDATE.REFRESH_ALL;

			}
			
		} else {

			appSettings.set_forceUpdate(false);
			update_operation = APP_UPDATE.FIRST_RUN;

		}
		
		return update_operation;

	}
			
	/**
	 * syncDataFromServer handles every constant except SKIP_UPDATE, which falls into its default
	 * branch.
	 */
	public static enum APP_UPDATE {
		NO_UPDATE,		// 0
		SKIP_UPDATE,	// 1
		FIRST_RUN,		// 2
		DATA_REFRESH_TIMEOUT,// 3
		REFRESH_ALL,	// 4
		FORCE_UPDATE;	// 5	
	}
	
	public void updateEnded(Connector.UpdateType updateType) {
		// Forwards only while an activity is visible and the current activity implements
		// ConnectorListener.
		if (is_activityVisible() && get_currentActivity() != null) {
			Activity visibleActivity = get_currentActivity();
			if (visibleActivity != null && visibleActivity instanceof Connector.ConnectorListener) {
				((Connector.ConnectorListener) visibleActivity).updateEnded(updateType);
			}
		}
	}

	/**
	 * Based on the connector's last update time, unlike isUserSynchronized, which reads the last
	 * known server time from TimeDb.
	 */
	public static boolean isSynchronizedAtLeastOnce() {
		
		return Connector.getLastUpdateTime() != null;
		
	}

	public void setLastKnownServerTime(Date date) {

		// Does nothing when no TimeDb row exists, so the date is dropped.
		TimeDb timeEntity = DbHelper.getInstance().getlastUpdate();
		if(timeEntity != null) {
			timeEntity.setLast_known_Server_time(date);
			timeEntity.save();
		}
		
	}

	public Date getLastKnownServerTime() {
		Date resultDate = null;
		TimeDb timeEntity = DbHelper.getInstance().getlastUpdate();
		if(timeEntity != null) {
			resultDate = timeEntity.getLast_known_Server_time();
		}
		return resultDate;
	}

	public static void removeAllCookies() {
		// From API 21 removal is asynchronous and the callback only logs the outcome. Older
		// versions need CookieSyncManager created before CookieManager is used and then remove
		// synchronously.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager instance = CookieManager.getInstance();			
			instance.removeAllCookies(new ValueCallback<Boolean>(){
				@Override
				public void onReceiveValue(Boolean result) {	
					String logMessage = "Removing of all cookies has failed.";
					if (result) {
						logMessage = "All cookies have been removed succesfully.";
					}
					Log.d(TAG, logMessage);
				}
			});
		} else {
			Log.d(TAG, "Try to remove all cookies.");
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(OpenAirApplication.getInstance());
			cookieSyncMngr.sync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		}

	}
	
	public static void removeSessionCookies() {
		// Same split as removeAllCookies, but only session cookies are removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager instance = CookieManager.getInstance();			
			instance.removeSessionCookies(new ValueCallback<Boolean>(){
				@Override
				public void onReceiveValue(Boolean result) {	
					String logMessage = "Removing of session cookies has failed.";
					if (result) {
						logMessage = "Session cookies have been removed succesfully.";
					}
					Log.d(TAG, logMessage);
				}
			});
		} else {
			Log.d(TAG, "Try to remove sesison cookies.");
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(OpenAirApplication.getInstance());
			cookieSyncMngr.sync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
		}

	}

	/**
	 * 
	 * Allow to check, if user has already synchronized the data with server. No matter if last sync failed or not, user has synced data minimum once, in past. 
	 * @return if already synchronized once, returns {@link Boolean} value <b>true</b> , or otherwise <b>false</b>  
	 */
	public boolean isUserSynchronized() {
		// Goes through getInstance, which may rebuild form rules before the TimeDb lookup.
		return getInstance().getLastKnownServerTime() != null;
	}
	
	public StatusDisplayHandler getStatusHandler() {
		return _statusHandler;
	}
	
}
