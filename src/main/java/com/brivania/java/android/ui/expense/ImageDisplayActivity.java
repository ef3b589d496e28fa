/*
 * Shows a swipeable full-screen gallery of an expense's image attachments, with a header for the
 * current page showing its name, its position, a date and a place name, plus delete and rename
 * actions. onCreate reads the position, the attachment records and the image paths from the intent
 * extras, taking the position from saved state when there is one, and then initUIComponents builds
 * the pager adapter, binds the header views and selects the page. The shared _position indexes
 * both _attachmentsArray and _imagePaths, so the two lists are kept parallel, and page changes,
 * deletion and rename all read or move it. Renaming unlocks the name field by restoring its
 * captured key listener and locks it again by setting a null listener.
 */
package com.brivania.java.android.ui.expense;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.core.RunTimePermissionManager;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.OpenAirActivity;
import com.brivania.java.android.ui.UIDataProvider;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageDisplayActivity extends OpenAirActivity implements CustomDialog.CustomDialogInterface
{
	private static final int ATTACHMENT_DELETE = 1;
	/**
	 * Marks that no page is selected: onSaveInstanceState then stores nothing, and deleteItem sets
	 * it once the last image is removed.
	 */
	private static int OUT_OF_RANGE = -1;

	private int _position = OUT_OF_RANGE;
	private CustomPagerAdapter _CustomPagerAdapter = null;
	private ViewPager _ViewPager = null;
	/**
	 * The name field's own key listener, captured once in initClass; while the field holds a null
	 * listener it is read-only, and onBackPressed tests exactly that.
	 */
	private KeyListener _originalKeyListener = null;
	/**
	 * Filter status that drives the separator theme colour and delete visibility; it is -1 after
	 * construction, then 2 in onCreate unless form data supplies one.
	 */
	private int _status;

	private FormData _formData = null;
	private ArrayList<String> _imagePaths;
	private ArrayList<AttachmentDb> _attachmentsArray;

	public ImageDisplayActivity()
	{
		super();
		_status = -1;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// When nothing is stored, Bundle.getInt in onCreate and onRestoreInstanceState falls back
		// to 0, the first page.
		if (_position != OUT_OF_RANGE)
		{
			outState.putInt("position", _position);
		}
	}

	@Override
	protected void initUIComponents()
	{
		super.initUIComponents();

		View separator = findViewById(R.id.list_header_separator);
		if (separator != null)
			separator.setBackgroundColor(UIDataProvider.getThemeColor(_status, this.getApplicationContext()));

		// set up the pager adapter here
		_ViewPager = (ViewPager) findViewById(R.id.pager);
		// The image list must reach the adapter before setAdapter because getCount reads it, and
		// initClass binds the header views that setTextLabels writes to.
		_CustomPagerAdapter = new CustomPagerAdapter(this);
		_CustomPagerAdapter.refreshImageSource(_imagePaths);
		_CustomPagerAdapter.initClass(_position);
		_ViewPager.setAdapter(_CustomPagerAdapter);

		MyOnPageChangeListener listner = new MyOnPageChangeListener();
		_ViewPager.setOnPageChangeListener(listner);
		// The starting page's labels are filled directly rather than left to the page listener.
		setTextLabels(_position);
		_ViewPager.setCurrentItem(_position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
		case android.R.id.home:
			result = onMenuHome();
			// hide the keyboard of the name field
			AttachmentFileUtil.hideKeyboard(_CustomPagerAdapter._picNameEdit, getApplicationContext());
			break;

		case R.id.menu_delete:
			CustomDialog dialog = DialogFactory.createOAAlertMessageDialog(ImageDisplayActivity.this, ATTACHMENT_DELETE, "Delete the attachment?", "DELETE");
			dialog.setAcceptText(getResources().getString(R.string.dialog_delete_header));
			dialog.show();

			break;
		case R.id.menu_rename:

			// Restoring the saved key listener makes the name field editable; its text is then
			// replaced by AttachmentFileUtil.getFileName's result and fully selected, so typing
			// replaces it. This case falls through into default, which only breaks.
			_CustomPagerAdapter._picNameEdit.setKeyListener(_originalKeyListener);
			_CustomPagerAdapter._picNameEdit.requestFocus();
			AttachmentFileUtil.showKeyboard(_CustomPagerAdapter._picNameEdit, getApplicationContext());
			String imgName = AttachmentFileUtil.getFileName(_CustomPagerAdapter._picNameEdit.getText().toString());
			_CustomPagerAdapter._picNameEdit.setText(imgName);
			Editable etext = _CustomPagerAdapter._picNameEdit.getText();
			Selection.setSelection(etext, 0);
			_CustomPagerAdapter._picNameEdit.setSelection(0, imgName.length());
		default:
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_rename, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		FormField attachments = null;
		if (_formData != null)
		{
			attachments = _formData.getField(FormData.ATTACHMENT_COUNTER_FIELD);
		}

		// Delete is hidden for statuses 16 and 8, or when the form's attachment counter field is
		// not editable.
		if (_status == 16 || _status == 8 || (attachments != null && !attachments.isEditable()))
		{
			MenuItem menuDelete = menu.findItem(R.id.menu_delete);
			menuDelete.setVisible(false);
		}

		/* Show rename menu option only for un-synced attachment. */
		MenuItem menuRename = menu.findItem(R.id.menu_rename);
		// Decided from the webid of the record at _position, so the menu is rebuilt through
		// invalidateOptionsMenu on each page change.
		if (menuRename != null)
			menuRename.setVisible(_attachmentsArray.get(_position).getWebid() <= 0);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.attachment_details);

		if (savedInstanceState != null)
			_position = savedInstanceState.getInt("position");
		else
			_position = getIntent().getExtras().getInt("position");

		Bundle bundle = getIntent().getExtras();

		/* _formData and _status check. */
		_formData = (FormData) bundle.getSerializable("formData");

		_attachmentsArray = (ArrayList<AttachmentDb>) bundle.getSerializable("attachmentsArray");
		_imagePaths = (ArrayList<String>) bundle.getSerializable("imagePaths");

		// Status 2 is the fallback when no form data is passed.
		_status = 2;
		if (_formData != null)
			_status = _formData.getFilterStatus();

		initUIComponents();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			_position = savedInstanceState.getInt("position");
			// This runs after onCreate, so _ViewPager already exists here.
			_ViewPager.setCurrentItem(_position);
		}
	}

	/**
	 * Each page inflates the attachment_details layout and shows the image decoded at screen size.
	 * The adapter also holds the header views, which initClass finds in the activity's own layout
	 * rather than in any page.
	 */
	class CustomPagerAdapter extends PagerAdapter
	{
		private Context _Context;
		private LayoutInflater _LayoutInflater;
		private EditText _picNameEdit = null;
		private TextView _positionPointer = null;
		private TextView _date = null;
		private TextView _location = null;
		private List<String> _path;

		public CustomPagerAdapter(Context context)
		{
			_Context = context;
			_LayoutInflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void refreshImageSource(List<String> path)
		{
			this._path = path;
		}

		@Override
		public int getCount()
		{
			return _path.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Pages are the RelativeLayout roots that instantiateItem returns, so identity
			// comparison matches a view to its page.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View itemView = _LayoutInflater.inflate(R.layout.attachment_details, container, false);
			TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.attachment_details_pager_image);
			// The screen size is the target for sampling, so large photos are decoded at reduced
			// resolution instead of full size.
			int width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
			int height = getBaseContext().getResources().getDisplayMetrics().heightPixels;
			Bitmap bitmap = decodeSampledBitmapFromResource(_imagePaths.get(position), width, height);

			imageView.setImageBitmap(bitmap);
			container.addView(itemView);
			return itemView;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((RelativeLayout) object);
		}

		/**
		 * The lookups are lazy so that repeated calls reuse the bound views, and the key listener
		 * is captured and cleared only the first time, so the field starts read-only.
		 */
		public void initClass(int position)
		{
			if (_picNameEdit == null)
			{
				_picNameEdit = (EditText) findViewById(R.id.attachment_details_header_edit_label);
			}
			if (_positionPointer == null)
			{
				_positionPointer = (TextView) findViewById(R.id.attachment_details_position_label);
			}
			if (_date == null)
			{
				_date = (TextView) findViewById(R.id.attachment_details_date_label);
			}
			if (_location == null)
			{
				_location = (TextView) findViewById(R.id.attachment_details_location_label);
			}

			_picNameEdit.setOnEditorActionListener(new MyOnEditorActionListener());
			if (_originalKeyListener == null)
			{
				_originalKeyListener = _picNameEdit.getKeyListener();
				_picNameEdit.setKeyListener(null);
			}
		}

	}

	class MyOnEditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean handled = false;

			// Accepts either the IME Done action or a hardware Enter press, counting only its
			// key-down so that one press renames once.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
			{
				// After saving, the field shows the stored name, which now includes the extension,
				// and is locked again.
				renameItem(v.getText().toString(), _attachmentsArray, _position);
				AttachmentFileUtil.hideKeyboard(_CustomPagerAdapter._picNameEdit, getApplicationContext());
				_CustomPagerAdapter._picNameEdit.clearFocus();
				_CustomPagerAdapter._picNameEdit.setText(_attachmentsArray.get(_position).getFile_name());
				Selection.removeSelection(_CustomPagerAdapter._picNameEdit.getText());
				_CustomPagerAdapter._picNameEdit.setKeyListener(null);
				handled = true;
			}
			return handled;
		}

	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			// Labels are updated first; invalidateOptionsMenu then reruns onPrepareOptionsMenu for
			// the new record.
			setTextLabels(position);
			_position = position;
			invalidateOptionsMenu();
		}

	}

	/**
	 * Fills the header for one page. If no date can be produced, the previous date text stays. The
	 * counter is one-based, so position 2 of 7 images reads "3 / 7".
	 */
	public void setTextLabels(int position)
	{
		_CustomPagerAdapter._picNameEdit.setText(_attachmentsArray.get(position).getFile_name());
		String imgDate = getImageDate(position, _imagePaths.get(position));
		if (imgDate != null)
		{
			_CustomPagerAdapter._date.setText(imgDate);
		}
		_CustomPagerAdapter._positionPointer.setText(("" + (position + 1)) + " / " + _imagePaths.size());

		String locationName = null;
		// The place lookup only runs with fine-location permission; without it, or when the lookup
		// yields nothing, the NotAvailable string is shown.
		if (checkLocationPermission(this))
		{
			locationName = getGPSLocation(_imagePaths.get(position), getBaseContext());
		}
		if (locationName != null)
		{
			_CustomPagerAdapter._location.setText(locationName);
		}
		else
		{
			_CustomPagerAdapter._location.setText(R.string.NotAvailable);
		}

	}

	private static boolean checkLocationPermission(Activity activity)
	{
		List<String> value = new ArrayList<String>();

		value.add(Manifest.permission.ACCESS_FINE_LOCATION);

		return RunTimePermissionManager.checkPermission(value, activity, 2);
	}

	/**
	 * Reads the latitude and longitude from the image's EXIF data and reverse-geocodes them,
	 * asking for up to 3 addresses and returning the sub-admin area of the first. It returns null
	 * if the file can't be read, has no coordinates, or the geocoder fails or finds nothing.
	 */
	private String getGPSLocation(String imageUrl, Context con)
	{
		ExifInterface exif = null;

		try
		{
			exif = new ExifInterface(imageUrl);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (exif == null)
			return null;

		float[] latlng = new float[2];
		boolean hasLatLng = exif.getLatLong(latlng);

		if (hasLatLng == false)
			return null;

		Geocoder coder = new Geocoder(con, Locale.getDefault());
		List<Address> address = null;
		double lat = latlng[0];
		double lng = latlng[1];

		try
		{
			address = coder.getFromLocation(lat, lng, 3);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException ne)
		{
			ne.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (address != null && address.size() > 0)
		{
			Address location = address.get(0);
			return location.getSubAdminArea();
		}
		return null;
	}

	/**
	 * Two passes: the first decodes only the bounds into options, and the second decodes pixels at
	 * the sample size chosen from them.
	 */
	private static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 4000x3000 image for a 1080 wide by 1920 high screen gives halves of 2000 and
		// 1500. At size 1, 2000 > 1080, so it doubles to 2; then 1000 and 750 both fit, and the
		// result is 2, a 2000x1500 bitmap.
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double inSampleSize until both halved dimensions fit within
			// the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Prefers the EXIF DateTime tag, parsed as "yyyy:MM:dd HH:mm:ss" and shown as MM/dd/yyyy.
	 * Otherwise it uses the record's created date, or the current time if that date is null. If
	 * the EXIF text does not parse, it returns null.
	 */
	@SuppressWarnings("nls")
	private String getImageDate(int index, String imageUrl)
	{
		ExifInterface exif = null;
		SimpleDateFormat imgDateFormat;
		try
		{
			exif = new ExifInterface(imageUrl);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		Date imageDate = _attachmentsArray.get(index).getCreated();
		if (imageDate != null)
		{
			cal.setTime(imageDate);
		}

		String date = null;
		if (exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
		{
			String dateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
			imgDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
			Date dat;
			try
			{
				dat = imgDateFormat.parse(dateString);
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
				date = sdf.format(dat);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		else if (cal != null)
		{
			// Calendar.MONTH is zero-based, hence the +1; unlike the EXIF branch, this output is
			// not zero-padded.
			date = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE) + "/" + cal.get(Calendar.YEAR);
		}
		else
		{

			File file = new File(imageUrl);
			Date lastModified = new Date(file.lastModified());

			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			date = sdf.format(lastModified);
		}
		return date;
	}

	@Override
	public void onDialogResult(int resultCode, int dialogId, DialogResult result)
	{
		// Only an accepted delete confirmation acts; any other dialog or result is ignored.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (dialogId)
			{
			case ATTACHMENT_DELETE:
				deleteItem();
				break;
			default:
				/* Not doing anything. */
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// A read-only field means no rename is in progress, so back leaves the screen. In every
		// case the field is then reset to the stored name and locked, which cancels an unfinished
		// rename.
		if (_CustomPagerAdapter._picNameEdit.getKeyListener() == null)
		{
			super.onBackPressed();
		}
		AttachmentFileUtil.hideKeyboard(_CustomPagerAdapter._picNameEdit, getApplicationContext());
		_CustomPagerAdapter._picNameEdit.clearFocus();
		if (_position > OUT_OF_RANGE)
		{
			_CustomPagerAdapter._picNameEdit.setText(_attachmentsArray.get(_position).getFile_name());
			Selection.removeSelection(_CustomPagerAdapter._picNameEdit.getText());

		}
		_CustomPagerAdapter._picNameEdit.setKeyListener(null);

	}

	/**
	 * Removes the current attachment's file, its thumbnail and its record, and drops it from both
	 * parallel lists. It then steps back one page, or stays at 0 if images remain, or leaves the
	 * screen when none are left. For example, deleting index 2 of 3 shows index 1, while deleting
	 * index 0 shows the image that moved into slot 0.
	 */
	@SuppressWarnings("nls")
	private void deleteItem()
	{

		if (_position >= 0 && _position < _attachmentsArray.size())
		{
			// File deletion errors are printed and ignored, so the record is still deleted.
			try
			{
				/* Delete attachment file and its thumbnail. */
				AttachmentDb attachment = _attachmentsArray.get(_position);
				if (attachment.getFilepath_c() != null)
				{
					File attachmentFile = new File(attachment.getFilepath_c());
					File attachmentThumbFile = AttachmentDb.getAttachmentThumbFileStorage(attachmentFile);

					if (attachmentFile != null)
						attachmentFile.getCanonicalFile().delete();

					if (attachmentThumbFile != null)
						attachmentThumbFile.getCanonicalFile().delete();
				}

			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			/* Delete the attachment record. */
			_attachmentsArray.get(_position).delete();
			_attachmentsArray.remove(_position);

			/* Delete attachment from image paths list. */
			_imagePaths.remove(_position);
		}

		_CustomPagerAdapter.refreshImageSource(_imagePaths);
		_CustomPagerAdapter.notifyDataSetChanged();
		if ((_position - 1) >= 0)
		{
			_position--;
		}
		else

			if (_imagePaths.size() > 0)
			{
				_position = 0;
			}
			else
			{
				_position = OUT_OF_RANGE;

				/* Redirect to previous screen. */
				onBackPressed();
			}
		// Setting the adapter again makes the pager rebuild every page from the shortened list.
		_ViewPager.setAdapter(_CustomPagerAdapter);
		_ViewPager.invalidate();
		_ViewPager.refreshDrawableState();
		// Skipped when no images remain, since there is no record to label.
		if (_position != OUT_OF_RANGE)
		{
			setTextLabels(_position);
			_ViewPager.setCurrentItem(_position);
		}

	}

	/**
	 * Builds the new name from the typed text plus the record's stored extension or, when that is
	 * null or empty, plus the extension AttachmentFileUtil.getExtension takes from the current
	 * name. For example, "receipt" with stored extension "jpg" becomes "receipt.jpg". Save
	 * failures are only printed.
	 */
	public static void renameItem(String newName, ArrayList<AttachmentDb> attachmentArray, int position)
	{

		AttachmentDb attachment = attachmentArray.get(position);
		String fileExtension = attachmentArray.get(position).get_fileExtension();
		attachment.getParentid();
		String currentFileExt = AttachmentFileUtil.getExtension(attachment.getFile_name());

		if (fileExtension != null && fileExtension.length() > 0)
		{
			String filename = newName + "." + attachment.get_fileExtension();
			attachment.setFile_name(filename);
		}
		else
		{
			attachment.setFile_name(newName + "." + currentFileExt);
		}

		try
		{
			attachment.save();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

	}

}
