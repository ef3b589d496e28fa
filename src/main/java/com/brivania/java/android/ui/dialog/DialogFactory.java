/*
 * Static helpers that build, size and show each kind of dialog the screens use. Most take an
 * activity that is both an Activity and a CustomDialogInterface and pass it as context and
 * listener; the time and date pickers need an OpenAirListActivity instead. The list and text
 * helpers copy the title, values and current selection from an EditingViewRec or explicit
 * arguments into the dialog and set its dialog type before show, since show is what triggers each
 * dialog's onCreate.
 */
package com.brivania.java.android.ui.dialog;

import android.app.Activity;
import android.text.InputType;
import android.view.WindowManager;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.editingrec.EditingPickerViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DialogFactory {

	/**
	 * Sizes the window by copying its current attributes and widening only the width to
	 * MATCH_PARENT, then returns the dialog unshown so a caller can adjust it further.
	 */
	public static  <T extends Activity & CustomDialog.CustomDialogInterface> CustomDialog createOAAlertMessageDialog(
																													T activity,
																													int type, String message,
																													String title)
	{
		OAMessageDialog dialog = new OAMessageDialog(activity, activity, type, message, title);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}


	public static  <T extends Activity & CustomDialog.CustomDialogInterface> void showOAWebViewDialog(T activity,
											   int type, String message, String title)
	{
		OAWebViewDialog dialog = new OAWebViewDialog(activity, activity, type, message, title);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Fixed width of 1000 pixels rather than MATCH_PARENT; all other attributes keep their
		// copied values.
		lp.width = 1000;

		dialog.getWindow().setAttributes(lp);

		dialog.show();

	}

	public static  < T extends Activity & CustomDialog.CustomDialogInterface> void showOAAlertMessageDialog(
																												T activity,
																												int type, String message,
																												String title)
	{
		OAMessageDialog dialog = (OAMessageDialog) createOAAlertMessageDialog(activity, type, message, title);
		// Neither the back key nor a touch outside closes this alert, so the user has to answer
		// through the dialog's buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	public static <T extends Activity & CustomDialog.CustomDialogInterface> void showEditViewListEditDialog(
																											T activity,
																											EditingViewRec edit)
	{
		// Display a list dialog.
		ListRecordWithCustomDialog dialog = new ListRecordWithCustomDialog(activity, activity);
		// With _editTitle "Project" the title reads "Select Project"; the field type becomes the
		// dialog type so the listener can map the answer back to the field.
		dialog.setTitle("Select " + edit._editTitle);
		dialog.setDialogType(edit._editFieldType);

		// Picker records are used when present; otherwise the plain string values are shown.
		if(edit._listPickerValues != null)
			dialog.setData(edit._listPickerValues);
		else
			dialog.setData(edit._listPickerStringValues);

		dialog.setSelectedRecordId(edit.getSelectedPickerId());
		dialog.setSelectedRecordKey(edit.getTextValue());

		dialog.show();
	}
	public static <T extends Activity & CustomDialog.CustomDialogInterface> void showEditViewCheckBoxDialog(
																														T activity,
																														EditingViewRec edit)
	{
		// Display a list dialog.
		ListRecordDialog dialog = new ListRecordDialog(activity, edit, activity);
		dialog.setTitle("Select " + edit._editTitle);
		dialog.setDialogType(edit._editFieldType);

		if(edit._listPickerValues != null)
			dialog.setData(edit._listPickerValues);
		else
			dialog.setData(edit._listPickerStringValues);

		dialog.setSelectedRecordId(edit.getSelectedPickerId());
		// Unlike the single-pick list, the current text is passed as a set of keys and
		// multi-selection is switched on, giving a checkbox-style pick.
		dialog.setSelectedRecordKeys(edit.getTextValue());
		dialog.setMultiSelection(true);
		dialog.show();
	}


	public static  < T extends Activity & CustomDialog.CustomDialogInterface> void showPickerIdListDialog(T activity,
																										EditingViewRec edit)
	{
		// Clears the application's UI-blocking status before the list opens.
		OpenAirApplication.getInstance().set_statusUIBlocking(false);
		// Display a list dialog.
		ListRecordDialog dialog = new ListRecordDialog(activity, edit, activity);
		// The title is used as is, without the "Select " prefix the other list helpers add.
		dialog.setTitle(edit._editTitle);
		dialog.setDialogType(edit._editFieldType);

		if(edit._listPickerValues != null)
			dialog.setData(edit._listPickerValues);
		else
			dialog.setData(edit._listPickerStringValues);

		dialog.setSelectedRecordId(edit.getSelectedPickerId());

		// The key is only set when the field has text, so a null value leaves the dialog's own
		// default.
		if (edit.getTextValue() != null) {
			dialog.setSelectedRecordKey(edit.getTextValue());
		}

		dialog.show();
	}

	public static <T extends Activity & CustomDialog.CustomDialogInterface> void showFormatedSimpleListRecordDialog(
																												 T activity,
																												 String dialogTitle,
																												 ArrayList<? extends ListRecord> listData, int dialogType,
																												 boolean allowNone,
																												 int selectedRecordId, EditingPickerViewRec edit,
																												 String headerText, String headerDescription)
	{
		// Creates the header variant with the given header text and description and turns on
		// record formatting; otherwise it is set up like showSimpleListRecordDialog but without ID
		// filtering.
		ListRecordDialog dialog = new ListRecordHeaderDialog(activity, edit, activity, headerText, headerDescription);
		dialog.setTitle(dialogTitle);
		dialog.setFormatRecord(true);
		dialog.setAllowNone(allowNone);
		dialog.setData(listData);
		dialog.setDialogType(dialogType);
		dialog.setSelectedRecordId(selectedRecordId);

		dialog.show();
	}

	public static  < T extends Activity & CustomDialog.CustomDialogInterface> void showSimpleListRecordDialog(T activity,
																										String dialogTitle,
																										ArrayList<? extends ListRecord> listData,
																										int dialogType,
																										boolean allowNone,
																										int selectedRecordId, EditingPickerViewRec edit,
																										List<Integer> filterIDs)
	{
		// filterIDs goes to the constructor; how it narrows the list is up to ListRecordDialog.
		ListRecordDialog dialog = new ListRecordDialog(activity, edit, activity, filterIDs);
		dialog.setTitle(dialogTitle);
		dialog.setAllowNone(allowNone);
		dialog.setData(listData);
		dialog.setDialogType(dialogType);
		dialog.setSelectedRecordId(selectedRecordId);

		dialog.show();
	}

	public static  < T extends Activity & CustomDialog.CustomDialogInterface> void showEditTextDialog(T activity,
																									EditingViewRec edit,
																									int dialogType)
	{
		OATextInputDialog dialog = (OATextInputDialog) createEditTextDialog(activity, edit, dialogType);
		dialog.show();

	}

	public static  < T extends Activity & CustomDialog.CustomDialogInterface> CustomDialog createEditTextDialog(T activity,
																											EditingViewRec edit,
																											int dialogType)
	{
		// getInputType maps the edit kind to an Android input type; -1 means no mapping, and the
		// dialog then falls back to decimal numbers.
		int type = EditingViewRec.getInputType(edit._editType);
		OATextInputDialog dialog = new OATextInputDialog(activity, activity);
		dialog.setTitle(edit._editTitle);
		dialog.setHint("Enter text for " + edit._editTitle);
		dialog.setText(edit._textValue);
		dialog.setDialogType(dialogType);
		if (type != -1) {
			dialog.setInputType(type);
		} else {
			dialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		// Bit test on the original type, not the fallback: -1 has every bit set, so a field with
		// no mapping also gets its text selected, as does any type with the TYPE_CLASS_NUMBER bit
		// on.
		if (InputType.TYPE_CLASS_NUMBER == (type & InputType.TYPE_CLASS_NUMBER)) {
			dialog.selectAll();
		}

		// Text-view fields: a positive _numLines sets that many lines and replaces the input type
		// with multi-line text; otherwise one line is shown.
		if (edit._editType == EditingViewRec.EditType.TextView) {
			if (edit._numLines > 0) {
				dialog.setLines(edit._numLines);
				dialog.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			} else {
				dialog.setLines(1);
			}
			dialog.setSingleLine(false);
			// For text-view fields this comes after any selectAll, leaving the cursor at the end
			// of the text.
			dialog.setSelection(dialog.getTextLength());
		}
		return dialog;

	}


	public static void showTimePickerDialog( OpenAirListActivity activity, EditingViewRec edit)
	{
		TimePickerDialog dialog = new TimePickerDialog(activity, edit);

		// Attributes are copied before show and written back after it, giving full width and
		// content height.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();

		dialog.getWindow().setAttributes(lp);
	}

	public static void showLimitedDatePickerDialog( OpenAirListActivity activity, EditingViewRec edit, Date min, Date max)
	{
		DatePickerDialog dialog = new DatePickerDialog(activity, edit);
		// A null bound leaves that side open; the dates are stored as milliseconds and applied to
		// the picker in its onCreate, which show triggers, so they must be set first.
		if(min != null)
			dialog.setMinDate(min);
		if(max != null)
			dialog.setMaxDate(max);

		dialog.show();
	}

	public static void showDatePickerDialog( OpenAirListActivity activity, EditingViewRec edit)
	{
		// No min or max is set, so the picker's range is left as the widget has it.
		DatePickerDialog dialog = new DatePickerDialog(activity, edit);


		dialog.show();
	}
}
