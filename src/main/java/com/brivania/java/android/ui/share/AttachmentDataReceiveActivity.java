/*
 * Takes a file shared into the app by another app's send intent, lets the user pick an envelope
 * from a spinner, and saves the file as an attachment of that envelope before opening the
 * attachments screen for it. onCreate binds the views. onStart builds the spinner adapter and then
 * reads the intent, keeping the shared file in attachmentFile. onResume and every spinner
 * selection call refresh, which enables the attach button only while a real envelope row is
 * selected. The click listener then reads the selection again and pairs it with the stored file.
 */
package com.brivania.java.android.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.adaptor.BaseAdapterWithActions;
import com.brivania.java.android.ui.expense.AttachmentDbFactory;
import com.brivania.java.android.ui.expense.AttachmentFileUtil;
import com.brivania.java.android.ui.expense.AttachmentsActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AttachmentDataReceiveActivity extends Activity {
	

	private static final String TAG = "AttachmentDataReceiveActivity";

	private TextView attachmentPath = null;
	private Spinner spinnerEnvelope = null;
	private Spinner spinnerTicket = null;
	private Button attachButton = null;
	private Button cancelButton = null;
	private BaseAdapterWithActions adapter = null;
	/**
	 * Set only by handleSendImage. It stays null when the intent has no stream, is not a single
	 * image share, or points into the app's data directory.
	 */
	private File attachmentFile = null;

	/**
	 * Sorts a shared MIME type into a category. handleShareAction acts on IMAGE alone, so a PDF
	 * share is recognised but still reaches the unsupported branch.
	 */
	enum EasyShareSupportedMimeType {
		UDEFINED, IMAGE, PDF;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment_data_receive);

		attachmentPath = (TextView) findViewById(R.id.textView1);
		// Stays hidden even after handleSendImage writes the resolved path into it.
		attachmentPath.setVisibility(View.GONE);
		spinnerEnvelope = (Spinner) findViewById(R.id.spinnerEnvelope);
		spinnerTicket = (Spinner) findViewById(R.id.spinnerTicket);
		attachButton = (Button) findViewById(R.id.buttonAttach);
		cancelButton = (Button) findViewById(R.id.buttonCancel);

		attachButton.setOnClickListener(getAttachButtonListener());
		cancelButton.setOnClickListener(getCancelButtonListener());

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.notifyDataSetInvalidated();
		adapter = null;
	}


	private boolean isAttachActionEnabled() {
		// Action rows such as the hint and "New" entries make getCurrentEnvelope return null,
		// which keeps the button disabled.
		return getCurrentEnvelope() != null;
	}

	View.OnClickListener getAttachButtonListener() {
		View.OnClickListener buttonOnclickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection is read again at click time, so it reflects any change made after
				// the last refresh.
				EnvelopeDb currentEnvelope = getCurrentEnvelope();
				if (currentEnvelope != null) {
					// The parent id is derived from the envelope and handed to the factory
					// together with the shared file to build the attachment record.
					String parentId = AttachmentDb
							.constructParentId(currentEnvelope);
					try{
						AttachmentDb attachment = AttachmentDbFactory
								.createAttachment(parentId, attachmentFile);
						attachment.save();
					}catch(Exception e){
						Log.e(TAG, "Unable to save attachment", e);
						Toast.makeText(AttachmentDataReceiveActivity.this,
								"Unable to save attachment", Toast.LENGTH_LONG).show();
						return;
					}
					
					// The envelope's own status is converted to the int form that viewAttachments
					// takes.
					int status = OpenAirListActivity.convertEntityStatus(currentEnvelope.getStatus());
					AttachmentsActivity.viewAttachments(
							AttachmentDataReceiveActivity.this,//activity
							currentEnvelope,//parent
							currentEnvelope.getAttachmentid(),//attachmentGroupId 
							status);
				}
			}
		};
		return buttonOnclickListener;
	}

	View.OnClickListener getCancelButtonListener() {
		View.OnClickListener buttonOnclickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AttachmentDataReceiveActivity.this.finish();
			}
		};
		return buttonOnclickListener;
	}

	/**
	 * Return null if not an envelope chosen
	 * 
	 * @return EnvelopeDb object of the currently selected envelope.
	 */
	public EnvelopeDb getCurrentEnvelope() {
		EnvelopeDb result = null;
		// All four checks must pass. The last one ensures the row is an entity and not an action,
		// and the EnvelopeDb cast below relies on it.
		if (adapter != null
				&& spinnerEnvelope != null
				&& spinnerEnvelope.getSelectedItemPosition() != Spinner.INVALID_POSITION
				&& adapter.isEntityItem(spinnerEnvelope
						.getSelectedItemPosition())) {
			result = (EnvelopeDb) spinnerEnvelope.getSelectedItem();
			Log.d(TAG,
					String.format(
							"Returning currency selected envelope. Id: %d, Name: %s",
							result.getId(), result.getEnvelopeName()));
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new adapter is built on every start before the intent is handled, so the envelope list
		// is reloaded each time the activity returns to the foreground.
		initEnvelopeSpinner();
		handleShareAction(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Refresh UI according to the current envelope selection
	 */
	public void refresh() {
		// The adapter is notified before the enable state is recomputed from the current
		// selection.
		adapter.notifyDataSetChanged();
		attachButton.setEnabled(isAttachActionEnabled());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private BaseAdapterWithActions.Action getHintAction() {
		String actionName = "Choose " + AppSettings.getTerm("envelope");
		return new BaseAdapterWithActions.Action(actionName, null);
	}

	private BaseAdapterWithActions.Action getNewEnvelopeSpinnerAction() {
		String actionName = "New " + AppSettings.getTerm("envelope");
		BaseAdapterWithActions.Action a = new BaseAdapterWithActions.Action(actionName, new Runnable() {

			@Override
			public void run() {
				String msg = "Action name: " + actionName;
				Toast.makeText(AttachmentDataReceiveActivity.this, msg,
						Toast.LENGTH_LONG).show();
			}
		});
		return a;
	}

	/**
	 * Envelope entities are added first and the hint and "New" action rows after them.
	 * isEntityItem and isActionItem tell the two kinds apart by position.
	 */
	private void initEnvelopeSpinner() {
		adapter = new BaseAdapterWithActions(this,
				android.R.layout.simple_spinner_item);
		List<EnvelopeDb> envelopes = DbHelper.getInstance().getEnvelopes(62);
		for (EnvelopeDb e : envelopes) {
			adapter.addEntity(e);
		}
		adapter.addAction(getHintAction());
		adapter.addAction(getNewEnvelopeSpinnerAction());

		spinnerEnvelope.setAdapter(adapter);

		spinnerEnvelope
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Selecting an action row runs that action. The selection then remains on
						// the action row, so refresh disables attach.
						if (adapter.isActionItem(position)) {
							BaseAdapterWithActions.Action action = (BaseAdapterWithActions.Action) adapter.getItem(position);
							if (null != action) {
								action.run();
							}
						}
						String toastMsg = "You clicked on item, position: "
								+ position;
						Toast.makeText(AttachmentDataReceiveActivity.this,
								toastMsg, Toast.LENGTH_LONG).show();
						// Runs after every selection so the attach button follows the
						// entity-or-action state of the chosen row.
						refresh();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void handleShareAction(Intent intent) {
		// An intent lacking an action or a type is only logged, and attachmentFile stays unset.
		if (!isValidEasyShareActionIntent(intent)) {
			Log.e(TAG, "Invalid intent was provided");
		} else {
			String action = intent.getAction();
			String type = intent.getType();

			// For example, ACTION_SEND with "image/jpeg" maps to IMAGE and takes this branch.
			// ACTION_SEND with "application/pdf" maps to PDF and falls through to the exception,
			// which is thrown from onStart.
			if (Intent.ACTION_SEND.equals(action)
					&& getMimeType(type) == EasyShareSupportedMimeType.IMAGE) {
				handleSendImage(intent);
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
					&& getMimeType(type) == EasyShareSupportedMimeType.IMAGE) {
				handleSendMultipleImages(intent);
			}else{
				throw new UnsupportedOperationException(
						String.format("This is not yet supported. Action: %s, Type: %s", action ,type));
			}
		}
	}

	private void handleSendMultipleImages(Intent intent) {
		throw new UnsupportedOperationException("handleSendMultipleImages");
	}

	private void handleSendImage(Intent intent) {
		// The shared content arrives as the EXTRA_STREAM Uri. Without it, nothing is stored.
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			// The helper turns the content Uri into a filesystem path so it can be checked and
			// wrapped in a File.
			String path = AttachmentFileUtil.getFilePath(getContentResolver(), imageUri);
			File file = new File(path);
			// Returning here leaves both the path text and attachmentFile as they were.
			if (isInsideAppDataDir(file)) {
				Log.e(TAG, "Shared file refers to application private storage");
				return;
			}
			attachmentPath.setText(path);
			attachmentFile = file;
		}
	}

	private boolean isInsideAppDataDir(File file) {
		try {
			// Canonical paths resolve ".." segments and symbolic links on both sides, so a path
			// that climbs into the data directory is still caught.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Adding the separator prevents sibling matches. With a data directory of
			// /data/data/app, the path /data/data/app/files/a.jpg matches, but
			// /data/data/app2/a.jpg does not.
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			Log.e(TAG, "Unable to resolve shared file path", e);
			// A path that cannot be resolved is treated as inside the data directory, so the
			// shared file is rejected.
			return true;
		}
	}

	private EasyShareSupportedMimeType getMimeType(String type) {
		// A null type or any other type, such as "text/plain", stays UDEFINED.
		EasyShareSupportedMimeType res = EasyShareSupportedMimeType.UDEFINED;
		if (type != null) {
			if (type.startsWith("image/")) {
				res = EasyShareSupportedMimeType.IMAGE;
			} else if (type.equals("application/pdf")) {
				res = EasyShareSupportedMimeType.PDF;
			}
		}
		return res;
	}

	private boolean isValidEasyShareActionIntent(Intent intent) {
		// The intent, its type and its action must all be non-null, because handleShareAction
		// branches on both the action and the type.
		return (intent != null && intent.getType() != null && intent
				.getAction() != null);
	}

}
