/*
 * A ListRecordDialog with a clickable header area above the list, filled with a title and
 * description. Tapping the header reports BUTTON_POSITIVE with id -1 to the listener and closes
 * the dialog after the delay. Tapping a row works as in the parent dialog.
 */
package com.brivania.java.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.editingrec.EditingViewRec;

public class ListRecordHeaderDialog extends ListRecordDialog {

	protected String _headerText = "";
	protected String _headerDescription = "";

	public ListRecordHeaderDialog(Context context, EditingViewRec edit,
			CustomDialog.CustomDialogInterface dialogListener, 
			String headerText, String headerDescription) {
		super(context, edit, dialogListener);
		// Forces single selection with no None row and no preset key, so every list position maps
		// directly to a data index.
		_allowNone = false;
		_selectedRecordKeyOrKeys = "";
		_multiSelection = false;
		_editingViewRec = edit;
		setHeaderTitle(headerText);
		setHeaderDescription(headerDescription);
	}

	@Override
	public void setContentView(){
		setContentView(R.layout.dialog_list_header_record);		
	}
	public void setHeaderTitle(String text) {
		_headerText = text;
	}
	public void setHeaderDescription(String text) {
		_headerDescription = text;
	}


	@Override
	public void onClick(View v) {
		// The base click handling runs first, then the header id is checked.
		super.onClick(v);
		switch(v.getId()){
			case R.id.linearLayoutHeader: {
				DialogResult result = new DialogResult();

				// -1 marks the header choice, as opposed to any record id from the list.
				result.putInt(-1);
				_dialogListener.onDialogResult(DialogInterface.BUTTON_POSITIVE, getDialogType(), result);
				delayedDismiss();
				break;
			}
		}
	}

	@Override
	protected void initUIComponents() {
		super.initUIComponents();

		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.linearLayoutHeader);
		if(headerLayout!=null) {
			headerLayout.setOnClickListener(this);
			// The header is made focusable and clickable so it reacts to taps as well as to key
			// navigation.
			headerLayout.setFocusable(true);
			headerLayout.setClickable(true);

			TextView headerTextView = (TextView) headerLayout.findViewById(R.id.headerTitle);
			if(headerTextView!=null){
				headerTextView.setText(_headerText);
			}
			headerTextView = (TextView) headerLayout.findViewById(R.id.headerDescription);
			if(headerTextView!=null){
				headerTextView.setText(_headerDescription);
			}

		}

		// The title view is looked up again here so text set through setTitle before onCreate
		// reaches the header layout's title view.
		_titleView = (TextView) findViewById(R.id.dialog_title);
		if(_titleView!=null) {
			_titleView.setText(_titleText);
		}



	}

}
