/*
 * A list dialog paired with a single-line text field, where the value returned on accept is
 * whatever text the field holds. Tapping a row copies that record's value into the field instead
 * of accepting. The stored key field carries the text between row taps, getSelectedRecordKey and
 * onAccept. It is built with no editing record, so refresh and sync reloads do nothing.
 */
package com.brivania.java.android.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.list.BaseListRecord;

public class ListRecordWithCustomDialog extends ListRecordDialog
{
	private EditText _editView;
	public ListRecordWithCustomDialog(Context context, CustomDialog.CustomDialogInterface dialogListener) {
		// A null editing record turns off the reload paths in the parent dialog.
		super(context, null, dialogListener);
	}
	@Override
	public void setContentView(){
		setContentView(R.layout.editing_list_edit_view);
	}

	@Override
	protected void initUIComponents() {
		super.initUIComponents();
		View dialogFooter = findViewById(R.id.dialog_footer);
				
		if (dialogFooter != null) {
			// The footer buttons are fetched here and the accept button is made visible again,
			// because the parent hides it in single selection.
			_acceptButton = (Button) dialogFooter.findViewById(R.id.acceptButton);
			_cancelButton = (Button) dialogFooter.findViewById(R.id.cancelButton);			
		}
		if (_acceptButton != null) {
			_acceptButton.setOnClickListener(this);
			_acceptButton.setText(_acceptText);
			_acceptButton.setVisibility(View.VISIBLE);
		}
		if (_cancelButton != null) {
			_cancelButton.setOnClickListener(this);		
		}
		
		_editView = (EditText) findViewById(R.id.editText);
		_editView.setSingleLine();
		// Starts the field with the preset key, because the overridden getSelectedRecordKey
		// returns the stored text.
		_editView.setText(getSelectedRecordKey());
		_editView.clearFocus();
		
		
		dialogFooter = findViewById(R.id.dialog_footer);
		if(dialogFooter!=null)
			dialogFooter.setVisibility(View.VISIBLE);
		
	}
	/**
	 * item clicked event
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Unlike the parent, a tap never accepts. It only moves the selection and copies text into
		// the field.
		updateSelectedRecordFromPosition(position);		
		BaseListRecord selectedRecord = _listAdapter.getSelectedRecord();

		_editView.requestFocus();
		// Row 0 is the None row only when _allowNone is set, and it clears the text instead of
		// copying a value.
		if(position==0&&_allowNone) {
			_selectedRecordKeyOrKeys = "";
		}
		else 
		{
			_selectedRecordKeyOrKeys = selectedRecord.getRecordValue();
		}

		_editView.setText(_selectedRecordKeyOrKeys);
		_editView.clearFocus();
		        
	}
	@Override
	public String getSelectedRecordKey(){
		return _selectedRecordKeyOrKeys;
	}
	public void onAccept(){
		// The field's current text wins over any row picked earlier, so manual edits are what the
		// listener receives.
		if(_editView.getText()!=null) {
			_selectedRecordKeyOrKeys = _editView.getText().toString();
		}
		super.onAccept();
	}
	
}
