/*
 * Turns queued Message objects into sync-status feedback for one activity: an inline progress bar
 * and sync icon, a status text view, a modal ProgressDialog in blocking mode, error dialogs and
 * custom toasts. Worker code builds messages with the static get*Message factories or the send*
 * helpers, which store text under "message" and an error type under "messageType". handleMessage
 * then runs on the Looper of the thread that built the handler and branches on msg.what. An end
 * message dismisses the progress dialog, restores the idle controls and calls refresh() on the
 * holder's activity when that activity implements Refreshable. deinit tears the dialogs down when
 * the screen goes away.
 */
package com.brivania.java.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.R;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.OpenAir;

public class StatusDisplayHandler extends Handler
{
	/**
	 * Callback run when the user presses OK on a status error dialog or Cancel on an update error
	 * dialog, before that dialog closes; the context passed is the handler's activity.
	 */
	public interface AlertDialogErrorHandler{
		void onClick(Context context, DialogInterface dialog, int id);
	}
	
	
	/**
	 * Values for Message.what; any value not matched in handleMessage, including
	 * oaProgressMessage, falls through to the progress branch.
	 */
	public static final int oaEndUpdate = 0;
	public static final int oaProgressMessage = 1;
	public static final int oaNoInternetToast = 2 ;
	public static final int oaStatusToast = 3 ;
	public static final int oaUpdateToast = 4 ;
	
	/**
	 * Used only in blocking mode, and reset to null whenever it is dismissed so the next progress
	 * message knows to create a new one.
	 */
	private ProgressDialog _pd = null;
	public AlertDialog _alertDialog = null;
	private Activity _activity = null;
	
	private StatusDisplayHolder _refreshable = null;
	
	private TextView _txtUpdateDescription = null;
	private ImageView _syncTrigger = null;
	private ProgressBar _progressBar = null;
	/**
	 * Set when an error dialog is shown, and cleared by every handled message other than an end
	 * message.
	 */
	protected boolean _error = false;
	/**
	 * True sends progress text to a modal ProgressDialog; false keeps it in the inline progress
	 * bar and status text.
	 */
	protected boolean _UIBlocking = false;
	private AlertDialogErrorHandler _alertDialogErrorHandler = null; 
	
	/**
	 * Handler() binds to the Looper of the calling thread, so build this on the UI thread after
	 * setContentView, because initUpdateControls looks up views by id at once.
	 */
	public StatusDisplayHandler(Activity activity, StatusDisplayHolder refreshable) {
		super();
		_activity = activity;
		_refreshable = refreshable;
		initUpdateControls();
	}

	/**
	 * Blocking mode is set before initUpdateControls runs, so the controls start in a consistent
	 * idle state.
	 */
	public StatusDisplayHandler(Activity activity, StatusDisplayHolder refreshable, boolean blockingUI) {
		super();
		_activity = activity;
		_refreshable = refreshable;
		_UIBlocking = blockingUI;
		initUpdateControls();
	}
	
	public void setAlertDialogErrorHandler(AlertDialogErrorHandler alertDialogErrorHandler){
		_alertDialogErrorHandler = alertDialogErrorHandler;
	}

	public boolean is_UIBlocking() {
		return _UIBlocking;
	}

	public void set_UIBlocking(boolean _UIBlocking) {
		this._UIBlocking = _UIBlocking;
	}

	/**
	 * Each view is looked up only while still null, so a bar given through set_progressBar is
	 * kept. Ids missing from the layout leave null fields, and every later use checks for null. It
	 * ends in the idle state: bar hidden, sync icon shown.
	 */
	private void initUpdateControls(){
		if (_activity != null){
			if (_txtUpdateDescription == null){
		  		_txtUpdateDescription = (TextView) _activity.findViewById(R.id.updateDescription);
		  	}
		  	if (_syncTrigger == null){
		  		_syncTrigger = (ImageView) _activity.findViewById(R.id.syncTrigger);
		  	}
		  	if (_progressBar == null){
		  		_progressBar = (ProgressBar) _activity.findViewById(R.id.progressSync);
		  	}
		  	
		  	updateEndSyncMode();
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Defaults to empty, so a message with no bundle or no "message" entry is treated as empty
		// text.
		String message = "";
		
		if (msg != null){
			Bundle bundle = msg.getData();
			if (bundle != null)
			{
				Object o = bundle.get("message");
				if (o != null)
				{
					message = o.toString();
				}
			}
		}
	
		// Empty text is ignored for every kind except end and no-internet, which carry none. This
		// guard also stops recursion: a status message "Saved" calls updateStartSyncMode(""),
		// which posts an empty progress message that lands here and is skipped.
		if (!(message.length() == 0 && msg.what != oaEndUpdate && msg.what != oaNoInternetToast))
		{
			
			if (msg.what != oaEndUpdate){
				_error = false;
				// In non-blocking mode any handled non-end message switches the inline controls to
				// busy; the branches that finish a sync switch them back.
				if (!_UIBlocking){
					updateStartSyncMode("");
				}
			}
			
			if (msg.what == oaEndUpdate){
				//End of thread processing: dismiss the dialog box
				if (_pd != null && _pd.isShowing())
				{
					_pd.dismiss();
				}
				// Cleared even when it was not showing, so a later progress message creates a
				// fresh dialog.
				_pd = null;
				updateEndSyncMode();
				//Perform any refresh used by the activity
				if (_refreshable != null){
					// The refresh goes through the holder's activity, and happens only when that
					// activity implements Refreshable.
					Activity iActivity = _refreshable.getStatusDisplayHolderActivity();
					if (iActivity != null && iActivity instanceof Refreshable){
						Refreshable iRefreshable = (Refreshable) iActivity;
						iRefreshable.refresh();
					}
				}
			}else if (msg.what == oaNoInternetToast){
				if (_pd != null && _pd.isShowing())
				{
					_pd.dismiss();
				}
				_pd = null;
				updateEndSyncMode();
				_pd = null;
				// This static toast uses OpenAir's current activity, not _activity.
				DisplayToast("No Internet connection!",  Toast.LENGTH_LONG);
			}else if (msg.what == oaStatusToast)
			{
				// Only Connector.oaError gets a dialog, and only when an activity exists to own
				// it. Any other type, including a missing one (getInt returns 0), shows a toast.
				int type = msg.getData().getInt("messageType");
				if (type == Connector.oaError && _activity != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					builder.setMessage(msg.getData().get("message").toString())
							.setCancelable(false)
							.setTitle("Error")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
											if (_alertDialogErrorHandler != null)
												_alertDialogErrorHandler.onClick(_activity, dialog, id);
											
											// The cast is needed because DialogInterface has no
											// isShowing().
											if (dialog != null
													&& ((Dialog) dialog)
															.isShowing())
												dialog.dismiss();
										}
									});
					if (builder != null){
						_alertDialog = builder.create();
						
						// The dialog is skipped while the activity is finishing, since its window
						// is going away.
						if (_alertDialog != null && !_activity.isFinishing()){
							_alertDialog.show();
						}
					}
					
					if (_txtUpdateDescription != null){
						_error = true;
						_txtUpdateDescription.setText("Error occured");
				  	}
				  	
					// Even on error, the inline controls return to idle.
					updateEndSyncMode();
				}
				else
				{
					DisplayToast(msg.getData().get("message").toString(), Toast.LENGTH_LONG);
				}
			}else if (msg.what == oaUpdateToast){
				int type = msg.getData().getInt("messageType");
				if (type == Connector.oaError && _activity != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					builder.setMessage(msg.getData().get("message").toString())
							.setCancelable(false)
							.setTitle("Error")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("Go to Google Play",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
											
											// Tries the market: scheme first; if no installed app
											// handles it, ActivityNotFoundException falls back to
											// the Play Store web page for the same package.
											String appPackageName = _activity.getPackageName();
											try {
												_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
											} catch (ActivityNotFoundException anfe) {
												_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
											}
											
											if (dialog != null
													&& ((Dialog) dialog)
															.isShowing())
												dialog.dismiss();
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
							           	// Cancel notifies the error handler too, and then cancel()
							           	// closes the dialog.
							           	public void onClick(DialogInterface dialog, int id){
							        	   if (_alertDialogErrorHandler != null)
												_alertDialogErrorHandler.onClick(_activity, dialog, id);
							        	   dialog.cancel();
							           }
							       });
					
					_alertDialog = builder.create();
					if (_alertDialog != null && !_activity.isFinishing()){
						_alertDialog.show();
					}
					
					if (_txtUpdateDescription != null){
						_error = true;
						_txtUpdateDescription.setText("Error occured");
				  	}
				  	updateEndSyncMode();
				}
				else
				{
					DisplayToast(msg.getData().get("message").toString(), Toast.LENGTH_LONG);
				}
				
			}
			//MUST BE A PROGRESS MESSAGE
			else
			{
				//Block UI
				if (_UIBlocking){
					// The first progress text creates an indeterminate, non-cancelable dialog, and
					// later texts only replace its message. No dialog is made while the activity
					// is finishing, so _pd stays null and the next message tries again.
					if (_pd == null && _activity != null)
					{
						if (!_activity.isFinishing()){
							_pd = ProgressDialog.show(_activity, "Syncing...",	message, true, false);
						}
					}
					else 
					{
						_pd.setMessage(message);
					}
				}
			}
			
			// Non-blocking mode never keeps a dialog: one left by set_pd or by switching modes
			// with set_UIBlocking is dismissed here.
			if (!_UIBlocking && _pd != null){
				if (_pd.isShowing())
				{
					_pd.dismiss();
				}
				_pd = null;
			}
		} // end of check for message length

		//Update sync status UI component in activity
		if (_txtUpdateDescription != null)
	  	{
			// Runs for every message, whether ignored or handled; any non-empty text becomes the
			// status line, and empty text leaves it as it was.
			if (message.length() > 0)
				_txtUpdateDescription.setText(message);
	  	}
	}
	
	
	/**
	 * Idle state: the bar is INVISIBLE, so it keeps its layout space, and the sync icon is
	 * visible.
	 */
	private void updateEndSyncMode(){
		if (_progressBar != null){
			_progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		if (_syncTrigger != null){
			_syncTrigger.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posts the text as a progress message before switching the controls to busy; empty text is
	 * dropped by handleMessage's guard.
	 */
	private void updateStartSyncMode(String message){
		sendMessage(message);
		
		if (_progressBar != null){
			_progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		if (_syncTrigger != null){
			_syncTrigger.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Sets the controls directly from a known state; the text view is set here at once, even
	 * though a syncing call also queues the same text.
	 */
	public void setInitialStatus(boolean syncing, String message){
		if (syncing){
			updateStartSyncMode(message);
		}else{
			updateEndSyncMode();
		}
		
		if (_txtUpdateDescription != null){
			_txtUpdateDescription.setText(message);
		}
	}
	

	
	/**
	 * Message.obtain reuses pooled messages; the bundle keys match what handleMessage reads.
	 */
	public static Message getProgressMessage(String message){
		Message msg = Message.obtain();
		msg.what =  oaProgressMessage;
		Bundle b = new Bundle();
		b.putString("message", message);
		msg.setData(b);
		return msg;
	}
	
	/**
	 * errorType is stored under "messageType"; passing Connector.oaError asks for a dialog instead
	 * of a toast.
	 */
	public static Message getStatusMessage(String message, int errorType){
		Message msg = Message.obtain();
		msg.what =  oaStatusToast;
		Bundle b = new Bundle();
		b.putString("message", message);
		b.putInt("messageType", errorType);
		msg.setData(b);
		return msg;
	}
	
	/**
	 * Same layout as a status message, but an error shows the dialog that links to this app's
	 * store page.
	 */
	public static Message getUpdateMessage(String message, int errorType){
		Message msg = Message.obtain();
		msg.what =  oaUpdateToast;
		Bundle b = new Bundle();
		b.putString("message", message);
		b.putInt("messageType", errorType);
		msg.setData(b);
		return msg;
	}
	
	/**
	 * Static, so it needs no handler; it does nothing when OpenAir has no current activity. The
	 * custom layout sits at the bottom, raised 120 pixels.
	 */
	public static void DisplayToast(String message, int toastDuration){
		Activity activity = OpenAir.getInstance();
		if (activity != null){
			LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.openair_toast,
				                          (ViewGroup) activity.findViewById(R.id.toast_layout_root));
		
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(message);
			
			Toast toast = new Toast(activity);
			toast.setView(layout);
			
			toast.setGravity(Gravity.BOTTOM, 0, 120);
			toast.setDuration(toastDuration);
			toast.show();
		}
	}
	
	/**
	 * Overloads Handler.sendMessage(Message) and queues onto the handler's thread, so worker
	 * threads may call it.
	 */
	public void sendMessage(String message){
		Message msg = getProgressMessage(message);
		sendMessage(msg);
	}
	
	public void sendStatusMessage(String message, int errorType){
		Message msg = getStatusMessage(message,errorType);
		sendMessage(msg);
	}
	
	public void sendUpdateMessage(String message, int errorType){
		Message msg = getUpdateMessage(message,errorType);
		sendMessage(msg);
	}

	public Activity getActivity(){
		return _activity;
	}
	
	public boolean get_UIBlocking() {
		return _UIBlocking;
	}
	public ProgressDialog get_pd() {
		return _pd;
	}
	public void set_pd(ProgressDialog _pd) {
		this._pd = _pd;
	}

	public ProgressBar get_progressBar() {
		return _progressBar;
	}

	public void set_progressBar(ProgressBar _progressBar) {
		this._progressBar = _progressBar;
	}
	
	/**
	 * Locks on this handler, dismisses both dialogs and hides the bar with GONE so it no longer
	 * takes layout space; the sync icon and status text stay as they are.
	 */
	public void deinit(){
		
		synchronized (this) {
			if (_pd != null){
				if(_pd.isShowing())
					_pd.dismiss();
				_pd = null;
			}
			if (_progressBar != null){
				_progressBar.setVisibility(ProgressBar.GONE);
			}
			if (_alertDialog != null){
				if(_alertDialog.isShowing())
					_alertDialog.dismiss();
				_alertDialog = null;
			}
		}

	}
}
