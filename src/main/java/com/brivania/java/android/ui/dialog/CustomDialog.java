/*
 * Base for the app's dialogs. A subclass sets its layout with setContentView and then calls
 * initUIComponents, which finds the footer accept and cancel buttons and the header title by id,
 * applies the stored title, accept text and cancel visibility, and routes both button clicks
 * through onClick to onAccept or onCancel. Setters may run before or after that wiring: values are
 * kept in fields and pushed to the views once those exist.
 */
package com.brivania.java.android.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.editingrec.EditingViewRec;

// Dialog base class giving a standard header (title) and footer (accept/cancel buttons) structure.
public abstract class CustomDialog extends AppCompatDialog implements
	View.OnClickListener
{
	protected Context _context = null;
	protected TextView _cancelButton = null;
	protected TextView _acceptButton = null;
	protected LayoutInflater _inflater = null;

	/**
	 * Listener handed to the constructor; this base class only stores it, so delivering a result
	 * is left to subclasses.
	 */
	CustomDialogInterface _dialogListener;
	protected String _acceptText = "Ok"; // default
	protected TextView _titleView = null;
	protected String _titleText = "Edit"; //default
	/**
	 * Read only inside initUIComponents, so disableCancelButton must be called before the subclass
	 * wires its views (before show triggers onCreate) for the button to be hidden.
	 */
	protected boolean	cancelButtonVisible = true;
	/**
	 * Caller-chosen tag, set by DialogFactory to the edited field's type or a given dialog type,
	 * so one listener can tell which dialog answered.
	 */
	protected int _type;

	public CustomDialog(Context context,
											   CustomDialogInterface dialogListener) {
		super(context, R.style.EditDialogTheme);
		
		_dialogListener = dialogListener;
		_context = context;
		_inflater = LayoutInflater.from(_context);
		
	}

	/**
	 * Hook that CustomListDialog's refreshData calls on the UI thread once background loading
	 * ends; empty here.
	 */
	protected void updateEnded(EditingViewRec result)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void initUIComponents() {
		// Setup the button event listeners.. note: assumes derived classes
		// set the correct layout

		View footerView = findViewById(R.id.dialog_footer);

		// If the layout has no footer, both buttons stay null and the later steps skip them.
		if (null != footerView) {
			_acceptButton = (Button) footerView.findViewById(R.id.acceptButton);
			_cancelButton = (Button) footerView.findViewById(R.id.cancelButton);
		}

		if (null != _acceptButton) {
			_acceptButton.setOnClickListener(this);
			_acceptButton.setText(_acceptText);
		}

		if (_cancelButton != null)
		{
			// A hidden cancel button gets no listener, so button clicks can then come only from
			// accept.
			if (cancelButtonVisible == false)
				_cancelButton.setVisibility(View.GONE);
			else
				_cancelButton.setOnClickListener(this);
		}

		View headerView = findViewById(R.id.dialog_header);
		if (null != headerView) {
			_titleView = (TextView) headerView.findViewById(R.id.dialog_title);
			if (_titleView != null) {
				_titleView.setText(_titleText);
			}
		}
	}

	public void onClick(View v) {
		// Both buttons share this listener; clicks are told apart by view id, and any other id is
		// ignored.
		switch (v.getId()) {
		case R.id.cancelButton: {
			onCancel();
		}
			break;
		case R.id.acceptButton: {
			onAccept();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the title so a later initUIComponents applies it, and updates the header at once if
	 * it is already wired.
	 */
	public void setTitle(String title) {
		super.setTitle(title);
		_titleText = title;
		if (null != _titleView) {
			_titleView.setText(title);
		}
	}

	public void setAcceptText(String acceptText) {
		_acceptText = acceptText;
		if (null != _acceptButton) {
			_acceptButton.setText(_acceptText);
		}
	}

	public void disableCancelButton() {
		cancelButtonVisible = false;
	}



	/**
	 * Default accept and cancel just close the dialog; subclasses override onAccept to report a
	 * result first, as the date picker does.
	 */
	protected void onAccept() {
		dismiss();
	}

	protected void onCancel() {
		dismiss();
		
	}

	public void setDialogType(int type) {
		_type = type;
	}

	public int getDialogType() {
		return _type;
	}

	/**
	 * DatePickerDialog calls this with BUTTON_POSITIVE as result, the edited field's type as type
	 * and the picked values in dialogResult.
	 */
	public interface CustomDialogInterface {
		public void onDialogResult(int result, int type, DialogResult dialogResult);
	}
}
