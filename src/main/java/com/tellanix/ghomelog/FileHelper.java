/*
 * Finds and prunes the record files that the upload code sends, using one folder per record type
 * under the app's files dir. Each folder is created on first use. A record type picks the folder,
 * listing the folder gives the pending file names, and removing a record deletes its file along
 * with its entry in the ghome_sdk_log preferences.
 */
package com.tellanix.ghomelog;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Record files live in one folder per type under the app's files dir. Each holds JSON objects,
 * each led by a comma: ,{"a":1} then ,{"b":2}.
 */
public class FileHelper {

	private static final String SP_NAME = "ghome_sdk_log";

	public static File getRecordDir(Context context) {
		return getDir(context, "ghome_record");
	}

	public static File getErrorRecordDir(Context context) {
		return getDir(context, "ghome_error_record");
	}

	public static File getAnrRecordDir(Context context) {
		return getDir(context, "ghome_anr_record");
	}

	private static File getDir(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Types 1 and 2 pick the error and ANR folders; 666 and every other value fall through to the
	 * general folder.
	 */
	private static File getDir(Context context, int recordType) {
		if (recordType == 1) {
			return getErrorRecordDir(context);
		} else if (recordType == 2) {
			return getAnrRecordDir(context);
		}
		return getRecordDir(context);
	}

	/**
	 * The names of the record files of that type (1 error, 2 ANR, 666 general).
	 */
	public static List<String> getCanUploadExistsFile(Context context, int recordType) {
		String[] names = getDir(context, recordType).list();
		// list() gives null when the folder can't be read, and that becomes an empty list here.
		return names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
	}

	public static void removeRecordFilesAndClearSp(Context context, int recordType, String recordFileName) {
		new File(getDir(context, recordType), recordFileName).delete();
		// The preference entry is keyed by the file name and is removed even when the delete
		// fails; apply() writes it in the background.
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(recordFileName).apply();
	}
}
