/*
 * Abstract base class for list-based edit screens. onPrepareOptionsMenu shows each editing action
 * only when its isContent hook returns true; by default only Accept is shown. Accept runs validate
 * and then saveRecord. When the activity and its FormData are both clean and the action is a plain
 * save, saveRecord closes at once. Otherwise it blocks the UI, posts a status message and starts a
 * NotifyingThread with ACTION_SAVE. notifyOfThreadComplete then clears both dirty flags and
 * uploads attachments on success, and finally either finishes for save-and-create or hands off to
 * the superclass.
 */
package com.brivania.java.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.form.CustomFieldHelper;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.rwjsdk.OAParser;

public abstract class OpenAirListEditActivity extends OpenAirListActivity {

	// Section identifiers
	public static final int MAIN_SECTION = 0;
	public static final int CURRENCY_SECTION = 1;
	public static final int CUSTOM_SECTION = 2;
	public static final int LOGIN_SECTION = 10;

	// Dialog IDs
	public static final int CUSTOM_DATE_DIALOG_ID = 5;

	public SeparatedListEditAdapter _adapter;
	protected boolean _adding = false;
	protected boolean _readOnly = false;
	/**
	 * When this is true, saving closes the screen and calls onSaveAndCreate, which resets it to
	 * false.
	 */
	protected boolean _save_and_create = false;
	/**
	 * The screen's own dirty flag, kept apart from the FormData flag. saveRecord skips the network
	 * only when both flags are clean.
	 */
	private boolean _isDirty = false;
	private Toolbar _toolbar;

	protected CustomFieldHelper _customFieldHelper = null;

	/**
	 * onPrepareOptionsMenu applies this title to the Accept item; setMenuAcceptTitle changes it.
	 */
	protected String _menuAcceptTitle = "Save";

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The activity removes itself as a listener, then stores the form data in the state bundle
		// under the key "formData".
		if (_formData != null) {
			_formData.removeListener(this);
			state.putSerializable("formData", _formData);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void initUIComponents() {
		// Set before the superclass runs, so it is already in place during the base setup.
		_supportLongClickOnList = false;

		super.initUIComponents();

		// getSupportActionBar() only returns a non-null value when the base class found the
		// app_bar toolbar, so the layout must include one.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.dismiss);
	}

	@Override
	public boolean isAppUpdateAllowed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_editing, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Our attempt to set the state of this menu on all other activities
		boolean bShowAccept = false;
		boolean bShowSaveAndCreate = false;
		boolean bShowDelete = false;
		boolean bShowSubmit = false;
		boolean bShowApprove = false;
		boolean bShowReject = false;

		if (isContentAcceptable()) {
			bShowAccept = true;
		}
		// Each item is looked up by id, and items missing from the inflated menu are skipped.
		MenuItem menuAccept = menu.findItem(R.id.menu_editing_accept);

		if (menuAccept != null) {
			menuAccept.setTitle(_menuAcceptTitle);

			menuAccept.setVisible(bShowAccept);
		}

		if (isContentSaveAndCreate()) {
			bShowSaveAndCreate = true;
		}
		MenuItem menuSaveAndCreate = menu
				.findItem(R.id.menu_editing_save_and_create);

		if (menuSaveAndCreate != null) {
			menuSaveAndCreate.setVisible(bShowSaveAndCreate);
		}

		if (isContentDeletable()) {
			bShowDelete = true;
		}
		MenuItem menuDelete = menu.findItem(R.id.menu_editing_delete);

		if (menuDelete != null) {
			menuDelete.setVisible(bShowDelete);
		}

		if (isContentSubmitable()) {
			bShowSubmit = true;
		}
		MenuItem menuSubmit = menu.findItem(R.id.menu_submit);

		if (menuSubmit != null) {
			menuSubmit.setVisible(bShowSubmit);
		}

		if (isContentApprovable()) {
			bShowApprove = true;
		}
		MenuItem menuApprove = menu.findItem(R.id.menu_approve);

		if (menuApprove != null) {
			menuApprove.setVisible(bShowApprove);
		}

		if (isContentRejectable()) {
			bShowReject = true;
		}

		MenuItem menuReject = menu.findItem(R.id.menu_reject);

		if (menuReject != null) {
			menuReject.setVisible(bShowReject);
		}

		return true;
	}

	public void setMenuAcceptTitle(String title) {
		_menuAcceptTitle = title;

		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which applies the new title.
		invalidateOptionsMenu();
	}

	protected boolean isContentAcceptable() {
		return true;
	}

	protected boolean isContentSaveAndCreate() {
		return false;
	}

	protected boolean isContentDeletable() {
		return false;
	}

	@Override
	protected boolean isContentSubmitable() {
		return false;
	}

	protected boolean isContentApprovable() {
		return false;
	}

	protected boolean isContentRejectable() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = onMenuHome();
			break;
		case R.id.menu_editing_accept:
			result = onMenuAccept();
			break;
		case R.id.menu_editing_save_and_create:
			result = onMenuSaveAndCreate();
			break;
		case R.id.menu_delete:
			result = onMenuDelete();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected boolean onMenuHome() {
		finish();
		return true;
	}

	/**
	 * Returns true whatever the save outcome; the save's own result is dropped.
	 */
	protected boolean onMenuAccept() {
		validateAndSaveRecord(OAParser.oaAction.oaAdd);
		return true;
	}

	protected boolean onMenuSaveAndCreate() {
		return true;
	}

	@Override
	protected boolean onMenuDelete() {
		return true;
	}

	protected boolean onMenuExpensePolicy() {
		return true;
	}

	@Override
	public void refresh() {
		// The rows are redrawn, the adapter refreshes its data, and then the form rules are
		// applied again to the current values.
		ListView listView = getListView();
		if (listView != null)
			listView.invalidateViews();

		if (_adapter != null)
			_adapter.refresh();

		if (_formData != null)
			FormRulesHelper.processRules(_formData);
	}

	public boolean validate() {
		return true;
	}

	public void scrollTo(FormField field) {
		// A negative position means the field has no visible row, so the list does not scroll.
		int position = _adapter.getVisiblePositionForFormField(field);
		ListView listView = getListView();

		if (listView != null && position >= 0)
			listView.setSelection(position);
	}

	protected void hideAttachmentsView() {
		LinearLayout attachmentsFrame = (LinearLayout) findViewById(R.id.attachments_zone);
		if (attachmentsFrame != null) {
			attachmentsFrame.setVisibility(View.GONE);
		}
	}

	protected String getStateString() {
		// An add screen gives "New ", a read-only screen gives "View ", and every other case gives
		// "Edit ".
		return _adding ? "New " : (_readOnly ? "View " : "Edit ");
	}

	public void setDirty(boolean bDirty) {
		_isDirty = bDirty;
	}

	public boolean isDirty() {
		return _isDirty;
	}

	protected boolean validateAndSaveRecord(OAParser.oaAction action) {
		boolean bResult = false;

		if (validate()) {
			bResult = saveRecord(OAParser.oaAction.oaAdd);
		}

		return bResult;
	}

	protected boolean saveRecord(OAParser.oaAction action) {
		boolean bResult = false;

		if (validate()) {
			// The network step is skipped only when nothing is dirty and the action is not submit,
			// approve or reject. For example, a clean plain save just closes the screen, while a
			// clean submit still starts the thread.
			if (!isDirty()
					&& ((_formData == null) || (!_formData.isDirty()))
					&& (action != OAParser.oaAction.oaSubmit)
					&& (action != OAParser.oaAction.oaApprove)
					&& (action != OAParser.oaAction.oaReject)) {
				bResult = true;
				if (_save_and_create) {
					finish();
					onSaveAndCreate();
				} else if (_backPressed) {
					// The flag is reset before the back navigation it was holding back is carried
					// out.
					_backPressed = false;
					super.onBackPressed();
				} else {
					finish();
				}
			} else { // Start thread to update this record
				String message = "Updating records";

				if (action == OAParser.oaAction.oaSubmit) {
					message = "Submitting records";
				} else if (action == OAParser.oaAction.oaApprove) {
					message = "Approving records";
				} else if (action == OAParser.oaAction.oaReject) {
					message = "Rejecting records";
				}

				// The UI is marked as blocked, and a message naming the action is posted before
				// the background save starts.
				OpenAirApplication.getInstance().set_statusUIBlocking(true);
				NotificationCenter.notifyStatus(message);

				NotifyingThread thread = new NotifyingThread(
						ACTION_SAVE, null);
				thread.addListener(this);
				thread.addOAExceptionListener(this);

				// These fields record that an update is running and which action it carries.
				_networkUpdateProgress = true;
				_networkOperation = action;
				thread.start();

				bResult = true;
			}
		}
		return bResult;
	}

	public void setSpannableValue(TextView view, int formFieldID,
			String spanneblaTextValue) {

		FormField formField = _formData.getField(formFieldID);

		if ((view != null) && (formField != null)
				&& (spanneblaTextValue != null)) {
			if (formField.isRequired()) {
				// Required fields get " *" appended, and the star is colored red. For example,
				// "Date" becomes "Date *", and the span runs from 5 to 6, which covers just the
				// star.
				view.setText(spanneblaTextValue + " *",
						TextView.BufferType.SPANNABLE);
				try {
					Spannable spannableText = (Spannable) view.getText();
					spannableText.setSpan(new ForegroundColorSpan(Color.RED),
							spanneblaTextValue.length() + 1, view.length(), 0);
				} catch (ClassCastException e) {
				}

			} else
				view.setText(spanneblaTextValue);
		}
	}

	public void onSaveAndCreate() {
		_save_and_create = false;
	}

	@Override
	public void notifyOfThreadComplete(final NotifyingThread thread) {
		// Dirty flags are cleared and attachments uploaded only after a successful update.
		if (_networkUpdateSuccess) {
			setDirty(false);

			if (_formData != null) {
				_formData.setDirty(false);
			}

			uploadAttachments();
		}

		// When save-and-create is pending, the screen finishes and resets the flag whatever the
		// outcome. Otherwise the superclass handles completion.
		if (_save_and_create) {
			finish();
			onSaveAndCreate();
		} else {
			super.notifyOfThreadComplete(thread);
		}
	}

	public boolean requireCustomerProjectInEnvelope() {
		// True when the "require_te_cp" flag is set or the settings require one project per
		// envelope.
		return AppSettings.getBoolFlag("require_te_cp")
				|| AppSettings.getInstance().isOneProjectPerEnvelope();
	}

	public boolean requireProjectTaskInEnvelope() {
		return AppSettings.getBoolFlag("require_te_project_task");
	}
}
