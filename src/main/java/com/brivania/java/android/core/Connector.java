/*
 * Talks to the remote time-and-expense service. Update methods format XML Read or write requests,
 * queue them on an OAParser cached per login method, dispatch the queue, and receive each parsed
 * entity and error through the Listener callbacks itemParsed and handleError. Parsed records go to
 * DbHelper for storage; search hits, the server time, the version, the compact id list and the
 * module flags are kept on the instance or in settings. The shared _isSuccess flag is cleared by
 * handleError, overwritten by several steps, and checked before each stage of updateFull. Static
 * snapshots of settings flags and of the stored time row let the next sync choose between full and
 * differential reads.
 */
package com.brivania.java.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.CompanyDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjectTaskAssigmentPackage;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TimeDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.UserDb;
import com.brivania.java.android.db.ViewfilterDb;
import com.brivania.java.android.form.CustomFieldHelper;
import com.brivania.java.android.form.FormDataSubmit;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.keychain.OAKeyChainException;
import com.brivania.java.android.keychain.OAKeyChainLockedException;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.Attachment;
import com.brivania.rwjsdk.Compact;
import com.brivania.rwjsdk.Customer;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.EntityTran;
import com.brivania.rwjsdk.Listener;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParser.oaAction;
import com.brivania.rwjsdk.OAParserException;
import com.brivania.rwjsdk.Project;
import com.brivania.rwjsdk.Projecttask;
import com.brivania.rwjsdk.Register;
import com.brivania.rwjsdk.Time;
import com.brivania.rwjsdk.Version;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements the parser Listener. Every parser returned by getParser is bound to this instance, so
 * the items and errors it reports land in this object's _compact, _returnedSearchObjects and
 * _isSuccess. updateCurrencyRates and updateRegister(String) create a second Connector, whose
 * parser reports to that other instance instead.
 */
public class Connector implements Listener {
	
	//---------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------
	
	public static final int oaInfo = 0;
	/**
	 * Message types sent with each status text to NotificationCenter. oaInfo marks a progress
	 * step, oaEnd a finished run, and oaError or oaWarning a failed one.
	 */
	public static final int oaError = 1;
	public static final int oaWarning = 2;
	public static final int oaEnd = 3;
	public static final int oaStart = 4;
	public static final int oaNoInternet = 5;
	
	private static final String TAG = "Connector";
	
	//---------------------------------------------------------------------------
	// Private Variables
	//---------------------------------------------------------------------------
	
	private static boolean _oldShowOnlyBooking;
	
	/**
	 * Last id-only list received as a Compact item. The differential reads fill it with the ids
	 * the server still lists for one status, and updateListOfEntities and
	 * wasChangedStatusForWaitingEntity compare local records against it. handleError sets it to
	 * null after a failed read. updateListOfEntities then treats it as an empty list, and
	 * wasChangedStatusForWaitingEntity treats it as a changed status.
	 */
	private Compact _compact;

	/**
	 * Receives the entities that itemParsed gets with updateIntoDatabase false. Each find method
	 * clears it before sending its request, so it holds only the hits of the latest search.
	 */
	private Vector<Entity> _returnedSearchObjects = new Vector<Entity>();
	/**
	 * True while a sync runs as a first or fully refreshed one; handleFullRefresh sets it. It
	 * makes updateFull store the full-sync time as well, keeps updateUserCompany from calling
	 * clearFlags, and keeps handleFullRefresh from clearing list data a second time. The finally
	 * block of updateFull resets it.
	 */
	private boolean _initial = false;
	/**
	 * Request for a full refresh, taken from settings or set when module or filter settings
	 * change. handleFullRefresh consumes it by clearing the stored last update time, then sets it
	 * back to false.
	 */
	private boolean refreshAll = false;
	/**
	 * Outcome of the current run. handleError sets it false, and several steps assign their own
	 * dispatch result to it, so its value reflects the most recent of those steps. Most update
	 * methods skip their requests when it is false.
	 */
	public boolean _isSuccess = true;
	/**
	 * Last status text, written by sendMessage and handleError and read by getCurrentMessage from
	 * other threads. It is volatile, and its accessors are also synchronized.
	 */
	public volatile String _currentMessage = "";
	
	/**
	 * Latest Time item from the server, set by itemParsed. At the end of a successful updateFull
	 * it becomes the stored last update time, so the next differential reads ask for records newer
	 * than this server moment.
	 */
	Time _currentServerTime = null;
	/**
	 * Latest Version item. updateAvailableVersion resets it before its request, so a stale value
	 * is not compared when the server sends none.
	 */
	Version _currentServerVersion = null;
	/**
	 * Once handleFullRefresh sets it, the UI stays blocked after the transactional step and the
	 * early screen refresh is skipped.
	 */
	private volatile boolean _isFullUIBlockingEnforce; // enforced during updateFull
	/**
	 * Passed to every DispatchRequestQueueWithDao call; set_UIBlocking sets it together with the
	 * application's blocking status.
	 */
	private volatile boolean _isUIBlocking;
	
	// ----------------------------------------------------------------------------
	// Objects
	// ----------------------------------------------------------------------------
	
	private OAParser _parsers[]= new OAParser[OAParser.LoginMethod.LOGIN_METHOD_COUNT.ordinal()];
	
	// Used for Full Data update
	static TimeDb _time = null;
	
	// ----------------------------------------------------------------------------
	// Interfaces
	// ----------------------------------------------------------------------------
	
	public interface ConnectorListener {
		void updateEnded( UpdateType updateType );
	}
	
	// ----------------------------------------------------------------------------
	// Enumerations
	// ----------------------------------------------------------------------------
	
	public enum UpdateType
	{
		/**
		 * UPDATE_FULL and UPDATE_DASHBOARD have their own branches in runUpdate. The four list
		 * types share one runnable that takes its argument from UpdateRequestData. UPDATE_UNKNOWN
		 * reaches that runnable too, but queues no request and reports with an empty message base.
		 */
		UPDATE_UNKNOWN,
		UPDATE_FULL,
		UPDATE_DASHBOARD,
		UPDATE_LIST_OF_TIMESHEETS,
		UPDATE_LIST_OF_TASKS_FOR_TIMESHEET,
		UPDATE_LIST_OF_ENVELOPES,
		UPDATE_LIST_OF_TICKETS_FOR_ENVELOPE
	}
	
	// ----------------------------------------------------------------------------
	// super classes
	// ----------------------------------------------------------------------------
	
	// Current parser
	public OAParser getParser(OAParser.LoginMethod loginMethod)
	{
		// Lazily creates one parser per login method, indexed by the enum ordinal, and caches it
		// in this instance's array.
		OAParser conParser = this._parsers[loginMethod.ordinal()];
		if(conParser == null)
		{
			try
			{
				conParser = new OAParser(loginMethod);
			}
			catch (OAParserException oape)
			{
				// A failed construction leaves the slot null, so the next call tries again and
				// callers must handle a null parser.
				conParser = null;
			}
			this._parsers[loginMethod.ordinal()] = conParser;
		}
		if(conParser != null)
		{
			// Binding the listener on each call makes this instance receive the items and errors
			// of whichever parser it hands out.
			conParser.setListener( this );
		}
		return conParser;
	}
	
	public OAParser getParser()
	{
		// Picks the SSO parser when settings select SSO login, otherwise the password parser. The
		// no-auth and remote-auth methods are used only where a caller asks for them explicitly.
		OAParser.LoginMethod loginMethod=AppSettings.getInstance().is_ssoLogin() ? OAParser.LoginMethod.LOGIN_SSO : OAParser.LoginMethod.LOGIN_PASSWORD;
		return getParser(loginMethod);
	}
	
	public Compact getCompact() {
		return this._compact;
	}
	
	// ----------------------------------------------------------------------------
	// Main Update Caller
	// ----------------------------------------------------------------------------
	
	public void runUpdate(final UpdateType updateType, final boolean runInSeparateThread)
	{
		// Without request data, every list update receives -1 as its number.
		runUpdate(updateType, runInSeparateThread, null);
	}
	
	public void runUpdate(final UpdateType updateType, final boolean runInSeparateThread, final Connector.UpdateRequestData data)
	{
		switch(updateType)
		{
			case UPDATE_FULL:
				// When another sync is running, the call returns without running anything and
				// without calling updateEnded.
				if(DaoManager.getInstance().get_SyncInProgress() == false)
				{
					Runnable fullUpdateRunnable = new Runnable() {
						
						@Override
						public void run()
						{
							try
							{
								updateFull();
							}
							catch (OAKeyChainLockedException e)
							{
								// A locked credential store installs a dialog handler that opens
								// KeyStoreUnlockActivity. It then reports the error with an
								// undefined action, so handleError skips both of its
								// authentication branches.
								String displayErrorMessage =
										"Credential storage cannot be accessed due to missing screen lock.";
								// The handler is set before handleError, so the alert raised for
								// this message can offer the unlock screen.
								OpenAirApplication.getInstance()
										.setStatusAlertDialogErrorHandler( new StatusDisplayHandler.AlertDialogErrorHandler()
									{
										@Override
										public void onClick(Context currentContext,
												DialogInterface dialog, int which)
										{
											Intent i = new Intent(currentContext,
													KeyStoreUnlockActivity.class);
											currentContext.startActivity(i);
										}
									} );
								Connector.this.handleError( displayErrorMessage,
										OAParser.oaAction.oaUndefined, oaAction.oaUndefined, 0 );
							}
							catch(OAKeyChainException e)
							{
								String displayErrorMessage =
									"Credential storage error. Please contact Oracle support department. Exception: "
											+ e.getMessage();
								Connector.this.handleError( displayErrorMessage,
										OAParser.oaAction.oaUndefined, oaAction.oaUndefined, 0 );
							}
							catch(Exception e)
							{
								// Other exceptions are only printed. updateEnded below still runs,
								// so the run is reported as ended after any failure.
								e.printStackTrace();
							}
							OpenAirApplication.getInstance().updateEnded( updateType );
						}
					};
					// In a separate thread the call returns at once; otherwise the whole update
					// runs on the caller's thread.
					if(runInSeparateThread)
					{
						(new Thread(fullUpdateRunnable)).start();
					}
					else
					{
						fullUpdateRunnable.run();
					}
				}
				break;
				
			case UPDATE_DASHBOARD:
				Runnable dashboadRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						// updateDashboard does not reset _isSuccess. A failure left by an earlier
						// run on this instance therefore reports failed without sending a request.
						boolean isSuccess = Connector.this.updateDashboard();
						// updateEnded fires before the done or failed message is sent.
						OpenAirApplication.getInstance().updateEnded( updateType );
						if(isSuccess)
						{
							Connector.this.sendMessage( "Updating dashboard ... done", Connector.oaEnd);
						}
						else
						{
							Connector.this.sendMessage( "Updating dashboard ... failed", Connector.oaWarning);
						}
					}
				};
				if(runInSeparateThread)
				{
					(new Thread(dashboadRunnable)).start();
				}
				else
				{
					dashboadRunnable.run();
				}
				break;
				
			default:
			
			// Shared runnable for the list update types. It resets _isSuccess, runs the chosen
			// update, then dispatches whatever is still queued.
			Runnable runable = new Runnable()
			{
				// Text placed before " done" or " failed". It stays empty for a type without a
				// case below.
				String messageBase = "";
				
				@Override
				public void run()
				{
					Connector.this._isSuccess = true;
					switch (updateType)
					{
						case UPDATE_LIST_OF_ENVELOPES:
							messageBase = "Updating "+AppSettings.getTerm("envelopes")+" ...";
							Connector.this.sendMessage( messageBase, Connector.oaInfo);
							// With -1 every status bit is set. updateEnvelopes therefore reads all
							// five statuses, and because -1 differs from 62 it also reconciles
							// each status against its compact list.
							Connector.this.updateEnvelopes(null != data ? data.getNumber() : -1);
							break;
							
						case UPDATE_LIST_OF_TICKETS_FOR_ENVELOPE:
							messageBase = "Updating "+AppSettings.getTerm("tickets")+" ...";
							Connector.this.sendMessage( messageBase, Connector.oaInfo);
							Connector.this.updateTicketsForEnvelope(null != data ? data.getNumber() : -1);
							break;
						
						case UPDATE_LIST_OF_TASKS_FOR_TIMESHEET:
							messageBase = "Updating "+AppSettings.getTerm("tasks")+" ...";
							Connector.this.sendMessage( messageBase, Connector.oaInfo);
							Connector.this.updateTasksForTimesheet(null != data ? data.getNumber() : -1);
							break;
							
						case UPDATE_LIST_OF_TIMESHEETS:
							messageBase = "Updating "+AppSettings.getTerm("timesheets")+" ...";
							Connector.this.sendMessage( messageBase, Connector.oaInfo);
							// The same -1 rule applies here: all status bits are set, and the
							// compact-list reconciliation runs for each status.
							Connector.this.updateTimesheets(null != data ? data.getNumber() : -1);
							break;
							
						default:
							break;
					}
					// The final dispatch sends requests left in the queue. It is skipped once
					// handleError has cleared _isSuccess during the update.
					OAParser conParser = Connector.this.getParser();
					if (null != conParser && Connector.this._isSuccess )
					{
						conParser.DispatchRequestQueueWithDao(Connector.this._isUIBlocking);
						// The done message goes straight to NotificationCenter, so _currentMessage
						// keeps the "Updating ..." text.
						NotificationCenter.sendMessage( messageBase+" done", Connector.oaEnd );
						OpenAirApplication.getInstance().updateEnded( updateType );
					}
					else
					{
						Connector.this.sendMessage( messageBase+" failed", Connector.oaWarning );
						OpenAirApplication.getInstance().updateEnded( updateType );
					}
				}
			};
			
			if( runInSeparateThread )
			{
				(new Thread( runable )).start();
			}
			else
			{
				runable.run();
			}
			
			break;
		}
	}
	
	public Vector<Entity> get_returnedSearchObjects() {
		return this._returnedSearchObjects;
	}
	
	@Override
	public void itemParsed(Entity i, oaAction nAction, oaAction nRequestingAction,
			boolean updateIntoDatabase) throws Exception {
		
		// Items from submit responses are ignored here; submitRecord reads their outcome from the
		// parser's last result instead.
		if( ( nAction != oaAction.oaSubmit ) )
		{
			if (i instanceof com.brivania.rwjsdk.Module)
			{
				com.brivania.rwjsdk.Module mod = (com.brivania.rwjsdk.Module) i; // Get the Mod object to determine if it is enabled
				
				AppSettings conSettings = AppSettings.getInstance();
				
				// Module abbreviations are compared case-insensitively. "te" sets Te_enabled and
				// "ta" sets Ts_enabled; updateEnvelopes, updateTimesheets and deleteTransData read
				// these flags later.
				if (mod.getAbbr().equalsIgnoreCase("te")) // Setting TE
				{
					conSettings.setTe_enabled( mod.getEnabled() );
				}
				
				if (mod.getAbbr().equalsIgnoreCase("ta")) // Setting TA
				{
					conSettings.setTs_enabled( mod.getEnabled() );
				}
			}
			else if (i instanceof Time)
			{
				Time timeFromServer = (Time) i;
				timeFromServer.getDate().setTimezone( ((Time) i).getDate().getTimezone() );
				
				_currentServerTime = timeFromServer; 
				// The time is also written at once to the stored time row as the last known server
				// time.
				setLastKnownServerTime(timeFromServer);
			}
			else if (i instanceof Version)
			{
				_currentServerVersion = (Version)i; 
			}
			else if (i instanceof Compact)
			{
				// Kept for the status reconciliation that follows the compact request.
				_compact = (Compact)i;
			}
			else
			{
				// Entities not meant for the database collect as search results. The rest go to
				// DbHelper with the action and the requesting operation set on the parser, such as
				// oaDelete for the deleted-record reads.
				if (updateIntoDatabase) {
					DbHelper.getInstance().itemParsed(i, nAction, nRequestingAction);
				} else {
					_returnedSearchObjects.add(i);
				}
			}
		}
	}
	
	@Override
	public void handleError(String errorMessage, oaAction action,
			oaAction _nRequestingOperation, int status)
	{
		// With password login, an invalid session id is dropped. If a password is still stored,
		// the method returns without marking failure or showing anything.
		if (AppSettings.getInstance().is_passwordLogin() && (status == OAParser.LOGIN_INVALID_UID))
		{
			AppSettings.getInstance().cleanupSessionID();
			if (!(AppSettings.getInstance().get_password().equals( "" )))
			{
				return;
			}
		}
		
		// From here on the run counts as failed, and the status shows "Update error" unless a
		// later step replaces it.
		this._isSuccess = false;
		boolean bUpdateMessage = false;
		this.setCurrentMessage( "Update error" );
		// An SSO remote-auth attempt rejected for an invalid user id skips the login-retry path
		// and is reported as an ordinary error.
		boolean disabledSpInititatedSso = (AppSettings.getInstance().is_ssoLogin() &&
				action == OAParser.oaAction.oaRemoteAuth &&
				status == OAParser.LOGIN_INVALID_UID);
		// A rejected login sends a warning. Half a second later, on the main thread, stored
		// credentials and the sync flag are cleared and the code either restarts the update or
		// asks for credentials again.
		if ((action == OAParser.oaAction.oaAuth || action == OAParser.oaAction.oaRemoteAuth) &&
				(status == OAParser.LOGIN_FAILURE || status == OAParser.LOGIN_INVALID_UID || status == OAParser.LOGIN_FAILURE_RETRY) && !disabledSpInititatedSso)
		{
			this.sendErrorMessage( errorMessage, Connector.oaWarning );
			// The login page is forced for remote-auth failures and for password failures other
			// than an invalid user id. For example, oaAuth with LOGIN_INVALID_UID leaves it false.
			boolean forceShowLoginPage = false;
			if (action == oaAction.oaRemoteAuth)
			{
				forceShowLoginPage = true;
			}
			else if (action == OAParser.oaAction.oaAuth &&
								status != OAParser.LOGIN_INVALID_UID)
			{
				forceShowLoginPage = true;
			}
			final boolean f_forceShowLoginPage = forceShowLoginPage;
			// A handler on the main looper runs the reset on the UI thread, 500 ms later.
			Handler h = new Handler( Looper.getMainLooper() );
			h.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					OpenAir oa = OpenAir.getInstance();
					if(oa != null)
					{
						AppSettings conSettings = AppSettings.getInstance();
						conSettings.set_password( "" );
						conSettings.cleanupSsoData();
						DaoManager.getInstance().set_SyncInProgress( false );
						conSettings.set_forceUpdate( false );
						conSettings.set_forceRequestPrimaryLoginData(
								f_forceShowLoginPage );
						// Whether the app may update right now decides between restarting the
						// update and asking for new login credentials.
						if(OpenAirApplication.is_allowUpdate())
						{
							OpenAirApplication.getInstance().Update();
						}
						else
						{
							OpenAir.getInstance().updateLoginCredentials();
						}
					}
				}
			}, 500 );
			
			return;
		}
		
		// Other authentication statuses: a disabled version and a user who does not belong to the
		// logged-in company get their own handling.
		if ((action == oaAction.oaAuth) || (action == oaAction.oaRemoteAuth))
		{
			switch (status) {
				case OAParser.INVALID_VERSION:
					// Reads the server's current version with the no-auth parser to choose the
					// message text. When no version comes back, the message passed in is kept.
					this.updateAvailableVersion();
					if( _currentServerVersion != null )
					{
						// A negative comparison means the app's version name is older than the
						// server's version. The user is then told to install that version, and the
						// message goes out as an update notification.
						if( _currentServerVersion.compareWith( OpenAirApplication.getAppVersionName()) < 0 )
						{
							errorMessage = String.format("Your version of the application is disabled due to a major issue.\n\nPlease download the latest update %s from the GooglePlay.",
									_currentServerVersion.getNumber());
							bUpdateMessage = true;
						}
						else
						{
							errorMessage = "Your version of the application is temporarily disabled due to a major issue.\n\nPlease try again later.\n\nWe are sorry for inconvenience.";
						}
					}
					break;
					
				//This error code indicates that user belongs to "wrong" company, the users company does not match logged in company.
				case OAParser.USER_ID_MISMATCH:
					// For a mismatched user and company, the code clears the sync flag, sends the
					// error and takes the status text from resources. It then installs a dialog
					// handler that asks for login credentials again. All of this happens before
					// returning, so the generic message below is not sent.
					DaoManager.getInstance().set_SyncInProgress( false );
					this.sendErrorMessage( errorMessage, Connector.oaError );
					String statusMessage = OpenAirApplication.getInstance().getResources().getString( R.string.user_ID_mismatch_status_error );
					this.setCurrentMessage( statusMessage );
					StatusDisplayHandler.AlertDialogErrorHandler alertDialogErrorHandler =
							new StatusDisplayHandler.AlertDialogErrorHandler() {
								@Override
								public void onClick(Context currentContext,
										DialogInterface dialog, int which)
								{
									// Setup bundle with parameters for login from activity
									Bundle bundle = new Bundle();
									// The bundle tells the login screen to run a server sync after
									// login and to hide its login button.
									bundle.putString( "operationState", "serverSyncData" );
									bundle.putSerializable( "showLoginButton", Boolean.valueOf(false) );
									
									// Request login from activity
									OpenAirApplication.getInstance().askForLoginCredentials( (Activity) currentContext, bundle,
											true );
								}
							};
					OpenAirApplication.getInstance().setStatusAlertDialogErrorHandler( alertDialogErrorHandler );
					return;
			}
		}
		
		// Update notifications and errors use different NotificationCenter channels; neither
		// changes _currentMessage.
		if (bUpdateMessage)
		{
			this.sendUpdateMessage(errorMessage, Connector.oaError);
		}
		else
		{
			this.sendErrorMessage(errorMessage,  Connector.oaError);
		}
		
		// A failed read drops the compact list, so no stale ids are compared later.
		if( action == OAParser.oaAction.oaRead )
		{
			this._compact = null;
		}
	}
	
	public static boolean isOnline()
	{
		// Returns false when the application instance, the connectivity service or an active
		// network is missing. A network that is still connecting counts as online.
		ConnectivityManager cm = null;
		NetworkInfo netInfo = null;
		OpenAirApplication oaInstance = OpenAirApplication.getInstance();
		if(oaInstance != null)
		{
			cm = (ConnectivityManager) oaInstance
			                     				.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
    	if(cm != null)
    	{
			netInfo = cm.getActiveNetworkInfo();
    	}
    	return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
	// ----------------------------------------------------------------------------
	// Private Update Methods
	// ----------------------------------------------------------------------------
	
	private boolean queueCustomFieldDefinitionReads()
	{
		boolean retVal = false;
		
		// getFilterWithDate closes the Read tag itself, so each request places it between the
		// attributes and the child element. In updateFull this runs only when there is no last
		// update, giving "filter=''>".
		String filter = this.getFilterWithDate(this.getLastUpdateTime());
		
		OAParser con = this.getParser();
		
		if (null != con) {
			if (this._isSuccess) {
				this.sendMessage( "Processing custom field info...",  Connector.oaInfo );
				
				// One custom field definition read per association, all sent together in the
				// dispatch below.
				con.queueCustomRequest( "<Read type='CustField' method='equal to' "+filter+"<CustField><association>Envelope</association></CustField></Read>" );
				con.queueCustomRequest( "<Read type='CustField' method='equal to' "+filter+"<CustField><association>Ticket</association></CustField></Read>" );
				con.queueCustomRequest( "<Read type='CustField' method='equal to' "+filter+"<CustField><association>Timesheet</association></CustField></Read>" );
				con.queueCustomRequest( "<Read type='CustField' method='equal to' "+filter+"<CustField><association>Task</association></CustField></Read>" );
				con.queueCustomRequest( "<Read type='CustField' method='equal to' "+filter+"<CustField><association>Project</association></CustField></Read>" );
				con.queueCustomRequest( "<Read type='CustField' method='equal to' "+filter+"<CustField><association>Project_task</association></CustField></Read>" );
				
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
			}
		}
		
		return retVal;
	}
	
	private boolean updateModuleData() {
		boolean retVal = false;
		
		OAParser con = this.getParser();
		
		// Module items reach itemParsed, which stores the te and ta flags in settings before any
		// step that depends on them runs.
		if ((null != con) && (this._isSuccess)) {
			this.sendMessage( "Processing module support...",  Connector.oaInfo );
			
			con.queueCustomRequest("<Read type='Module' method='all'></Read>");
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
		} else {
			// A missing parser counts as failure, so updateFull stops after this step.
			this._isSuccess = false;
		}
		
		// The result follows _isSuccess, which handleError clears on a failed dispatch; the
		// dispatch return value is not used.
		if (this._isSuccess) {
			retVal = true;
		}
		return retVal;
	}
	
	private boolean updateDashboard() 
	{
		boolean retVal = false;
		
		OAParser con = this.getParser();
		if ((null != con) && (this._isSuccess)) 
		{
			this.sendMessage( "Updating dashboard ...", Connector.oaInfo );
			// Summary items are stored by DbHelper. updateFull calls this twice: once before the
			// long reads, so the dashboard fills early, and again at the end.
			con.queueCustomRequest("<Read type='SummaryView' method='all'></Read>");
			con.DispatchRequestQueueWithDao( this._isUIBlocking );
			
			if (this._isSuccess) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	public boolean updateListData()
	{
		boolean retVal = false;
		
		// With a stored last update, each reference list asks only for records newer than it;
		// otherwise the full lists are read.
		String filter = this.getFilterWithDate(this.getLastUpdateTime());
		
		OAParser con = this.getParser();
		
		if ((null != con) && (this._isSuccess))
		{
			this.sendMessage( "Processing list data...",  Connector.oaInfo );
			
			// Categories are not read when the service comes from the project task.
			if (!AppSettings.getBoolFlag( "ta_force_service_from_project_task" ))
			{
				con.queueCustomRequest(String.format("<Read type='Category'  method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>",filter));
			}
			con.queueCustomRequest(String.format("<Read type='Item'  method='all' %s<_Return><id/><name/><active/><updated/><cost/><currency/><type/><unitm/><cost_is_fixed/></_Return></Read>",filter));
			con.queueCustomRequest(String.format("<Read type='Vendor'  method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>",filter));
			con.queueCustomRequest(String.format("<Read type='Timetype'  method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>",filter));
			con.queueCustomRequest(String.format("<Read type='Payrolltype'  method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>",filter));
			con.queueCustomRequest(String.format("<Read type='Paymenttype'  method='all' %s<_Return><id/><name/><active/><updated/><default_payment_type/><default_status/></_Return></Read>",filter));
			con.queueCustomRequest(String.format("<Read type='TaxLocation'  method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>",filter));
			
			//user locations and item to user location assigments
			con.queueCustomRequest(String.format("<Read type='UserLocation'  method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>",filter));
			con.queueCustomRequest(String.format("<Read type='ItemToUserLocation'  method='all' %s<_Return><id/><itemid/><user_locationid/><tax_locationid/><active/><updated/></_Return></Read>",filter));
			
			// Bookings are needed only when one of the show-only-booked settings is on. Their
			// request needs the current user's web id.
			if(AppSettings.getBoolFlag( "ta_show_only_cp_with_booked_task" ) ||
					AppSettings.getBoolFlag( "te_show_only_cp_with_booked_task" ))
			{
				UserDb currentUser = DbHelper.getInstance().getCurrentUser();
				if(currentUser == null)
				{
					handleSyncFailure();
					return retVal;
				}
				// The snapshot comes from the previous call or from the start of updateFull, which
				// takes it before settings are reloaded. If the setting was off then, the whole
				// booking list is read; otherwise only changes are read.
				if(_oldShowOnlyBooking == false)
				{
					//full data
					con.queueCustomRequest(String.format("<Read type='Booking' method='user'><User><id>%d</id></User><_Return><id/><customerid/><projectid/><project_taskid/></_Return></Read>", currentUser.getWebid() ) );
				}
				else
				{
					//differencial data
					con.queueCustomRequest(String.format("<Read type='Booking' method='user' %s<User><id>%d</id></User><_Return><id/><customerid/><projectid/><project_taskid/></_Return></Read>", filter, currentUser.getWebid() ) );
				}
			}
			// Refreshes the snapshot, so the next call reads bookings differentially.
			_oldShowOnlyBooking =
					AppSettings.getBoolFlag( "ta_show_only_cp_with_booked_task" )
							|| AppSettings.getBoolFlag( "te_show_only_cp_with_booked_task" );
			// Job codes are read only when the grid shows them; deleteListData checks the same
			// setting for their deletions.
			if(AppSettings.getBoolFlag( "show_project_job_code_on_ta_grid" ))
			{
				con.queueCustomRequest(String.format("<Read type='Jobcode' method='all' %s<_Return><id/><name/><active/><updated/></_Return></Read>", filter ) );
			}
			
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
		// updateExpensePolicy returns true in every path, so this result depends only on having a
		// parser and on _isSuccess after the dispatch.
		if ( (null != con) && (this._isSuccess) )
		{
			retVal = this.updateExpensePolicy();
		}
		else
		{
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Snapshot of the project expense policy setting. updateFull takes it at its start, and it is
	 * set to true after a policy read.
	 */
	private static boolean _oldTeEnableProjectExpensePolicies;
	public boolean updateExpensePolicy()
	{
		boolean retVal = true;

		OAParser conParser = this.getParser();

		if (null != conParser &&
				AppSettings.isTeEnableProjectExpensePolicies()) {
			String filter = null;
			
			// When policies were off at the last snapshot, the first read after enabling them
			// fetches every policy; later reads fetch only newer ones.
			if (!_oldTeEnableProjectExpensePolicies) {
				filter = this.getFilterWithDate(null);
			}
			else {
				filter = this.getFilterWithDate(this.getLastUpdateTime());
			}
			
			conParser.queueCustomRequest(String.format("<Read type='ExpensePolicy'  method='all' %s<_Return><id/><name/><active/><projectid/><description/><all_items_allowed/><updated/></_Return></Read>",filter));
			conParser.queueCustomRequest(String.format("<Read type='ExpensePolicyItem'  method='all' %s<_Return><id/><name/><active/><expense_policyid/><itemid/><price_max/><price_fixed/><updated/></_Return></Read>",filter));
			// Policies and their items go out in one dispatch.
			conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
			
			_oldTeEnableProjectExpensePolicies = true;
		}
		return retVal;
	}
	
	public boolean updateCurrencyRates()
	{
		boolean result = false;
		// Currency reads run under the shared database lock. If the lock is not acquired within
		// the given bound, a RuntimeException is thrown before anything is queued.
		Lock lck = DbHelper.getDatabaseLock();
		try
		{
			if(!lck.acquireLock(100000))
			{
				throw new RuntimeException("Couldn't get DB lock");
			}
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		try
		{
			OAParser conParser = this.getParser();
			if (null != conParser && this._isSuccess)
			{
				this.sendMessage( "Processing currency rates...",  Connector.oaInfo );
				
				DbHelper.getInstance().getCurrentCompany();
				Date lastServerUpdate =
					OpenAirApplication.getInstance().getLastKnownServerTime();
				// The rate request needs a date. When the application knows no server time yet, a
				// fresh Connector reads it first.
				boolean isKnownLastSErverUpdate = true;
				if(lastServerUpdate == null)
				{
					// The fresh instance's parser reports the Time item to that instance's
					// itemParsed, which records it through setLastKnownServerTime before the value
					// is read again below.
					Connector updateConnector = new Connector();
					
					if(updateConnector.updateLastKnownServerTime())
					{
						lastServerUpdate = OpenAirApplication.getInstance().getLastKnownServerTime();
					}
					if(lastServerUpdate == null)
					{
						isKnownLastSErverUpdate = false;
					}
				}
				if(isKnownLastSErverUpdate)
				{
					String baseCurrency;
					String command;
					baseCurrency = DbHelper.getInstance().getCurrentCompany().getBase_currency();
					// Builds one Read for all rates against the company's base currency on the
					// server day. The dispatch result becomes the method's result.
					command = Connector.prepareCurrencyrateReadRequest( baseCurrency, lastServerUpdate);
					conParser.queueCustomRequest(command);
					result = conParser.DispatchRequestQueueWithDao( this._isUIBlocking );
				}
				else
				{
					Log.e(TAG, "Failed to retrieve the Currency rates because the current OpenAir server time is invalid");
				}
			}
		}
		catch (Throwable e)
		{
			// a failure is reported through the result
		}
		finally
		{
			// The lock is released and _isSuccess is overwritten with the result in every case. A
			// missing parser, an unknown server time or any exception therefore stops updateFull
			// after this step.
			lck.releaseLock();
			this._isSuccess = result;
		}
		return this._isSuccess;
	}
	
	public boolean updateCurrencyRate(String currency, Date date)
	{
		// Same locking as updateCurrencyRates, but the result is returned without touching
		// _isSuccess.
		Lock lck = DbHelper.getDatabaseLock();
		try {
			if (!lck.acquireLock(100000)) {
				throw new RuntimeException("Couldn't get DB lock");
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		boolean result = false;
		try {
			OAParser conParser = this. getParser();
			// A null date returns false without a request. An empty currency or base currency
			// makes prepareCurrencyrateReadRequest throw, and the lock is still released by
			// finally.
			if ((null != conParser) && (date != null)) {
				String baseCurrency;
				String command;
				
				baseCurrency = DbHelper.getInstance()
						.getCurrentCompany().getBase_currency();
				command = Connector.prepareCurrencyrateReadRequest( baseCurrency, currency, date);
				conParser.queueCustomRequest(command);
				result = conParser.DispatchRequestQueueWithDao( this._isUIBlocking );
			}
		}
		finally
		{
			lck.releaseLock();
		}
		
		return result;
	}
	
	public static String prepareCurrencyrateReadRequest( String baseCurrency, Date date )
		{
		// Rejects a null or empty base currency and a null date with IllegalArgumentException.
		if (baseCurrency == null || baseCurrency.length() <= 0) {
			throw new IllegalArgumentException("Base currency is invalid");
		}
		if (date == null) {
			throw new IllegalArgumentException("Date is invalid");
		}
		String dateXml                 = Connector.getCurrencyRateDateXmlElement( date );
		String currencyParam			= String.format("base_currency='%s'", baseCurrency);
		String dateFilter				= "filter='date-equal-to' field='date'";
		
		// Reads every rate for the given day with precision 20. For base currency "EUR" the
		// attributes read base_currency='EUR' precision='20' method='all' filter='date-equal-to'
		// field='date'.
		String command = String.format(
				"<Read type='Currencyrate' %s precision='%d' method='all' %s>%s<_Return><csymbol/><cname/><crate/><date/></_Return></Read>",
				currencyParam, 20, dateFilter, dateXml);
			
		return command;
	}
	
	public static String prepareCurrencyrateReadRequest(String baseCurrency, String currency, Date date) {
		if (baseCurrency == null || baseCurrency.length() <= 0) {
			throw new IllegalArgumentException("Base currency is invalid");
		}
		if (currency == null || currency.length() <= 0) {
			throw new IllegalArgumentException("Currency is invalid");
		}
		if (date == null) {
			throw new IllegalArgumentException("Date is invalid");
		}
		
		// The single-currency form asks for at most 10 rates with precision 10.
		int limit = 10;
		int precision = 10;
		String currencyParam			= String.format("base_currency='%s'", baseCurrency);
		String dateFilter				= "filter='date-equal-to' field='date'";
		String dateXml                  = Connector.getCurrencyRateDateXmlElement( date );
		// The currency symbol is matched with method 'equal to'. For "GBP" the element is
		// <Currencyrate><csymbol>GBP</csymbol></Currencyrate>.
		String currencyRateXml          = String.format("<Currencyrate><csymbol>%s</csymbol></Currencyrate>", currency);
		
		String command = String.format(
				"<Read type='Currencyrate' %s precision='%d' limit='%d' method='equal to' %s>%s%s<_Return><csymbol/><cname/><crate/><date/></_Return></Read>",
				currencyParam, precision, limit, dateFilter, dateXml, currencyRateXml);
			
			return command;
	}
	
	public boolean updateProjectTasks() {
		
		// Returns false only when no parser is available; server errors are reported through
		// handleError.
		boolean bRetValue=true;
		this.sendMessage( "Processing tasks...",  Connector.oaInfo );
		OAParser conParser = this.getParser();
		
		if (null != conParser) 
		{
			String filter = getFilterWithDate( getLastUpdateTime() );
			// When tasks are shared with all users, tasks are matched by a projectid element;
			// otherwise they are read by the parentid attribute.
			boolean getAll = AppSettings.getBoolFlag( "pm_enable_all_tasks_all_users" );
			
			Projecttask  pt = new Projecttask();
			String returnClause = pt.returnClause();
			
			List <EntityDb> projs = DbHelper.getInstance().getRecords(ProjectDb.class);
			
			// One request per stored project, all dispatched together after the loop, so the
			// projects must already be stored.
			for (Iterator it = projs.iterator(); it.hasNext();)
			{
				ProjectDb s = (ProjectDb) it.next();
				String sReq;
				if( getAll )
				{
					sReq = String.format("<Read type='Projecttask' enable_custom='1' method='equal to' respect_module_overrides='ta,te,default' %s<Projecttask><projectid>%d</projectid></Projecttask>%s</Read>",filter,s.getWebid(),returnClause);
				}
				else
				{
					// Here the filter follows the attributes and closes the tag before the return
					// clause.
					sReq = String.format("<Read type='Projecttask' enable_custom='1' parentid='%d' method='all' respect_module_overrides='ta,te,default' %s%s</Read>",s.getWebid(),filter,returnClause);
				}
				conParser.queueCustomRequest(sReq);
			}
			conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
		} else
			bRetValue = false;
		
		return bRetValue;
	}

	/**
	 * Loads all the tasks of the given project from the OpenAir server.
	 * @param projectWebId Id of the project to get all the tasks for.
	 */
	public void updateProjectTasksForProject(int projectWebId) {
		OAParser conParser = this.getParser();
		
		if (null != conParser) 
		{
			boolean getAll = AppSettings.getBoolFlag( "pm_enable_all_tasks_all_users" );
			
			Projecttask  pt = new Projecttask();
			String returnClause = pt.returnClause();
			String sReq;
			
			// Unlike updateProjectTasks, no date filter is used, so the project's full task list
			// is read; the template closes the Read tag itself.
			if (getAll) {
				sReq = String.format(
						"<Read type='Projecttask' enable_custom='1' method='equal to' respect_module_overrides='ta,te,default'><Projecttask><projectid>%d</projectid></Projecttask>%s</Read>", 
						projectWebId, returnClause);
			} else {
				sReq = String.format(
						"<Read type='Projecttask' enable_custom='1' method='all' parentid='%d' respect_module_overrides='ta,te,default'>%s</Read>", 
						projectWebId, returnClause);
			}
			conParser.queueCustomRequest(sReq);
			conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
	}
	
	/**
	 * Snapshot of whether assignments were being read at the last refresh;
	 * updateOldUpdateProjectTaskAssign keeps it current.
	 */
	private static boolean _oldUpdateProjectTaskAssign;
	
	private void updateProjectTasksAssignments() 
	{
		this.sendMessage( "Processing project task assignments...",  Connector.oaInfo );
		Date updateTime = getLastUpdateTime();
		OAParser conParser = this.getParser();
		
		if (null != conParser)
		{
			// Assignments are read only when isUpdateProjectTaskAssign holds. Otherwise only the
			// snapshot is refreshed and an empty queue is dispatched.
			if ( this.isUpdateProjectTaskAssign() )
			{
				UserDb nowUser = DbHelper.getInstance().getCurrentUser();
				if(nowUser == null)
				{
					handleSyncFailure();
					return;
				}
				// Without an earlier assignment mode or a stored update time, every assignment is
				// read, with one request per stored task.
				if( ( _oldUpdateProjectTaskAssign == false ) || ( updateTime == null ))
				{
					//full load: one request per task, dispatched in batches of 500
					int count = 0;
					List <EntityDb> tasks = DbHelper.getInstance().getRecords(ProjecttaskDb.class);
					for (Iterator it = tasks.iterator(); it.hasNext();)
					{
						ProjecttaskDb s = (ProjecttaskDb) it.next();
						int nTaskWebID = s.getWebid();
						String sReq = String.format("<Read type='Projecttaskassign' method='equal to'><Projecttaskassign><userid>%d</userid><projecttaskid>%s</projecttaskid></Projecttaskassign><_Return><id/><projecttaskid/><closed_for_timesheet/><closed_for_envelope/></_Return></Read>",nowUser.getWebid(),nTaskWebID);
						conParser.queueCustomRequest(sReq);
						count++;
						// Dispatching every 500 requests bounds the batch size. For 1230 tasks,
						// batches of 500 and 500 go out here and the last 230 go with the final
						// dispatch.
						if (count == 500){
							conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
							count = 0;
						}
					}
				}
				else
				{
					//differential update
					String filter = getFilterWithDate(updateTime);
					// Differential mode needs just one request for all of the user's assignments
					// changed since the last update.
					String sReq = String.format("<Read type='Projecttaskassign' method='equal to' %s<Projecttaskassign><userid>%d</userid></Projecttaskassign><_Return><id/><projecttaskid/><closed_for_timesheet/><closed_for_envelope/></_Return></Read>",filter,nowUser.getWebid());
					conParser.queueCustomRequest(sReq);
				}
			}
			updateOldUpdateProjectTaskAssign();
			conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
	}
	
	private boolean updateTerminology()
	{
		boolean retVal = false;
		
		OAParser conParser = this.getParser();
		
		if ( null != conParser )
		{
			this.sendMessage( "Processing terminology...",  Connector.oaInfo );
			
			// Term records are stored by DbHelper, and handleFullRefresh then saves them into
			// settings.
			conParser.queueCustomRequest("<Read type=\"Term\" method=\"all\"></Read>");
			conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
		
		return retVal;
	}
	
	private boolean updateTime()
	{
		OAParser conParser = this.getParser();
		
		if ( null != conParser )
		{
			this.sendMessage( "Authenticating...",  Connector.oaInfo );
			
			// Time is the first request of a sync, so it also proves the login works. The Time
			// item becomes _currentServerTime.
			conParser.queueCustomRequest("<Time/>");
			this._isSuccess = conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
		
		// Without a parser, the previous _isSuccess is returned unchanged.
		return this._isSuccess;
	}
	
	public boolean updateUserCompany()
	{
		//lock on a single worker thread
		Lock lck = DbHelper.getDatabaseLock();
		try
		{
			if(!lck.acquireLock(100000))
			{
				throw new RuntimeException("Couldn't get DB lock");
			}
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		try
		{
			OAParser conParser = this.getParser();
			
			if(null != conParser)
			{
				// clearFlags is skipped on a first or fully refreshed sync.
				if(this._initial == false)
				{
					DbHelper.getInstance().clearFlags();
				}
				// User and company rows are removed before they are read again, so they come only
				// from this response.
				DbHelper.getInstance().clearUserCompanyData();
				this.sendMessage( "Processing Company and User settings...",  Connector.oaInfo );
				
				// Version, Whoami and Company go out in one dispatch, and its result becomes
				// _isSuccess.
				conParser.queueCustomRequest("<Version type='RW Android'></Version>");
				conParser.queueCustomRequest("<Whoami/>");
				conParser.queueCustomRequest("<Read type='Company' method='all'></Read>");
				
				this._isSuccess = conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
			}
		}
		finally
		{
			lck.releaseLock();
		}
		return _isSuccess;
	}
	
	
	public boolean updateAvailableVersion()
	{
		// Cleared first, so handleError only sees a version returned by this request.
		_currentServerVersion = null;
		
		Lock lck = DbHelper.getDatabaseLock();
		try
		{
			if(!lck.acquireLock(100000))
			{
				throw new RuntimeException("Couldn't get DB lock");
			}
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		try
		{
			// The no-auth parser reads the version without credentials.
			OAParser conParser = this.getParser(OAParser.LoginMethod.LOGIN_NO_AUTH);
			if(null != conParser) {
				conParser.queueCustomRequest("<Version type='RW Android'></Version>");
				this._isSuccess = conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
			}
		}
		finally
		{
			lck.releaseLock();
		}
		return _isSuccess;
	}
	
	
	public boolean updateRegister(String assocTableName)
    {
    	Lock lck = DbHelper.getDatabaseLock();
		try
		{
			if(!lck.acquireLock(100000))
			{
				throw new RuntimeException("Couldn't get DB lock");
			}
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        // The return clause and the type both come from the association table name. For "region"
        // the type is "Region", since only the first letter is capitalized. The name must not be
        // empty.
        String returnClause = Register.getReturnClauseForAssocTable(assocTableName);
        // The reads run on a new Connector's parser, so its items and errors go to that instance;
        // only the dispatch results are recorded here.
        Connector con = new Connector();
        
        OAParser oaParser = con.getParser();
	    if(null != oaParser) {
	        String s = assocTableName.substring(0,1).toUpperCase() + assocTableName.substring(1);
	        
	        // Active records are read as oaReadList. If that succeeds, deleted records are read as
	        // oaDeleteList, and the operation is reset to oaUndefined afterwards.
	        oaParser.setRequestingOperation(oaAction.oaReadList);
	        oaParser.queueCustomRequest(String.format("<Read type='%s' method='all'>%s</Read>", s, returnClause));
	        this._isSuccess = oaParser.DispatchRequestQueueWithDao(this._isUIBlocking);
	        
	        if (this._isSuccess)
	        {
	            oaParser.setRequestingOperation( oaAction.oaDeleteList );
	            oaParser.queueCustomRequest(String.format("<Read type='%s' method='all' deleted='1'>%s</Read>", s, returnClause));
	            this._isSuccess = oaParser.DispatchRequestQueueWithDao(this._isUIBlocking);
	        }
	        
	        oaParser.setRequestingOperation( oaAction.oaUndefined );
	    }
	    // The lock is released after both reads.
	    lck.releaseLock();
	    
        return _isSuccess;
    }
	
	/**
	 * Reads the static _time as last loaded by one of the static time getters; it does not query
	 * the database itself. A missing row, a cleared last update or refreshAll all require a full
	 * refresh.
	 */
	private boolean isRefreshRequired()
	{
		//determine if a full update is required
		return _time == null || _time.getLast_update() == null || this.refreshAll;
	}
	
	/**
	 * Single gate checked between the stages of updateFull.
	 */
	private boolean canContinueWithUpdate()
	{
		return this._isSuccess;
	}
	
	public boolean updateSsoUrl()
	{
		boolean result = false;
		DaoManager daoManager = DaoManager.getInstance();
		// Refuses while any sync runs, since it takes the sync flag itself.
		if ( daoManager.get_SyncInProgress() )
		{
			return false;
		}
		try
		{
			// Marks a sync in progress and blocks the UI while the request runs.
			daoManager.set_SyncInProgress( true );
			this.set_UIBlocking( true );

			this.sendMessage(
					"Retrieving SSO URL from OpenAir server...",
					Connector.oaInfo );
			
			//create a parser independent of the cache
			OAParser parser = new OAParser( new OAParser.OAParserLoginData( com.brivania.rwjsdk.OAParser.LoginMethod.LOGIN_SSO_REMOTE_AUTH ) );
			parser.setListener( this );
			// The parser built just above with remote-auth login data is not stored in the cache,
			// so it does not replace the SSO parser. Its dispatch result becomes the method's
			// result.
			result = parser.DispatchRequestQueueWithDao( this._isUIBlocking );
		}
		catch(Exception e)
		{
			String displayErrorMessage = "Unable to retrieve the SSO URL. Try again and if not successful, please contact Oracle support department. Exception: " + e.getMessage();
			// Exceptions go to handleError as a remote-auth failure with status 0.
			this.handleError( displayErrorMessage, oaAction.oaRemoteAuth, oaAction.oaUndefined, 0 );
		}
		finally
		{
			// On every path the flags are released and a final message is sent: oaEnd on success,
			// oaError otherwise.
			this.set_UIBlocking( false );
			daoManager.set_SyncInProgress( false );
			String msg;
			if(result)
			{
				msg = "SSO URL successfully received";
			}
			else
			{
				msg = "Unable to retrieve SSO URL";
			}
			this.sendMessage( msg, result ? oaEnd : oaError );
		}
		return result;
	}
	
	public void updateFull() throws Exception
	{
		OpenAir oa;
		// Returns at once while another sync runs; nothing is notified in that case.
		if ( DaoManager.getInstance().get_SyncInProgress() ) {
			return;
		}
		try
		{
			AppSettings conSettings = AppSettings.getInstance();
			//reload the settings, in case they have been changed
			conSettings.load();
			// Cleared at the start; handleFullRefresh sets it when the run turns into a full
			// refresh.
			this._isFullUIBlockingEnforce = false;
			
			// A refresh-all request saved in settings is taken over here, and it is cleared again
			// in settings after a successful run.
			if ( conSettings.is_settingRefreshAll() )
			{
				this.refreshAll = true;
			}
			
			//end immediately when updates are not allowed
			if(!OpenAirApplication.is_allowUpdate())
			{
				// This return still runs the finally block below, which signals the end of the
				// sync again and releases the flags.
				NotificationCenter.notifySyncEnded();
				return;
			}
			
			// The settings snapshots are taken before handleFullRefresh reloads settings, so the
			// list and assignment steps can detect a setting that switched during this run.
			_oldShowOnlyBooking = AppSettings.getBoolFlag( "ta_show_only_cp_with_booked_task" ) ||
					AppSettings.getBoolFlag( "te_show_only_cp_with_booked_task" );
			updateOldUpdateProjectTaskAssign();
			_oldTeEnableProjectExpensePolicies = AppSettings.getBoolFlag( "te_enable_project_expense_policies" );
			
			// Reset for the new run. The sync flag stays set until the finally block.
			this._isSuccess = true;
			DaoManager.getInstance().set_SyncInProgress( true );
			this.setCurrentMessage( "" );

			if( this.canContinueWithUpdate() )
			{
				Connector.this.sendMessage( "Connecting to OpenAir server...",  Connector.oaInfo );
			}

			if( this.canContinueWithUpdate() )
			{
				// Authenticates, reads company, user and modules, and decides whether this run is
				// a full refresh.
				handleFullRefresh();
			}
			
			if( this.canContinueWithUpdate() )
			{
				// This step overwrites _isSuccess with its own result.
				this.updateCurrencyRates();
			}

			if( this.canContinueWithUpdate() )
			{
				// Deleted timesheets, tasks, envelopes, tickets and attachments are read only on a
				// differential run.
				deleteTransData();
			}
			
			if( this.canContinueWithUpdate() )
			{
				// First dashboard read, before the long reads.
				updateDashboard();
			}
			
			// Queue custom field definitions if this is the first sync
			Date last_update = this.getLastUpdateTime();
			// last_update is null on the first sync and after handleFullRefresh has cleared it for
			// a refresh.
			if( this.canContinueWithUpdate() && last_update == null )
			{
				queueCustomFieldDefinitionReads();
			}
			
			if ( this.canContinueWithUpdate() )
			{
				// Pick list sources for custom fields are read on every run.
				updateCustomFieldPickListSource();
			}
			
			if( this.canContinueWithUpdate() )
			{
				updateTransactionData();
			}
			
			//once the transactional data is in the DB, set the app to refresh from DB
			oa = OpenAir.getInstance();
			// A full refresh keeps the UI blocked. Otherwise the UI is unblocked here and
			// refreshed on the UI thread while list data is still being read.
			this.set_UIBlocking( this._isFullUIBlockingEnforce );
			if( ( !this._isFullUIBlockingEnforce ) && ( oa != null ) )
			{
				oa.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						OpenAirApplication.getInstance().refresh();
					}
				} );
			}

			if( this.canContinueWithUpdate() )
			{
				// Reference lists follow the transactional data.
				updateListData();
			}

			if( this.canContinueWithUpdate() )
			{
				// History notes for the current user's envelopes and timesheets.
				updateHistoryNotes( this.getParser() );
			}

			if( this.canContinueWithUpdate() )
			{
				updateFormPermissionsAndRules();
			}
			
			if( this.canContinueWithUpdate() )
			{
				// Reference list deletions, on differential runs only.
				deleteListData();
			}
			
			if( this.canContinueWithUpdate() )
			{
				// Customers, projects, tasks and assignments.
				updateCPT();
			}

			if( this.canContinueWithUpdate() )
			{
				// The second dashboard read picks up the results of all the steps above.
				updateDashboard();
			}

			if( this.canContinueWithUpdate() )
			{
				// A first or fully refreshed sync also records the full sync time. Both writes set
				// the last update to the server time read at the start, which the next run uses as
				// its newer-than filter.
				if( this._initial )
				{
					setFullSyncTime( this._currentServerTime );
				}
				else
				{
					setUpdateTime( this._currentServerTime );
				}
			}
			
			if( this.canContinueWithUpdate() )
			{
				// The end message shows the update time, as "Updated: <medium date> at <short
				// time>", and the refresh-all request is cleared in settings.
				this.sendMessage(getCurrentMessageToTime(),Connector.oaEnd);
				conSettings.set_settingRefreshAll(false);
				conSettings.save();
				OpenAir.getInstance().refresh();
			}
			
			if( !this.canContinueWithUpdate() )
			{
				// The failure text comes from string resources.
				sendMessage( OpenAirApplication.getInstance().getString( R.string.sync_fail ), oaError );
			}
			
		}
		catch(Exception e)
		{
			// Exceptions pass to the caller after the finally block has run.
			throw e;
		}
		finally
		{
			// Runs on every exit. It refreshes the screen on the UI thread, signals the end of the
			// sync, leaves full-refresh mode, and releases the UI block and the sync flag.
			OpenAir.getInstance();
			oa = OpenAir.getInstance();
			if(oa != null)
			{
				oa.runOnUiThread( new Runnable() {
					@Override
					public void run()
					{
						OpenAirApplication.getInstance().refresh();
					}
				} );
			}
			NotificationCenter.notifySyncEnded();
			this._initial = false;
			this.set_UIBlocking( false );
			DaoManager.getInstance().set_SyncInProgress( false );
		}

	}
	
	public void setFullSyncTime(Time whoamiTime)
	{
		// The local _time hides the static field, so the static copy is refreshed only by the next
		// call to a static getter.
		TimeDb _time = DbHelper.getInstance().getOrCreateTimeDb();
		_time.setId(whoamiTime.getId());
		_time.setTime_zone(whoamiTime.getDate().getTimezone());
		// Full sync, last update and last known server time all receive the same server date.
		_time.setFull_sync(whoamiTime.getDate().getDate());
		_time.setLast_update( whoamiTime.getDate().getDate() );
		_time.setLast_known_Server_time( whoamiTime.getDate().getDate() );
		_time.save();
	}
	
	public void setUpdateTime(Time whoamiTime)
	{
		// Same as setFullSyncTime, but the full sync time is left unchanged.
		TimeDb _time = DbHelper.getInstance().getOrCreateTimeDb();
		_time.setId(whoamiTime.getId());
		_time.setTime_zone(whoamiTime.getDate().getTimezone());
		_time.setLast_update( whoamiTime.getDate().getDate() );
		_time.setLast_known_Server_time( whoamiTime.getDate().getDate() );
		_time.save();
	}
	
	public void setLastKnownServerTime( Time whoamiTime )
	{
		// Only the id, the time zone and the last known server time change. The last update time
		// stays as it was, so differential filters are unaffected.
		TimeDb _time = DbHelper.getInstance().getOrCreateTimeDb();
		
		_time.setId(whoamiTime.getId());
		_time.setTime_zone(whoamiTime.getDate().getTimezone());
		_time.setId( whoamiTime.getId() );
		_time.setTime_zone( whoamiTime.getDate().getTimezone() );
		_time.setLast_known_Server_time( whoamiTime.getDate().getDate() );
		_time.save();
	}
	
	public static String getCurrentMessageToTime()
	{
	    String s;
	
	    // Uses the last update converted to the local time zone. With no stored row or no update
	    // time, the text is "Never updated".
	    Date date = Connector.getServerDateWithLocalTimeZoneOffset();
	    if (date != null) {
	        // Short time and medium date in the device's default locale.
	        DateFormat dftime = DateFormat.getTimeInstance( DateFormat.SHORT );
	        DateFormat dfdate = DateFormat.getDateInstance( DateFormat.MEDIUM );
	        String datef = dfdate.format(date);
	        String timef = dftime.format(date);
	        s = "Updated: " +datef+" at "+timef;
	    }   
	    else
	    {
	        s = "Never updated";  
	    }
	    return s;
	}

	boolean deleteListData()
	{
		boolean retVal = false;
		// Reference deletions since the last update. They are stored with operation oaDelete, so
		// DbHelper removes the local rows.
		String filter = this.getFilterWithDate(this.getLastUpdateTime());
		OAParser con = this.getParser();
		
		if ( null != con )
		{
			if( this._isSuccess )
			{
				// A first sync has nothing to delete, so the method returns false without sending
				// requests.
				if (this.getLastUpdateTime() != null)
				{
					con.setRequestingOperation(oaAction.oaDelete );
					con.queueCustomRequest(String.format("<Read type='Customer' deleted = '1' method='all' field='updatetime' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Project' deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					// Customers and projects are dispatched before the other lists.
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
					con.queueCustomRequest(String.format("<Read type='Category'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Item'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Vendor' deleted = '1'  method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Timetype'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Payrolltype'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Paymenttype'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='TaxLocation'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Ccrate'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Booking'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Projecttaskassign'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					con.queueCustomRequest(String.format("<Read type='Projecttask' method='user' deleted = '1' %s<_Return><id/><updated/></_Return></Read>",filter));
					
					if(AppSettings.getBoolFlag( "show_project_job_code_on_ta_grid") )
					{
						con.queueCustomRequest(String.format("<Read type='Jobcode'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
					}
					con.queueCustomRequest(String.format("<Read type='ExpensePolicy' deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>", filter));
					con.queueCustomRequest(String.format("<Read type='ExpensePolicyItem' deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>", filter));
				
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
					// Reset, so later reads are stored as reads and not as deletions.
					con.setRequestingOperation(oaAction.oaUndefined);
					
					retVal = true;
				}
			}
		}
		
		return retVal;
	}
	
	boolean deleteTransData()
	{
		boolean retValue = false;
		OAParser con = this.getParser();
		// Timesheet, task, envelope, ticket and attachment deletions since the last update, for
		// the current user.
		String filter = this.getFilterWithDate(this.getLastUpdateTime());
		
		UserDb nowUser = DbHelper.getInstance().getCurrentUser();
		AppSettings conSettings = AppSettings.getInstance();
		
		if ( null != con )
		{
			if( this._isSuccess )
			{
				// Without a stored update time or a current user, nothing is sent and false is
				// returned.
				if ((this.getLastUpdateTime() != null) && (nowUser != null ))
				{
					if (nowUser == null)
					{
						this.handleSyncFailure();
						retValue = false;
					}
					else
					{
						int userid = nowUser.getWebid();
						
						con.setRequestingOperation(oaAction.oaDelete );
						
						if (conSettings.isTs_enabled()) {
							// When the ta module is on, timesheet and task deletions share one
							// queued string. The te module adds attachments, envelopes and
							// tickets.
							con.queueCustomRequest(String.format("<Read type='Timesheet' deleted = '1' method='user' %s<User><id>%d</id></User></Read><Read type='Task' deleted = '1'  method='user' %s<User><id>%d</id></User><_Return><id/><updated/></_Return></Read>",filter,userid,filter,userid));
						}
						
						if (conSettings.isTe_enabled()) {
							con.queueCustomRequest(String.format("<Read type='Attachment'  deleted = '1' method='all' %s<_Return><id/><updated/></_Return></Read>",filter));
							con.queueCustomRequest(String.format("<Read type='Envelope' deleted = '1' method='user'  %s<User><id>%d</id></User></Read><Read type='Ticket' deleted = '1'  method='user' %s<User><id>%d</id></User><_Return><id/><updated/></_Return></Read>",filter,userid,filter,userid));
						}

						con.DispatchRequestQueueWithDao(this._isUIBlocking);
						con.setRequestingOperation(oaAction.oaUndefined);
						
						retValue = true;
					}
				}
			}
		}
		
		return retValue;
	}
	
	// ---------------------------------------------------------------------
	// Method for updateing custom field pick list support
	// ---------------------------------------------------------------------
	public void updateCustomFieldPickListSource()
	{
		// Names of the associated tables that custom fields use as pick list sources.
		List<String> pickerList = DbHelper.getInstance().getCustomFieldsPicker();
		OAParser con = this.getParser();
		
		// With no picker sources, nothing is sent and _isSuccess keeps its value.
		if( (null != con) && (pickerList.size() != 0) )
		{
			this.sendMessage( "Processing custom field data ...", Connector.oaInfo);
			
			// All active records are stored as oaReadList. Only after that dispatch succeeds are
			// deleted records read as oaDeleteList, and both results land in _isSuccess.
			con.setRequestingOperation( oaAction.oaReadList );
			for(Iterator<String> i = pickerList.iterator(); i.hasNext(); )
			{
				String pickerSource = i.next();
				
				String returnClause = Register.getReturnClauseForAssocTable(pickerSource);
				con.queueCustomRequest(String.format("<Read type='%s' method='all'>%s</Read>", pickerSource, returnClause ));
			}
			this._isSuccess = con.DispatchRequestQueueWithDao( this._isUIBlocking );
			
			if ( this._isSuccess )
			{
				for (Iterator<String> i = pickerList.iterator(); i.hasNext(); )
				{
					String pickerSource = i.next();
					
					String returnClause = Register.getReturnClauseForAssocTable(pickerSource);
					con.setRequestingOperation( oaAction.oaDeleteList );
					con.queueCustomRequest(String.format("<Read type='%s' method='all' deleted='1'>%s</Read>", pickerSource, returnClause));
				}
				this._isSuccess = con.DispatchRequestQueueWithDao( this._isUIBlocking );
			}
			con.setRequestingOperation( oaAction.oaUndefined );
		}
	}
	
	public boolean updateCPT() {
		boolean retValue = true;
		// When assignment filtering applies, the assignment package drives the read. Otherwise the
		// code reads popular customers, the missing referenced records, the tasks per project, and
		// then the assignment step.
		if (this.isUpdateProjectTaskAssign()) 
		{
			updateProjectTaskAssigmentPackage();
			updateMissingCustProjTaskRequests();
		} 
		else 
		{
			//update most popular Customer/Projects
			updatePopularCP();
			
			//Re-request missing customer, projects or tasks if exist any
			updateMissingCustProjTaskRequests();
			
			// In this branch isUpdateProjectTaskAssign is false, so updateProjectTasksAssignments
			// only refreshes its snapshot and dispatches an empty queue.
			updateProjectTasks();
			updateProjectTasksAssignments();
		}
		
		return retValue;
	}
	
	public boolean updatePopularCP() {
		
		boolean retVal = true;
		String filter = this.getFilterWithDate(this.getLastUpdateTime());
		OAParser con = this.getParser();
		
		if ( (null != con) && (this._isSuccess) )
		{
			Project project = new Project();
			String project_return_tag = project.returnClause();
			this.sendMessage( "Processing customers list...", Connector.oaInfo);
			//request only most popular customers, not all.
			project_return_tag = project_return_tag.replace("<id/>", "<id/><updatetime/>");
			// The project return clause, with <updatetime/> added after each <id/>, is used for
			// this Customer read, which is limited to 100 popular entries and uses the date
			// filter.
			con.queueCustomRequest(String.format("<Read type=\"Customer\" method=\"all\" enable_custom=\"1\" popular_cp = \"1\" limit=\"100\" respect_module_overrides=\"ta,te,default\" field=\"updatetime\" %s%s</Read>",filter,project_return_tag));
			
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
		else
		{
			retVal = false;
		}
		
		return retVal;
	}
	
	private void updateMissingCustProjTaskRequests()
	{
		// Each table records the ids already queued, so an id found by two queries gets one
		// request.
		Hashtable<Integer,Boolean> custs = new Hashtable<Integer, Boolean>();
		Hashtable<Integer,Boolean> projs = new Hashtable<Integer, Boolean>();
		Hashtable<Integer,Boolean> tasks = new Hashtable<Integer, Boolean>();
		
		Customer cust = new Customer();
		String custReturnClause = cust.returnClause();
		Project	 proj = new Project();
		String projReturnClause = proj.returnClause();
		Projecttask pt = new Projecttask();
		String taskReturnClause = pt.returnClause();
		
		OAParser con = this.getParser();
		
		if(con != null)
		{
			// SQL finds the project ids that local tickets and tasks reference but that have no
			// stored project; zero ids are excluded.
			List<Integer> cs = DbHelper.getInstance().getIdsWithQuery(ProjectDb.class,
					"select distinct projectid from ticket where not exists ( select 1 from project where ticket.projectid = project.webid ) and projectid != 0");
	
			cs.addAll( DbHelper.getInstance().getIdsWithQuery(ProjectDb.class,
					"select distinct projectid from task where not exists ( select 1 from project where task.projectid = project.webid ) and projectid != 0"));
			
			for (Iterator<Integer> it = cs.iterator(); it.hasNext();)
			{
				int c = it.next();
				// For example, project 42 referenced by both a ticket and a task is found twice
				// but requested once.
				if( (projs.get(c) == null) && (c != 0)) 
				{
					String strReq = String.format("<Read type='Project' enable_custom='1' method='equal to'><Project><id>%d</id></Project>%s</Read>",c,projReturnClause);
					con.queueCustomRequest(strReq);
					projs.put( c, Boolean.valueOf(true));
				}
			}
			
			//---------------------------------------------------------------------------------------
			
			cs = DbHelper.getInstance().getIdsWithQuery(CustomerDb.class,
					"select distinct customerid from ticket where not exists ( select 1 from customer where ticket.customerid = customer.webid ) and customerid != 0");
			
			// Customer ids are also collected from stored projects whose customer is missing.
			cs.addAll( DbHelper.getInstance().getIdsWithQuery(CustomerDb.class,
					"select distinct customerid from task where not exists ( select 1 from customer where task.customerid = customer.webid ) and customerid != 0" ));
			
			cs.addAll( DbHelper.getInstance().getIdsWithQuery(CustomerDb.class,
					"select distinct customerid from project where not exists ( select 1 from customer  where project.customerid = customer.webid) and customerid != 0" ));
			
			for (Iterator<Integer> it = cs.iterator(); it.hasNext();)
			{
				int c = it.next();
				if( (custs.get(c) == null) && (c != 0)) 
				{
					String strReq = String.format("<Read type='Customer' enable_custom='1' method='equal to'><Customer><id>%d</id></Customer>%s</Read>",c,custReturnClause);
					con.queueCustomRequest(strReq);
					custs.put( c, Boolean.valueOf(true));
				}
			}
			
			//---------------------------------------------------------------------------------------
			
			cs = DbHelper.getInstance().getIdsWithQuery(ProjecttaskDb.class,
					"select distinct projecttaskid from ticket where not exists ( select 1 from projecttask where ticket.projecttaskid = projecttask.webid ) and projecttaskid != 0");
			
			cs.addAll( DbHelper.getInstance().getIdsWithQuery(ProjecttaskDb.class,
					"select distinct projecttaskid from task where not exists ( select 1 from projecttask where task.projecttaskid = projecttask.webid ) and projecttaskid != 0"));
			
			for (Iterator<Integer> it = cs.iterator(); it.hasNext();) {
				int c = it.next();
				if((tasks.get(c) == null) && (c != 0)) 
				{
					String strReq = String.format("<Read type='Projecttask' enable_custom='1' method='equal to'><Projecttask><id>%d</id></Projecttask>%s</Read>",c,taskReturnClause);
					con.queueCustomRequest(strReq);
					tasks.put( c, Boolean.valueOf(true));
				}
			}
			// All missing-record reads go out in one dispatch, and DbHelper stores the returned
			// records.
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
	}
	
	private void updateOldUpdateProjectTaskAssign()
	{
		// Stores the current value of the isUpdateProjectTaskAssign condition as the snapshot that
		// the assignment methods read.
		_oldUpdateProjectTaskAssign = 
				(
						AppSettings.getBoolFlag("ta_show_only_cp_with_task") ||
						AppSettings.getBoolFlag("te_show_only_cp_with_task") ||
						AppSettings.getBoolFlag("enable_close_project_task_assignment")
				) &&
				( !AppSettings.getBoolFlag("pm_enable_all_tasks_all_users") );
	}
	
	public boolean isUpdateProjectTaskAssign()
	{
		// True when any of the three show-only or close-assignment settings is on and tasks are
		// not shared with all users.
		return (AppSettings.getBoolFlag("ta_show_only_cp_with_task") ||
				AppSettings.getBoolFlag("te_show_only_cp_with_task") ||
				AppSettings.getBoolFlag("enable_close_project_task_assignment")) && 
				!AppSettings.getBoolFlag("pm_enable_all_tasks_all_users");
	}
	
	private void updateProjectTaskAssigmentPackage() 
	{
		this.sendMessage( "Processing project task assignments...",  Connector.oaInfo );
		// Resets the package, then requires both assignments and tasks.
		ProjectTaskAssigmentPackage.resetInitSetting();
		ProjectTaskAssigmentPackage.setRequiredProjectTaskAssigment( true );
		ProjectTaskAssigmentPackage.setRequiredProjectTask( true );
	
		// The date filters are set only after an earlier assignment mode or a stored update time;
		// otherwise the package keeps its reset filters.
		if( _oldUpdateProjectTaskAssign || (getLastUpdateTime() != null) )
		{
			ProjectTaskAssigmentPackage.setAssigmentFilter( getFilterWithDate( getLastUpdateTime() ) );
			ProjectTaskAssigmentPackage.setProjectTaskFilter( getFilterWithDate( getLastUpdateTime() ) );
		}
		sendRequestProjectTaskAssigmentPaskage();
		// Refreshing the snapshot after the read lets the next run go differential.
		updateOldUpdateProjectTaskAssign();
	}
	
	private void sendRequestProjectTaskAssigmentPaskage()
	{
		OAParser con = this.getParser();
		
		if ( null != con )
		{
			con.queueCustomRequest( ProjectTaskAssigmentPackage.generateRequest() );
			//use here UIBlocking flag
			con.DispatchRequestQueueWithDao ( this._isUIBlocking );
		}
	}
	
	private void updateFormPermissionsAndRules()
	{
		String filter = this.getFilterWithDate(this.getLastUpdateTime());
		OAParser con = this.getParser();
		
		if ((null != con) && (this._isSuccess))
		{
			this.sendMessage( "Processing form view permissions and rules ...", Connector.oaInfo);
			
			// Reads five rule viewfilters by form name, newer than the last update when one
			// exists.
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" method=\"equal to\" %s<Viewfilter><name>fm_rules_approval_submit</name></Viewfilter></Read>" ,filter ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" method=\"equal to\" %s<Viewfilter><name>fm_rules_ticket</name></Viewfilter></Read>" ,filter) );
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" method=\"equal to\" %s<Viewfilter><name>fm_rules_envelope_edit_header</name></Viewfilter></Read>" ,filter  ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" method=\"equal to\" %s<Viewfilter><name>fm_rules_new_timesheet_form</name></Viewfilter></Read>" ,filter  ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" method=\"equal to\" %s<Viewfilter><name>fm_rules_timesheet_header</name></Viewfilter></Read>" ,filter  ) );
						
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
			
			// Viewfilters are read back from the database, so rules can be requested per
			// viewfilter id.
			List<Integer> viewfilters = DbHelper.getInstance().getIdsWithQuery(
					ViewfilterDb.class,
					"select webid from viewfilter");
			int iterationCounter = 0;
			// Rules are dispatched every 100 requests. For 250 viewfilters, batches go out after
			// 100 and 200, and the last 50 go with the dispatch after the loop.
			for (Iterator<Integer> it = viewfilters.iterator(); it.hasNext();) {
				iterationCounter++;
				int c = it.next();
				
				con.queueCustomRequest(String.format("<Read type=\"Viewfilterrule\" method=\"equal to\" %s<Viewfilterrule><viewfilterid>%d</viewfilterid></Viewfilterrule></Read>",filter  ,
						c));
				//send to server every 100 read request. 
				if(iterationCounter%100 == 0 ) {
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
				}
			}
			
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
			
			// Form permission fields are read without a date filter, so all of them are read each
			// time.
			con.queueCustomRequest (String.format("<Read type=\"FormPermissionField\" method=\"equal to\"><FormPermissionField><form_name>approval_submit</form_name></FormPermissionField></Read>") ); 
			con.queueCustomRequest (String.format("<Read type=\"FormPermissionField\" method=\"equal to\"><FormPermissionField><form_name>edit_timeentry</form_name></FormPermissionField></Read>") ); 
			con.queueCustomRequest (String.format("<Read type=\"FormPermissionField\" method=\"equal to\"><FormPermissionField><form_name>ticket</form_name></FormPermissionField></Read>") ); 
			con.queueCustomRequest (String.format("<Read type=\"FormPermissionField\" method=\"equal to\"><FormPermissionField><form_name>envelope_edit_header</form_name></FormPermissionField></Read>") ); 
			con.queueCustomRequest (String.format("<Read type=\"FormPermissionField\" method=\"equal to\"><FormPermissionField><form_name>new_timesheet_form</form_name></FormPermissionField></Read>") ); 
			con.queueCustomRequest (String.format("<Read type=\"FormPermissionField\" method=\"equal to\"><FormPermissionField><form_name>timesheet_header</form_name></FormPermissionField></Read>") ); 
			
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
			
			// From here on, every response is stored as a deletion until the reset.
			con.setRequestingOperation(oaAction.oaDelete);
			
			iterationCounter = 0;
			// Same batching as above. The leftover rule deletions go out together with the deleted
			// viewfilter reads.
			for (Iterator<Integer> it = viewfilters.iterator(); it.hasNext();) {
				iterationCounter++;
				int c = it.next();
				
				con.queueCustomRequest(String.format("<Read type=\"Viewfilterrule\" deleted = '1'  method=\"equal to\" %s<Viewfilterrule><viewfilterid>%d</viewfilterid></Viewfilterrule></Read>" ,filter  ,
						c));
				//send to server every 100 read request. 
				if(iterationCounter%100 == 0 ) {
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
				}
			}
			
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" deleted = '1' method=\"equal to\" %s<Viewfilter><name>fm_rules_approval_submit</name></Viewfilter></Read>" ,filter  ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" deleted = '1' method=\"equal to\" %s<Viewfilter><name>fm_rules_ticket</name></Viewfilter></Read>"	,filter  ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" deleted = '1' method=\"equal to\" %s<Viewfilter><name>fm_rules_envelope_edit_header</name></Viewfilter></Read>" ,filter  ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" deleted = '1' method=\"equal to\" %s<Viewfilter><name>fm_rules_new_timesheet_form</name></Viewfilter></Read>" ,filter  ) ); 
			con.queueCustomRequest (String.format("<Read type=\"Viewfilter\" deleted = '1' method=\"equal to\" %s<Viewfilter><name>fm_rules_timesheet_header</name></Viewfilter></Read>" ,filter  ) ); 
			
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
			
			con.setRequestingOperation( oaAction.oaUndefined );
			// Rules are rebuilt from the stored data once all reads and deletions are done.
			FormRulesHelper.updateRules();
		}
	}
	
	private void updateRegister()
	{
		OAParser con = this.getParser();
		
		if ((null != con) && (this._isSuccess))
		{
			this.sendMessage( "Processing form view permissions and rules ...", Connector.oaInfo);
			
			con.queueCustomRequest (String.format("<Read type=\"Register\" method=\"equal to\"><FormPermissionField><form_name>approval_submit</form_name></FormPermissionField></Read>") ); 
			con.DispatchRequestQueue();
		}
	}
	
	// ----------------------------------------------------------------------------
	// Messaging & Date Methods
	// ----------------------------------------------------------------------------
	
	private void sendMessage(String message, int messageType)
	{
		// Progress messages also become the current message returned by getCurrentMessage.
		this.setCurrentMessage(message);
		NotificationCenter.sendMessage(message,messageType);
	}
	
	private void sendErrorMessage(String message, int type)
	{
		// Error messages leave _currentMessage as it was, so the status keeps the "Update error"
		// text set by handleError.
		NotificationCenter.sendMessage(message,type);
	}
	
	private void sendUpdateMessage(String message, int type)
	{
		// Sent as an update notification instead of a plain message.
		NotificationCenter.notifyUpdate(message,type);
	}
	
	// escapes text that is placed into request XML
	private static String escapeXml(String text)
	{
		if (text == null)
		{
			return null;
		}
		// Ampersands are replaced first, so the entities added afterwards are not escaped again.
		// "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;", and null is returned as null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private String getDateNewerThanXML(Date date)
	{
		String sFilter = "";
		
		// An empty string for null lets callers append the result unconditionally.
		if ( date != null )
		{
			Calendar cal = Calendar.getInstance();
			
			cal.setTime(date);
			
			// Uses the device's default calendar and time zone. Calendar months start at 0, hence
			// the +1, and no field is zero-padded, so 9:05 becomes
			// <hour>9</hour><minute>5</minute>.
			sFilter = String.format("<Date><year>%d</year><month>%d</month><day>%d</day><hour>%d</hour><minute>%d</minute><second>%d</second></Date>",
					cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
		}
		return sFilter;
	}
	
	
	public static String getCurrencyRateDateXmlElement(Date date) 
	{
		// A null date throws IllegalArgumentException.
		if (date == null) {
			throw new IllegalArgumentException("Date is invalid");
		}
		
		String result = "";
		Calendar cal = Calendar.getInstance();
	    cal.setTime( date );
	        
	    int year = cal.get(Calendar.YEAR);
	    int month = cal.get(Calendar.MONTH) + 1; // Calendar index month from zero
	    int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// Only the day is sent. Month and day are padded to two digits, so month index 2 becomes
		// "03" and day 7 becomes "07". Hour, minute and second are empty elements.
		result = String.format(
				"<Date><year>%s</year><month>%s</month><day>%s</day><hour/><minute/><second/></Date>",
				String.format("%d", year),
				String.format("%02d", month),
				String.format("%02d", day));
		
		return result;
	}
	
	
	private String getFilterWithDate( Date date )
	{
		// A null date means a full read.
		Boolean bRequestAll = ( date == null );
		String sFilter;
		if ( bRequestAll )
		{
			// The trailing '>' closes the Read start tag, so callers write the filter as the last
			// attribute and let the child elements follow.
			sFilter = "filter=''>";
		}
		else
		{
			// With a date, the Date element follows directly after the closed tag.
			sFilter = "filter='newer-than'>";
			sFilter = sFilter + getDateNewerThanXML( date );
		}
		return sFilter;
	}
	
	private boolean updateTransactionData()
	{
		this.sendMessage( "Processing transactional data...",  Connector.oaInfo );
		// 62 is 2+4+8+16+32, so every status is read. Because the mask equals 62, the compact-list
		// reconciliation is skipped.
		updateTimesheets( 62 );
		updateEnvelopes( 62 );
		
		this.sendMessage( "Processing attachments lists...",  Connector.oaInfo );
		updateAttachments ( 62 );
		
		return true;
	}

	
	//=============================================================================
	// Private methods for Timesheets and Envelopes
	
	
	private void updateEnvelopes(int statuses)
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		// Each bit selects one status, and statuses are read in the order 2, 8, 4, 16, 32. For any
		// mask other than 62, each read is followed by reconciling stored records against the
		// compact list.
		if (conSettings.isTe_enabled())
		{
			if ( (statuses & 2) == 2 )	{updateEnvelopesForStatus ( 2); 	if ( statuses != 62 ) updateListOfEnvelopes( 2 );}
			if ( (statuses & 8) == 8 )	{updateEnvelopesForStatus ( 8); 	if ( statuses != 62 ) updateListOfEnvelopes( 8 );}
			if ( (statuses & 4) == 4 )	{updateEnvelopesForStatus ( 4); 	if ( statuses != 62 ) updateListOfEnvelopes( 4 );}
			if ( (statuses & 16) == 16 ){updateEnvelopesForStatus ( 16); 	if ( statuses != 62 ) updateListOfEnvelopes( 16 );}
			if ( (statuses & 32) == 32){
				updateEnvelopesForStatus ( 32);
				if ( statuses != 62 )
					updateListOfEnvelopes( 32 );
				// For waiting envelopes, users that are not stored yet are read too.
				updateUsersForApprovedEntities(getParser(), "te");
			}
		}
	}
	
	/*
	 * Reads the envelopes and tickets of the given status. For a differential update
	 * a compact request (list of ids only) is sent as well.
	 */
	private void updateEnvelopesForStatus(int status)
	{
		String envelopeMethodAndFilter = "";
		String ticketMethodAndFilter = "";
		oaAction operation = oaAction.oaRead;
		Date last_update = this.getLastUpdateTime();
		
		String envelope_return = getEnvelopeReturnElement();
		// Custom field return tags are added to the envelope return clause.
		envelope_return = DbHelper.getInstance().enrichWithCustomFieldReturn( envelope_return, "envelope" );
		
		String ticket_return = "<_Return><id/><reference_number/><date/><description/><total/><status/><updated/><envelopeid/><status/><itemid/><vendorid/><payment_typeid/><customerid/><projectid/><currency/><tax_location_id/><project_taskid/><city/><cost/><quantity/><non_billable/><userid/><notes/><currency_symbol/><currency_rate/><currency_cost/><attachmentid/><user_locationid/></_Return>";
		ticket_return = DbHelper.getInstance().enrichWithCustomFieldReturn(ticket_return, "ticket");
		
		UserDb nowUser = DbHelper.getInstance().getCurrentUser();
		
		// Without a current user, the sync is marked failed and nothing is read.
		if (nowUser == null) {
			this.handleSyncFailure();
			return;
		}
		
		StringBuilder request = new StringBuilder();
				
		OAParser conParser = this.getParser();
		
		if ( null != conParser )
		{
			// First sync: each status has its own user filter. Approved envelopes are limited to
			// the 10 most recently updated, and waiting ones are read across users as
			// oaReadWaiting.
			if ( last_update == null )
			{
				//get full list
				switch ( status )
				{
					case 2:
						envelopeMethodAndFilter	= "method='user' filter='open-envelopes'";
						ticketMethodAndFilter 	= "method='user' filter='open-envelopes'";
						break;
					case 4:
						envelopeMethodAndFilter	= "method='user' filter='rejected-envelopes'";
						ticketMethodAndFilter 	= "method='user' filter='rejected-envelopes'";
						break;
					case 8:
						envelopeMethodAndFilter	= "method='user' filter='submitted-envelopes'";
						ticketMethodAndFilter	= "method='user' filter='submitted-envelopes'";
						break;
					case 16:
						envelopeMethodAndFilter	= "method='user' filter='approved-envelopes' limit='10' order='updated,desc'";
						ticketMethodAndFilter	= "method='user' filter='approved-envelopes'";
						break;
					case 32:
						envelopeMethodAndFilter	= "method='all' filter='waiting-my-approval'";
						ticketMethodAndFilter	= "method='all' filter='waiting-my-approval'";
						operation = oaAction.oaReadWaiting;
						break;
				}
				
				request.append(String.format("<Read type='Envelope' enable_custom='1' %s><User><id>%d</id></User>%s</Read>",envelopeMethodAndFilter,nowUser.getWebid(),envelope_return));
				//do not request tickets for approved envelopes here
				if (status != 16)
				{
					request.append(String.format("<Read type='Ticket' enable_custom='1' %s><User><id>%d</id></User>%s</Read>",ticketMethodAndFilter,nowUser.getWebid(),ticket_return));
				}
				conParser.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				// The operation applies only to this dispatch and is reset right after it.
				conParser.setRequestingOperation(operation);
				conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
				conParser.setRequestingOperation(oaAction.oaUndefined);
				
				// Tickets of approved envelopes are read per envelope afterwards.
				if (status == 16) 
				{
					updateTicketsForApprovedEnvelopes(conParser);
				}
			}
			else
			{
				// Differential run: first a compact id list of the status, then envelopes and
				// tickets newer than the last update, then deletions since that time.
				String newerThanDate = getDateNewerThanXML(last_update);
				
				switch (status) {
					case 2:
						envelopeMethodAndFilter	= "method='newer than' filter='open-envelopes,current-user'";
						ticketMethodAndFilter 	= "method='newer than' filter='open-envelopes,current-user'";
						// The compact read yields the id list that updateListOfEnvelopes compares
						// against.
						request.append(String.format("<Read type='Envelope' enable_custom='1' method='all' filter='open-envelopes,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
						break;
					case 4:
						envelopeMethodAndFilter	= "method='newer than' filter='rejected-envelopes,current-user'";
						ticketMethodAndFilter	= "method='newer than' filter='rejected-envelopes,current-user'";
						request.append(String.format("<Read type='Envelope' enable_custom='1' method='all' filter='rejected-envelopes,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
						break;
					case 8:
						envelopeMethodAndFilter	= "method='newer than' filter='submitted-envelopes,current-user'";
						ticketMethodAndFilter	= "method='newer than' filter='submitted-envelopes,current-user'";
						request.append(String.format("<Read type='Envelope' enable_custom='1' method='all' filter='submitted-envelopes,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
						break;
					case 16:
						envelopeMethodAndFilter	= "method='newer than' filter='approved-envelopes,current-user' limit='10' order='updated,desc'";
						ticketMethodAndFilter	= "method='newer than' filter='approved-envelopes,current-user'";
						request.append(String.format("<Read type='Envelope' enable_custom='1' method='all' filter='approved-envelopes,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
						break;
					case 32:
						envelopeMethodAndFilter	= "method='newer than' filter='waiting-my-approval'";
						// Waiting tickets use method 'all' without a date limit, while waiting
						// envelopes are read newer than the last update.
						ticketMethodAndFilter	= "method='all' filter='waiting-my-approval'";
						operation = oaAction.oaReadWaiting;
						request.append(String.format("<Read type='Envelope' enable_custom='1' method='all' filter='waiting-my-approval' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
						break;
				}
				
				// Here the template closes the tag, and the Date element follows the return
				// clause.
				request.append(String.format("<Read type='Envelope' enable_custom='1' %s><User><id>%d</id></User>%s%s</Read>",envelopeMethodAndFilter,nowUser.getWebid(),envelope_return,newerThanDate));
				//Exclude approved envelope from ticket request
				if (status != 16)
				{
					request.append(String.format("<Read type='Ticket' enable_custom='1' %s><User><id>%d</id></User>%s%s</Read>",ticketMethodAndFilter,nowUser.getWebid(),ticket_return,newerThanDate));
				}
				conParser.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				conParser.setRequestingOperation(operation);
				conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
				conParser.setRequestingOperation(oaAction.oaUndefined);
				
				if (status == 16) {
					updateTicketsForApprovedEnvelopes(conParser);
				}
				
				// also request the envelopes and tickets deleted since the last update
				request.setLength(0);
				
				// Envelopes and tickets deleted since the last update are stored as deletions,
				// with only id and update time returned.
				conParser.setRequestingOperation(oaAction.oaDelete);
				
				request.append(String.format("<Read type='Envelope' deleted='1' %s><User><id>%d</id></User><_Return><id/><updated/></_Return>%s</Read>",envelopeMethodAndFilter,nowUser.getWebid(),newerThanDate));
				if (status != 16) {
					request
					.append(String
							.format("<Read type='Ticket' deleted='1' %s><User><id>%d</id></User><_Return><id/><updated/></_Return>%s</Read>",
									ticketMethodAndFilter, nowUser
											.getWebid(), newerThanDate));
				}
				
				conParser.queueCustomRequest(request.toString());
				
				conParser.DispatchRequestQueueWithDao(this._isUIBlocking);
				
				conParser.setRequestingOperation( oaAction.oaUndefined );
			}
		}
		
		// Update attachment lists
		this.updateAttachmentsForStatus(status);
		
		// Update possible missing customer, project or tasks
		this.updateMissingCustProjTaskRequests();
	}
	
	public boolean updateHistoryNotesForSingleEntitiy(String entityClass, OAParser conParser, int webid)
	{
		// sendRequest dispatches, resets the requesting operation and clears the buffer.
		StringBuilder request = new StringBuilder();
		
		this.sendMessage( "Processing history notes...",  Connector.oaInfo );
		
		// entityClass is used as the element name, so it must match the server type.
		String historyNotesRequest = String.format("<Read type='HistoryNotes' method='equal to'><%s><id>%d</id></%s></Read>", 
			entityClass, webid, entityClass);
		request.append(historyNotesRequest);
		return sendRequest( conParser, request );
	}
	
	public void updateHistoryNotes(OAParser conParser)
	{
		this.sendMessage( "Processing history notes...",  Connector.oaInfo );
		this.updateAllHistoryNotes(conParser);
	}

	public boolean updateAllHistoryNotes(OAParser conParser)
	{
		// Collects note requests for the current user's envelopes and then timesheets in one
		// buffer.
		boolean result = false;
		StringBuilder request = new StringBuilder();
		
		Date last_update = this.getLastUpdateTime();
		String method = "method='equal to'";
		
		// With a stored update time, only notes dated after it are read.
		if ( last_update != null )
		{
			method += " filter='newer-than' field='date'";
		}
		// The counter is shared by both loops and also counts records without a web id, so a batch
		// is sent after every 500 records rather than every 500 requests.
		int counter = 0;
		List<EnvelopeDb> envelopeList = (List<EnvelopeDb>) DbHelper.getInstance().getCurrentUserEntities(EnvelopeDb.class);
		for (EnvelopeDb entity : envelopeList)
		{
			counter++;
			// Records without a positive web id exist only locally and get no request.
			if( entity.getWebid() > 0 )
			{
				String historyNotesRequest = String.format("<Read type='HistoryNotes' %s><Envelope><id>%d</id></Envelope>%s</Read>", 
					method, entity.getWebid(), getDateNewerThanXML(last_update));
				request.append(historyNotesRequest);
			}
			if(counter == 500)
			{
				// result is true if any batch dispatched successfully.
				result |= sendRequest( conParser, request );
				counter = 0;
			}
		}
		
		List<TimesheetDb> timesheetList = (List<TimesheetDb>) DbHelper.getInstance().getCurrentUserEntities(TimesheetDb.class);
		for (TimesheetDb entity : timesheetList)
		{
			counter++;
			if(entity.getWebid() > 0)
			{
				String historyNotesRequest = String.format("<Read type='HistoryNotes' %s><TimeSheet><id>%d</id></TimeSheet>%s</Read>", 
					method, entity.getWebid(), getDateNewerThanXML(last_update));
				request.append(historyNotesRequest);
			}
			if(counter == 500)
			{
				result |= sendRequest( conParser, request );
				counter = 0;
			}
		}
		
		// For example, 300 envelopes and 400 timesheets send one batch at the 200th timesheet and
		// the remaining 200 requests here.
		if (counter > 0)
		{
			result |= sendRequest( conParser, request );
		}
		else
		{
			Log.d(TAG, "No entities for History notes update");
		}
		return result;
	}
	
	public boolean sendRequest(OAParser conParser, StringBuilder request)
	{
		// The buffer is dispatched even when it is empty.
		conParser.queueCustomRequest( request.toString() );
		boolean result = conParser.DispatchRequestQueueWithDao( this._isUIBlocking );
		conParser.setRequestingOperation( oaAction.oaUndefined );
		request.setLength(0);
		return result;
	}
	
	private void updateHistoryNotes(Class entityClass, OAParser conParser, int status)
	{
		StringBuilder request = new StringBuilder();
		
		Date last_update = this.getLastUpdateTime();
		String method = "method='equal to'";
		
		if ( last_update != null )
		{
			method += " filter='newer-than' field='date'";
		}
		
		if(entityClass == EnvelopeDb.class)
		{
			for (EnvelopeDb entity : DbHelper.getInstance().getEnvelopes(status))
			{
				if(entity.getWebid() > 0)
				{
					String historyNotesRequest = String.format("<Read type='HistoryNotes' %s><Envelope><id>%d</id></Envelope>%s</Read>", 
						method, entity.getWebid(), getDateNewerThanXML(last_update));
					request.append(historyNotesRequest);
				}
			}
		}
		else if(entityClass == TimesheetDb.class)
		{
			for (TimesheetDb entity : DbHelper.getInstance().getTimesheets(status))
			{
				if(entity.getWebid() > 0)
				{
					String historyNotesRequest = String.format("<Read type='HistoryNotes' %s><TimeSheet><id>%d</id></TimeSheet>%s</Read>", 
						method, entity.getWebid(), getDateNewerThanXML(last_update));
					request.append(historyNotesRequest);
				}
			}
		}
		sendRequest( conParser, request );
	}
	
	/*
	 * Use this method when retrieving tickets for only one envelope
	 */
	private void updateTicketsForEnvelope(int envelopeWebId) {
		oaAction operation = oaAction.oaRead;
		Date last_update = this.getLastUpdateTime();
		
		String envelope_return = getEnvelopeReturnElement();
		envelope_return = DbHelper.getInstance().enrichWithCustomFieldReturn( envelope_return, "envelope" );
		
		String ticket_return = "<_Return><id/><reference_number/><date/><description/><total/><status/><updated/><envelopeid/><status/><itemid/><vendorid/>" + 
				"<payment_typeid/><customerid/><projectid/><currency/><tax_location_id/><project_taskid/><city/><cost/><quantity/><non_billable/>" + 
				"<userid/><notes/><currency_symbol/><currency_rate/><currency_cost/><attachmentid/><user_locationid/></_Return>";
		ticket_return = DbHelper.getInstance().enrichWithCustomFieldReturn(ticket_return, "ticket");
		
		StringBuilder request = new StringBuilder();
		
		// The envelope must be stored locally, since its status is read directly.
		EnvelopeDb env = (EnvelopeDb)DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, envelopeWebId);
		
		// Deleting the waiting envelope if its status is W and changed
		if (deleteWaitingEntityOnStatusChange(env,env.getStatus()))
		{
			// Return
			return;
		}
					
		OAParser conParser = this.getParser();
		
		if( null != conParser )
		{
			// First sync: the envelope and all of its tickets.
			if ( last_update == null )
			{
				request.append( String.format( "<Read type='Envelope' enable_custom='1' method='equal to'><Envelope><id>%d</id></Envelope>%s</Read>",
						envelopeWebId, envelope_return ) );
				
				
				request.append( String.format( "<Read type='Ticket' enable_custom='1' method='equal to'><Ticket><envelopeid>%d</envelopeid></Ticket>%s</Read>",
						envelopeWebId, ticket_return ) );

				conParser.queueCustomRequest( request.toString() );
				
				request.setLength(0);
				
				conParser.setRequestingOperation( operation );
				conParser.DispatchRequestQueueWithDao( this._isUIBlocking );
				conParser.setRequestingOperation( oaAction.oaUndefined );
			}
			else
			{
				// See updateEnvelopesForStatus()
				String newerThanDate = getDateNewerThanXML( last_update );
				
				String ticket_return_delete = "<_Return><id/><updated/></_Return>";
				
				// Getting the current user
				UserDb nowUser = DbHelper.getInstance().getCurrentUser();
				
				if (nowUser == null) {
					this.handleSyncFailure();
					return;
				}
				
				// A waiting envelope is read with the waiting-my-approval filter and
				// oaReadWaiting; other statuses send an empty filter attribute.
				String filter = "";
				
				// If waiting approval
				if(env.getStatus().compareTo("W")==0)
				{
					filter="waiting-my-approval";
					operation = oaAction.oaReadWaiting;
				}
				
				request.append( String.format( "<Read type='Envelope' enable_custom='1' filter='%s' method='equal to'><Envelope><id>%d</id></Envelope>%s</Read>", 
						filter, envelopeWebId, envelope_return ) );
				
				// envelopes of the user deleted since the last update
				request.append( String.format( "<Read type='Envelope' deleted='1' method='user'><User><id>%d</id></User><_Return><id/><updated/></_Return>%s</Read>", 
					 nowUser.getWebid(), newerThanDate ) );
				
				// New or changed tickets of this envelope for the current user since the last
				// update.
				request.append( String.format( "<Read type='Ticket' enable_custom='1' method='equal to' filter='newer than'><Ticket><userid>%d</userid><envelopeid>%d</envelopeid></Ticket>%s%s</Read>", 
						nowUser.getWebid(), envelopeWebId, ticket_return, newerThanDate ) );
				
				// Deleted tickets of this envelope, with only id and update time returned.
				request.append( String.format( "<Read type='Ticket' deleted='1' method='equal to' filter='newer than'><Ticket><userid>%d</userid><envelopeid>%d</envelopeid></Ticket>%s%s</Read>", 
						nowUser.getWebid(), envelopeWebId, ticket_return_delete, newerThanDate ) );

				conParser.queueCustomRequest( request.toString() );
				
				request.setLength(0);
				
				// All four reads go out in one dispatch under the chosen operation.
				conParser.setRequestingOperation( operation );
				conParser.DispatchRequestQueueWithDao( this._isUIBlocking );
				
				conParser.setRequestingOperation( oaAction.oaUndefined );
			}	
			
		}
		
		// Update possible attachments
		this.updateAttachmentsForEnvelope(envelopeWebId);
		
		// Update possible missing customer, project or tasks
		this.updateMissingCustProjTaskRequests();
	}
	
	/**
	 * Deletes waiting entity from db if changed status
	 * @param ent the entity to check and delete
	 * @param status the current status of this entity
	 */
	public boolean deleteWaitingEntityOnStatusChange(EntityTranDb ent,String status)
	{
		boolean result = false;
		if (wasChangedStatusForWaitingEntity(ent, status))
		{
			// The entity is marked oatSyncDummy before the local delete. The true result tells
			// callers to skip reading the record.
			ent.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
			ent.delete();
			result = true;
		}
		return result;
	}
	
	public boolean wasChangedStatusForWaitingEntity(EntityTranDb ent, String status)
	{
		// Only status "W" is checked. Any other status returns false without a request, and so
		// does an entity that is neither an envelope nor a timesheet.
		boolean result = false;
		
		// If waiting approval
		if( status.compareTo("W")==0)
		{
			//Do a compact request to check if the entity is still in waiting-my-approval status
        	StringBuilder request = new StringBuilder();
    				
			// The current user must exist, since its web id goes into the request.
			OAParser conParser = this.getParser();
			UserDb nowUser = DbHelper.getInstance().getCurrentUser();
			if (ent instanceof EnvelopeDb) {
				request.append( String.format( "<Read type='Envelope' enable_custom='1' method='all' filter='waiting-my-approval' format='compact'><User><id>%d</id></User></Read>", 
						nowUser.getWebid() ) );
			}else
				if (ent instanceof TimesheetDb) {
					request.append( String.format( "<Read type='Timesheet' enable_custom='1' method='all' filter='waiting-my-approval' format='compact'><User><id>%d</id></User></Read>", 
							nowUser.getWebid() ) );
				} else return false;
			
			conParser.queueCustomRequest( request.toString() );
			
			request.setLength(0);
			
			// The compact list of waiting ids arrives through itemParsed into _compact.
			conParser.setRequestingOperation( oaAction.oaReadWaiting );
			conParser.DispatchRequestQueueWithDao( this._isUIBlocking );
			conParser.setRequestingOperation( oaAction.oaUndefined );
			
			// no compact list received
			if (this._compact == null)
			{
				// Having no compact list counts as a changed status.
				result = true;
			}
			else
			{
				// For example, with ids 12 and 40 returned, web id 40 is still waiting and gives
				// false, while 41 gives true.
				boolean searchResult = false;
				for( Integer id : this._compact.getResponseListAsIntegers() )
				{
					if (id == ent.getWebid())
					{
						searchResult = true;
					}
				}
				if( !(searchResult) )
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		return result;
	}
	
	private void updateTicketsForApprovedEnvelopes(OAParser con) {
		AppSettings conSettings = AppSettings.getInstance();
		if (conSettings.isTe_enabled())
		{
	    	StringBuilder request = new StringBuilder();
			String ticket_return = "<_Return><id/><reference_number/><date/><description/><total/><status/><updated/><envelopeid/><status/><itemid/><vendorid/>" + 
					"<payment_typeid/><customerid/><projectid/><currency/><tax_location_id/><project_taskid/><city/><cost/><quantity/><non_billable/>" + 
					"<userid/><notes/><currency_symbol/><currency_rate/><currency_cost/><attachmentid/></_Return>";
			ticket_return = DbHelper.getInstance().enrichWithCustomFieldReturn(ticket_return, "ticket");
			
			// Web ids of stored envelopes with status A or X; each one gets its own ticket read.
			List<Integer> cs = DbHelper.getInstance().getIdsWithQuery(CustomerDb.class,"select webid from envelope where status = 'A' or status = 'X'");
			for (Iterator<Integer> it = cs.iterator(); it.hasNext();) 
			{
				String ticketMethodAndFilter = "method='equal to'";
				int c = it.next();
				
				request.append( String.format( "<Read type='Ticket' enable_custom='1' %s><Ticket><envelopeid>%d</envelopeid></Ticket>%s</Read>", 
						ticketMethodAndFilter, c, ticket_return ) );
				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
			}
			// The dispatch runs only when at least one envelope was found.
			if(cs.size() > 0)
			{
				con.setRequestingOperation(oaAction.oaRead);
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
				con.setRequestingOperation(oaAction.oaUndefined);
			}
		}
	}
	
	private String getEnvelopeReturnElement() {
		String envelope_return_inner = "<id/><name/><date/><total/><attachmentid/><active/><updated/><userid/><status/><currency/><notes/><trip_reason/><advance/><tax_locationid/><balance/><date_start/><date_end/>";
		// With one project per envelope, the envelope also returns its customer and project.
		if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
			envelope_return_inner += "<customerid/><projectid/>";
		}
		
		return "<_Return>" + envelope_return_inner + "</_Return>";
	}
	
	// Updates the attachment list for all different envelope statuses based on the statuses parameter
	private void updateAttachments(int statuses)
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		// Attachments are read per status bit, in the same order as updateEnvelopes.
		if (conSettings.isTe_enabled())
		{
			if ( (statuses & 2) == 2 )	{updateAttachmentsForStatus ( 2);}
			if ( (statuses & 8) == 8 )	{updateAttachmentsForStatus ( 8);}
			if ( (statuses & 4) == 4 )	{updateAttachmentsForStatus ( 4);}
			if ( (statuses & 16) == 16 ){updateAttachmentsForStatus ( 16);}
			if ( (statuses & 32) == 32){updateAttachmentsForStatus ( 32);}
		}
	}
	
	private void updateAttachmentsForStatus(int status)
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		OAParser con = this.getParser();
		
		if (conSettings.isTe_enabled() && (con != null) )
		{
			Date last_update = this.getLastUpdateTime();
			
			String attachmentReturn = "<_Return><id/><file_name/><hash_name/><attachmentid/><created/><updated/></_Return>";
			
			StringBuilder request = new StringBuilder();
			
			// Ids of the attachment groups used by envelopes of this status.
			List<Integer> attachmentIds = AttachmentDb.getAttachmentIdsForStatus(status);
			
			if (attachmentIds != null)
			{
				for (Integer attachmentId : attachmentIds)
				{
					// Zero means no attachment, so it is skipped.
					if (attachmentId == 0)
					{
						continue;
					}
					String attachmentFilter = String.format("<Attachment><id>%d</id></Attachment>", attachmentId);
					String attachmentDescendantsFilter = String.format("<Attachment><attachmentid>%d</attachmentid></Attachment>", attachmentId);
					
					// Each id gets two reads: the attachment itself and the attachments that point
					// to it through attachmentid.
					if (last_update == null)
					{
						// Get full list
						request.append(String.format("<Read type='Attachment' method='equal to'>%s%s</Read>", attachmentReturn, attachmentFilter));
						request.append(String.format("<Read type='Attachment' method='equal to'>%s%s</Read>", attachmentReturn, attachmentDescendantsFilter));
					}
					else
					{
						String newerThanDate = getDateNewerThanXML(last_update);
						request.append(String.format("<Read type='Attachment' method='equal to' filter='newer-than'>%s%s%s</Read>", attachmentReturn, newerThanDate, attachmentFilter));
						request.append(String.format("<Read type='Attachment' method='equal to' filter='newer-than'>%s%s%s</Read>", attachmentReturn, newerThanDate, attachmentDescendantsFilter));
					}
				}
				
				// The joined requests are queued even when every id was zero; the dispatch below
				// depends only on the list being non-empty.
				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				if (attachmentIds.size() > 0)
				{
					con.setRequestingOperation(oaAction.oaRead);
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
					con.setRequestingOperation(oaAction.oaUndefined);
				}
			}
		}
	}
	
	private void updateAttachmentsForEnvelope(int envelopeWebId)
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		OAParser con = this.getParser();
		
		// A zero envelope id has no attachments to read.
		if (conSettings.isTe_enabled() && (con != null) && (envelopeWebId != 0) )
		{
			Date last_update = this.getLastUpdateTime();
			
			String attachmentReturn = "<_Return><id/><file_name/><hash_name/><attachmentid/><created/><updated/></_Return>";
			
			StringBuilder request = new StringBuilder();
			
			List<Integer> attachmentIds = AttachmentDb.getAttachmentIdsForEnvelope(envelopeWebId);
			
			if (attachmentIds != null)
			{
				for (Integer attachmentId : attachmentIds)
				{
					if (attachmentId == 0)
					{
						continue;
					}
					String attachmentFilter = String.format("<Attachment><id>%d</id></Attachment>", attachmentId);
					String attachmentDescendantsFilter = String.format("<Attachment><attachmentid>%d</attachmentid></Attachment>", attachmentId);
					
					if (last_update == null)
					{
						// Get full list
						request.append(String.format("<Read type='Attachment' method='equal to'>%s%s</Read>", attachmentReturn, attachmentFilter));
						request.append(String.format("<Read type='Attachment' method='equal to'>%s%s</Read>", attachmentReturn, attachmentDescendantsFilter));
					}
					else
					{
						String newerThanDate = getDateNewerThanXML(last_update);
						request.append(String.format("<Read type='Attachment' method='equal to' filter='newer-than'>%s%s%s</Read>", attachmentReturn, newerThanDate, attachmentFilter));
						request.append(String.format("<Read type='Attachment' method='equal to' filter='newer-than'>%s%s%s</Read>", attachmentReturn, newerThanDate, attachmentDescendantsFilter));
					}
				}
				
				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				if (attachmentIds.size() > 0)
				{
					con.setRequestingOperation(oaAction.oaRead);
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
					con.setRequestingOperation(oaAction.oaUndefined);
				}
			}
		}
	}
	
	public void retrieveAttachmentData(int attachmentId) throws OAParserException
	{
		OAParser con = this.getParser();
		
		this.sendMessage( "Connecting to OpenAir server...",  Connector.oaInfo );
		
		if (null != con)
		{
			this.sendMessage( "Downloading the attachment...",  Connector.oaInfo );
			
			// base64_data is requested only here, so file content is downloaded on demand.
			String attachmentReturn = "<_Return><id/><file_name/><hash_name/><attachmentid/><base64_data/><updated/></_Return>";
			
			String attachmentFilter = String.format("<Attachment><id>%d</id></Attachment>", attachmentId);
			
			String downloadRequest = String.format("<Read type='Attachment' method='equal to'>%s%s</Read>", attachmentReturn, attachmentFilter);
			
			con.queueCustomRequest(downloadRequest);
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
		// The done message is sent even when no parser was available.
		this.sendMessage( "Downloading the attachment... Done",  Connector.oaEnd );
	}
	
	public void retrieveRecord(String type, int webid, boolean silent) throws OAParserException
	{
		OAParser con = this.getParser();
		if (null != con)
		{
			// silent suppresses both messages; updateListOfEntities uses it for background
			// re-reads.
			if (false == silent)
			{
				this.sendMessage( "Connecting to OpenAir server...",  Connector.oaInfo );
			}
			
			// type serves both as the Read type and as the element name, for example
			// <Envelope><id>5</id></Envelope>.
			String filter = String.format("<%s><id>%d</id></%s>", type, webid, type);
			
			String downloadRequest = String.format("<Read type=\"%s\" method='equal to'>%s</Read>", type, filter);

			con.queueCustomRequest(downloadRequest);
			con.DispatchRequestQueueWithDao(this._isUIBlocking);
		}
		if (false == silent)
		{
			this.sendMessage( "",  Connector.oaEnd );
		}
	}
	
	private void updateTimesheets(int statuses)
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		if (conSettings.isTs_enabled())
		{
			// Same bit scheme as updateEnvelopes: statuses 2, 8, 4, 16, 32, with compact-list
			// reconciliation for masks other than 62.
			if ( (statuses & 2) == 2 )	{updateTimesheetsForStatus ( 2);  if ( statuses != 62 ) updateListOfTimeSheets( 2 );}
			if ( (statuses & 8) == 8 )	{updateTimesheetsForStatus ( 8); if ( statuses != 62 ) updateListOfTimeSheets( 8 );}
			if ( (statuses & 4) == 4 ) 	{updateTimesheetsForStatus ( 4); if ( statuses != 62 ) updateListOfTimeSheets( 4 );}
			if ( (statuses & 16) == 16 ){updateTimesheetsForStatus ( 16); if ( statuses != 62 ) updateListOfTimeSheets( 16 );}
			if ( (statuses & 32) == 32){updateTimesheetsForStatus ( 32); if ( statuses != 62 ) updateListOfTimeSheets( 32 );}
		}
	}
	
	private void updateTimesheetsForStatus(int status)
	{
		String timesheetMethodAndFilter = "";
		String taskMethodAndFilter = "";
		oaAction operation = oaAction.oaRead;
		StringBuilder request = new StringBuilder();
		Date last_update = this.getLastUpdateTime();
		
		UserDb nowUser = DbHelper.getInstance().getCurrentUser();
		
		// The return clauses are extended below with the timesheet and task custom fields.
		String timesheet_return = "<_Return><id/><name/><active/><updated/><starts/><ends/><total/><userid/><status/><default_timetypeid/><default_customerid/><default_per_row/><default_projectid/><default_projecttaskid/><default_categoryid/><default_payrolltypeid/><notes/><start_end_month_ts/><associated_tmid/></_Return>";
		String task_return = "<_Return><id/><date/><description/><notes/><decimal_hours/><hours/><minutes/><updated/><timesheetid/><timetypeid/><categoryid/><customerid/><projectid/><projecttaskid/><job_codeid/><payroll_typeid/><userid/></_Return>";

		timesheet_return = DbHelper.getInstance().enrichWithCustomFieldReturn( timesheet_return, "timesheet" );
		task_return = DbHelper.getInstance().enrichWithCustomFieldReturn( task_return, "task" );
		
		OAParser con = this.getParser();
		
		if (null != con)
		{
			//New users. Request all data.
			if ( last_update == null )
			{
				// First sync: approved timesheets are limited to the 10 with the latest start, and
				// waiting ones are read across users as oaReadWaiting.
				switch (status) {
				case 2:
					timesheetMethodAndFilter = "method='user' filter='open-timesheets'";
					taskMethodAndFilter = "method='user' filter='open-timesheets'";
					break;
				case 4:
					timesheetMethodAndFilter = "method='user' filter='rejected-timesheets'";
					taskMethodAndFilter = "method='user' filter='rejected-timesheets'";
					break;
				case 8:
					timesheetMethodAndFilter = "method='user' filter='submitted-timesheets'";
					taskMethodAndFilter = "method='user' filter='submitted-timesheets'";
					break;
				case 16:
					//We send the request for last 10 approved timesheets
					timesheetMethodAndFilter = "method='user' filter='approved-timesheets' limit='10' order='starts,desc'";
					taskMethodAndFilter = "method='user' filter='approved-timesheets'";
					break;
				case 32:
					timesheetMethodAndFilter = "method='all' filter='waiting-my-approval'";
					//all entries waiting for my approval
					taskMethodAndFilter = "method='all' filter='waiting-my-approval'";
					operation = oaAction.oaReadWaiting;
					break;
				}
				
				// Without a current user, the sync is marked failed.
				if (null == nowUser) {
					this.handleSyncFailure();
					return;
				} else {
					request.append(String.format("<Read type='Timesheet' enable_custom='1' %s><User><id>%d</id></User>%s</Read>",
							timesheetMethodAndFilter, nowUser.getWebid(), timesheet_return));
					//do not request tasks for approved timesheets here
					if (status != 16)
					{
						request.append(String.format("<Read type='Task' enable_custom='1' %s><User><id>%d</id></User>%s</Read>",
							taskMethodAndFilter, nowUser.getWebid(), task_return));
					}
				}

				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				con.setRequestingOperation(operation);
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
				con.setRequestingOperation(oaAction.oaUndefined);
				
				// Tasks of approved timesheets are read per timesheet afterwards.
				if (status == 16) 
				{
					updateTasksForApprovedTimesheets(con);
				}
				//client has already data, get only updates
			}
			else
			{
				// Differential run: compact id list, then newer timesheets and tasks, then
				// deletions since the last update.
				String newerThanDate = getDateNewerThanXML(last_update);

				switch (status) {
				case 2:
					timesheetMethodAndFilter = "method='newer than' filter='open-timesheets,current-user'";
					taskMethodAndFilter = "method='newer than' filter='open-timesheets,current-user'";
					request.append(String.format("<Read type='Timesheet' enable_custom='1' method='all' filter='open-timesheets,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
					break;
				case 4:
					timesheetMethodAndFilter = "method='newer than' filter='rejected-timesheets,current-user'";
					taskMethodAndFilter = "method='newer than' filter='rejected-timesheets,current-user'";
					request.append(String.format("<Read type='Timesheet' enable_custom='1' method='all' filter='rejected-timesheets,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
					break;
				case 8:
					timesheetMethodAndFilter = "method='newer than' filter='submitted-timesheets,current-user'";
					taskMethodAndFilter = "method='newer than' filter='submitted-timesheets,current-user'";
					request.append(String.format("<Read type='Timesheet' enable_custom='1' method='all' filter='submitted-timesheets,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
					break;
				case 16:
					timesheetMethodAndFilter = "method='newer than' filter='approved-timesheets,current-user' limit='10' order='starts,desc'";
					taskMethodAndFilter = "method='newer than' filter='approved-timesheets,current-user'";
					request.append(String.format("<Read type='Timesheet' enable_custom='1' method='all' filter='approved-timesheets,current-user' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
					break;
				case 32:
					timesheetMethodAndFilter = "method='newer than' filter='waiting-my-approval'";
					//all entries waiting for my approval
					taskMethodAndFilter = "method='all' filter='waiting-my-approval'";
					operation = oaAction.oaReadWaiting;
					request.append(String.format("<Read type='Timesheet' enable_custom='1' method='all' filter='waiting-my-approval' format='compact'><User><id>%d</id></User></Read>",nowUser.getWebid()));
					break;
				}
				
				if (null == nowUser) {
					this.handleSyncFailure();
					return;
				} else {
					request.append(String.format(
							"<Read type='Timesheet' enable_custom='1' %s><User><id>%d</id></User>%s%s</Read>",
							timesheetMethodAndFilter, nowUser.getWebid(), timesheet_return, newerThanDate));
					//Exclude approved timesheets from task request
					if (status != 16)
					{
						request.append(String.format(
								"<Read type='Task' enable_custom='1' %s><User><id>%d</id></User>%s%s</Read>", taskMethodAndFilter,
								nowUser.getWebid(), task_return, newerThanDate));
					}
				}

				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				con.setRequestingOperation(operation);
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
				con.setRequestingOperation(oaAction.oaUndefined);
				
				if (status == 16) 
				{
					updateTasksForApprovedTimesheets(con);
				}
				
				//also request the timesheets and tasks deleted since the last update
				request.setLength(0);
				
				// Deleted timesheets and tasks are stored as deletions.
				con.setRequestingOperation(oaAction.oaDelete);
				
				request.append(String.format(
						"<Read type='Timesheet' deleted='1' %s><User><id>%d</id></User><_Return><id/><updated/></_Return>%s</Read>",
						timesheetMethodAndFilter, nowUser.getWebid(), newerThanDate));

				if(status != 16)
				{
					request.append(String.format(
							"<Read type='Task' deleted='1' %s><User><id>%d</id></User><_Return><id/><updated/></_Return>%s</Read>",
								taskMethodAndFilter, nowUser.getWebid(), newerThanDate));
				}

				con.queueCustomRequest(request.toString());
				
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
				
				con.setRequestingOperation( oaAction.oaUndefined );
			}
			
			// Users who submitted waiting timesheets and are not stored yet are read here.
			if ( status == 32) {
				updateUsersForApprovedEntities( con, "ta" );
			}
			
			// Update possible missing customer, project or tasks
			this.updateMissingCustProjTaskRequests();
		}
	}

	private void updateUsersForApprovedEntities(OAParser con, String module) {
		// Only ids with no stored user are requested, all in one dispatch.
		ArrayList<Integer> userIDs = getUserIdsFromEntities( module );
		StringBuilder request = new StringBuilder();
		
		for (Integer id : userIDs) {
			if (null == DbHelper.getInstance()
				.getRecordsWithWebId( UserDb.class, id )) {
				
				request.append( String.format(
					"<Read type='User' method='equal to' filter='waiting-my-approval'><_Return><id/><nickname/><name/><updated/></_Return><User><id>%d</id></User></Read>",
					id ) );
			}
		}
		// Nothing is sent when every user is already stored.
		if ( !request.toString().isEmpty() ) {
			con.queueCustomRequest( request.toString() );
			con.DispatchRequestQueueWithDao( this._isUIBlocking );
			con.setRequestingOperation( oaAction.oaUndefined );
		}
		request.setLength( 0 );
	}
	
	public ArrayList<Integer> getUserIdsFromEntities(String module) {
		ArrayList<Integer> userIDs = new ArrayList<Integer>();
		
		List<TimesheetDb> waitingTimesheets = new ArrayList<TimesheetDb>();
		List<EnvelopeDb> waitingEnvelopes = new ArrayList<EnvelopeDb>();
		
		// "ta" selects waiting timesheets and "te" waiting envelopes; any other module gives an
		// empty list.
		if (module.compareTo("ta") == 0) {
			waitingTimesheets = DbHelper.getInstance().getTimesheets( 32 );
		} else if (module.compareTo("te") == 0) {
			waitingEnvelopes = DbHelper.getInstance().getEnvelopes( 32 );
		}
		
		for (TimesheetDb ts : waitingTimesheets) {
			// The current user is skipped and ids are kept unique. The current user must exist.
			if (ts.getUserid() != DbHelper.getInstance().getCurrentUser().getWebid()) {
				if ( !userIDs.contains( ts.getUserid() ) ) {
					userIDs.add( ts.getUserid() );
				}
			}
		}
		for (EnvelopeDb te : waitingEnvelopes) {
			if (te.getUserid() != DbHelper.getInstance().getCurrentUser().getWebid()) {
				if ( !userIDs.contains( te.getUserid() ) ) {
					userIDs.add( te.getUserid() );
				}
			}
		}
		
		return userIDs;
	}

	
	private void updateTasksForTimesheet(int timesheetWebId) {
		oaAction operation = oaAction.oaRead;
		StringBuilder request = new StringBuilder();
		Date last_update = this.getLastUpdateTime();
		
		String timesheet_return = "<_Return><id/><name/><active/><updated/><starts/><ends/><total/><userid/><status/><default_timetypeid/><default_customerid/><default_projectid/><default_projecttaskid/><default_categoryid/><default_payrolltypeid/><notes/></_Return>";
		String task_return = "<_Return><id/><date/><description/><notes/><decimal_hours/><hours/><minutes/><updated/><timesheetid/><timetypeid/><categoryid/><customerid/><projectid/><projecttaskid/><job_codeid/><payroll_typeid/><userid/></_Return>";

		timesheet_return =  DbHelper.getInstance().enrichWithCustomFieldReturn( timesheet_return, "timesheet" );
		task_return = DbHelper.getInstance().enrichWithCustomFieldReturn( task_return, "task" );
		
		OAParser con = this.getParser();

		// The timesheet must be stored locally. A waiting timesheet that has left the waiting list
		// is deleted locally, and nothing more is read.
		TimesheetDb ts = (TimesheetDb)DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, timesheetWebId);

		// Deleting the waiting timesheet if its status was changed.
		if (deleteWaitingEntityOnStatusChange(ts, ts.getStatus())) 
		{
			return;
		}
			
		if ( null != con )
		{
			// First sync: the timesheet and all of its tasks.
			if ( last_update == null )
			{
				request.append(String.format("<Read type='Timesheet' enable_custom='1' method='equal to'><Timesheet><id>%d</id></Timesheet>%s</Read>",
						timesheetWebId, timesheet_return));
				request.append(String.format("<Read type='Task' enable_custom='1' method='equal to'><Task><timesheetid>%d</timesheetid></Task>%s</Read>",
						timesheetWebId, task_return));

				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
				
				con.setRequestingOperation(operation);
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
				con.setRequestingOperation(oaAction.oaUndefined);
			}
			else
			{
				// See updateTimesheetsForStatus()
				String newerThanDate = getDateNewerThanXML(last_update);
				UserDb nowUser = DbHelper.getInstance().getCurrentUser();
								
				if (null == nowUser) {
					this.handleSyncFailure();
					return;
				} else {
					String task_return_delete = "<_Return><id/><updated/></_Return>";
					String filter = "";
					
					// If waiting approval
					if(ts.getStatus().compareTo("W")==0)
					{
						filter="waiting-my-approval";
						operation = oaAction.oaReadWaiting;
					}
					
					// A waiting timesheet uses the waiting-my-approval filter and oaReadWaiting;
					// otherwise the filter is empty.
					request.append(String.format(
							"<Read type='Timesheet' enable_custom='1' filter='%s' method='equal to'><Timesheet><id>%d</id></Timesheet>%s</Read>",
							filter, timesheetWebId, timesheet_return));

					// Timesheets of the user deleted since the last update, followed by this
					// timesheet's changed and deleted tasks, all in one dispatch.
					request.append(String.format(
							"<Read type='Timesheet' deleted='1' method='user'><User><id>%d</id></User><_Return><id/><updated/></_Return>%s</Read>",
							 nowUser.getWebid(), newerThanDate));
					
					request.append(String.format(
							"<Read type='Task' enable_custom='1' method='equal to' filter='newer than'><Task><userid>%d</userid><timesheetid>%d</timesheetid></Task>%s%s</Read>",
							nowUser.getWebid(), timesheetWebId, task_return, newerThanDate));
					
					request.append(String.format("<Read type='Task' deleted='1' method='equal to' filter='newer than' ><Task><userid>%d</userid><timesheetid>%d</timesheetid></Task>%s%s</Read>",
							 nowUser.getWebid(), timesheetWebId, task_return_delete, newerThanDate));

					con.queueCustomRequest(request.toString());
					
					request.setLength(0);
					
					con.setRequestingOperation(operation);
					con.DispatchRequestQueueWithDao(this._isUIBlocking);
					
					con.setRequestingOperation( oaAction.oaUndefined );
				}
			}
		}

		// Update possible missing customer, project or tasks
		this.updateMissingCustProjTaskRequests();
	}
	
	
	private void updateTasksForApprovedTimesheets(OAParser con) 
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		if (conSettings.isTs_enabled()) 
		{
	    	StringBuilder request = new StringBuilder();
			String task_return = "<_Return><id/><date/><description/><notes/><decimal_hours/><hours/><minutes/><updated/><timesheetid/><timetypeid/><categoryid/><customerid/><projectid/><projecttaskid/><job_codeid/><payroll_typeid/><userid/></_Return>";
			task_return = DbHelper.getInstance().enrichWithCustomFieldReturn(task_return, "task");
			
			// Web ids of stored timesheets with status A or X; each one gets its own task read.
			List<Integer> cs = DbHelper.getInstance().getIdsWithQuery(CustomerDb.class,"select webid from timesheet where status = 'A' or status = 'X'");
			for (Iterator<Integer> it = cs.iterator(); it.hasNext();)
			{	
				String taskMethodAndFilter = "method='equal to'";
				int c = it.next();
				
				request.append( String.format( "<Read type='Task' enable_custom='1' %s><Task><timesheetid>%d</timesheetid></Task>%s</Read>", 
						taskMethodAndFilter, c, task_return ) );
				con.queueCustomRequest(request.toString());
				
				request.setLength(0);
			}
			if(cs.size() > 0)
			{
				con.setRequestingOperation(oaAction.oaRead);
				con.DispatchRequestQueueWithDao(this._isUIBlocking);
				con.setRequestingOperation(oaAction.oaUndefined);
			}
		}
	}
	
	//=============================================================================
	// Methods to retrieve the return from entity. Used in Find
	
	private String getReturnClause(String type)
	{
		String returnClause = "";
		
		try 
		{
			// type must name a class in the SDK package with an accessible no-argument
			// constructor. For "Project" this yields new Project().returnClause().
			Class<?> cls = Class.forName("com.brivania.rwjsdk."+type);
			Entity ent = (Entity)cls.getDeclaredConstructor().newInstance();
			returnClause = ent.returnClause();
		} 
		catch (ClassNotFoundException e) 
		{
			
			e.printStackTrace();
		} 
		catch (NoSuchMethodException e) 
		{
			e.printStackTrace();
		} 
		catch (InvocationTargetException e) 
		{
			
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			
			e.printStackTrace();
		} 
		catch (InstantiationException e) 
		{
			e.printStackTrace();
		}
		
		// Any reflection failure is printed and leaves the clause empty, so the request goes out
		// without one.
		return returnClause;
	}
	
	//=============================================================================
	// Public methods for Web search
	
	public void find(String query, String type, int numResults, String moduleName) throws OAParserException
	{
		// moduleName, when given, is sent as respect_module_overrides.
		String returnClause = getReturnClause(type);
		String respectModules = "";
		if ( (moduleName != null) && (moduleName.length() > 0) )
		{
			respectModules = String.format("respect_module_overrides='%s'", moduleName);
		}
		
		// Cleared before the request, so only this search's hits remain.
		this._returnedSearchObjects.clear();
		
		OAParser con = this.getParser();
		if ( null != con )
		{
			// The query text is escaped, so "R&D" is sent as find="R&amp;D". The type is inserted
			// as given.
			String strReq = String.format("<Read type='%s' %s method='all' enable_custom='1' limit=\"%d\" find=\"%s\">%s</Read>",
					type, respectModules, numResults, escapeXml(query), returnClause);
			con.queueCustomRequest(strReq);
			con.DispatchRequestQueue(false);
		}
	}
	
	public void findObjectWithId(String type, String webid) throws OAParserException
	{
		String returnClause = getReturnClause(type);
		
		this._returnedSearchObjects.clear();
		
		OAParser con = this.getParser();
		if ( null != con )
		{
			// webid is inserted into the id element as given.
			String request = String.format("<Read type='%s' enable_custom='1' method='equal to'><%s><id>%s</id></%s>%s</Read>",
					type, type, webid, type, returnClause);
			con.queueCustomRequest(request);
			con.DispatchRequestQueue(false);
		}
	}
	
	public void findWithParent(String query, String type, String parentid, String moduleName, int limit) throws OAParserException
	{
		String returnClause = getReturnClause(type);
		String respectModules = "";
		
		this._returnedSearchObjects.clear();
		
		OAParser con = this.getParser();
		if ( null != con )
		{
			if ( (moduleName != null) && (moduleName.length() > 0) )
			{
				respectModules = String.format("respect_module_overrides='%s'", moduleName);
			}
			
			// When tasks are shared with all users, the parent is matched as a projectid element;
			// other cases use the parentid attribute.
			boolean getAll = AppSettings.getBoolFlag( "pm_enable_all_tasks_all_users" );
			String request;
			if ( getAll && "Projecttask".equals(type) )
			{
				// Locale.US keeps the limit digits in ASCII whatever the device locale.
				request = String.format(Locale.US,
						"<Read type=\"%s\" %s enable_custom=\"1\" method=\"equal to\" limit=\"%d\" query=\"%s\" with_project_only=\"1\"><Projecttask><projectid>%s</projectid></Projecttask>%s</Read>",
						type, respectModules, limit, escapeXml(query), parentid, returnClause);
			}
			else
			{
				request = String.format(Locale.US,
						"<Read type=\"%s\" %s enable_custom=\"1\" method=\"all\" limit=\"%d\" query=\"%s\" parentid=\"%s\" with_project_only=\"1\">%s</Read>",
						type, respectModules, limit, escapeXml(query), parentid, returnClause);
			}
			con.queueCustomRequest(request);
			con.DispatchRequestQueue(false);
		}
	}
	
	private void handleFullRefresh()
	{
		AppSettings conSettings = AppSettings.getInstance();
		
		// Blocks the UI unless the application already reports it blocked.
		if ( !OpenAirApplication.getInstance().get_statusUIBlocking() )
		{
			this.set_UIBlocking( true );
		}
		
		String old_FilterStamp = "";
		boolean old_CustomerWithProject = false;
		int old_company_id = 0;
		boolean old_te_enabled = conSettings.isTe_enabled();
		boolean old_ts_enabled = conSettings.isTs_enabled();
		UserDb nowUser;
		CompanyDb company;
		
		// On a differential run, the filter stamp, the show-project-only setting and the company
		// id are remembered, so changes can be detected after the new settings are read.
		if ( !this.isRefreshRequired() )
		{
			old_CustomerWithProject = AppSettings.getBoolFlag( "show_project_only" );
			nowUser = DbHelper.getInstance().getCurrentUser();
			company = DbHelper.getInstance().getCurrentCompany();
			if ( (nowUser != null) && (company != null) )
			{
				old_FilterStamp = nowUser.getFilterset_stamp();
				old_company_id = company.getWebid();
			}
		}
		else
		{
			// A full refresh blocks the UI for the whole run and makes this a first sync.
			this.sendErrorMessage( "Your update will take longer than usual, as all of the data needs to be updated.", Connector.oaInfo );
			this._isFullUIBlockingEnforce = true;
			this._initial = true;
		}
		
		// authenticate, then read the company, user and module settings
		if ( (!this._isSuccess || this.updateTime()) &&
				(!this._isSuccess || (this.updateUserCompany() && this.updateModuleData())) )
		{
			// Reached when updateTime, updateUserCompany and updateModuleData all succeed. Within
			// updateFull, _isSuccess is true on entry, so they run in that order until one fails.
			nowUser = DbHelper.getInstance().getCurrentUser();
			company = DbHelper.getInstance().getCurrentCompany();
			
			if ( (nowUser != null) && (company != null) )
			{
				String new_filterset_stamp = nowUser.getFilterset_stamp();
				boolean new_CustomerWithProject = AppSettings.getBoolFlag( "show_project_only" );
				int new_company_id = company.getWebid();
				boolean purgeTran = false;
				
				// A refresh requested in settings also purges transactional and custom field data
				// below.
				if ( this.refreshAll )
				{
					purgeTran = true;
				}
				
				// Turning the te or ta module on or off forces a full refresh.
				if ( (old_te_enabled != conSettings.isTe_enabled()) || (old_ts_enabled != conSettings.isTs_enabled()) )
				{
					this.refreshAll = true;
				}
				
				// A changed filter stamp or show-project-only setting forces a full refresh. This
				// is checked only on a differential run that has a previous stamp.
				if ( !this.isRefreshRequired() &&
						(!new_filterset_stamp.equals( old_FilterStamp ) || (old_CustomerWithProject != new_CustomerWithProject)) &&
						(old_FilterStamp != null) )
				{
					this.sendErrorMessage( "Your filtering settings have changed. Full update will take place which may take longer than usual.", Connector.oaInfo );
					this.refreshAll = true;
				}
				
				// Clears the stored last update time, so every following step reads full lists,
				// and saves the refresh-all setting flag.
				if ( this.refreshAll )
				{
					this._isFullUIBlockingEnforce = true;
					if ( _time != null )
					{
						_time.setLast_update( null );
						_time.save();
					}
					this.refreshAll = false;
					conSettings.set_enableSettingRefreshAll( true );
					conSettings.save();
				}
				
				// For example, a changed filter stamp clears terms and list data, while a refresh
				// requested in settings also clears transactional and custom field data.
				if ( (this.isRefreshRequired() && !this._initial) || purgeTran )
				{
					this._isFullUIBlockingEnforce = true;
					DbHelper.getInstance().clearTerm();
					DbHelper.getInstance().clearListData();
					if ( purgeTran )
					{
						DbHelper.getInstance().clearTranData();
						DbHelper.getInstance().clearCustomFieldData();
					}
				}
				
				// On a first sync the old company id stays 0, so terminology is read and saved.
				if ( new_company_id != old_company_id )
				{
					this._isFullUIBlockingEnforce = true;
					this.updateTerminology();
					AppSettings.saveTerminology();
				}
				
				// Reloads settings, so later steps see the values just read from the server.
				conSettings.load();
			}
			else
			{
				// Missing user or company rows fail the sync.
				this.handleSyncFailure();
			}
		}
	}
	
	private void set_UIBlocking(boolean blocking)
	{
		// Sets the application's status and this instance's flag used for dispatching.
		OpenAirApplication.getInstance().set_statusUIBlocking( blocking );
		this.set_isUIBlocking( blocking );
	}
	
	public static Date getLastUpdateTime()
	{
		// Each static getter reloads the time row into the static _time, which isRefreshRequired
		// and handleFullRefresh read afterwards.
		_time = DbHelper.getInstance().getlastUpdate();
		return (_time != null) ? _time.getLast_update() : null;
	}
	
	public static Date getFullSyncTime()
	{
		_time = DbHelper.getInstance().getlastUpdate();
		return (_time != null) ? _time.getFull_sync() : null;
	}
	
	public static Date getServerDateWithLocalTimeZoneOffset()
	{
		// Converted with the stored server time zone through DateTimeHelper; null when there is no
		// row or no update time.
		_time = DbHelper.getInstance().getlastUpdate();
		return ( (_time != null) && (_time.getLast_update() != null) )
				? DateTimeHelper.updateServerDateWithLocalTimeZone( _time.getLast_update(), _time.getTime_zone() ) : null;
	}
	
	public static Date getFullSyncTimeRespectingTimeZone()
	{
		_time = DbHelper.getInstance().getlastUpdate();
		return ( (_time != null) && (_time.getFull_sync() != null) )
				? DateTimeHelper.updateServerDateWithLocalTimeZone( _time.getFull_sync(), _time.getTime_zone() ) : null;
	}
	
	public boolean updateRecord( EntityDb entDb, CustomFieldHelper _customFieldHelper, HashMap<String, Boolean> includeFields, HashMap<String, Boolean> excludeFields ) throws OAParserException
	{
		boolean success = false;
		// Reset, so the outcome reflects only this write; handleError clears it on failure.
		this._isSuccess = true;

		Entity ent = Entity.EntityFactory( entDb );
		
		OAParser con = this.getParser();
		
		if ((null != con) && (null != ent) )
		{
			String entXml = ent.xml( _customFieldHelper, includeFields, excludeFields );
			
			con.initWriteRecord( ent.getClassName() );
			// Records with a positive web id are modified; others are added.
			con.queueWriteRequestWithActionAndAttributes( (entDb.getWebid() > 0) ? "Modify" : "Add" , "enable_custom = \"1\"", entXml );  
			con.DispatchRequestQueueWithDao ( this._isUIBlocking );
			
			// Success is read from _isSuccess, not from the dispatch return value.
			success = this._isSuccess;
			if( success )
			{
				// A successful write schedules a dashboard refresh.
				SyncService.runSyncTask( Connector.UpdateType.UPDATE_DASHBOARD );
			}
		}
		return success;
	}
	
	public boolean updateRecords( List<? extends EntityTranDb> entDbs, HashMap<String, Boolean> includeFields ) throws OAParserException
	{
		boolean success = false;
		this._isSuccess = true;
		
		OAParser con = this.getParser();
		if( null != con )
		{
			// All writes share one dispatch.
			for( EntityDb entDb: entDbs )
			{
				Entity ent = Entity.EntityFactory( entDb );
				con.initWriteRecord( ent.getClassName() );
				con.queueWriteRequestWithActionAndAttributes( (entDb.getWebid() > 0) ? "Modify" : "Add" , "enable_custom = \"1\"", ent.xml( null, includeFields, null ) );
			}
		
			con.DispatchRequestQueueWithDao ( this._isUIBlocking );
			success = this._isSuccess;
			if( success )
			{
				SyncService.runSyncTask( Connector.UpdateType.UPDATE_DASHBOARD );
			}
		}		
		return success;
	}

	public boolean deleteRecords( List<? extends EntityTranDb> entitiesToDelete ) throws OAParserException
	{
		// Reset, so the outcome reflects only this deletion.
		this._isSuccess = true;
		
		OAParser oaParser = this.getParser();
		if( null != oaParser )
		{
			HashMap<String, Boolean> fields = new HashMap<String, Boolean>();
			fields.put( "id", true );
			// Holds, per type, a comma-separated list of the ids queued for deletion. For tickets
			// 5 and 9 the entry becomes "5,9".
			HashMap<String, String> deletedTypeIds = new HashMap<String, String>();
			List<EntityTranDb> allEntitiesToDelete = new ArrayList<EntityTranDb>();
			
			//children are collected before their parents
			collectRecordsToDelete( entitiesToDelete, allEntitiesToDelete );
			//the delete requests are dispatched in batches
			List<EntityTranDb> limitSetOfEntitiesToDelete = new ArrayList<EntityTranDb>();
			for(EntityTranDb entityToDelete : allEntitiesToDelete )
			{
				// After a failure the remaining entities are still iterated but no longer queued.
				if( this._isSuccess )
				{
					Entity ent = Entity.EntityFactory( entityToDelete );
					
					String type = ent.getClassName();
					String deletedIds = deletedTypeIds.get( type );
					if( deletedIds == null ) deletedIds = "";
					else if( deletedIds.length() > 0 ) deletedIds += ",";
					deletedIds += ent.webid;
					deletedTypeIds.put( type, deletedIds );
					
					oaParser.initWriteRecord( ent.getClassName() );
					oaParser.queueWriteRequestWithActionAndAttributes( "Delete", "", ent.xml( null, fields, null ) );
					
					limitSetOfEntitiesToDelete.add( entityToDelete );
					// Batches of 100 are dispatched and cleared; the rest goes out after the loop.
					if( limitSetOfEntitiesToDelete.size() >= 100 )
					{
						dispatchDeleteRequestQueue( oaParser, limitSetOfEntitiesToDelete );
						limitSetOfEntitiesToDelete.clear();
					}
				}
			}
			if( limitSetOfEntitiesToDelete.size() > 0 )
			{
				dispatchDeleteRequestQueue( oaParser, limitSetOfEntitiesToDelete );
			}
			
			
			//if all deletes succeeded, clear the records marked as deleted
			if( this._isSuccess )
			{
				// Local records marked deleted are cleared only when every batch succeeded.
				DbHelper.getInstance().clearmarkedDeletedRecords( deletedTypeIds );
				SyncService.runSyncTask( Connector.UpdateType.UPDATE_DASHBOARD );
			}
		}
		return this._isSuccess;
	}
	
	/**
	 * Flattens the list of entities to delete, adding the children of each entity before the entity itself.
	 * @param entitiesToDelete the entities selected for deletion
	 * @param allEntitiesToDelete receives all entities that need to be deleted, including the children.
	 */
	public void collectRecordsToDelete( List<? extends EntityTranDb> entitiesToDelete, List<EntityTranDb> allEntitiesToDelete )
	{
		for( EntityTranDb entityToDelete : entitiesToDelete )
		{
			// Children are collected recursively before the entity itself, so an envelope with
			// tickets T1 and T2 becomes T1, T2, envelope.
			List<EntityTranDb> kids = (List<EntityTranDb>)entityToDelete.getChildren();
			if (kids != null && kids.size() > 0) {
				collectRecordsToDelete(
						kids,
						allEntitiesToDelete );
			}
			allEntitiesToDelete.add( entityToDelete );
		}
	}
	
	/**
	 * Dispatches the queued delete requests and deletes locally the entities the server deleted.
	 * @param oaParser parser with the delete requests queued
	 * @param entitiesToDelete the entities, in the order of the queued requests
	 * @return true if the request queue was dispatched successfully
	 */
	private boolean dispatchDeleteRequestQueue( OAParser oaParser, List<EntityTranDb> entitiesToDelete )
	{
		// The entity list must match the queued requests in order, since results are matched by
		// position.
		boolean success = oaParser.DispatchRequestQueueWithDao ( this._isUIBlocking );
		
		if( success )
		{
			int entIndex = 0;
			List<OAParser.ResultHolder> lastResults = oaParser.getLastResults();
			for( EntityDb entityToDelete : entitiesToDelete )
			{
				if( ( entityToDelete != null )&&
					( entIndex < lastResults.size() ) )
				{
					OAParser.ResultHolder result = lastResults.get( entIndex );
					// Only a result with status "0" deletes the local record. Null entities are
					// skipped but still advance the index.
					if( ( result != null ) && ( Integer.parseInt( result.status ) == 0 ) )
					{
						entityToDelete.delete();
					}
				}
				entIndex++;
			}
		}
		return success;
	}
	
	public void uploadAttachmentData(List<AttachmentDb> listAttachments, List<AttachmentDb> listDeletedAttachments, EntityTranDb parent) throws OAParserException
	{
		OAParser oaParser = this.getParser();
		if( null != oaParser)
		{
			// Uploads run without blocking the UI.
			this.set_UIBlocking( false );
			String attachmentTerm = "attachment";
			this.sendMessage( "Connecting to OpenAir server...",  Connector.oaInfo );
			
			// Deletions run first, so a deleted group head is replaced before new files join the
			// group.
			uploadDeletedAttachmentData(oaParser, listDeletedAttachments, parent);
			
			int count = 0;
			
			for(Iterator<AttachmentDb> i = listAttachments.iterator(); i.hasNext(); )
			{
				AttachmentDb at = i.next();
				
				count++;
				if ( this._isSuccess )
				{
					boolean updateParent = false;
					// Only attachments without a web id are uploaded; stored ones pass through
					// unchanged.
					if (at.getWebid() == 0)
					{
						// The new attachment
						if (parent.getAttachmentid() <= 0)
						{
							// Without an attachment group on the parent, the first uploaded file
							// becomes the group and the parent is updated after the upload; later
							// files join that group.
							updateParent = true;
						}
						else
						{
							// We have to assign the same attachment id from parent to all the attachments
							at.setAttachmentid(parent.getAttachmentid());
						}
						this.sendMessage( String.format("Uploading "+attachmentTerm+" %s of %s to OpenAir server...", count, listAttachments.size()),  Connector.oaInfo );
					
						Attachment ent = (Attachment) Entity.EntityFactory(at);
						
						oaParser.initWriteRecord(ent.getClassName());
						
						// A new attachment with no data stops the whole upload with an error.
						if (ent.getWebid() == 0 && (ent.getBase64_data() == null || ent.getBase64_data().length() == 0))
						{
							this.sendMessage("Error uploading " +attachmentTerm,  Connector.oaError );
							this._isSuccess = false;
							return;
						}

						oaParser.queueWriteRequestWithActionAndAttributes( (at.getWebid() > 0) ? "Modify" : "Add" , "", ent.xml(null, null, null) );
						oaParser.DispatchRequestQueueWithDao ( this._isUIBlocking );
						
						if (this._isSuccess)
						{
							OAParser.ResultHolder result = oaParser.getLastResult();
							if(at.getWebid() == 0 && (result == null || result.entity == null)) {
								this.sendMessage("Error uploading " +attachmentTerm,  Connector.oaError );
								return;
							}
							
							// The new web id from the server is saved, and the record is marked as
							// coming from the web.
							at.setWebid(result.entity.getWebid());
							at.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncFromWeb);
						    try
						    {
						  	  at.save();
						    }
						    catch (Exception e)
						    {
								e.printStackTrace();
							}
						}
						if (this._isSuccess && updateParent)
						{
							// Update the attachment id
							AttachmentDb parentAttachment = (AttachmentDb) DbHelper.getInstance().getRecordsWithWebId( AttachmentDb.class, at.getWebid() );
							parent.setAttachmentid(parentAttachment.getWebid());
							
							HashMap<String, Boolean> fields = new HashMap<String, Boolean>();
							fields.put("id", true);
							fields.put("attachmentid", true);

							// Tickets also send their envelope id with the modify.
							if(parent.getClassName().equals("TicketDb"))
							{
								fields.put("envelopeid", true);
							}
							
							this.updateRecord(parent, null, fields, null);
						}
					}
				}
			}
			this.sendMessage("All "+attachmentTerm+"s uploaded",  Connector.oaEnd );
		}
		else
		{
			this._isSuccess = false;
		}
	}
	
	private void uploadDeletedAttachmentData(OAParser con, List<AttachmentDb> listDeletedAttachments, EntityTranDb parent) throws OAParserException
	{
		for(Iterator<AttachmentDb> i = listDeletedAttachments.iterator(); i.hasNext(); )
		{
			AttachmentDb at = i.next();
			int webid = at.getWebid();
			// Only a deleted attachment that is the parent's group head needs regrouping.
			if ( this._isSuccess && (webid > 0) && (parent.getAttachmentid() == webid) ) {
				
				String parentId = AttachmentDb.constructParentId(parent);
				List<AttachmentDb> list = AttachmentDb.getAttachmentsList(parentId);
				int nCount = 0;
				int newWebid = 0;
				HashMap<String, Boolean>fields = new HashMap<String, Boolean>();
				fields.put("id", true);
				fields.put("attachmentid", true);
				for( Iterator<AttachmentDb> i_ = list.iterator(); i_.hasNext(); )
				{
					AttachmentDb rec = i_.next();
					
					// The first record in the parent's list, if it has a web id, becomes the new
					// head with attachmentid 0, and the others point to it. Web ids 21, 22, 23
					// give head 21.
					if (nCount == 0 && rec.getWebid() > 0) {
						newWebid = rec.getWebid();
					}
					
					if (rec.getWebid() == newWebid) {
						rec.setAttachmentid(0);
					}
					else {
						rec.setAttachmentid(newWebid);
					}
					nCount++;
					
					Entity ent = Entity.EntityFactory(rec);
					con.initWriteRecord(ent.getClassName());
					con.queueWriteRequestWithActionAndAttributes( "Modify", "", ent.xml( null, fields, null ) );
				}
				
				// One dispatch sends all the modifies. The parent then points at the new head, or
				// at 0 when the first record had no web id or the list was empty.
				if (nCount > 0) {
					con.DispatchRequestQueueWithDao ( this._isUIBlocking );
				}
				parent.setAttachmentid(newWebid);
				
				if(parent.getClassName().equals("TicketDb"))
				{
					fields.put("envelopeid", true);
				}

				// The parent is written only if the regrouping succeeded.
				if (this._isSuccess) {
					this.updateRecord(parent, null, fields, null);
				}
			}
		}
		
		// Now delete the attachments
		deleteRecords( listDeletedAttachments );
	}
	
	public SubmitResult submitRecord(EntityTranDb entity, FormDataSubmit submitdata, StringBuilder message) throws OAParserException
	{
		this._isSuccess = true;
		OAParser oaParser = this.getParser();
		SubmitResult result = SubmitResult.OK;
		if( null != oaParser)
		{
			Entity ent = Entity.EntityFactory( entity );
			
			// submit_warning is "1" when submitdata asks to submit despite warnings.
			String submit_attr = String.format(  "submit_warning = \"%s\"", (submitdata.isSubmitOnWarning()) ? "1" : "0" );
			
			oaParser.initWriteRecord( ent.getClassName() );
			// The email list and the notes are escaped before going into the Approval element that
			// is appended to the entity XML.
			String approval = String.format("%s%s%s%s%s","<Approval><cc>",escapeXml(submitdata.getSubmitEmails()),"</cc><notes>",escapeXml(submitdata.getSubmitNotes()),"</notes></Approval>");
			
			HashMap<String, Boolean> fields = new HashMap<String, Boolean>();
			fields.put("id", true);
			
			ent.setCustomXMLOnTail(approval);
			
			oaParser.queueWriteRequestWithActionAndAttributes( submitdata.getActionString(), submit_attr, ent.xml(null, fields, null));
			this._isSuccess = oaParser.DispatchRequestQueueWithDao ( this._isUIBlocking );
			
			//check if status is set to 401
			if( (!(this._isSuccess) ) && (oaParser.getLastResult()!=null) )
			{
				// A failed dispatch with status 401 counts as failure; status LOOKUP_ERROR means
				// the record no longer exists on the server.
				if(Integer.parseInt(oaParser.getLastResult().status) == 401)
				{
					result = SubmitResult.OPERATION_FAILED;
				}
				else if(Integer.parseInt(oaParser.getLastResult().status) == OAParser.LOOKUP_ERROR)
				{
					result = SubmitResult.OPERATION_ID_NOT_FOUND;
					message.append( "This record has been already deleted." );
				}
			}
			
			// The last result is checked again. Its status can replace the result set above, and
			// its errors, warnings or log text are appended to message.
			OAParser.ResultHolder res = oaParser.getLastResult();
			if(res!=null)
			{
				EntityTran tran = (EntityTran)res.entity; 
				if(Integer.parseInt(res.status) == OAParser.SUBMIT_ERRORS)
				{
					if(tran!=null)
						message.append(tran.getErrors());
					
					result = SubmitResult.OPERATION_FAILED;
				}
				else if(Integer.parseInt(res.status) == OAParser.SUBMIT_WARNINGS)
				{
					if(tran!=null)
						message.append(tran.getWarnings());
					
					result = SubmitResult.OPERATION_FAILED;
				}
				else if(Integer.parseInt(res.status) == OAParser.SUBMIT_INVALID_STATE)
				{
					// An invalid state gets an action-specific message and a dashboard refresh.
					result = SubmitResult.OPERATION_ILLEGAL_STATE;
					switch (submitdata.getAction())
					{
						case oaSubmit:
							message.append( "This record cannot be submited." +
									" Please check the current status of this record." );
							break;
						case oaApprove:
							message.append( "This record cannot be approved." +
									" Please check the current status of this record." );
							break;
						case oaReject:
							message.append( "This record cannot be rejected." +
									" Please check the current status of this record." );
							break;
						default:
							message.append( "This record cannot be processed." +
									" Please check the current status of this record." );
							break;
					}
					SyncService.runSyncTask( Connector.UpdateType.UPDATE_DASHBOARD );
				}
				else
				{
					// Any other status keeps the result from above and appends the server log.
					if(tran!=null)
					{
					    message.append(tran.getLog());
					}
					SyncService.runSyncTask( Connector.UpdateType.UPDATE_DASHBOARD );
				}
			}
		}
		return result;
	}
	
	public enum SubmitResult
	{
		OK,
		OPERATION_FAILED,
		OPERATION_ILLEGAL_STATE,
		OPERATION_ID_NOT_FOUND
	}
	
	
	// ---------------------------------------------------------------------
	// Block the Main Form before enssure updating
	// --------------------------------------------------------------------
	
	public boolean is_isUIBlocking()
	{
		return this._isUIBlocking;
	}

	public void set_isUIBlocking(boolean _isUIBlocking)
	{
		this._isUIBlocking = _isUIBlocking;
	}
	
	// ----------------------------------------------------------------------------
	// Current Message
	// ---------------------------------------------------------------------------
	
	public String getCurrentMessage()
	{
		// Synchronized on this instance, like setCurrentMessage.
		synchronized(this)
		{
			return this._currentMessage;
		}
	}
	
	public void setCurrentMessage(String msg)
	{
		synchronized(this)
		{
			this._currentMessage = msg;
		}
	}
	
	// ----------------------------------------------------------------------------
	// Update LastKnownServerTime before updating CurrencyRate
	// ---------------------------------------------------------------------------
	
	public boolean updateLastKnownServerTime()
	{
		
		OAParser oaParser = this.getParser();
		boolean result = false;
		if(null != oaParser)
		{
			// The Time item reaches itemParsed, which writes it as the last known server time;
			// updateCurrencyRates relies on this through a fresh instance.
			oaParser.queueCustomRequest( "<Time/>" );
			result = oaParser.DispatchRequestQueue( false );
		}
		return result;
	}
	
	private void handleSyncFailure() 
	{
		// Marks the run failed and shows a failure message.
		this._isSuccess = false;
		
		this.sendMessage("Synchronization has failed.",Connector.oaError);
	}
	
	private void updateListOfTimeSheets(int status){
		updateListOfEntities(TimesheetDb.class, status);
	}

	private void updateListOfEnvelopes(int status){
		updateListOfEntities(EnvelopeDb.class, status);
	}
	
	private void updateListOfEntities(Class entityClass, int status)
	{
		
		// Without a compact list, the empty list makes every stored record of the status count as
		// missing.
		List<Integer> web_ids = new ArrayList<Integer>();

		if(_compact != null)
			web_ids = _compact.getResponseListAsIntegers();

		try {
		if(entityClass == TimesheetDb.class 	)
		{
			List<TimesheetDb> TimesheetsList = DbHelper.getInstance().getTimesheets(status);
			for(TimesheetDb ts : TimesheetsList)
			{
				if(!web_ids.contains(ts.getWebid()))
				{
					// Stored waiting records that are no longer listed are deleted locally;
					// records of other statuses are fetched again one by one. For example, if ids
					// 5 and 8 are listed and the stored waiting timesheets are 5 and 6, then 6 is
					// deleted.
					if(status == 32){
						ts.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
						ts.delete();
					}
					else
					{
						this.retrieveRecord( "Timesheet", ts.getWebid(), true );
					}
				}
			}
			}
		else if(entityClass == EnvelopeDb.class 	)
			{
			List<EnvelopeDb> EnvelopesList = DbHelper.getInstance().getEnvelopes(status);
			for(EnvelopeDb enve : EnvelopesList)
			{
				if(!web_ids.contains(enve.getWebid()))
				{
					if(status == 32){
						enve.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
						enve.delete();
					}
					else
					{
						this.retrieveRecord( "Envelope", enve.getWebid(), true );
					}
				}
			}
		}
		}
		catch (Exception e)
		{
			// Any failure is only logged.
			Log.d("", "updateListOfEntities failed.");
		}
		
	}

	/**
	 * Argument for the list update types of runUpdate. The number is a web id or a status mask;
	 * the optional string is not read by runUpdate.
	 */
	public static class UpdateRequestData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public UpdateRequestData(int number)
		{
			this._number = number;
		}
		
		public UpdateRequestData(int number, String string)
		{
			this._number = number;
			this._string = string;
		}
		
		/**
		 * @return _number
		 */
		public int getNumber()
		{
			return _number;
		}

		/**
		 * @return _string
		 */
		public String getString()
		{
			return _string;
		}

		/**
		 * Package-private and set only by the constructors.
		 */
		int _number;
		String _string;
	}
}
