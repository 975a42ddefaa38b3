/*
 * Uploads stored log record files as JSON to an endpoint chosen by record type, and deletes a file
 * once the server answers 200. For each pending file, upload calls the private doUpload, which
 * builds a JSON array through getReportContent and readWithoutFirstLineFirstChar, stamps it in
 * writeLocalTime and posts it. The public doUpload overload posts a JSON string the caller
 * supplies. On a non-200 reply or an I/O failure it hands the string to doUploadRetry, which
 * reposts it on a timer through doUploadForRetry. One shared instance comes from InstanceHolder,
 * and mIsUploading makes upload return at once while a batch is running.
 */
package com.tellanix.ghomelog;

import android.content.Context;

import com.tellanix.ghomelog.util.ExecutorUtil;
import com.tellanix.ghomelog.util.GHomeSDKClientLog;
import com.tellanix.ghomelog.util.NetworkChecker;
import com.tellanix.ghomelog.util.TimeHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadManager {

	/**
	 * Both timeouts are in milliseconds. The read timeout bounds the wait for the response code
	 * once the body has been sent.
	 */
	private static final int UPLOAD_READ_TIMEOUT = 1000;
	private static final int UPLOAD_CONNECT_TIMEOUT = 10000;

	/**
	 * Held true for a whole batch by upload. It is volatile so that a call on another thread reads
	 * the current value.
	 */
	private volatile boolean mIsUploading;

	private UploadManager() {}

	/**
	 * The holder class is initialised only on first access, which the JVM does once and with
	 * locking, so every caller gets the same instance.
	 */
	public static UploadManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The codes 1, 2 and 666 passed by these three methods pick both the record directory in
	 * getReportContent and the endpoint in doUpload.
	 */
	public void uploadErrorRecordsIfNeeded(Context context) {
		upload(context, 1);
	}

	public void uploadAnrRecordsIfNeeded(Context context) {
		upload(context, 2);
	}

	public void uploadRecordsIfNeeded(Context context) {
		upload(context, 666);
	}

	/**
	 * Sends every pending file in sequence on the calling thread, so callers must be off the
	 * Android main thread. The flag is set only when at least one file is pending, and is cleared
	 * once the whole batch has been sent.
	 */
	private void upload(final Context context, final int recordType) {
		if (context == null) {
			return;
		}
		// Nothing is read in this case, so pending files stay on disk for a later call.
		if (mIsUploading || NetworkChecker.isOffline(context)) {
			GHomeSDKClientLog.e("GHomeSDKLog", "UploadManager->upload isUploading|offline return");
			return;
		}
		List<String> existFilePathList = FileHelper.getCanUploadExistsFile(context, recordType);
		if (existFilePathList.size() == 0) {
			return;
		}
		mIsUploading = true;
		try {
			for (String path : existFilePathList) {
				doUpload(context, recordType, path);
			}
		} finally {
			// This runs even if doUpload throws an unchecked exception, so a failed batch does not
			// block every later call.
			mIsUploading = false;
		}

	}

	private void doUpload(final Context context, final int recordType, final String recordFileName) {
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		try {
			URL url;
			// Any type other than 1 or 2, including 666, posts to UPLOAD_URL.
			if (recordType == 1) {
				url = new URL(GHomeSDKLogConfig.UPLOAD_ERROR_URL_PREFIX);
			} else if (recordType == 2) {
				url = new URL(GHomeSDKLogConfig.UPLOAD_URL_ANR);
			} else if (recordType == 666) {
				url = new URL(GHomeSDKLogConfig.UPLOAD_URL);
			} else {
				url = new URL(GHomeSDKLogConfig.UPLOAD_URL);
			}

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
			connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			// If reading the file throws an IOException, the catch below logs it and the file
			// stays for the next batch.
			String reportContent = getReportContent(context, recordType, recordFileName);

			reportContent = writeLocalTime(reportContent);
			GHomeSDKClientLog.d("GHomeSDKLog", "reportContent: " + reportContent);

			outputStream = connection.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(outputStream);

			osw.write(reportContent);
			osw.flush();
			// Closing the writer also closes the connection's output stream, which ends the
			// request body before getResponseCode is read.
			osw.close();

			// The first getResponseCode call completes the exchange. Later calls return the same
			// cached status.
			GHomeSDKClientLog.d("GHomeSDKLog", "upload returned:" + connection.getResponseCode());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				GHomeSDKClientLog.d("GHomeSDKLog", "upload success");
				// The file is deleted only on a 200 reply. Any other code leaves it for the next
				// batch, and this path schedules no retry.
				if (context != null) {
					FileHelper.removeRecordFilesAndClearSp(context, recordType, recordFileName);
				}
			} else {
				GHomeSDKClientLog.w("GHomeSDKLog", "upload fail code :" + connection.getResponseCode() + "response message: " + connection.getResponseMessage());
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String getReportContent(Context context, int recordType, String recordFileName) throws IOException {
		File file = null;
		// It is reached only from upload, with a non-null context and type 1, 2 or 666, so one of
		// these branches always sets the file.
		if (context  != null) {
			if (recordType == 1) {
				file = new File(FileHelper.getErrorRecordDir(context), recordFileName);
			} else if (recordType == 2) {
				file = new File(FileHelper.getAnrRecordDir(context), recordFileName);
			} else if (recordType == 666) {
				file = new File(FileHelper.getRecordDir(context), recordFileName);
			}
		}
		return readWithoutFirstLineFirstChar(file);
	}

	/**
	 * Copies the file's lines to the writer without their line breaks. The writer stays open for
	 * the caller.
	 */
	private void write(OutputStreamWriter osw, File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

		String line;
		while ((line = reader.readLine()) != null) {
			osw.write(line);
		}

		reader.close();
		fis.close();
	}

	// Joins the file's lines, dropping the first character of the first line, and wraps them in a JSON array.
	private String readWithoutFirstLineFirstChar(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

		StringBuilder stringBuilder = new StringBuilder();
		String line;
		boolean firstLine = true;
		while ((line = reader.readLine()) != null) {
			if (firstLine) {
				// Example: the lines "#{"a":1}" and ",{"b":2}" are joined with no separator, which
				// gives "[{"a":1},{"b":2}]" after wrapping.
				line = line.substring(1);
				firstLine = false;
			}
			stringBuilder.append(line);
		}
		GHomeSDKClientLog.d("GHomeSDKLog", "-------------------------111");
		GHomeSDKClientLog.d("GHomeSDKLog", stringBuilder.toString());
		GHomeSDKClientLog.d("GHomeSDKLog", "-------------------------222");

		reader.close();
		fis.close();
		return "[" + stringBuilder.toString() + "]";
	}

	/**
	 * Posts the caller's string inside brackets instead of reading a file. recordType and
	 * recordFileName are used only to delete the matching record after a 200. Unlike upload, this
	 * method checks neither mIsUploading nor the network.
	 */
	public void doUpload(final Context context, final String urlString, final int recordType, final String recordFileName, final String jsonString) {
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		try {
			URL url = new URL(urlString);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
			connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			outputStream = connection.getOutputStream();
			BufferedOutputStream buff = new BufferedOutputStream(outputStream);

			String fullString = "[" + jsonString + "]";

			fullString = writeLocalTime(fullString);
			GHomeSDKClientLog.d("GHomeSDKLog", "uploadRecord: " + fullString);

			// getBytes uses the platform default charset, which is UTF-8 on Android and matches
			// the declared content type.
			buff.write(fullString.getBytes());
			buff.flush();
			buff.close();

			GHomeSDKClientLog.d("GHomeSDKLog", "url: "+ url +", upload returned:" + connection.getResponseCode());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				GHomeSDKClientLog.d("GHomeSDKLog", "upload success 200");
				if (context != null) {
					FileHelper.removeRecordFilesAndClearSp(context, recordType, recordFileName);
				}
			} else {
				GHomeSDKClientLog.d("GHomeSDKLog", "upload fail:" + connection.getResponseCode());
				// The retry gets the unbracketed string, because doUploadForRetry adds the
				// brackets itself. Retries do not delete the record file.
				doUploadRetry(urlString, jsonString);
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			GHomeSDKClientLog.e("GHomeSDKLog", e.getMessage() == null? "exception message null" : e.getMessage());
			// This is also reached for a malformed URL or a failed connect, since
			// MalformedURLException is an IOException.
			doUploadRetry(urlString, jsonString);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Stamps every array element with the current time, so a retried payload gets the retry's
	 * time, not the record's. Any parse failure, including elements that are not objects, leaves
	 * the string as it is. An empty file gives "[]" and stays "[]".
	 */
	private String writeLocalTime(String fullString) {
		JSONArray newArray = new JSONArray();
		try {
			JSONArray levelOneArray = new JSONArray(fullString);
			for (int i = 0; i < levelOneArray.length(); i++) {
				JSONObject levelTwoObject = new JSONObject(levelOneArray.get(i).toString());
				// put replaces any local_timestamp already present. The time is read again for
				// each element.
				levelTwoObject.put("local_timestamp", TimeHelper.getISO8601Timestamp(new Date().getTime()));
				newArray.put(levelTwoObject);
			}
			return newArray.toString();
		} catch (Exception e) {
			return fullString;
		}
	}

	/**
	 * Sends the same request as the public doUpload, but only reports whether the status was 200.
	 * It deletes no file and schedules nothing, so a retry never starts further retries.
	 */
	private boolean doUploadForRetry(String urlString, String jsonString) {
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		boolean isSuccess = false;
		try {
			URL url = new URL(urlString);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
			connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			outputStream = connection.getOutputStream();
			BufferedOutputStream buff = new BufferedOutputStream(outputStream);

			String fullString = "[" + jsonString + "]";

			fullString = writeLocalTime(fullString);
			GHomeSDKClientLog.d("GHomeSDKLog", "uploadRecord retry : " + fullString);

			buff.write(fullString.getBytes());
			buff.flush();
			buff.close();

			GHomeSDKClientLog.d("GHomeSDKLog", "upload retry returned:" + connection.getResponseCode());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				GHomeSDKClientLog.d("GHomeSDKLog", "upload retry success 200");
				isSuccess = true;
			} else {
				GHomeSDKClientLog.w("GHomeSDKLog", "upload retry fail:" + connection.getResponseCode());
			}
			if (outputStream != null) {
				outputStream.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Returns false for any non-200 status and for any IOException.
		return isSuccess;
	}

	// Retries every 10 seconds, at most 6 times, until an attempt succeeds.
	private void doUploadRetry(final String reportUrl, final String reportContent) {
		// Each call creates its own Timer with its own background thread, so several failed
		// uploads retry independently.
		final Timer timer = new Timer();
		// A one-element array lets the anonymous task change the count, because captured locals
		// must be effectively final.
		final int[] retryCount = {0};
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (retryCount[0] < 6) {
					// The count rises on every tick, whatever the attempt's result. Counts 0 to 5
					// submit attempts at 0, 10, and so on up to 50 seconds, and the tick at 60
					// seconds cancels the timer.
					ExecutorUtil.execute(new Runnable() {
						@Override
						public void run() {
							boolean uploadSuccess = doUploadForRetry(reportUrl, reportContent);
							if (uploadSuccess) {
								GHomeSDKClientLog.d("GHomeSDKLog", "doUploadRetry complete");
								// Cancelling stops later ticks but does not recall attempts that
								// were already handed to ExecutorUtil.
								timer.cancel();
							}
						}
					});
				} else {
					timer.cancel();
				}
				retryCount[0]++;
			}
		};
		// The zero delay makes the first retry start at once, with a period of 10000 ms after
		// that.
		timer.schedule(timerTask, 0, 10000);
	}

	/**
	 * The nested holder gives lazy, thread-safe creation of the single instance without explicit
	 * locking.
	 */
	public static final class InstanceHolder {
		public static final UploadManager instance = new UploadManager();

		private InstanceHolder() {}
	}
}
