/*
 * Extracts a zip archive into a target directory, either in full or only the project settings file
 * and one database file. Both extraction methods stream entries in order through ZipInputStream,
 * drop any entry whose name resolves outside the target, create directories as needed and copy
 * file bytes through one shared buffer. The target path is joined to entry names by plain
 * concatenation, so with "/data/out/" and "a/b.txt" the file lands at "/data/out/a/b.txt".
 */
package org.qtproject.qt5.android.bindings.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HMXUncompress {
	private static final String TAG = "HMXUncompress";

	private static final int BUFFER_SIZE = 1024;
	private static final String INI_FILE = "Project.wex";

	private String	mZipFile;
	private String  mLocation;
	/**
	 * Reused for every entry and by both methods, so one instance must not extract on two threads
	 * at once.
	 */
	private byte[] 	mBuffer;

	public HMXUncompress(String zipFile, String location) {
		mZipFile  = zipFile;
		mLocation = location;
		mBuffer   = new byte[BUFFER_SIZE];
	}

	/**
	 * Creates every directory entry but writes only the two named files; all other file entries
	 * are skipped. Returns false when the archive could not be read to its end.
	 */
	public boolean unzipINI() {

		ZipInputStream zipIn;
		String fName;

		dirChecker(mLocation);

		// Any failure ends the whole run and returns false, and files already written stay on disk.
		try	{

			zipIn = new ZipInputStream(new FileInputStream(mZipFile));
			try {
				ZipEntry zEntry = null;

				while ((zEntry = zipIn.getNextEntry()) != null) {
					fName   = zEntry.getName();
					String filePath = mLocation + fName;

					// Checked before any directory or file is made, so an entry like "../x"
					// creates nothing.
					if (!isInsideLocation(fName)) {
						Log.e(TAG, "Skip entry outside location :" + fName);
						continue;
					}

					if(zEntry.isDirectory()) {
						dirChecker(filePath);
					} else if (fName.equals(INI_FILE) ||
							   fName.equals("Databases/0b23eb213bfdf6e58468b21ce3e98ab5.sqlite")
						) {
						dirChecker(new File(filePath).getParent());
						FileOutputStream fileOutputStream = new FileOutputStream(filePath, false);
						// The buffered wrapper is left unclosed, because closing it would close
						// zipIn and end the walk through later entries; its read returns -1 at the
						// end of the current entry.
						BufferedInputStream bufferedInputStream = new BufferedInputStream(zipIn);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

						try {
							int count;

							while ((count = bufferedInputStream.read(mBuffer, 0, BUFFER_SIZE)) >= 0)
								bufferedOutputStream.write(mBuffer, 0, count);
							zipIn.closeEntry();
						} finally {
							bufferedOutputStream.close();
							fileOutputStream.close();
						}

						Log.d(TAG, "Unzip :" + fName);
					}
				}
			} finally {
				zipIn.close();
			}

		} catch(Exception e)	{
			e.printStackTrace();
			Log.e(TAG, "Unzip exception", e);
			return false;
		}
		return true;
	}

	public boolean unzipFull() {

		ZipInputStream zipIn;
		String fName;

		Log.d(TAG, "unzipFull()");

		dirChecker(mLocation);

		try	{

			zipIn = new ZipInputStream(new FileInputStream(mZipFile));
			try {
				ZipEntry zEntry = null;

				while ((zEntry = zipIn.getNextEntry()) != null) {
					fName   = zEntry.getName();
					String filePath = mLocation + fName;

					if (!isInsideLocation(fName)) {
						Log.e(TAG, "Skip entry outside location :" + fName);
						continue;
					}

					if(zEntry.isDirectory()) {
						dirChecker(filePath);
					} else {
						// Parent folders are made here too, since an archive need not list them.
						dirChecker(new File(filePath).getParent());
						// Opened with append false, so an existing file of the same name is
						// overwritten.
						FileOutputStream fileOutputStream = new FileOutputStream(filePath, false);
						BufferedInputStream bufferedInputStream = new BufferedInputStream(zipIn);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

						try {
							int count;

							while ((count = bufferedInputStream.read(mBuffer, 0, BUFFER_SIZE)) >= 0)
								bufferedOutputStream.write(mBuffer, 0, count);
							zipIn.closeEntry();
						} finally {
							bufferedOutputStream.close();
							fileOutputStream.close();
						}
					}
				}
			} finally {
				zipIn.close();
			}

		} catch(Exception e)	{
			e.printStackTrace();
			Log.e(TAG, "Unzip exception", e);
			return false;
		}
		return true;
	}

	/**
	 * Canonicalizes the base, where an empty location means ".", and the entry resolved against
	 * it, then accepts the base itself or a path under the base plus a separator. With base
	 * "/data/out", "../x" becomes "/data/x" and is refused, and the separator keeps
	 * "/data/outside" from passing as inside. An IOException from getCanonicalPath ends the
	 * caller's run with false.
	 */
	private boolean isInsideLocation(String entryName) throws IOException {
		File base = new File(mLocation.length() == 0 ? "." : mLocation).getCanonicalFile();
		String basePath = base.getPath();
		String target = new File(base, entryName).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.equals(basePath) || target.startsWith(prefix);
	}

	/**
	 * The result of mkdirs is not checked, so a folder that could not be made shows up as an
	 * exception when its file is opened.
	 */
	private void dirChecker(String dir) {
		File f = new File(dir);

		if(!f.isDirectory())
			f.mkdirs();
	}

}
