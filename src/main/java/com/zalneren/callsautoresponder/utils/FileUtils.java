/*
 * Keeps the app's files on external storage and turns picked content into attachment files of a
 * message. copyToAppFolder names each copy from getAttachmentPrefix plus the current millis.
 * Images go through copyImage, which decodes with decodeBitmap and recompresses; other content
 * goes through copyStream. deleteUnusedAttachments later finds a message's files by that same
 * prefix. Content URIs are read through the ContentResolver, while file URIs and bare paths are
 * read as files; sizes, display names and orientations come from provider columns with file or
 * stream fallbacks. Streams and cursors are closed in finally blocks, and caught errors are logged
 * and become null, 0, -1 or false.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.AttachmentsChooser;
import com.zalneren.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Files of the app folder (external storage + UiConst.APP_FOLDER_NAME) and the attachments kept
 * there. Attachment files are named "attach_<messageId>_<part>", so the files of one message can
 * be found by name.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Separates the prefix, message id and part in attachment names; because the prefix also ends
	 * with it, message 1's prefix does not match the files of message 12.
	 */
	private static final String NAME_DELIM = "_";
	private static final String TEXT_EXT = "txt";
	private static final String IMAGE_EXT = "jpg";
	private static final String FILE_SCHEME = "file";
	/**
	 * Maximum width and height in pixels passed to decodeBitmap for thumbnails.
	 */
	private static final int THUMB_SIZE = 160;
	/**
	 * Chunk size used when copying, reading and counting stream bytes.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * The app folder, or its subDir (and the subfolder id inside it when id >= 0), created when
	 * missing. The attachments folder also gets a .nomedia file.
	 */
	public static File getApplicationFolder(String subDir, int id) {
		File dir = new File(Environment.getExternalStorageDirectory(), UiConst.APP_FOLDER_NAME);
		if (!TextUtils.isEmpty(subDir)) {
			dir = new File(dir, subDir);
		}
		// A negative id (callers here pass -1) adds no numbered subfolder.
		if (id >= 0) {
			dir = new File(dir, String.valueOf(id));
		}
		// A failed mkdirs is only logged, so the returned File may not exist; listing it then
		// gives null and writing into it throws an IOException.
		if (!dir.exists() && !dir.mkdirs()) {
			if (Log.IS_LOG) {
				Log.e(TAG, "getApplicationFolder can't create " + dir.getAbsolutePath());
			}
		}
		// Only the attachments folder gets the .nomedia marker; it is created once and left in
		// place afterwards.
		if (UiConst.APP_ATTACHM_DIR.equals(subDir) && dir.isDirectory()) {
			File nomedia = new File(dir.getAbsolutePath() + UiConst.NOMEDIA_FILE_NAME);
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					if (Log.IS_LOG) {
						Log.e(TAG, "Can't create .nomedia : " + e.getMessage());
					}
				}
			}
		}
		return dir;
	}

	private static String getAttachmentPrefix(int msgId) {
		// Gives "<prefix>_<msgId>_". Every attachment name of a message starts with it, and that
		// is what deleteUnusedAttachments matches on.
		return UiConst.ATTACHMENT_PREFIX_FILE + NAME_DELIM + msgId + NAME_DELIM;
	}

	public static String createTextAttachmentFileName(int msgId, int partIndex) {
		return getAttachmentPrefix(msgId) + partIndex + UiConst.DOT + TEXT_EXT;
	}

	/**
	 * Writes text (UTF-8) to dir/name and returns its absolute path, or null on failure.
	 */
	public static String createFile(File dir, String name, String text) {
		File file = new File(dir, name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A null text writes an empty file; the bytes are UTF-8 to match fileToString.
			out.write((text == null ? "" : text).getBytes("UTF-8"));
			if (Log.IS_LOG) {
				Log.i(TAG, "createFile " + file.getAbsolutePath());
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "createFile error " + file.getAbsolutePath() + " : " + e.getMessage());
			}
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * Reads a text file given as a path or a file:// URI; null on failure.
	 */
	public static String fileToString(String pathOrUri) {
		if (TextUtils.isEmpty(pathOrUri)) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(toFile(pathOrUri));
			// The whole file is read before decoding, so a multi-byte character split across two
			// buffer reads still decodes correctly.
			return new String(readAll(in), "UTF-8");
		} catch (IOException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "fileToString error " + pathOrUri + " : " + e.getMessage());
			}
			return null;
		} finally {
			close(in);
		}
	}

	private static File toFile(String pathOrUri) {
		Uri uri = Uri.parse(pathOrUri);
		// A "file" URI is turned into its path; any other string, including one without a scheme,
		// is used as a path as it stands.
		if (FILE_SCHEME.equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		return new File(pathOrUri);
	}

	public static String getFileName(Uri uri) {
		return uri == null ? null : uri.getLastPathSegment();
	}

	/**
	 * Deletes the attachment files of msgId whose names are not in keepNames.
	 */
	public static void deleteUnusedAttachments(int msgId, ArrayList<String> keepNames) {
		File dir = getApplicationFolder(UiConst.APP_ATTACHM_DIR, -1);
		// listFiles gives null when the folder is missing or unreadable, and then nothing is
		// deleted.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		String prefix = getAttachmentPrefix(msgId);
		for (File file : files) {
			String name = file.getName();
			// A null keepNames deletes every file of the message. Names are compared whole, so
			// keepNames must hold bare file names, not paths.
			if (name.startsWith(prefix) && (keepNames == null || !keepNames.contains(name))) {
				boolean deleted = file.delete();
				if (Log.IS_LOG) {
					Log.i(TAG, "deleteUnusedAttachments " + name + " deleted=" + deleted);
				}
			}
		}
	}

	/**
	 * Display name of a picked file: the provider's display name, else the last path segment.
	 */
	public static String getMediaFileNameFor(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String name = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Only the display name column is asked for, so column 0 is that name.
				cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} catch (Exception e) {
				if (Log.IS_LOG) {
					Log.e(TAG, "getMediaFileNameFor error : " + e.getMessage());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Also taken when the provider gave no row or failed, or when the URI is not a content
		// URI.
		if (TextUtils.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		return name;
	}

	/**
	 * Rotation of an image in degrees (MediaStore, else EXIF); -1 when unknown.
	 */
	public static int getOrientation(Context context, Uri uri) {
		if (uri == null) {
			return -1;
		}
		// Content URIs take the orientation only from the MediaStore column and give -1 when it is
		// absent; EXIF is read only for other URIs, from their path.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
						null, null, null);
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getInt(0);
				}
			} catch (Exception e) {
				if (Log.IS_LOG) {
					Log.i(TAG, "getOrientation no MediaStore orientation : " + e.getMessage());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return -1;
		}
		try {
			ExifInterface exif = new ExifInterface(uri.getPath());
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// Only the four plain rotations map to degrees; flipped, transposed and undefined EXIF
			// values give -1.
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			case ExifInterface.ORIENTATION_NORMAL:
				return 0;
			default:
				return -1;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.i(TAG, "getOrientation no EXIF : " + e.getMessage());
			}
			return -1;
		}
	}

	/**
	 * Copies src into the attachments folder as a file of msgId and returns its file Uri, or null
	 * on failure. Images (contentType 2) are scaled to IMAGE_MAX_WIDTH x IMAGE_MAX_HEIGHT, rotated by
	 * orientation and compressed to at most IMAGE_MAX_SIZE bytes.
	 */
	public static Uri copyToAppFolder(Context context, int msgId, int contentType, Uri src, int orientation) {
		if (src == null) {
			return null;
		}
		File dir = getApplicationFolder(UiConst.APP_ATTACHM_DIR, -1);
		// Images always get a jpg extension because copyImage writes JPEG. Other content keeps the
		// extension of its MIME type or name, and none is added when neither gives one.
		String ext = contentType == AttachmentsChooser.TYPE_IMAGE ? IMAGE_EXT : getExtension(context, src);
		// The millis part lets copies for the same message made in different milliseconds get
		// different names under the shared prefix.
		String name = getAttachmentPrefix(msgId) + System.currentTimeMillis()
				+ (TextUtils.isEmpty(ext) ? "" : UiConst.DOT + ext);
		File dest = new File(dir, name);
		boolean copied;
		if (contentType == AttachmentsChooser.TYPE_IMAGE) {
			copied = copyImage(context, src, orientation, dest);
		} else {
			copied = copyStream(context, src, dest);
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "copyToAppFolder " + src + " -> " + dest.getAbsolutePath() + " copied=" + copied);
		}
		// Returns a file Uri of the copy, so later size and orientation lookups here take their
		// file branches.
		return copied ? Uri.fromFile(dest) : null;
	}

	private static String getExtension(Context context, Uri uri) {
		String ext = null;
		// The MIME type comes from the provider; MimeTypeMap turns, for example, "application/pdf"
		// into "pdf".
		String mime = context.getContentResolver().getType(uri);
		if (mime != null) {
			ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
		}
		if (TextUtils.isEmpty(ext)) {
			String name = getMediaFileNameFor(context, uri);
			if (name != null) {
				ext = getFileExtentionByParsing(name);
			}
		}
		return ext;
	}

	private static boolean copyStream(Context context, Uri src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(src);
			// openInputStream can give null; returning here leaves no file behind because dest has
			// not been opened yet.
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "copyStream error : " + e.getMessage());
			}
			// Removes the partly written copy so no half file remains under the message's prefix.
			dest.delete();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static boolean copyImage(Context context, Uri src, int orientation, File dest) {
		// The image is sampled, scaled to the size limits and rotated before compressing, so the
		// loop below works on the final picture.
		Bitmap bitmap = decodeBitmap(context, src, UiConst.IMAGE_MAX_WIDTH, UiConst.IMAGE_MAX_HEIGHT, orientation);
		if (bitmap == null) {
			return false;
		}
		byte[] data = null;
		int quality = UiConst.IMAGE_COMPRESSION_QUALITY;
		// lower the quality, then the size, until the image fits IMAGE_MAX_SIZE
		for (int attempt = 0; attempt < UiConst.NUMBER_OF_RESIZE_ATTEMPTS; attempt++) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			data = bos.toByteArray();
			if (Log.IS_LOG) {
				Log.i(TAG, "copyImage attempt " + attempt + " quality=" + quality + " size=" + data.length);
			}
			// Stops at the first encoding within IMAGE_MAX_SIZE; data always holds the last
			// attempt.
			if (data.length <= UiConst.IMAGE_MAX_SIZE) {
				break;
			}
			// Even attempts lower the JPEG quality by 20, down to a floor of 30; odd attempts
			// shrink both sides to three quarters. Starting at 80, the tries run 80, 60, then 60
			// at three-quarter size, then 40 at that size, then 40 at nine-sixteenths size, then
			// 30.
			if (attempt % 2 == 0) {
				quality = Math.max(quality - 20, 30);
			} else {
				int width = Math.max(bitmap.getWidth() * 3 / 4, 1);
				int height = Math.max(bitmap.getHeight() * 3 / 4, 1);
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
		}
		// When every attempt stays too large, nothing is written and the copy fails; data is null
		// only when the attempt count is zero.
		if (data == null || data.length > UiConst.IMAGE_MAX_SIZE) {
			if (Log.IS_LOG) {
				Log.e(TAG, "copyImage image too large after resizing.");
			}
			return false;
		}
		OutputStream out = null;
		try {
			// The file is created only after the encoding fits, so a too-large image leaves no
			// file.
			out = new FileOutputStream(dest);
			out.write(data);
			return true;
		} catch (IOException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "copyImage error : " + e.getMessage());
			}
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Decodes an image no larger than maxWidth x maxHeight (either way round) and rotates it by
	 * orientation degrees when positive; null on failure.
	 */
	private static Bitmap decodeBitmap(Context context, Uri uri, int maxWidth, int maxHeight, int orientation) {
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass only reads the image size and allocates no pixels.
			bounds.inJustDecodeBounds = true;
			in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			// Decoding consumed the stream, so it is closed and opened again for the real decode.
			close(in);
			in = null;

			// The limits are matched by side, not by axis: the long side is held to the larger
			// limit and the short side to the smaller one. A portrait image therefore gets the
			// same bound as a landscape one.
			int maxSide = Math.max(maxWidth, maxHeight);
			int minSide = Math.min(maxWidth, maxHeight);
			int longSide = Math.max(bounds.outWidth, bounds.outHeight);
			int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
			int sampleSize = 1;
			// sampleSize doubles while halving once more would still leave a side at or above its
			// limit. With limits 640x480, a 4000x3000 image goes to 2, then 4, and stops there
			// since 500 < 640 and 375 < 480, so about 1000x750 is decoded.
			while (longSide / (sampleSize * 2) >= maxSide || shortSide / (sampleSize * 2) >= minSide) {
				sampleSize *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				return null;
			}
			// Scales exactly down to the limits, never up. For a 1000x750 decode with limits
			// 640x480, min(0.64, 0.64) gives 640x480; Math.max(1, ...) keeps a zero short side
			// from dividing by zero.
			float scale = Math.min(1f, Math.min((float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()),
					(float) minSide / Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()))));
			Matrix matrix = new Matrix();
			if (scale < 1f) {
				matrix.postScale(scale, scale);
			}
			// Rotation is applied after scaling in the same matrix, so a 90 or 270 turn swaps the
			// final width and height; 0 and -1 leave the image unrotated.
			if (orientation > 0) {
				matrix.postRotate(orientation);
			}
			// Without scaling or rotation, the decoded bitmap is returned as is, with no extra
			// copy.
			if (!matrix.isIdentity()) {
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			return bitmap;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "decodeBitmap error " + uri + " : " + e.getMessage());
			}
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Size in bytes of video or audio content; 0 when unknown.
	 */
	public static long getMediaSizeForUri(Context context, Uri uri) {
		return getContentSize(context, uri);
	}

	/**
	 * Size in bytes of the image as picked, before any resizing; 0 when unknown.
	 */
	public static long getOriginalImageSize(Context context, Uri uri) {
		return getContentSize(context, uri);
	}

	/**
	 * Backs both size getters, so each reports the content as stored behind the URI, not any
	 * resized copy.
	 */
	private static long getContentSize(Context context, Uri uri) {
		if (uri == null) {
			return 0;
		}
		// File URIs and scheme-less paths are measured from the file, and File.length gives 0 for
		// a missing one.
		if (FILE_SCHEME.equals(uri.getScheme()) || uri.getScheme() == null) {
			return getFileSizeForUri(uri);
		}
		Cursor cursor = null;
		try {
			// The provider's size column is tried first, which avoids reading the content.
			cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.i(TAG, "getContentSize no size column : " + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// count the bytes when the provider gives no size
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// Counting reads the whole content, so it takes as long as a full read; the size stays
			// 0 when the stream is null.
			long size = 0;
			if (in != null) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				while ((len = in.read(buffer)) != -1) {
					size += len;
				}
			}
			return size;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "getContentSize error " + uri + " : " + e.getMessage());
			}
			return 0;
		} finally {
			close(in);
		}
	}

	public static long getFileSizeForUri(Uri uri) {
		if (uri == null || uri.getPath() == null) {
			return 0;
		}
		return new File(uri.getPath()).length();
	}

	/**
	 * A small thumbnail of the image, rotated by orientation; null when it can't be decoded.
	 */
	public static Bitmap getBitmapTumbFromUri(Context context, Uri uri, int orientation) {
		if (uri == null) {
			return null;
		}
		// The limits are square, so a 4000x3000 image samples at 16 to 250x187 and then scales by
		// 0.64 to about 160x120.
		return decodeBitmap(context, uri, THUMB_SIZE, THUMB_SIZE, orientation);
	}

	/**
	 * Extension of the last path segment without the dot; "" when there is none.
	 */
	public static String getFileExtentionByParsing(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// Only the last path segment is searched, so "a.b/c" gives "" and "photo.tar.gz" gives
		// "gz".
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * An IOException from close is swallowed, so cleanup in finally blocks never replaces the
	 * method's result.
	 */
	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
