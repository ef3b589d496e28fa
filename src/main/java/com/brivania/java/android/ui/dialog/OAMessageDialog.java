/*
 * Shows a titled, scrollable text message built from constructor arguments. Accept reports
 * BUTTON_POSITIVE and cancel reports 0, each with the dialog type and a null result, and then the
 * dialog dismisses at once.
 */
package com.brivania.java.android.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.brivania.java.android.R;

public class OAMessageDialog extends CustomDialog
{
	
	protected String _message;
	protected TextView _messageView;

	public OAMessageDialog(Activity activity, CustomDialog.CustomDialogInterface dialogListener, int type, String message, String title) {
		super(activity, dialogListener);
		// Type and title are stored before onCreate, so they are ready when the views are set up.
		setDialogType(type);
		setTitle(title);
		setDialogMessage(message);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog);
		initUIComponents();		
	}
	
	protected void initUIComponents(){
		super.initUIComponents();
		_messageView = (TextView) findViewById(R.id.dialog_message);
		_messageView.setText(_message);
		// Lets message text longer than the view scroll inside it.
		_messageView.setMovementMethod(new ScrollingMovementMethod());
	}
	public void setDialogMessage(String message) {
		_message = message;
	}
	protected void onAccept(){
		_dialogListener.onDialogResult(DialogInterface.BUTTON_POSITIVE, _type, null);
		this.dismiss();
	}

	protected void onCancel(){
		// Cancel reports 0 rather than a DialogInterface button constant, so listeners must check
		// for that value.
		_dialogListener.onDialogResult(0, _type, null);
		this.dismiss();
	}


}
