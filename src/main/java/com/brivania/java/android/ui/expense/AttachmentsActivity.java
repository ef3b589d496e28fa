/*
 * Shows the attachments of one form record in a grid and lets the user add, open, select,
 * download, rename and delete them. The record arrives as a serialized FormData extra.
 * ImageAdapter reloads the live and deleted attachment lists for that record's main entry on every
 * refresh, and each grid cell asks the shared AttachmentManager for its thumbnail and status. New
 * files come from the camera, gallery or document pickers; their results in onActivityResult are
 * handed to a new AttachmentThread, while downloads are queued on the AttachmentManager. Listeners
 * on the manager and on the application's attachment thread are added in onResume and removed in
 * onStop, and their download, thumbnail, queue and thread-complete callbacks each schedule refresh
 * on the UI thread.
 */
package com.brivania.java.android.ui.expense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AttachmentManager;
import com.brivania.java.android.core.AttachmentManagerListener;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OAExceptionListener;
import com.brivania.java.android.core.RunTimePermissionManager;
import com.brivania.java.android.core.ThreadNotificationListener;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataEnvelope;
import com.brivania.java.android.form.FormDataTicket;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.Fab;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.Refreshable;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.StatusDisplayHolder;
import com.brivania.java.android.ui.UIDataProvider;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.dialog.OATextInputDialog;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.rwjsdk.OAParserException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttachmentsActivity extends OpenAirListEditActivity implements CustomDialog.CustomDialogInterface, ThreadNotificationListener, Runnable, Refreshable,
		OAExceptionListener,
		StatusDisplayHolder, AttachmentManagerListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult matches them to decide whether
	 * the new file's Uri comes from the returned intent or from the camera target file.
	 */
	private static final int SELECT_PICTURE_FROM_LIBRARY = 1;
	private static final int SELECT_PICTURE_FROM_CAMERA = 2;
	private static final int SELECT_DOCUMENT = 3;
	private static final int SELECT_FILE = 4;
	/**
	 * Created in registerServices during onCreate, so onResume, which calls
	 * _imageAdapter.refresh() without a null check, relies on onCreate having run first.
	 */
	public ImageAdapter _imageAdapter = null;
	private StatusDisplayHandler _statusDisplayHandler = null;
	/**
	 * Replaced wholesale by ImageAdapter.loadData on every refresh; grid positions index into this
	 * list, so a position is only meaningful until the next reload.
	 */
	private ArrayList<AttachmentDb> _attachmentsList;
	/**
	 * Attachments of the same parent reported as deleted; onBackPressed scans them to decide
	 * whether the form must be marked dirty.
	 */
	private List<AttachmentDb> _deletedAttachmentsList;
	/**
	 * Starts from the "attachmentid" extra but is overwritten by the form's ATTACHMENT_ID_FIELD
	 * whenever form data is present; it is handed to every AttachmentThread started here.
	 */
	private int _attachmentId = 0;
	/**
	 * Holds attachment database ids rather than grid positions, so a selection still names the
	 * same records after the list is reloaded. It is also the input to startDownload, which
	 * empties it after queueing, and it is saved in instance state.
	 */
	private ArrayList<Integer> _selectedItems = null;
	/**
	 * Selection mode: taps toggle selection instead of opening, the title shows the count, the add
	 * button is hidden and back leaves selection mode instead of closing.
	 */
	private boolean _selectionAllowed = false;
	private AttachmentManager _attachmentManager = null;


	public ArrayList<AttachmentDb> getAttachmentsList() {
		return _attachmentsList;
	}


	private static final String TAG = "AttachmentsActivity";

	public ArrayList<Integer> getSelectedItems() {
		return _selectedItems;
	}

	public boolean getSelectionAllowed() {
		return _selectionAllowed;
	}

	/**
	 * Maps an add-source id to the matching launch; it is reached from the dialer buttons and from
	 * the ATTACHMENT_SOURCE_SELECTION dialog result. It returns true for every id, including
	 * unknown ones, which do nothing.
	 */
	public boolean onFabSelection( int id ) {
		switch ( id ) {

			case R.id.attachment_addFromGallery : {
				// The picked image's content Uri comes back through data.getData() under
				// SELECT_PICTURE_FROM_LIBRARY.
				Intent galleryIntent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
				startActivityForResult( galleryIntent, SELECT_PICTURE_FROM_LIBRARY );
			}
			break;
			case R.id.attachment_addFromCamera : {
				captureImage();
			}
			break;
			case R.id.attachment_addDocument : {
				Intent intent = new Intent();
				// Any content type can be picked here; startImageRetrieveThread later rejects
				// whatever is neither an image nor a document.
				intent.setType( "*/*" );
				intent.setAction( Intent.ACTION_GET_CONTENT );
				startActivityForResult( intent, SELECT_DOCUMENT );
			}
			break;
			default:
				break;
		}
		return true;
	}

	/**
	 * True when at least one activity answers ACTION_IMAGE_CAPTURE with the default category.
	 */
	public boolean isCapturingPossible() {
		PackageManager packageManager = this.getPackageManager();
		Intent capture_image_test = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		List<ResolveInfo> list = packageManager.queryIntentActivities( capture_image_test, PackageManager.MATCH_DEFAULT_ONLY );
		return packageManager != null && list.size() > 0;
	}

	/**
	 * Target file the camera writes into; it is saved under "attachmentFileName" so that a camera
	 * result arriving after the activity is recreated can still be turned into a Uri.
	 */
	private File _attachmentFile = null;

	/**
	 * Checks free storage against a threshold of 10 in whatever unit AttachmentDb reports, creates
	 * a "jpeg" target file, and only then launches the camera. Any exception while preparing the
	 * file is shown as a toast and nothing is launched.
	 */
	public void captureImage() {
		try {
			if ( AttachmentDb.getAttachmentFileStorageAvailable() < 10 ) {
				StatusDisplayHandler.DisplayToast( "Not enough storage available", Toast.LENGTH_SHORT );
				return;
			}
			_attachmentFile = AttachmentDb.getAttachmentFileStorage( "jpeg" );
		}
		catch ( Exception ex ) {
			StatusDisplayHandler.DisplayToast( ex.getMessage(), Toast.LENGTH_SHORT );
			return;
		}

		Intent intent = new Intent();
		intent.setAction( MediaStore.ACTION_IMAGE_CAPTURE );
		// With EXTRA_OUTPUT set, the image goes to this file, which is why onActivityResult builds
		// the Uri from _attachmentFile instead of reading the returned intent.
		intent.putExtra( android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile( _attachmentFile ) );
		startActivityForResult( intent, SELECT_PICTURE_FROM_CAMERA );
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean isAppUpdateAllowed() {
		return true;
	}


	/**
	 * Undoes the listener registrations made in onResume (and the form-data listener), so
	 * callbacks stop reaching this activity while it is not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ( _formData != null ) {
			_formData.removeListener( this );
		}
		if ( _attachmentManager != null ) {
			_attachmentManager.removeListener( this );
		}

		AttachmentThread attThread = OpenAirApplication.getInstance().getAttachmentThread();
		if ( attThread != null ) {
			attThread.removeListener( this );
			attThread.removeOAExceptionListener( this );
		}
	}

	/**
	 * Keeps the camera target path, the selected ids and the selection-mode flag; onCreate
	 * restores them.
	 */
	@Override
	protected void onSaveInstanceState( Bundle savedInstanceState ) {
		super.onSaveInstanceState( savedInstanceState );
		if ( _attachmentFile != null ) {
			savedInstanceState.putString( "attachmentFileName", _attachmentFile.getAbsolutePath() );
		}
		if ( _selectedItems != null ) savedInstanceState.putIntegerArrayList( "selectedItems", _selectedItems );
		savedInstanceState.putBoolean( "selectionAllowed", _selectionAllowed );
	}

	/**
	 * Replaces the selection with every attachment id, in list order.
	 */
	private void selectAll() {
		_selectedItems.clear();
		for ( int i = 0; i < _attachmentsList.size(); i++ ) {
			_selectedItems.add( getAttachmentIdFromPosition( i ) );
		}
	}

	/**
	 * Animate Fab Button
	 */
	protected void animateFab() {
		// The three dialer buttons are animated with staggered delays 1, 2 and 3, and the main
		// button is told whether the dialer was open.
		View fab1_dialer = findViewById( R.id.fab1_dialer );
		View fab2_dialer = findViewById( R.id.fab2_dialer );
		View fab3_dialer = findViewById( R.id.fab3_dialer );
		View fab_plus = findViewById( R.id.toolbar_fab_plus );

		// Read before the animations start, because they change the dialer's visibility.
		boolean wasVisible = fab2_dialer.getVisibility() == View.VISIBLE;
		Fab.animateFabDialerButton( fab1_dialer, Fab.computeStartDelay( 1 ) );
		Fab.animateFabDialerButton( fab2_dialer, Fab.computeStartDelay( 2 ) );
		Fab.animateFabDialerButton( fab3_dialer, Fab.computeStartDelay( 3 ) );
		Fab.animateMainFab( fab_plus, wasVisible );
	}

	/**
	 * Each dialer button closes the dialer, then starts its add flow. The main plus button opens
	 * the dialer only when the image-capture permission check passes; otherwise
	 * onRequestPermissionsResult opens it for request code 1 once every permission is granted.
	 */
	@Override
	public void onClick( View buttonView ) {
		switch ( buttonView.getId() ) {

			case R.id.fab1_dialer : {
				animateFab();
				onFabSelection( R.id.attachment_addFromCamera );
			}
			break;
			case R.id.fab2_dialer : {
				animateFab();
				onFabSelection( R.id.attachment_addFromGallery );
			}
			break;
			case R.id.fab3_dialer : {
				animateFab();
				onFabSelection( R.id.attachment_addDocument );
			}
			break;
			case R.id.toolbar_fab_plus : {

				if ( RunTimePermissionManager.checkImageCapturingPermission( this ) ) {
					animateFab();
				}

			}
			break;
			default:
				super.onClick( buttonView );
				break;
		}
	}

	/**
	 * Returns true as soon as one selected id maps to a stored record without a local file path.
	 * Ids with no record are skipped, and an empty selection gives false. Records are read from
	 * the database, not from the grid list.
	 */
	private boolean needSelectedItemsDownload() {

		if ( _attachmentsList == null ) {
			return false;
		}

		for ( int i = 0; i < _selectedItems.size(); i++ ) {
			AttachmentDb at = (AttachmentDb)DbHelper.getInstance().getRecordsWithId( AttachmentDb.class, _selectedItems.get( i ) );
			if ( at != null ) {
				String localPath = at.getFilepath_c();
				if ( localPath == null || localPath.isEmpty() ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rename is offered only when at most one item is selected and that record has web id 0. With
	 * an empty selection the loop does not run and the answer is false.
	 */
	private boolean canRenameSelectedItems() {

		if ( _selectedItems.size() > 1 ) {
			return false;
		}

		if ( _attachmentsList != null ) {
			for ( int i = 0; i < _selectedItems.size(); i++ ) {
				AttachmentDb at = (AttachmentDb)DbHelper.getInstance().getRecordsWithId( AttachmentDb.class, _selectedItems.get( i ) );
				if ( at != null && at.getWebid() == 0 ) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}

	/**
	 * Binds the adapter and both click listeners to the grid; the adapter constructor already
	 * loads the attachment list.
	 */
	private void registerServices() {
		final GridView gridview = (GridView)findViewById( R.id.attachments_gridview );
		_imageAdapter = new ImageAdapter( this );
		gridview.setAdapter( _imageAdapter );
		gridview.setOnItemClickListener( this );
		gridview.setOnItemLongClickListener( this );
	}

	/**
	 * A tap either toggles selection or opens/downloads the item; see displayImageGallery.
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

		if ( parent.getId() == R.id.attachments_gridview ) {
			displayImageGallery( position );
		}
	}

	/**
	 * Enters selection mode only when the form is editable and nothing is selected yet. Further
	 * long presses are consumed without effect, and returning true keeps a normal click from
	 * following the long press.
	 */
	@Override
	public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {

		if ( parent.getId() == R.id.attachments_gridview && _formData.isContentEditable() && _selectedItems.size() == 0 ) {
			_selectionAllowed = true;

			if ( !_selectedItems.contains( getAttachmentIdFromPosition( position ) ) ) {
				_selectedItems.add( getAttachmentIdFromPosition( position ) );
			}
			refresh();
		}
		return true;
	}

	/**
	 * Toggles one position's id. It removes through indexOf because passing the int id straight to
	 * remove would call remove(int index) and drop the wrong element.
	 */
	private void updateSelection( int listId ) {
		if ( !_selectedItems.contains( getAttachmentIdFromPosition( listId ) ) ) {
			_selectedItems.add( getAttachmentIdFromPosition( listId ) );
		}
		else {
			_selectedItems.remove( _selectedItems.indexOf( getAttachmentIdFromPosition( listId ) ) );
		}
	}

	private int getAttachmentIdFromPosition( int position ) {
		return _attachmentsList.get( position ).getId();
	}

	/**
	 * Linear search over the current list; returns -1 when the id is no longer present, for
	 * example after a reload.
	 */
	private int getPositionFromAttachmentId( int id ) {

		for ( int i = 0; i < _attachmentsList.size(); i++ ) {
			if ( _attachmentsList.get( i ).getId() == id ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Last attachment that was tapped or deleted; deleteGridItems resets it to null for an id it
	 * skips.
	 */
	AttachmentDb _selectedAttachment = null;

	/**
	 * Outside selection mode, a record without a local path is downloaded, provided login
	 * credentials exist and the device is online. A record with a path is opened directly.
	 */
	private void displayImageGallery( int position ) {

		if ( _selectionAllowed ) {
			updateSelection( position );
			refresh();
		}
		else {

			_selectedAttachment = _attachmentsList.get( position );
			if ( _selectedAttachment.getFilepath_c() == null ) {

				if ( !OpenAirApplication.getInstance().checkLoginCredentials() ) {
					OpenAirApplication.getInstance().askForLoginCredentials( AttachmentsActivity.this, true );
				}
				else if ( !Connector.isOnline() ) {

					NotificationCenter.notifyNoInternet();
				}
				else {
					// startDownload queues from _selectedItems, so the selection is reduced to
					// this one id. Because selection mode is off, addToDownloadQueue toggles only
					// this id in the queue.
					_selectedItems.clear();
					_selectedItems.add( getAttachmentIdFromPosition( position ) );
					startDownload();
				}
			}
			else {
				openFile( _selectedAttachment.getFilepath_c(), position );
			}
		}
	}

	/**
	 * Ignores a null path or a negative position. Image files go to the in-app gallery, which
	 * needs the position; everything else goes to an external viewer.
	 */
	public void openFile( String filePath, int position ) {

		if ( filePath == null ) {
			return;
		}

		if ( position < 0 ) {
			return;
		}

		if ( AttachmentFileUtil.isImageFile( filePath ) ) {
			startGallery( position );
		}
		else {
			openDocument( filePath );
		}
	}

	public void openDocument( String _fileName ) {
		Intent intent = new Intent( Intent.ACTION_VIEW );
		File file = new File( _fileName );
		String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl( Uri.fromFile( file ).toString() );
		String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
		if ( extension.equalsIgnoreCase( "" ) || mimetype == null ) {
			intent.setDataAndType( Uri.fromFile( file ), "text/*" );
		}
		else {
			intent.setDataAndType( Uri.fromFile( file ), mimetype );
		}

		try {
			startActivity( intent );
		}
		catch ( ActivityNotFoundException e ) {
			// No application to view this file type
			Toast.makeText( getApplicationContext(), "No handler for this type of file.", Toast.LENGTH_LONG ).show();
		}
	}


	/**
	 * Builds the list of locally present images and maps the tapped grid position into it.
	 * Example: list [doc, img, img] with position 2 gives two images and correctedPosition 1. If
	 * the tapped item is not a local image, -1 is sent.
	 */
	public void startGallery( int position ) {
		ArrayList<AttachmentDb> localImages = new ArrayList<AttachmentDb>();
		ArrayList<String> imagePaths = new ArrayList<String>();

		int correctedPosition = -1;
		for ( int i = 0; i < _attachmentsList.size(); i++ ) {

			if ( _attachmentsList.get( i ).getFilepath_c() != null && AttachmentFileUtil.isImageFile( _attachmentsList.get( i ).getFilepath_c() ) ) {
				localImages.add( _attachmentsList.get( i ) );
				imagePaths.add( _attachmentsList.get( i ).getFilepath_c() );
				if ( position == i ) {
					correctedPosition = imagePaths.size() - 1;
				}
			}
		}

		Intent intent = new Intent( getApplicationContext(), ImageDisplayActivity.class );
		intent.putExtra( "position", correctedPosition );

		Bundle bundle = new Bundle();
		// Disattach FormData from listeners:
		_formData.removeAllFormDataListeners();
		bundle.putSerializable( "attachmentsArray", localImages );
		bundle.putSerializable( "imagePaths", imagePaths );
		bundle.putSerializable( "formData", _formData );
		intent.putExtras( bundle );
		startActivity( intent );
	}

	/**
	 * The theme colour follows the form's filter status, so _formData must already be set.
	 */
	public void initUIComponents() {
		super.initUIComponents();
		this.setThemeColor( _formData.getFilterStatus() );
		getSupportActionBar().setHomeAsUpIndicator( R.drawable.arrow_left );
	}

	/**
	 * The toolbar home arrow behaves exactly like the back key, including selection exit and
	 * result handling.
	 */
	protected boolean onMenuHome() {
		onBackPressed();
		return true;
	}

	/**
	 * Only the home case returns true; the other handled items still run but report false.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		switch ( item.getItemId() ) {

			case android.R.id.home : {
				invalidateOptionsMenu();
				result = onMenuHome();
			}
			break;

			case R.id.attachment_select : {
				// Enters selection mode with nothing selected; refreshToolbarState then shows "0
				// selected" and hides the add button.
				_selectionAllowed = true;
				refreshToolbarState();
			}
			break;
			case R.id.attachment_delete : {
				deleteItemDialog();
			}
			break;
			case R.id.attachment_rename : {
				EditingViewRec edit = new EditingViewRec();
				edit._editTitle = "RENAME";
				edit._editType = EditingViewRec.EditType.TextView;

				// Rename is only made visible when canRenameSelectedItems accepts a selection of
				// at most one item, so index 0 is the item being renamed. The dialog's result
				// comes back through onDialogResult under ATTACHMENT_RENAME.
				int attachmentId = _selectedItems.get( 0 );
				int position = getPositionFromAttachmentId( attachmentId );
				edit._textValue = AttachmentFileUtil.getFileName( _attachmentsList.get( position ).getFile_name() );
				edit._editType = EditingViewRec.EditType.TextView;

				CustomDialog dialog = DialogFactory.createEditTextDialog( this, edit, ATTACHMENT_RENAME );
				((OATextInputDialog)dialog).setTitle( getResources().getString( R.string.dialog_rename_header ) );
				((OATextInputDialog)dialog).setAcceptText( getResources().getString( R.string.dialog_rename_accept ) );
				((OATextInputDialog)dialog).setHint( getResources().getString( R.string.dialog_rename_text ) );

				dialog.show();
			}
			break;
			// startDownload runs while _selectionAllowed is still true, so addToDownloadQueue
			// queues every selected id that lacks a local copy; only afterwards is selection mode
			// switched off.
			case R.id.attachment_download : {
				startDownload();
				_selectionAllowed = false;
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater menuInflator = getMenuInflater();
		menuInflator.inflate( R.menu.attachment_menu, menu );
		return true;
	}


	/**
	 * The three add entries are always hidden here, so adding goes through the floating dialer.
	 * Delete, download and rename appear only with a non-empty selection in selection mode. Delete
	 * is further limited by editability, and download and rename visibility are finally set by the
	 * two checks at the end.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {

		MenuItem menuDelete = menu.findItem( R.id.attachment_delete );
		MenuItem menuDownload = menu.findItem( R.id.attachment_download );
		MenuItem menuSelect = menu.findItem( R.id.attachment_select );
		MenuItem menuRename = menu.findItem( R.id.attachment_rename );

		menu.findItem( R.id.attachment_addDocument ).setVisible( false );
		menu.findItem( R.id.attachment_addFromCamera ).setVisible( false );
		menu.findItem( R.id.attachment_addFromGallery ).setVisible( false );

		menuSelect.setVisible( !_selectionAllowed );
		menuDelete.setVisible( false );
		menuDownload.setVisible( false );
		menuRename.setVisible( false );

		if ( _selectedItems.size() > 0 && _selectionAllowed ) {

			menuDelete.setVisible( true );
			menuDownload.setVisible( true );
			menuRename.setVisible( true );

			if ( !_formData.isContentEditable() ) {
				menuRename.setVisible( false );
				menuDelete.setVisible( false );
			}
			else {
				FormField attachments = _formData.getField( FormData.ATTACHMENT_COUNTER_FIELD );
				if ( !attachments.isEditable() ) {
					menuDelete.setVisible( false );
				}
			}

			menuDownload.setVisible( needSelectedItemsDownload() );
			menuRename.setVisible( canRenameSelectedItems() );
		}
		return true;
	}

	/**
	 * Order matters: form data is set before initUIComponents (theme colour) and before
	 * registerServices (the adapter reads the main record); _selectedItems exists before
	 * refreshToolbarState reads its size.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Log.d( "OpenAir", "onCreate called" );

		setContentView( R.layout.attachments );

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		FormData formData = null;

		if ( bundle != null ) {
			formData = (FormData)bundle.getSerializable( "formData" );
		}
		setFormData( formData );

		_attachmentManager = AttachmentManager.getInstance();

		_statusDisplayHandler = new StatusDisplayHandler( this, this );
		_statusDisplayHandler.set_UIBlocking( false );

		// Check for external storage permission:
		checkWriteExternalPermission( this );

		// viewAttachments stores this extra as an int, so it comes back as a boxed Integer.
		if ( bundle.getSerializable( "attachmentid" ) != null ) {
			_attachmentId = (Integer)bundle.getSerializable( "attachmentid" );
		}

		if ( _formData != null ) {
			_attachmentId = _formData.getIntValue( FormData.ATTACHMENT_ID_FIELD );
		}

		initUIComponents();

		if ( _selectedItems == null ) {
			_selectedItems = new ArrayList<Integer>();
		}

		if ( savedInstanceState != null ) {
			String attachmentFileName = savedInstanceState.getString( "attachmentFileName" );
			_selectionAllowed = savedInstanceState.getBoolean( "selectionAllowed" );
			ArrayList<Integer> selectedItems = savedInstanceState.getIntegerArrayList( "selectedItems" );
			if ( attachmentFileName != null && attachmentFileName.length() > 0 ) {
				_attachmentFile = new File( attachmentFileName );
			}
			// A saved selection replaces the fresh empty list only when it is non-empty.
			if ( selectedItems.size() > 0 ) {
				_selectedItems = selectedItems;
			}
		}

		refreshToolbarState();
		registerServices();
	}

	/**
	 * Request code 1 is the one checkCameraPermission uses. The options menu is closed and
	 * reopened to rebuild it. The dialer opens only if no result is denied and it is currently
	 * hidden; an empty result array counts as granted because the loop never runs.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {

		switch ( requestCode ) {
			case 1 : {

				closeOptionsMenu();
				openOptionsMenu();

				boolean performNextAction = true;

				for ( int permissionResult : grantResults ) {
					if ( permissionResult != PackageManager.PERMISSION_GRANTED ) {
						performNextAction = false;
					}
				}

				if ( performNextAction ) {
					if ( findViewById( R.id.fab2_dialer ).getVisibility() != View.VISIBLE ) {
						animateFab();
					}
				}
			}
			break;
		}
	}

	/**
	 * Uses request code 0, which onRequestPermissionsResult does not handle; the static
	 * startDownload treats a false answer as missing permission and shows a toast.
	 */
	private static boolean checkWriteExternalPermission( Activity activity ) {
		List<String> permissions = new ArrayList<>();
		permissions.add( android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
		return RunTimePermissionManager.checkPermission( permissions, activity, 0 );
	}

	/**
	 * Uses request code 1, the case handled in onRequestPermissionsResult.
	 */
	private static boolean checkCameraPermission( Activity activity ) {
		List<String> permissions = new ArrayList<>();
		permissions.add( android.Manifest.permission.CAMERA );
		return RunTimePermissionManager.checkPermission( permissions, activity, 1 );
	}


	/**
	 * Returns false for an empty selection or when the manager download does not start; in the
	 * latter case refresh redraws the grid. The selection is cleared right after queueing, so the
	 * cells no longer show selection marks.
	 */
	private boolean startDownload() {
		boolean downloadServiceStarted = true;
		if ( _selectedItems.size() <= 0 ) {
			downloadServiceStarted = false;
		}
		else {
			Log.d( TAG, " Id add to download queu: " + _selectedItems.toString() );
			addToDownloadQueue( _selectedItems );
			_selectedItems.clear();
			if ( !startDownload( _attachmentManager, this ) ) {
				refresh();
				downloadServiceStarted = false;
			}
		}
		return downloadServiceStarted;
	}

	/**
	 * Starts nothing while a download is already in progress. Otherwise it turns off status UI
	 * blocking and starts the manager only when the write-storage check passes.
	 */
	public static boolean startDownload( AttachmentManager attachmentManager, Activity activity ) {
		boolean started = false;

		if ( AttachmentManager.isDownloadInProgress() ) {
			Log.d( TAG, "Sync service is already running" );
			return started;
		}

		OpenAirApplication.getInstance().set_statusUIBlocking( false );

		if ( checkWriteExternalPermission( activity ) ) {
			attachmentManager.startDownload();
			started = true;
		}
		else {
			StatusDisplayHandler.DisplayToast( "Missing WRITE_EXTERNAL_STORAGE permission!", Toast.LENGTH_LONG );
		}
		return started;
	}

	/**
	 * Outside selection mode only the first id is toggled in the queue, so tapping a queued cell
	 * again removes it. In selection mode every id without a local copy is added through the
	 * presence-checking call.
	 */
	private void addToDownloadQueue( ArrayList<Integer> selectedItems ) {

		if ( !_selectionAllowed ) {
			updateDownloadQueue( selectedItems.get( 0 ) );
		}
		else {
			for ( Integer i : selectedItems ) {
				if ( !AttachmentFileUtil.hasAttachmentLocalCopy( i, _attachmentsList ) ) {
					_attachmentManager.addToDownloadQueuWithPresenceCheck( i );
				}
			}
		}
	}

	/**
	 * Toggle: adds the id when absent from the manager's queue, removes it when present.
	 */
	private void updateDownloadQueue( Integer attachmentId ) {

		if ( !_attachmentManager.isAttachmentInDownloadQueue( attachmentId ) ) {
			_attachmentManager.addToDownloadQueue( attachmentId );
		}
		else {
			_attachmentManager.removeFromDownloadQueue( attachmentId );
		}
	}

	/**
	 * Configures the application's shared attachment thread for an upload of this record and list,
	 * runs it on a new Thread, then closes through super.onBackPressed, which skips this class's
	 * dirty-flag and result handling.
	 */
	public void startUpload() {
		OpenAirApplication.getInstance().set_statusUIBlocking( false );

		this.getStatusDisplayHandler().set_UIBlocking( false );
		AttachmentThread attThread = OpenAirApplication.getInstance().getAttachmentThread();
		attThread.updateThreadData( AttachmentThread.PROCESS_ATTACHMENT_UP_WEB, null, _formData.getMainRecord(), _attachmentId );
		attThread.addOAExceptionListener( this );
		attThread.addListener( this );
		attThread.setAttachmentList( _attachmentsList );
		new Thread( attThread ).start();
		super.onBackPressed();
	}

	/**
	 * Points the application's status handler at this activity.
	 */
	@Override
	public void refreshHandler() {
		OpenAirApplication oaApp = OpenAirApplication.getInstance();
		if ( oaApp != null ) {
			oaApp.refreshStatusHandler( this );
		}
	}

	@Override
	public StatusDisplayHandler getStatusDisplayHandler() {
		return _statusDisplayHandler;
	}

	@Override
	public void setStatusDisplayHandler( StatusDisplayHandler _statusDisplayHandler ) {
		this._statusDisplayHandler = _statusDisplayHandler;
	}

	@Override
	public Activity getStatusDisplayHolderActivity() {
		return this;
	}

	/**
	 * After the base refresh, the adapter reloads both lists from the database, updates the
	 * toolbar and redraws the grid.
	 */
	@Override
	public void refresh() {
		super.refresh();
		Log.d( TAG, " refresh()" );
		if ( _imageAdapter != null ) {
			_imageAdapter.refresh();
		}
	}

	@Override
	public void run() {
	}

	/**
	 * for test only
	 */
	public void onActivityResultTest( int requestCode, int resultCode, Intent data ) {
		onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Any result other than RESULT_OK is ignored. Picker and camera codes lead to
	 * startImageRetrieveThread. The login and SSO codes are checked for an "operationState" bundle
	 * whose action PROCESS_ATTACHMENT_FROM_WEB resumes the interrupted download.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Uri imageFileUri = null;
		if ( resultCode != RESULT_OK ) {
			return;
		}
		else if ( requestCode != OpenAirApplication.REQ_CODE_LOGIN && requestCode != OpenAirApplication.REQ_CODE_SSO_WEBVIEW ) {
			switch ( requestCode ) {
				case SELECT_PICTURE_FROM_LIBRARY :
				case SELECT_DOCUMENT :
				case SELECT_FILE : {
					if ( null != data ) {
						imageFileUri = data.getData();
					}
				}
				break;
				case SELECT_PICTURE_FROM_CAMERA :
					// The camera was given EXTRA_OUTPUT, so the image is in the file prepared by
					// captureImage.
					imageFileUri = Uri.fromFile( _attachmentFile );
					break;
				default:
					break;
			}
			startImageRetrieveThread( imageFileUri );
		}
		else if ( RESULT_OK == resultCode && data != null ) {

			int operationType = -1;
			Bundle operationState = data.getBundleExtra( "operationState" );
			if ( operationState != null ) {
				operationType = operationState.getInt( "action" );
			}

			switch ( operationType ) {
				case AttachmentThread.PROCESS_ATTACHMENT_FROM_WEB :
					startDownload();
					break;
			}
		}
	}


	/**
	 * A file is classed as an image or a document if either its Uri string or its display name
	 * from the content resolver matches, so a content Uri without a file name can still be
	 * classified by its display name. Anything else gets an "Operation not supported!" message and
	 * no thread.
	 */
	private void startImageRetrieveThread( Uri fileUri ) {
		int option;
		String displayName = AttachmentFileUtil.getDisplayName( fileUri, getContentResolver() );
		if ( AttachmentFileUtil.isImageFile( fileUri.toString() ) || AttachmentFileUtil.isImageFile( displayName ) ) {
			option = AttachmentThread.PROCESS_IMAGE_FROM_DEVICE;
		}
		else if ( AttachmentFileUtil.isDocFile( fileUri.toString() ) || AttachmentFileUtil.isDocFile( displayName ) ) {
			option = AttachmentThread.PROCESS_DOC_FROM_DEVICE;
		}
		else {
			NotificationCenter.sendMessage( "Operation not supported!", Connector.oaInfo, true );
			return;
		}
		Log.d( TAG, fileUri.toString() );
		// Unlike startUpload, which reuses the application's shared attachment thread, each import
		// gets a new AttachmentThread with this activity as listener.
		AttachmentThread attThread = new AttachmentThread();
		attThread.updateThreadData( option, fileUri, _formData.getMainRecord(), _attachmentId );
		attThread.addOAExceptionListener( this );
		attThread.addListener( this );
		attThread.start();
	}


	/**
	 * A TicketDb parent gets a ticket form, and any other parent is treated as an envelope; both
	 * are built from the parent's id cast to EntityDb.
	 */
	public static void viewAttachments( Activity parentActivity, Serializable attachmentParent, int attachmentId, int status ) {
		Intent viewAttachmentsIntent = new Intent( parentActivity, AttachmentsActivity.class );
		viewAttachmentsIntent.putExtra( "attachmentid", attachmentId );
		viewAttachmentsIntent.putExtra( "formData", attachmentParent instanceof TicketDb ? FormDataTicket.createFormForExistingTicket( ((EntityDb)attachmentParent).getId() ) : FormDataEnvelope.createFormForExistingEnvelope( ((EntityDb)attachmentParent).getId() ) );
		viewAttachmentsIntent.putExtra( "status", status );
		parentActivity.startActivity( viewAttachmentsIntent );
	}

	/**
	 * Does nothing when the caller's layout has no textTotalAttachments view.
	 */
	public static void updateAttachmentCounter( Activity activity, EntityDb attachmentParent ) {

		TextView view = (TextView)activity.findViewById( R.id.textTotalAttachments );
		if ( view != null ) {
			int count = getAttachmentCounter( attachmentParent );
			view.setText( String.format( "%d", count ) );
		}
	}

	/**
	 * Counts stored attachments for the parent id; a null list counts as 0.
	 */
	public static int getAttachmentCounter( EntityDb attachmentParent ) {
		int count = 0;
		String parentId = AttachmentDb.constructParentId( attachmentParent );
		List<AttachmentDb> attachmentsList = AttachmentDb.getAttachmentsList( parentId );
		if ( attachmentsList != null ) {
			count = attachmentsList.size();
		}
		return count;
	}


	/**
	 * The manager listener is added only when an instance already exists. An empty selection also
	 * resets selection mode through clearSelection, and the adapter reload picks up changes made
	 * while the activity was stopped.
	 */
	@Override
	protected void onResume() {

		Log.d( "OpenAir", "onResume called" );
		super.onResume();
		if ( AttachmentManager.instanceCreated() ) {
			_attachmentManager = AttachmentManager.getInstance();
			_attachmentManager.addListener( this );
		}

		AttachmentThread attThread = OpenAirApplication.getInstance().getAttachmentThread();
		attThread.addListener( this );
		attThread.addOAExceptionListener( this );
		if ( _selectedItems == null || _selectedItems.size() <= 0 ) {
			clearSelection();
		}

		_imageAdapter.refresh();
	}

	/**
	 * In selection mode back only leaves selection mode. Otherwise the form is marked dirty when
	 * its record has a web id above 0 and either a listed attachment has web id 0 or a deleted one
	 * has web id above 0; for example record web id 17 with one new attachment (web id 0) becomes
	 * dirty. Only a dirty form is returned as RESULT_OK before finishing.
	 */
	@Override
	public void onBackPressed() {

		_statusDisplayHandler.set_UIBlocking( false );
		if ( _selectionAllowed ) {
			clearSelection();
		}
		else {

			for ( AttachmentDb at : _attachmentsList ) {
				if ( _formData != null && _formData.getMainRecordWebId() > 0 && at.getWebid() == 0 ) {
					// Set the main record dirty since an attachment has been added:
					_formData.setDirty( true );
				}
			}

			for ( AttachmentDb at : _deletedAttachmentsList ) {
				if ( _formData != null && _formData.getMainRecordWebId() > 0 && at.getWebid() > 0 ) {
					// Set the main record dirty since an attachment has been deleted:
					_formData.setDirty( true );
				}
			}

			if ( _formData.isDirty() ) {
				Intent i = getIntent();
				if ( _formData != null ) {
					_formData.removeListener( this );
				}
				i.putExtra( "formData", _formData );
				setResult( RESULT_OK, i );
			}

			finish();
		}
	}

	/**
	 * Only a missing password or session id prompts for login. operationState is passed along, and
	 * onActivityResult reads it back to resume the interrupted download.
	 */
	@Override
	public void notifyOfOAParserException( OAParserException exception, Bundle operationState ) {
		boolean authError = ( exception != null &&
				( exception.getReason() == OAParserException.EX_PASSWORD_NOT_SET ||
				exception.getReason() == OAParserException.EX_OA_SESSION_ID_NOT_SET ) );
		if ( authError ) OpenAirApplication.getInstance().askForLoginCredentials( this, operationState, false );
	}

	///////////////////////////////////////////////////////////////////
	/// Custom dialog interface:
	///////////////////////////////////////////////////////////////////

	private static final int ATTACHMENT_UPLOAD = 1;


	/**
	 * The confirmation text carries the count, for example "Delete 3 selected attachment(s)?";
	 * acceptance arrives in onDialogResult as ATTACHMENT_DELETE.
	 */
	private void deleteItemDialog() {
		String description = "Delete " + _selectedItems.size() + " selected attachment(s)?";
		final CustomDialog dialog = DialogFactory.createOAAlertMessageDialog( this, ATTACHMENT_DELETE, description,
				getResources().getString( R.string.dialog_delete_header ) );

		dialog.setAcceptText( getResources().getString( R.string.dialog_delete_header ) );
		dialog.show();
	}

	/**
	 * For each selected id, removes it from the download queue, deletes the local file and the
	 * database record, then drops the id from the selection. clearSelection then reloads the grid,
	 * so the deleted items disappear.
	 */
	private void deleteGridItems() {
		for ( Iterator<Integer> iterator = _selectedItems.iterator(); iterator.hasNext(); ) {
			int id = iterator.next();
			int position = getPositionFromAttachmentId( id );

			if ( id >= 0 ) {
				if ( null != _attachmentManager ) {
					_attachmentManager.removeFromDownloadQueue( id );
				}
				_selectedAttachment = _attachmentsList.get( position );
				AttachmentFileUtil.deleteFile( _selectedAttachment );
				_attachmentsList.get( position ).delete();
				// Removing through the iterator avoids the ConcurrentModificationException that
				// removing from _selectedItems inside this loop would cause.
				iterator.remove();
			}
			else {
				_selectedAttachment = null;
			}
		}
		clearSelection();
	}

	private static final int ATTACHMENT_DELETE = 2;


	private static final int ATTACHMENT_RENAME = 3;

	/**
	 * The add button is hidden when the attachment counter field exists and is read-only;
	 * otherwise it follows whether the form content is editable.
	 */
	@Override
	public boolean isFabVisible() {
		FormField attachments = _formData.getField( FormData.ATTACHMENT_COUNTER_FIELD );
		if ( attachments != null && !attachments.isEditable() )
			return false;
		else
			return _formData.isContentEditable();
	}


	private static final int ATTACHMENT_SOURCE_SELECTION = 4;

	/**
	 * In selection mode the title shows the count, for example "2 selected". The add button is
	 * hidden during selection or when isFabVisible refuses, and invalidateOptionsMenu triggers
	 * onPrepareOptionsMenu again.
	 */
	@Override
	protected void refreshToolbarState() {
		setThemeColor( _formData.getFilterStatus() );

		if ( _selectionAllowed ) {
			getSupportActionBar().setTitle( String.format( "%d selected", _selectedItems.size() ) );
		}
		else {
			getSupportActionBar().setTitle( getListLabel() );
		}

		refreshHeaderToolbar();

		View list_add_new = findViewById( R.id.toolbar_fab_plus );
		if ( list_add_new != null ) {
			list_add_new.setVisibility( View.VISIBLE );
			if ( !isFabVisible() || isSelection() ) {
				list_add_new.setVisibility( View.GONE );
			}
		}
	}

	@Override
	protected void refreshHeaderToolbar() {
		invalidateOptionsMenu();
	}

	@Override
	public boolean isSelection() {
		return _selectionAllowed;
	}

	@Override
	public String getListLabel() {
		return "Attachments";
	}

	/**
	 * runOnUiThread runs the refresh at once when already on the UI thread and posts it otherwise,
	 * so this is usable from the attachment callbacks.
	 */
	@Override
	public void clearSelection() {
		_selectedItems.clear();
		_selectionAllowed = false;
		Log.d( TAG, "clearSelection()" );

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );

	}


	/**
	 * Only result code -1, the value of Activity.RESULT_OK, is acted on.
	 */
	@Override
	public void onDialogResult( int resultCode, int dialogId, DialogResult result ) {

		if ( resultCode != -1 ) return;

		switch ( dialogId ) {
			case ATTACHMENT_DELETE : {
				_formData.setDirty( true );
				deleteGridItems();
			}
			break;
			case ATTACHMENT_RENAME : {
				_formData.setDirty( true );

				// The position is captured before clearSelection empties _selectedItems. A null
				// dialog result renames to an empty string.
				int attachmentId = _selectedItems.get( 0 );
				int position = getPositionFromAttachmentId( attachmentId );
				clearSelection();
				String newFileName = "";
				if ( result != null ) {
					newFileName = result.getString();
				}
				ImageDisplayActivity.renameItem( newFileName, _attachmentsList, position );
			}
			break;
			case ATTACHMENT_UPLOAD : {
				if ( !OpenAirApplication.getInstance().checkLoginCredentials() ) {
					OpenAirApplication.getInstance().askForLoginCredentials( AttachmentsActivity.this, true );
				}
			}
			break;
			case ATTACHMENT_SOURCE_SELECTION : {
				// For this dialog the integer result is the add-source id that onFabSelection
				// expects.
				int action = result.getInt();
				onFabSelection( action );
			}
			break;
		}
	}

	/**
	 * Inner adapter that reads and replaces the activity's list fields directly. Its constructor
	 * loads data first, so _attachmentsList is non-null before the grid first asks for a count.
	 */
	public class ImageAdapter extends BaseAdapter {
		private final Context mContext;

		public ImageAdapter( Context c ) {
			loadData();
			mContext = c;
			TypedArray a = obtainStyledAttributes( R.styleable.AttachmentsGallery );
			a.recycle();
		}

		public int getCount() {
			return _attachmentsList.size();
		}

		public Object getItem( int position ) {
			return _attachmentsList.get( position );
		}

		/**
		 * Item ids are plain positions; records are identified by getAttachmentIdFromPosition
		 * instead.
		 */
		public long getItemId( int position ) {
			return position;
		}

		/**
		 * Binds a recycled or new cell. The name and selection mark come first; the grid column
		 * count and a square cell size are applied on each bind; then the content comes from the
		 * permission state, the manager's status code and the file type, in that order.
		 */
		public View getView( int position, View convertView, ViewGroup parent ) {

			if ( convertView == null ) {
				convertView = newView( parent );
			}

			final Holder holder = (Holder)convertView.getTag();
			final int attachmentID = AttachmentsActivity.this.getAttachmentIdFromPosition( position );

			holder.attachmentName.setText( _attachmentsList.get( position ).getFile_name() );
			holder.selectionImage.setVisibility( View.GONE );
			// A selected id outside selection mode shows a progress bar instead of the selection
			// mark.
			if ( _selectedItems.contains( attachmentID ) ) {

				if ( _selectionAllowed ) holder.selectionImage.setVisibility( View.VISIBLE );
				else holder.progressBar.setVisibility( View.VISIBLE );
			}
			GridView gridView = (GridView)AttachmentsActivity.this.findViewById( R.id.attachments_gridview );
			int screenSize = UIDataProvider.getGridItemSize();
			gridView.setNumColumns( UIDataProvider.getColumnNumber() );
			convertView.setLayoutParams( new AbsListView.LayoutParams( screenSize, screenSize ) );

			String filePath = _attachmentsList.get( position ).getFilepath_c();
			if ( filePath != null && !filePath.isEmpty() ) {
				File attachmentFile = new File( filePath );
				// Clearing the record's path makes later taps download it again; this pass still
				// uses the local filePath copy for the icon branches below.
				if ( !attachmentFile.exists() ) {
					_attachmentsList.get( position ).setFilepath_c( null );
				}
			}

			// Display permission message:
			if ( mContext.checkCallingOrSelfPermission( android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
				holder.downloadText.setText( "No permission" );
				holder.downloadText.setVisibility( View.VISIBLE );
				holder.icon.setVisibility( View.GONE );
				holder.cellImage.setVisibility( View.GONE );
				holder.progressBar.setVisibility( View.GONE );
			}
			else {

				// Set operation status and visual thumbnail content:
				AttachmentManager.BitmapResult result = _attachmentManager.getThumbnailandStatus( attachmentID );
				// Status codes: 0 shows the thumbnail, 1 and 2 show the cloud icon with different
				// texts, 3 shows progress, and 4 to 6 show text only. Any other code leaves
				// whatever a previous bind of this recycled view set.
				switch ( result.getResultCode() ) {
					case 0 : {
						holder.downloadText.setVisibility( View.GONE );
						holder.icon.setVisibility( View.GONE );
						holder.cellImage.setImageBitmap( result.getImage() );
						holder.cellImage.setVisibility( View.VISIBLE );
						holder.progressBar.setVisibility( View.GONE );
					}
					break;

					case 1 : {
						holder.downloadText.setText( R.string.attachments_download_desc );
						holder.downloadText.setVisibility( View.VISIBLE );
						holder.icon.setImageResource( R.drawable.cloud_picture );
						holder.icon.setVisibility( View.VISIBLE );
						holder.cellImage.setVisibility( View.GONE );
						holder.progressBar.setVisibility( View.GONE );
					}
					break;

					case 2 : {
						// Standard text for "download" pending files:
						holder.downloadText.setText( R.string.attachments_download_label );
						holder.downloadText.setVisibility( View.VISIBLE );
						holder.icon.setImageResource( R.drawable.cloud_picture );
						holder.icon.setVisibility( View.VISIBLE );
						holder.selectionImage.setVisibility( View.GONE );
						holder.cellImage.setVisibility( View.GONE );
						holder.progressBar.setVisibility( View.GONE );
					}
					break;

					case 3 : {
						holder.progressBar.setVisibility( View.VISIBLE );
						holder.downloadText.setVisibility( View.GONE );
						holder.icon.setVisibility( View.GONE );
						holder.cellImage.setVisibility( View.GONE );
					}
					break;

					case 4 : {
						holder.downloadText.setText( "Process Preview" );
						holder.downloadText.setVisibility( View.VISIBLE );
						holder.progressBar.setVisibility( View.GONE );
						holder.icon.setVisibility( View.GONE );
						holder.cellImage.setVisibility( View.GONE );
					}
					break;

					case 5 : {
						holder.downloadText.setText( "no preview" );
						holder.downloadText.setVisibility( View.VISIBLE );
						holder.progressBar.setVisibility( View.GONE );
						holder.icon.setVisibility( View.GONE );
						holder.cellImage.setVisibility( View.GONE );
					}
					break;

					case 6 : {
						holder.downloadText.setText( "download failed" );
						holder.downloadText.setVisibility( View.VISIBLE );
						holder.progressBar.setVisibility( View.GONE );
						holder.icon.setVisibility( View.GONE );
						holder.cellImage.setVisibility( View.GONE );
					}
					break;

					default:
						break;
				}

				// Make decision on preview type based on file name extension.
				if ( AttachmentFileUtil.isDocFile( _attachmentsList.get( position ).getFile_name() ) ) {
					if ( filePath != null && !filePath.isEmpty() ) {
						String extension = AttachmentFileUtil.getExtension( filePath );
						holder.downloadText.setVisibility( View.GONE );
						holder.icon.setVisibility( View.VISIBLE );
						holder.cellImage.setVisibility( View.GONE );
						holder.progressBar.setVisibility( View.GONE );

						if ( extension.equalsIgnoreCase( "csv" ) ) {
							holder.icon.setImageResource( R.drawable.file_csv );
						}
						else if ( extension.equalsIgnoreCase( "pdf" ) ) {
							holder.icon.setImageResource( R.drawable.file_pdf );
						}
						else if ( extension.equalsIgnoreCase( "xls" ) || extension.equalsIgnoreCase( "xlsx" ) ) {
							holder.icon.setImageResource( R.drawable.file_xls );
						}
						else if ( extension.equalsIgnoreCase( "doc" ) || extension.equalsIgnoreCase( "docx" ) ) {
							holder.icon.setImageResource( R.drawable.file_doc );
						}
					}
				}
				else if ( !AttachmentFileUtil.isImageFile( _attachmentsList.get( position ).getFile_name() ) ) {
					if ( filePath != null && !filePath.isEmpty() ) {
						holder.icon.setImageResource( R.drawable.file_unknown );
						holder.icon.setVisibility( View.VISIBLE );

						holder.downloadText.setVisibility( View.GONE );
						holder.cellImage.setVisibility( View.GONE );
						holder.progressBar.setVisibility( View.GONE );
					}
				}
			}

			return convertView;
		}

		/**
		 * Reloads from the database before notifyDataSetChanged, so counts and positions match the
		 * fresh list.
		 */
		public void refresh() {
			loadData();
			AttachmentsActivity.this.refreshToolbarState();
			notifyDataSetChanged();
		}

		/**
		 * Without a main record both lists become empty, so getCount returns 0 instead of failing.
		 */
		private void loadData() {
			EntityTranDb mainRecord = _formData.getMainRecord();
			if ( mainRecord != null ) {
				String parentId = AttachmentDb.constructParentId( mainRecord );
				_attachmentsList = (ArrayList<AttachmentDb>)AttachmentDb.getAttachmentsList( parentId );
				_deletedAttachmentsList = AttachmentDb.getDeletedAttachmentsList( parentId );
			}
			else {
				_attachmentsList = new ArrayList<AttachmentDb>();
				_deletedAttachmentsList = new ArrayList<AttachmentDb>();
			}
		}

		/**
		 * Inflated with a null parent, which is why getView sets AbsListView layout params on
		 * every bind.
		 */
		private View newView( ViewGroup parent ) {
			View elementView = LayoutInflater.from( mContext ).inflate( R.layout.attachment_grid_cell_layout, null );

			Holder holder = new Holder();
			elementView.setTag( holder );
			holder.cellImage = (ImageView)elementView.findViewById( R.id.attachment_grid_thumbnail );
			holder.icon = (ImageView)elementView.findViewById( R.id.attachment_grid_icon );
			holder.downloadText = (TextView)elementView.findViewById( R.id.attachment_grid_download_label );
			holder.selectionImage = (ImageView)elementView.findViewById( R.id.attachment_grid_selection_image_button );
			holder.progressBar = (ProgressBar)elementView.findViewById( R.id.attachment_grid_progressBar );
			holder.attachmentName = (TextView)elementView.findViewById( R.id.attachment_grid_file_name );
			return elementView;
		}


		/**
		 * Caches the cell's child views in the view tag so getView avoids repeated lookups.
		 */
		public class Holder {
			ImageView cellImage;
			ImageView icon;
			TextView downloadText;
			ImageView selectionImage;
			ProgressBar progressBar;
			TextView attachmentName;
		}
	}

	/**
	 * Notification of the finish of an download.
	 */
	@Override
	public void notifyDownloadFinish( AttachmentManager attachmentManager ) {
		Log.d( TAG, "notifyDownloadFinish()" );
		NotificationCenter.notifyStatus( "Downloading the attachment...  Done" );

		// refresh touches views, so it goes through runOnUiThread, which works from whichever
		// thread the manager calls back on.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );
	}

	/**
	 * Notification of the thumbnail creation coming back ...
	 */
	@Override
	public void notifyThumbNailCreated( AttachmentManager attachmentManager ) {
		Log.d( TAG, "notifyThumbNailCreated()" );

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );
	}

	/**
	 * Notification of beginning of a Download ...
	 */

	@Override
	public void notifyDownloadStart( AttachmentManager attachmentManager ) {

		Log.d( TAG, "notifyDownloadStart()" );
		NotificationCenter.notifyStatus( "Retrieving attachments ..." );

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );
	}

	/**
	 * Notification from a thumbnail was NOT created ...
	 */
	@Override
	public void notifyThumbNailNotCreated( AttachmentManager attachmentManager ) {
		Log.d( TAG, "notifyThumbNailNotCreated()" );
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );
	}

	/**
	 * Notification of an update in the queue which hold the download and thumbnail requests.
	 */
	@Override
	public void notifyOnQueueUpdate( AttachmentManager attachmentManager ) {
		Log.d( TAG, "notifyOnQueueUpdate()" );

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );
	}

	/**
	 * Notification on completion of a background task - e.g. upload/download.
	 */
	@Override
	public void notifyOfThreadComplete( Thread attThread ) {
		Log.d( TAG, "notifyOfThreadComplete()" );

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		} );
	}


	/**
	 * Notification on errors: display the message.
	 */

	@Override
	public void notifyOnError( final Thread attThread, String errorMsg ) {
		// The toast and the dialog are posted to the UI thread.
		Log.d( TAG, "notifyOnError()" );
		final CharSequence errorMsgS = errorMsg;

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// the error comes from the attachment thread: the toast too is shown on the UI thread
				StatusDisplayHandler.DisplayToast( errorMsgS.toString(), Toast.LENGTH_LONG );

				new AlertDialog.Builder( AttachmentsActivity.this ).setTitle( "Error" ).setMessage( errorMsgS )
						.setIcon( android.R.drawable.ic_dialog_info ).setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
					}
				} ).show();
			}
		} );
		// The end-update message is sent at once from the calling thread, without waiting for the
		// user to close the dialog.
		if ( _statusDisplayHandler != null ) {
			_statusDisplayHandler.sendEmptyMessage( StatusDisplayHandler.oaEndUpdate );
		}
	}

}
