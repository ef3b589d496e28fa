/*
 * Edits the extra fields of a submit, approve or reject action (emails, notes and an on-warning
 * toggle) for a transaction passed in the intent, then sends that action. Intent extras give the
 * form, a status filter and the action, which initData wraps into a FormDataSubmit that the list
 * adapter edits. Menu choices call saveRecord with their action. processRecord lets the form
 * confirm the network result, and notifyOfThreadComplete then toasts any message on the UI thread
 * and opens the parent list. A non-blocking StatusDisplayHandler shows progress, and this activity
 * is also its error callback.
 */
package com.brivania.java.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataSubmit;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.expense.EnvelopeListActivity;
import com.brivania.java.android.ui.timesheet.TimesheetListActivity;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.util.HashMap;
import java.util.Vector;

public class SubmitViewActivity extends OpenAirListEditActivity implements AdapterView.OnItemClickListener,  StatusDisplayHandler.AlertDialogErrorHandler
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After a login or SSO screen returns OK, the action is resent, always as oaSubmit, even
		// if approve or reject was chosen.
		if (requestCode == OpenAirApplication.REQ_CODE_LOGIN || requestCode == OpenAirApplication.REQ_CODE_SSO_WEBVIEW){
			if (resultCode == RESULT_OK){
				saveRecord(OAParser.oaAction.oaSubmit);
			}
		}else{
			if (resultCode == RESULT_OK){
				// Any other OK result only redraws the list.
				_edp.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set first, because the handler built below looks up its progress
		// views by id.
		setContentView(R.layout.edit_list_button_header);
		
		// Get the intent that started this activity
		Intent intent = getIntent();
		initData(intent);
		
		initUIComponents();

		// Non-blocking, so progress shows in the inline bar; this activity serves as both holder
		// and error callback.
		StatusDisplayHandler sdh = new StatusDisplayHandler(this, this, false);
		sdh.setAlertDialogErrorHandler(this);
		setStatusDisplayHandler(sdh);

		// The adapter reads _formData in its constructor, so initData has to run before this line.
		_edp = new SubmitViewAdapter(this, OpenAirListEditActivity.MAIN_SECTION);
		setListAdapter(_edp);

		refresh();
	}

	/**
	 * Reads the extras "formData", "status" and "action"; with no extras the form data stays null,
	 * and the submit, approve and reject checks then return false.
	 */
	protected void initData(Intent intent){
		FormData transFormData = null;
		FormDataSubmit formData = null;

		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			transFormData = (FormData) bundle.getSerializable("formData");

			_transFormData = transFormData;
			_status = bundle.getInt("status");
			OAParser.oaAction action = (OAParser.oaAction) bundle.getSerializable("action");
			
			// The status both filters this screen and is passed back to the parent list in
			// startParentActivity.
			setFilterStatus(_status);

			formData = FormDataSubmit.createSubmitFormData(transFormData, action);
		}
		setFormData(formData);
	}

	@Override
	public void initUIComponents(){
		super.initUIComponents();
		ListView objLstView = getListView();
		if (objLstView != null){
			objLstView.setDivider(null);
			objLstView.setDividerHeight(0);
			objLstView.setOnItemClickListener(this);
		}
	}

	@Override
	protected boolean onMenuSubmit(){
		return saveRecord(OAParser.oaAction.oaSubmit);
	}
	
	@Override
	protected boolean onMenuApprove(){
		return saveRecord(OAParser.oaAction.oaApprove);
	}
	
	@Override
	protected boolean onMenuReject(){
		return saveRecord(OAParser.oaAction.oaReject);
	}
	
	public class SubmitViewAdapter extends OAListEditAdapter{
		public SubmitViewAdapter(Context context, int index){
			super(context, index, null, SubmitViewActivity.this._formData, SubmitViewActivity.this._customFieldHelper);
		}
		
		@Override
		protected void PopulateFieldViews()
		{
			// Three rows keyed by FormDataSubmit field ids: two text editors and one toggle.
			_fieldIDs = new Vector<Integer>();
			_fieldIDs.add(FormDataSubmit.FIELD_SUBMIT_EMAILS);
			_fieldIDs.add(FormDataSubmit.FIELD_SUBMIT_NOTES);
			_fieldIDs.add(FormDataSubmit.FIELD_SUBMIT_ON_WARNING);
	
			_fieldViewTypeMap = new HashMap<Integer, Integer>();
			_fieldViewTypeMap.put(FormDataSubmit.FIELD_SUBMIT_EMAILS, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_EDIT_VIEW);
			_fieldViewTypeMap.put(FormDataSubmit.FIELD_SUBMIT_NOTES, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_EDIT_VIEW);
			_fieldViewTypeMap.put(FormDataSubmit.FIELD_SUBMIT_ON_WARNING, OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
		}
	}
	
	SubmitViewAdapter _edp = null;
	private int _status = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		//do nothing
	}
	
	@Override
	protected boolean isContentSubmitable()
	{
		// Every action check returns false while no form data is set.
		return (_formData == null ? false : _formData.isContentSubmitable());
	}
	
	@Override
	protected boolean isContentApprovable()
	{
		return (_formData == null ? false : _formData.isContentApprovable());
	}
	
	@Override
	protected boolean isContentRejectable()
	{
		return (_formData == null ? false : _formData.isContentRejectable());
	}

	@Override
	public boolean isContentEditable()
	{
		return true;
	}

	@Override
	public boolean isContentAcceptable()
	{
		return false;
	}

	protected FormData _transFormData;
	@Override
	public String getListLabel()
	{
		String label = "";
		
		if (_transFormData != null){
			label += _transFormData.getDisplayName();
		}
		return label;
	}
	
	protected StringBuilder _message;
	
	@Override
	protected void processRecord(Object result) throws OAParserException
	{
		super.processRecord(result);
		
		// The superclass result is only provisional: when it reports success, the form's
		// processForm for the current operation decides the final value, and a missing form leaves
		// it false.
		if (_networkUpdateSuccess){
			_networkUpdateSuccess = false;
			
			if (_formData != null){
				_networkUpdateSuccess = _formData.processForm(_networkOperation);
			}
		}
	}
	
	@Override
	public void notifyOfThreadComplete(final OpenAirListActivity.NotifyingThread thread)
	{
		// Cleared on the calling thread before the UI work is posted.
		_networkUpdateProgress = false;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				String toastMessage = "";
	
				// Only a successful submit, approve or reject leaves this screen; other operations
				// and failures stay here.
				if (_networkUpdateSuccess){
					switch (_networkOperation){
						case oaApprove:
						case oaReject:
						case oaSubmit:
							// A null or empty _message means no toast.
							if (_message != null){
								toastMessage = _message.toString();
							}
							startParentActivity();
							break;
						default:
							break;
					}
					
					if (toastMessage.length() > 0){
						StatusDisplayHandler.DisplayToast(toastMessage, Toast.LENGTH_SHORT);
					}
				}
				
				// The reset and the sync-ended notice happen on every completion, whether or not
				// it succeeded.
				_networkOperation = OAParser.oaAction.oaUndefined;
				NotificationCenter.notifySyncEnded();
			}
		});
	}
	
	/**
	 * Opens the list that matches the record type with the saved status filter; for any other type
	 * it just finishes.
	 */
	public void startParentActivity(){
		EntityTranDb mainrecord = _formData.getMainRecord();
		if (mainrecord instanceof EnvelopeDb){
			Intent envelopeIntent = new Intent(getApplicationContext(), EnvelopeListActivity.class);
			envelopeIntent.putExtra("status", _status);
			startActivity(envelopeIntent);
		}else if (mainrecord instanceof TimesheetDb){
			Intent timesheetIntent = new Intent(getApplicationContext(), TimesheetListActivity.class);
			timesheetIntent.putExtra("status", _status);
			startActivity(timesheetIntent);
		}else
		{
			finish(); //go back
		}
	}
	
	@Override
	public void onDialogResult(int iAction, int iDialogId, DialogResult dr) {
	
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		_backPressed = true;
	}
	
	@Override
	public void refresh(){
		super.refresh();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	public void run()
	{
			// Runs a full update on the calling thread; any exception is caught and not passed on.
			Connector con = new Connector();
			try
			{
				con.updateFull();
			}
			catch (Exception e) { }
	}
	
	@Override
	public boolean validate()
	{
		// An invalid form refreshes the list before false is returned.
		boolean bValid = ((FormDataSubmit)_formData).validateForSubmit();
		if (!bValid){
			refresh();
		}
		return bValid;
	}
	
	@Override
	public void onClick(Context context, DialogInterface dialog, int id)
	{
		// Error-dialog callback: closes this screen and opens the parent list chosen by
		// startParentActivity.
		finish();
		startParentActivity();
	}
}
