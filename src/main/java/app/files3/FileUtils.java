package app.files3;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.client.DrawableLoader;
import app.util3.StringUtils2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * File utility methods.
 */

public class FileUtils {
	/**
	 * A file mode; always MODE_PRIVATE.
	 */

	public static final int MODE = Context.MODE_PRIVATE;

	/**
	 * Deletes all the subdirectories in a given directory.
	 * 
	 * @param tmpDir The directory to search in for subdirectories.
	 */

	public static void deleteSubdirectories(
		final File tmpDir
	) throws Exception {
		if (tmpDir == null)
			return;
		if (!tmpDir.exists()) {
			String message = tmpDir + " does not exist";
			throw new IllegalArgumentException(message);
		}
		if (!tmpDir.isDirectory()) {
			String message = tmpDir + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		File[] files = tmpDir.listFiles();

		if (files == null) {
			throw new IOException("Failed to list contents of " + tmpDir);
		}

		IOException exeption = null;

		// Only subdirectories are removed; files directly in tmpDir remain. An error is kept and
		// the loop continues, so the last one is thrown at the end.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				if (file.isDirectory()) {
					clearDirectory(file);
					file.delete();
				}
			} catch (IOException e) {
				exeption = e;
			}
		}

		if (exeption != null) {
			throw exeption;
		}
	}

	/**
	 * Clears a given directory, by removing all the files and subdirectories
	 * within that directory. It must exist and must be a directory.
	 * 
	 * @param tmpDir The directory to search in.
	 */

	public static void clearDirectory(
		final File tmpDir
	) throws IOException {
		if (tmpDir == null)
			return;
		if (!tmpDir.exists()) {
			String message = tmpDir + " does not exist";
			throw new IllegalArgumentException(message);
		}
		if (!tmpDir.isDirectory()) {
			String message = tmpDir + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		File[] files = tmpDir.listFiles();

		if (files == null) {
			throw new IOException("Failed to list contents of " + tmpDir);
		}

		IOException exception = null;

		// Every entry is tried even if one fails; only the last IOException is rethrown.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				deletePath(file);
			} catch (IOException e) {
				exception = e;
			}
		}

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Copies an entire directory and all its contents from the assets to a
	 * destination directory.
	 * 
	 * @param mgr An asset manager belonging to our application's context.
	 * @param src The source directory in the assets directory.
	 * @param dst The destination file instance.
	 */

	public static void copyAssetDirectory(
		final AssetManager mgr,
		final String src,
		final File dst
	) throws IOException {
		/* Read the index of all the assets. */

		AssetIndex index = new AssetIndex(mgr);
		// Type 0 lists directories only, so all target directories are made before any file is
		// copied into them.
		String[] paths = index.list(src, (byte) 0);

		/* Create the directories first, then copy the files. */

		for (String path : paths) {
			final File newFile = new File(dst, path);
			// mkdir creates one level only; it relies on the index listing parent directories
			// before their children.
			if (!newFile.exists())
				newFile.mkdir();
		}

		// Type 1 lists files only.
		paths = index.list(src, (byte) 1);

		for (String path : paths) {
			copyAssetFile(mgr, src + File.separator + path,
				dst.getAbsoluteFile() + File.separator + path);
		}
	}

	/**
	 * Copies a file from the application's assets to a destination on
	 * the device storage.
	 * 
	 * @param mgr An instance of the assets manager.
	 * @param srcPath Path to the source file in the assets directory.
	 * @param destPath Path on the file system to copy to.
	 */

	public static void copyAssetFile(
		final AssetManager mgr,
		final String srcPath,
		final String destPath
	) {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = mgr.open(srcPath);
			out = new FileOutputStream(destPath);

			byte[] buf = new byte[1024];
			int read;

			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}

			out.flush();
		} catch (IOException e) {
			// A failed copy is logged and skipped, so copyAssetDirectory continues with the other
			// files.
			Log.e("e", "Failed to copy asset file: " + srcPath, e);
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException e) {
				/* Ignore this. */
			}

			if (out != null) try {
				out.close();
			} catch (IOException e) {
				/* Ignore this. */
			}
		}
	}

	/**
	 * Copies a source file or a directory to a destination, but does
	 * recursive copying to ensure all the directory subdirectories are
	 * correctly copied.
	 * 
	 * @param in Source file or subdirectory.
	 * @param out Destination file or subdirectory.
	 */

	public static void copyRecursively(
		final File in,
		final File out,
		final boolean deleteSource
	) throws IOException {
		if (in.isDirectory()) {
			if (!out.exists())
				out.mkdir();

			// Each child is copied into the matching path under out, recursing through
			// subdirectories.
			for (String file : in.list()) {
				File src = new File(in, file);
				File dest = new File(out, file);
				FileUtils.copyRecursively(src, dest, deleteSource);
			}
		} else {
			FileUtils.copyFile(in, out);

			// Only files are deleted as they are copied; source directories remain, emptied.
			if (deleteSource)
				in.delete();

			in.toString();
			out.toString();
		}
	}

	/**
	 * Copies a source file to a destination. It is assumed that the files
	 * or their containing directories exist.
	 * 
	 * @param src Source file or subdirectory.
	 * @param dst Destination file or subdirectory.
	 */

	public static void copyFile(
		final File src,
		final File dst
	) throws IOException {
		FileChannel in = null;
		FileChannel out = null;

		try {
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();

			long size = in.size();
			// A single transferFrom call may move fewer than size bytes; its return value is not
			// checked.
			out.transferFrom(in, 0, size);
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Writes bytes to a given file.
	 * 
	 * @param file The file to write to.
	 * @param bytes The bytes to write.
	 */

	public static void writeBytes(
		final File file,
		final byte[] bytes
	) throws Exception {
		OutputStream out = new BufferedOutputStream(
			new FileOutputStream(file), 8192);

		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes a given file.
	 * 
	 * @param file The file to delete.
	 * @return A return value of <b>true</b> if the file was deleted,
	 *     <b>false</b> otherwise.
	 */

	public static boolean deleteFile(
		final File file
	) {
		if (file.exists()) {
			try {
				if (file.delete()) {
					file.getAbsolutePath();
					return true;
				} else {
					file.getAbsolutePath();
				}
			} catch (Exception e) {
				file.getAbsolutePath();
				e.getLocalizedMessage();
			}
		} else {
			file.getAbsolutePath();
		}

		return false;
	}

	public static void deleteDirectory(
		final File dir
	) throws IOException {
		if (!dir.exists())
			return;

		clearDirectory(dir);

		// The directory must be empty before delete can succeed, hence clearDirectory first.
		if (!dir.delete())
			throw new IOException("Unable to delete directory " + dir + ".");
	}

	public static boolean fileExists(
		final String file
	) {
		final File f = new File(file);
		return f.exists();
	}

	/**
	 * Deletes a specified file on a given storage device. If the file
	 * is a directory, then it will be recursively deleted.
	 * 
	 * @param file Path to the file to be deleted.
	 */

	public static void deletePath(
		final File file
	) throws IOException {
		if (file.isDirectory()) {
			deleteDirectory(file);
		} else {
			// Existence is checked before deleting so a missing file gives FileNotFoundException
			// rather than a generic IOException.
			final boolean fileExisted = file.exists();
			if (!file.delete()) {
				if (!fileExisted)
					throw new FileNotFoundException("File does not exist: " + file);

				throw new IOException("Unable to delete file: " + file);
			}
		}
	}

	/**
	 * Counts the number of subdirectories in a given directory.
	 * 
	 * @param parent The parent directory instance.
	 * @return The subdirectory count, 0 if that file is not an existing
	 *     directory.
	 */

	public static int countSubdirectories(
		final File parent
	) {
		int subDirCount = 0;
		if (parent == null || !parent.exists() ||
			!parent.isDirectory())
			return subDirCount;

		final File[] files = parent.listFiles();
		// listFiles may return null if the directory cannot be read, which this loop does not
		// guard against.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				subDirCount++;
		}
		return subDirCount;
	}

	public static void openFile(
		final Context ctx,
		final String path
	) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		setIntentData(intent, ctx, path);

		ctx.startActivity(intent);
	}

	/**
	 * Reads all the bytes of a file.
	 * 
	 * @param srcFile The file to read bytes from.
	 */

	public static byte[] readBytes(
		final File srcFile
	) throws Exception {
		byte[] bytes;

		if (!srcFile.exists()) {
			throw new FileNotFoundException("File missing: " + srcFile.getName());
		}

		InputStream in = new BufferedInputStream(
			new FileInputStream(srcFile), 8192);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		try {
			int read;

			// Reads one byte at a time; the 8192-byte buffer keeps this from hitting the file for
			// each byte.
			while ((read = in.read()) >= 0) {
				bout.write(read);
			}

			bytes = bout.toByteArray();
		} finally {
			try {
				in.close();
			} catch (Exception e) {

			}

			try {
				bout.close();
			} catch (Exception e) {

			}
		}

		return bytes;
	}

	public static String stripExtension(
		final String fileNameWithExt
	) {
		// Cuts at the first dot, so "a.tar.gz" gives "a"; a name without a dot is returned whole.
		int dot = fileNameWithExt.indexOf(".");
		return dot < 0 ? fileNameWithExt : fileNameWithExt.substring(0, dot);
	}

	public static void setIntentData(
		final Intent intent,
		final Context ctx,
		final String path
	) {
		if (StringUtils2.isEmpty(path)) {
			return;
		}

		final Uri uri = DrawableLoader.getFileUri(ctx, new File(path));
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			MimeTypeMap.getFileExtensionFromUrl(path));
		final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

		// From Android N on, the URI from DrawableLoader is passed with a read grant; without a
		// known extension and MIME type the raw path is parsed as the data URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
			!StringUtils2.isEmpty(extension) && !StringUtils2.isEmpty(mimeType)) {
			intent.setDataAndType(uri, mimeType);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else if (!StringUtils2.isEmpty(extension) && !StringUtils2.isEmpty(mimeType)) {
			intent.setDataAndType(uri, mimeType);
		} else {
			intent.setData(Uri.parse(path));
		}

		// Needed because openFile may start the activity from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
