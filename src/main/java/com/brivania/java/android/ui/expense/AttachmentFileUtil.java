/*
 * Gathers file helpers for attachments and keeps no state beyond three constant tables. Uri
 * lookups share one query helper that reads a single column and returns null on any miss. Image
 * and document checks compare the lowercased extension against fixed lists. Image helpers read the
 * EXIF orientation, rotate a bitmap to match, stamp date, device and location tags on an
 * ExifInterface, and copy a fixed tag set between files. File writes go through NIO copies that
 * replace any existing target.
 */
package com.brivania.java.android.ui.expense;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivania.java.android.db.AttachmentDb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File helpers of the attachments: paths, names, types, copies, EXIF data.
 */
public class AttachmentFileUtil {

	/**
	 * Entries must stay lowercase, because isImageFile and isDocFile lowercase the extension with
	 * Locale.US before the lookup, so "JPG" matches "jpg".
	 */
	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> DOC_EXTENSIONS = Arrays.asList("pdf", "csv", "doc", "docx", "xls", "xlsx");
	/**
	 * This is the set of tags that copyExifData transfers. A tag added here is copied whenever the
	 * source file has it.
	 */
	private static final String[] EXIF_TAGS = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP };

	/** Local file path of a file or media content Uri, null when it has none. */
	public static String getFilePath(ContentResolver contentResolver, Uri uri) {
		// A file: Uri, compared ignoring case, carries its path directly. Any other Uri is asked
		// for the MediaStore DATA column, which yields null when the provider lacks that column or
		// the query fails.
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return queryString(contentResolver, uri, MediaStore.MediaColumns.DATA);
	}

	/** Display name of a content Uri, null when the provider has none. */
	public static String getDisplayName(Uri uri, ContentResolver contentResolver) {
		return queryString(contentResolver, uri, OpenableColumns.DISPLAY_NAME);
	}

	/**
	 * Returns the first row's value of one column. It gives null when the cursor is null or empty,
	 * when the column is missing, or when the query throws. try-with-resources closes the cursor
	 * on every path, including a null one.
	 */
	private static String queryString(ContentResolver contentResolver, Uri uri, String column) {
		try (Cursor cursor = contentResolver.query(uri, new String[] { column }, null, null, null)) {
			// getColumnIndex returns -1 when the provider omits the column, and that index would
			// make getString fail.
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(column) >= 0) {
				return cursor.getString(cursor.getColumnIndex(column));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the last path segment: "/a/b/receipt.pdf" gives "receipt.pdf". A null path stays
	 * null.
	 */
	public static String parseFileNameWithExtFromPath(String path) {
		return path != null ? new File(path).getName() : null;
	}

	public static String getExtension(String path) {
		return AttachmentDb.getFileExtention(path);
	}

	/** File name without its extension. */
	public static String getFileName(String fileName) {
		// Cuts at the last dot, so "scan.v2.pdf" gives "scan.v2". The index > 0 test keeps a
		// leading-dot name such as ".hidden" whole, and a name with no dot comes back unchanged.
		int index = fileName.lastIndexOf(".");
		return index > 0 ? fileName.substring(0, index) : fileName;
	}

	public static boolean isImageFile(String path) {
		// A null path gives false. Locale.US lowercasing avoids locale-specific case rules when
		// matching the list.
		return path != null && IMAGE_EXTENSIONS.contains(getExtension(path).toLowerCase(Locale.US));
	}

	public static boolean isDocFile(String path) {
		return path != null && DOC_EXTENSIONS.contains(getExtension(path).toLowerCase(Locale.US));
	}

	/**
	 * True only when a non-empty path is recorded and that file still exists on disk.
	 */
	public static boolean hasAttachmentLocalCopy(AttachmentDb attachment) {
		String path = attachment.getFilepath_c();
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	/**
	 * Returns the result for the first attachment whose id matches. It returns false when nothing
	 * matches, including for an empty list.
	 */
	public static boolean hasAttachmentLocalCopy(Integer attachmentId, ArrayList<AttachmentDb> attachments) {
		for (AttachmentDb attachment : attachments) {
			if (attachment.getId() == attachmentId) {
				return hasAttachmentLocalCopy(attachment);
			}
		}
		return false;
	}

	/** Deletes the local file of the attachment and its thumbnail. */
	public static void deleteFile(AttachmentDb attachment) {
		String path = attachment.getFilepath_c();
		// Nothing happens when no path is recorded. File.delete reports a missing file by
		// returning false instead of throwing, and both results are ignored here.
		if (path != null && !path.isEmpty()) {
			new File(path).delete();
			new File(AttachmentDb.getAttachmentThumbFilePath(path)).delete();
		}
	}

	/** Rotation in degrees that the EXIF orientation of the image asks for. */
	public static int getOrientation(Uri uri, Context context) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			// Flipped and transposed orientations fall to the default and yield 0. A stream or
			// parse failure also yields 0.
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// A null bitmap or 0 degrees returns the same object untouched.
		if (bitmap == null || degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// When createBitmap returns a new bitmap, the source is recycled, so callers may use only
		// the returned bitmap afterwards.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/** Date, device and (when permitted) last known location of a new camera image. */
	public static void setBasicExifData(ExifInterface exif, Context context) {
		if (exif == null) {
			return;
		}
		// This is the EXIF DateTime layout. Locale.US keeps the digits ASCII.
		exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date()));
		exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
		exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
		// Location tags are written only when fine location is granted and a last known GPS fix
		// exists; otherwise they stay unset. Nothing is saved here, so the caller must still call
		// saveAttributes.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			if (location != null) {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(location.getLatitude()));
				// The ref tags carry the sign, because toExifDegrees works on the absolute value.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(location.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
			}
		}
	}

	private static String toExifDegrees(double value) {
		// Builds degrees/minutes/seconds rationals from total seconds. For example, -33.8675 gives
		// 121923 s, so 33 degrees, 3123 s % 3600 / 60 = 52 minutes, and 3 s stored as 3000/1000,
		// producing "33/1,52/1,3000/1000".
		double seconds = Math.abs(value) * 3600;
		return (int)(seconds / 3600) + "/1," + (int)(seconds % 3600 / 60) + "/1," + Math.round(seconds % 60 * 1000) + "/1000";
	}

	/** Copies date, device and GPS tags (not the orientation: the copy is already rotated). */
	public static void copyExifData(String sourcePath, String destinationPath) {
		// Any failure is printed and swallowed, so callers get no sign that the copy did not
		// happen.
		try {
			ExifInterface source = new ExifInterface(sourcePath);
			ExifInterface destination = new ExifInterface(destinationPath);
			for (String tag : EXIF_TAGS) {
				// Tags absent in the source are skipped, so the destination's own values for them
				// are not overwritten.
				if (source.getAttribute(tag) != null) {
					destination.setAttribute(tag, source.getAttribute(tag));
				}
			}
			destination.saveAttributes();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveToFile(Uri uri, File file, Context context) throws IOException {
		// A null stream from the resolver is turned into an IOException. An existing target file
		// is replaced.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			if (in == null) {
				throw new IOException("Cannot open " + uri);
			}
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void copy(File source, File destination) throws IOException {
		// Replaces the destination if it exists. It throws when the source or the destination's
		// parent directory is missing.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void hideKeyboard(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// When getSystemService yields no manager, the call does nothing.
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT marks this as an implicit request, so the system may decline it. The
			// field normally needs focus for the keyboard to appear.
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
