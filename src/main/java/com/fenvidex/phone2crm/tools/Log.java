/*
 * Static logging helper: each d, e and i call writes a timestamped line to Logcat and, unless file
 * logging is off or paused, appends it to a per-day file under PREF_STORAGE_PATH + STORAGE_PATH.
 * The e variants also add a Crashlytics breadcrumb. The helper also gathers device and
 * configuration reports, packs the log folder into archives, hands archives to WorkHelper for
 * transfer and opens an email chooser for support requests. The static fields are shared by every
 * caller: isLog, curLogLevel and isStorageLogOnSdCard filter output. isStoppedRecording pauses
 * file writes while an archive is built. unknError collects failure text that the support mail
 * later shows.
 */
package com.fenvidex.phone2crm.tools;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GlobalVariables;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.services.FirebaseMessageService;
import com.fenvidex.phone2crm.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {
	/**
	 * Prepended to every Logcat tag, so d("Sync", ...) appears under the tag "Phone2CRM->Sync".
	 * The file lines do not use this prefix.
	 */
	public final static String LOG_TAG = "Phone2CRM->";
	/**
	 * Appended to PREF_STORAGE_PATH to form the log folder. It starts and ends with a slash, so
	 * day-file names can be concatenated directly after it.
	 */
	public final static String STORAGE_PATH = "/CallTrackerMulti/Logs/";
	/**
	 * Master switch. When false, every d, e, i and wide call returns without output, and hd and he
	 * are silenced as well because they go through d and e.
	 */
	public static boolean isLog = true;
	/**
	 * Controls only the file side of logging. When false, storageOnSdCard and
	 * storageOnSdCardWithoutTime return at once, but Logcat and Crashlytics output continue.
	 */
	public static boolean isStorageLogOnSdCard = true;
	/**
	 * Threshold for the overloads that take a level: a call passes only when level <= curLogLevel.
	 * With 8, level 5 is written and level 9 is dropped. Overloads without a level ignore it.
	 */
	public static int curLogLevel = 8;
	/**
	 * Base directory for all log files. It stays "" until the constructor fills it, so earlier
	 * writes go to the absolute path "/CallTrackerMulti/Logs/". storageOnSdCard can also replace
	 * it after a failed write.
	 */
	public static String PREF_STORAGE_PATH = "";
	/**
	 * While true, both file writers drop their input. The archive builders set it around
	 * Archive.zip() so nothing is appended to files that are being read, and they clear it again
	 * on each exit path.
	 */
	public static boolean isStoppedRecording = false;
	/**
	 * Error text that accumulates across calls. sendLogsByEmail clears it first;
	 * storageOnSdCardDeviceInfo, logPhoneInfo and packLogsToZip append to it. sendMail(filePath,
	 * ...) switches to the "Developer Information" body whenever it is non-empty.
	 */
	private static String unknError = "";
	/**
	 * Preference key read by isAllLogging; when it is true, hd and he log even outside debug mode.
	 */
	public static final String PREFS_ALL_LOGGED = "prfsalllogd";
	
	/**
	 * Only sets PREF_STORAGE_PATH to the app-specific external files directory; the parameters are
	 * not read. If that lookup throws, for example because no external directory is available, the
	 * previous value is kept.
	 */
	public Log(Phone2CrmApplication app, String package_Name,
			String str_full_path) {
		try {
			PREF_STORAGE_PATH = Phone2CrmApplication.getAppContext().getApplicationContext().getExternalFilesDir(null).getPath();	
		}catch (Exception e) {
		}
	}

	/**
	 * Writes to Logcat with an "[HH:mm:ss.SSS]" prefix, then to the default day file with the tag
	 * marked "d:". Because the suffix is empty, the file is "<date>.log".
	 */
	public static void d(String tag, String msg) {
		if (isLog) {
			android.util.Log.d(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("d:" + tag, msg, "");
		}
	}
	
	/**
	 * Same as d(tag, msg), but skipped when level is above curLogLevel.
	 */
	public static void d(String tag, String msg, int level) {
		if (isLog && level <= curLogLevel) {
			android.util.Log.d(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("d:" + tag, msg, "");
		}
	}
	
	/**
	 * Debug output that only appears in debug builds or when the all-logging preference is on. It
	 * checks the preference on every call and forwards to d with the tag prefixed, so the file
	 * shows "d:d_<tag>".
	 */
	public static void hd(String tag, String msg) {
		Context context = Phone2CrmApplication.getAppContext();
		if (Utils.isDebugMode(context) || Log.isAllLogging())
				d( "d_" + tag, msg);
	}
	/**
	 * Error counterpart of hd: it forwards to e, so a passing call also reaches Crashlytics. The
	 * file shows "e:d_<tag>".
	 */
	public static void he(String tag, String msg) {
		Context context = Phone2CrmApplication.getAppContext();
		if (Utils.isDebugMode(context) || Log.isAllLogging())
				e( "d_" + tag, msg);
	}

	/**
	 * The suffix selects a separate day file: suffix "_net" writes to "<date>_net.log" next to the
	 * default "<date>.log". Files with any suffix still end in ".log", so packLogsToZip picks them
	 * up.
	 */
	public static void d(String tag, String msg, String fileNameSuf, int level) {
		if (isLog && level <= curLogLevel) {
			android.util.Log.d(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("d:" + tag, msg, fileNameSuf);
		}
	}
	/**
	 * Order per call: a Crashlytics breadcrumb "tag - msg" with no prefix and no time, then a
	 * Logcat error line, then the file line marked "e:".
	 */
	public static void e(String tag, String msg) {
		if (isLog) {
			FirebaseCrashlytics.getInstance().log(tag + " - " + msg);
			android.util.Log.e(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("e:" + tag, msg, "");
		}
	}
	
	/**
	 * Level-filtered e; below the threshold nothing is sent, Crashlytics included.
	 */
	public static void e(String tag, String msg, int level) {
		if (isLog && level <= curLogLevel) {
			FirebaseCrashlytics.getInstance().log(tag + " - " + msg);
			android.util.Log.e(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("e:" + tag, msg, "");
		}
	}
	
	/**
	 * Level-filtered e that writes to the day file carrying the given suffix.
	 */
	public static void e(String tag, String msg, String fileNameSuf, int level) {
		if (isLog && level <= curLogLevel) {
			FirebaseCrashlytics.getInstance().log(tag + " - " + msg);
			android.util.Log.e(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("e:" + tag, msg, fileNameSuf);
		}
	}

	/**
	 * Info-level counterpart of d; the file line is marked "i:".
	 */
	public static void i(String tag, String msg) {
		if (isLog) {
			android.util.Log.i(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("i:" + tag, msg, "");
		}
	}

	/**
	 * Level-filtered info output.
	 */
	public static void i(String tag, String msg, int level) {
		if (isLog && level <= curLogLevel) {
			android.util.Log.i(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("i:" + tag, msg, "");
		}
	}
	/**
	 * Level-filtered info output into the day file with the given suffix.
	 */
	public static void i(String tag, String msg, String fileNameSuf, int level) {
		if (isLog && level <= curLogLevel) {
			android.util.Log.i(LOG_TAG + tag, "[" + getTime() + "] " + msg);
			storageOnSdCard("i:" + tag, msg, fileNameSuf);
		}
	}
	
	/**
	 * Logs a long message split into pieces of textLen characters, so that Logcat's per-entry
	 * limit does not cut it. Any exception, such as a null msg, is swallowed, and the call then
	 * logs nothing further.
	 */
	public static void wide(String tag, String msg, int textLen) {
		try {
		if (isLog ) {
			// A message that already fits is logged once, exactly like d, with no "w:" marking.
			if (textLen > 0 && msg.length() <= textLen) {
				android.util.Log.d(LOG_TAG  + tag, "[" + getTime() + "] " + msg);
				storageOnSdCard("d:" + tag, msg, "");
				return;
			}
			
			// A width of zero or less falls back to 4000 characters per piece.
			if (textLen <= 0)
				textLen = 4000;
			
			if(msg.length() > textLen){
				// The first piece goes through d, which timestamps it and ends its file line,
				// under the tag "w:<tag>".
				d("w:" + tag , msg.substring(0, textLen));
				// the rest of the message is written in chunks of textLen characters
				int start = textLen;
				while (true) {
					// Worked example: 9000 characters at width 4000 give pieces 4000–8000 and
					// 8000–9000. The last piece reaches msg.length(), so it gets the trailing
					// newline, and the next pass sees start == end and returns.
					int end = start + textLen;
					if (end > msg.length())
						end = msg.length();
					if (start >= end)
						return;
					// The piece is appended with no timestamp, and the last one ends the line, so the
					// rest follows the first part in the day's file. It is skipped entirely while
					// isStoppedRecording is set.
					storageOnSdCardWithoutTime(msg.substring(start, end) + (end == msg.length() ? "\n" : ""), "");
					// Continuation pieces go to Logcat without a timestamp, under "w:." plus the
					// tag, so they can be told apart from the first piece.
					android.util.Log.d(LOG_TAG + "w:." + tag, msg.substring(start, end));
					start = end;
				}
			}
		}}catch(Exception e){
			
		}
	}

	/**
	 * Returns the current date as "yyyy_MM_dd"; it names the day files, and an archive built the
	 * same day picks up all of them. Locale.US keeps the digits ASCII whatever the device locale
	 * is. A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
	 * Returns "" if formatting fails.
	 */
	public static String getDate() {
		Calendar currentDateTime = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
		String currentTime = "";
		try {
			currentTime = df.format(currentDateTime.getTime());
		} catch (Exception e) {
		}
		return currentTime;
	}

	/**
	 * Returns the 24-hour time with milliseconds, e.g. "14:05:09.123", used as the "[...]" prefix
	 * on every line. Returns "" if formatting fails.
	 */
	public static String getTime() {
		Calendar currentDateTime = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
		String currentTime = "";
		try {
			currentTime = df.format(currentDateTime.getTime());
		} catch (Exception e) {
		}
		return currentTime;
	}
	
	/**
	 * Builds a text listing for logPhoneInfo: the folder path, then one file name per line. It
	 * returns the bare path for an empty folder, the path plus "isDirectory() - false" when the
	 * folder is missing, and "files err: ..." on an exception.
	 */
	private static String countLogFiles(Context context) {
		String filePath = "";
		try{
			filePath = PREF_STORAGE_PATH + STORAGE_PATH;
			
			File dirS= new File(filePath);
			if (dirS.isDirectory()){
	            String[] children = dirS.list();
	            if (children.length < 1)
	            	return filePath;
	
	            StringBuilder strOut = new StringBuilder();
	            strOut.append(filePath + "\n");  
	            for (int i = 0; i < children.length; i++) {
	                strOut.append(children[i] + "\n");  
	            }
				return strOut.toString();
			}
			return filePath + " isDirectory() - false";
		} catch (Exception e) {
			return "files err: " + e.getMessage(); 
		}
	}
	/**
	 * Archives every file in the log directory into archiveName there. It returns the archive path,
	 * or "" when the directory is missing or empty or archiving fails.
	 */
	private static String zipFiles(Context context, String archiveName, boolean toastErrors){
		String filePath = "";
		try {
			// device_info.log is rewritten before the folder is listed, so the archive carries a
			// current device snapshot.
			storageOnSdCardDeviceInfo(context);
			filePath = PREF_STORAGE_PATH + STORAGE_PATH;
			File dirS= new File(filePath);
			String[] children = null;
			if (dirS.isDirectory()){
				// File.list() returns bare names, so each is prefixed with the folder path before
				// being handed to Archive. The list is taken before the archive file exists, so
				// the new archive is not packed into itself.
				children = dirS.list();
	            if (children.length < 1)
	            	return "";
	            for (int i = 0; i < children.length; i++) {
	            	children[i] = filePath + children[i];
	            }
			}
			// children stays null only when the path is not a directory; the flag is reset because
			// this return skips the later resets.
			if (children == null) {
				isStoppedRecording = false;
				return "";
			}
			
			// The archive is written inside the log folder, and any older file with the same name
			// is deleted first.
			String zipFile = filePath + archiveName;
			File dir = new File(filePath);
			File zipDir = new File(zipFile);
			Archive archive;
			if (!dir.exists())
				dir.mkdirs();
			if (zipDir.exists())
				zipDir.delete();
			archive = new Archive(children, zipFile);
			// Pauses file logging for the duration of the zip. Each branch below sets the flag
			// back to false before returning or reporting the error.
			isStoppedRecording = true;
			try {
				archive.zip();
				
				isStoppedRecording = false;
				return zipFile;
			} catch (IOException ioex){
				isStoppedRecording = false;
				// Failures go straight to Logcat. Toasts appear only when the caller asked for
				// them, as sendLogsToAmazon does.
				android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + ioex.getMessage());
				if (toastErrors) {
					Toast.makeText(context, ioex.getLocalizedMessage() + "\n(" + ioex.getMessage() + ")", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				isStoppedRecording = false;
				android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
				if (toastErrors) {
					Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception eg1) {
			isStoppedRecording = false;
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + eg1.getMessage());
			if (toastErrors) {
				Toast.makeText(context, eg1.getLocalizedMessage() + "\n(" + eg1.getMessage() + ")", Toast.LENGTH_LONG).show();
			}
		}
		return "";
	}
	/**
	 * Forwards to sendMail with the same recipient, subject and text.
	 */
	public static void sendSuggestionsByEmail(Context context, String emailTo, String subj, String msg) {
		sendMail(context, emailTo, subj, msg);
	}
	/**
	 * ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. Recipient, subject
	 * and body are passed as extras. Exceptions from startActivity are not caught here.
	 */
	public static void sendMail(Context context, String emailTo, String subj, String msg) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailTo });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		
		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.log_send_email_msg)));
	}
	/**
	 * Packs every ".log" file in the log folder (extension matched case-insensitively) plus the
	 * app's files/Prefs file, if present, into one archive. Returns its path, or "" when there was
	 * nothing to pack or zipping failed.
	 */
	public static String packLogsToZip(ContextWrapper context, String fileName, boolean deleteAfterZip) {
		String filePath = PREF_STORAGE_PATH + STORAGE_PATH;
		File dir = new File(filePath);
		String[] children = null;
		String[] logNames = null;
		if (dir.isDirectory()){

			logNames = dir.list(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename)
						{ return filename.toLowerCase().endsWith(".log"); }
					}
			);
		}
		// The Prefs file under the app's internal files directory is attached for debugging, so
		// the archive also shows the stored settings.
		String sharedPrefsPath = context.getFilesDir().toString() + "/Prefs";
		int cntChildren = 0;

		if (logNames != null && logNames.length > 0) {
			cntChildren = logNames.length;
		}
		// Attach shared preference for debug
		if (Utils.isFileExists(sharedPrefsPath)) {
			cntChildren++;
		}
		if (cntChildren > 0)
			children = new String[cntChildren];


		if (logNames != null && logNames.length > 0) {
			//need to add full path to each file in array
			for (int i = 0; i < logNames.length; i++) {
				children[i] = filePath + logNames[i];
			}
		}
		if (Utils.isFileExists(sharedPrefsPath)) {
			children[cntChildren-1] = sharedPrefsPath;
		}

		String result = "";
		if (children != null) {
			String zipFile;
			// The flag only chooses the extension here: false gives "<name>.zip.doc", true gives
			// "<name>.zip".
			if (!deleteAfterZip) {
				zipFile = filePath + fileName + ".zip.doc";
			} else {
				zipFile = filePath + fileName + ".zip";
			}

			File dirS = new File(filePath);
			File zipDir = new File(zipFile);

			if (!dirS.exists())
				dirS.mkdirs();
			if (zipDir.exists())
				zipDir.delete();
			try {
				Archive archive = new Archive(children, zipFile);
				// Pauses file logging while the files are read into the archive.
				isStoppedRecording = true;
				try {
					archive.zip();
					result = zipFile;
				} catch (IOException ioex) {
					isStoppedRecording = false;
					// The flag was cleared just before, so this Log.e also reaches the day file
					// and Crashlytics. The error text is added to unknError so the support mail
					// reports it.
					Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() IOException: " + ioex.getMessage());
					Toast.makeText(context, ioex.getLocalizedMessage() + "\n(" + ioex.getMessage() + ")", Toast.LENGTH_LONG).show();
					unknError = unknError + "\narchive.zip() E: " + ioex.getMessage();
				} catch (Exception e) {
					isStoppedRecording = false;
					unknError = unknError + "\narchive.zip() E1: " + e.getMessage();
					Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E1: " + e.getMessage());
					Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e1) {
				isStoppedRecording = false;
				unknError = unknError + "\nsendMail E3: " + e1.getMessage();
				Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E2: " + e1.getMessage());
				Toast.makeText(context, e1.getLocalizedMessage() + "\n(" + e1.getMessage() + ")", Toast.LENGTH_LONG).show();
			}
			// Cleared again after every outcome, including success, which the inner branches do
			// not handle.
			isStoppedRecording = false;
		}
		return result;
	}
	
	/**
	 * Collects diagnostics and opens the support mail. With SEND_WITH_LOGS on (the default), it
	 * dumps database samples into the log, packs the logs, hands the archive to WorkHelper and
	 * attaches it. Returns false only when an exception escapes.
	 */
	public static boolean sendLogsByEmail(ContextWrapper context, String msg) {
		boolean attachLogs = Prefs.getPrefsPtr().getPrefsBoolByKey(Constants.SEND_WITH_LOGS, true);
		try {
			// unknError is cleared first, so the mail lists only failures from this run.
			unknError = "";
			storageOnSdCardDeviceInfo(context);

			String filePath = "";
			
			if (attachLogs) {
				// The query results are written with Log.d before packing, so they end up inside
				// the archive that follows.
				String attachLogsTest = DBManager.testDB("select * from statyst");
				Log.d(LOG_TAG, "sendLogsByEmail statyst: " + attachLogsTest);
				String attachLogsTestRecords = DBManager.testDB("select * from records order by _id desc limit 50");
				Log.d(LOG_TAG, "sendLogsByEmail records: " + attachLogsTestRecords);
				String attachLogsTestCalls = DBManager.testDB("select * from calls order by _id desc limit 50");
				Log.d(LOG_TAG, "sendLogsByEmail calls: " + attachLogsTestCalls);
				String attachLogsTestDetails = DBManager.testDB("select * from details order by id desc limit 30");
				Log.d(LOG_TAG, "sendLogsByEmail details: " + attachLogsTestDetails);
				
				
				// The "m" tag goes into the archive name; deleteAfterZip=false gives the
				// ".zip.doc" form.
				String fileName = Log.getS3FileName("m");
				filePath = packLogsToZip(context, fileName, false);
			}
			
			if (!TextUtils.isEmpty(filePath)) {
				WorkHelper wh = WorkHelper.getWorkHelperPtr();
				wh.doAmazonTransfer(context, "multi-ct", Constants.BUCKET_SUB_DIR_LOGS, filePath, null);
			}
			// When attachLogs is false, filePath is passed as "", so the mail is sent without an
			// attachment. When packing failed, filePath is already "" and the same applies.
			sendMail(attachLogs ? filePath : "", context, msg);
			
			return true;
		} catch (Exception eg1) {
			Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E4: " + eg1.getMessage());
			Toast.makeText(context, eg1.getLocalizedMessage() + "\n(" + eg1.getMessage() + ")", Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * Overwrites device_info.log with the full logPhoneInfo report; append=false keeps only the
	 * latest snapshot. Only IOException is caught and recorded in unknError; other exceptions
	 * reach the caller.
	 */
	public static void storageOnSdCardDeviceInfo(Context context) {
		try{
			String  filePath =PREF_STORAGE_PATH + STORAGE_PATH;
			String fileName = filePath + "device_info.log";

			File dir = new File(filePath);
			File dLog = new File(fileName);
			if (!dir.exists())
				dir.mkdirs();

			if (!dLog.exists()) {
				dLog.createNewFile();
			}
			try (FileWriter writer = new FileWriter(dLog, false)) {
				writer.write(logPhoneInfo(context));
				writer.flush();
			}
		} catch(IOException e) {
			unknError = unknError + "\nstorageOnSdCardDevInfo E3: " +  e.getMessage();
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] storageOnSdCardDevInfo E3: " + e.getMessage());
		}
	}

	/**
	 * Writes the short device report to "<getS3FileName(tag)>.txt" in the log folder and hands
	 * that file to WorkHelper.doAmazonTransfer. A null context falls back to the application
	 * context. Failures are only logged.
	 */
	public static void sendFileAboutApp(Context context, String tag) {
		if (context == null)
			context = Phone2CrmApplication.getAppContext();
		try{
			String  dirPath =PREF_STORAGE_PATH + STORAGE_PATH;
			String filePath = dirPath + Log.getS3FileName(tag) + ".txt";

			File dir = new File(dirPath);
			File dLog = new File(filePath);
			if (!dir.exists())
				dir.mkdirs();

			if (!dLog.exists()) {
				dLog.createNewFile();
			}
			try (FileWriter writer = new FileWriter(dLog, false)) {
				writer.write(logShortPhoneInfo(null));
				writer.flush();
			}
			
			WorkHelper wh = WorkHelper.getWorkHelperPtr();
			wh.doAmazonTransfer(context, "multi-ct", Constants.BUCKET_SUB_DIR_LOGS, filePath, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "ФайлПроПокупку E: " + e.getMessage());
		}		
	}

	/**
	 * Builds a short report: app version, OS and SDK, manufacturer, messaging token, login state
	 * and subscription state. The first exception stops the report, but the lines appended so far
	 * are still returned.
	 */
	public static String logShortPhoneInfo(Context context) {
		if  (context == null) 
			context = Phone2CrmApplication.getAppContext();
		StringBuilder info = new StringBuilder();

		try {
			info.append("\nBUILD_VERSION - " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			info.append("\nReleaze - " + context.getString(R.string.about_version));
			info.append("\nOS_NAME - " + System.getProperty("os.name"));
			info.append("\nOS_VERSION - " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
			info.append("\nSDK - " + Build.VERSION.SDK_INT);
			info.append("\nRELEASE - " + Build.VERSION.RELEASE);
			info.append("\nMANUFACTURER - " + Build.MANUFACTURER);
			String fbToken = Log.getFBMessageToken(context);
			info.append("\nNOTIF - " + fbToken);
			String regState = CrmData.isLogged() ? "true" : "false";
			info.append("\nLOGGED - " + regState);
			info.append("\nSUBSCR - " + (Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUseperosnalPlan", false) ? "Have subscription:  " + Prefs.getPrefsPtr().getPrefsByKey("purchaseid") : "No subscription"));
		} catch (Exception e) {
			Log.e(LOG_TAG, "logShortPhoneInfo E12: " + e.getMessage());
		}
		return info.toString();
	}

	/**
	 * Builds the full device report that is written into device_info.log. Any exception, including
	 * a null context, ends the report early; the message is added to unknError and the partial
	 * text is returned.
	 */
	public static String logPhoneInfo(Context context) {
		StringBuilder info = new StringBuilder();
		try{

			PackageManager pm=context.getPackageManager();
			String packageName=context.getPackageName();

			info.append("\nBUILD_VERSION - " + pm.getPackageInfo(packageName, 0).versionName);
			info.append("\nCRM - " + CrmData.getCrmTypeFromSet());
			info.append("\nReleaze - " + context.getString(R.string.about_version));
			info.append("\nOS_NAME - " + System.getProperty("os.name"));
			info.append("\nOS_VERSION - " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
			
			try {
				// Kept in its own try block so that a missing Play services package only omits
				// this line.
				info.append("\nPLAY_SERVICE_V - " + context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode);
			} catch (Exception ee) {
			}
			
			info.append("\nSDK - " + Build.VERSION.SDK_INT);
			info.append("\nRELEASE - " + Build.VERSION.RELEASE);
			info.append("\nMANUFACTURER - " + Build.MANUFACTURER);
			info.append("\nDEVICE - " + Build.DEVICE);
			info.append("\nMODEL - " + Build.MODEL);
			info.append("\nPRODUCT - " + Build.PRODUCT);
			info.append("\nBOARD - " + Build.BOARD);
			info.append("\nBRAND - " + Build.BRAND);
			info.append("\nDISPLAY - " + Build.DISPLAY);
			info.append("\nBOOTLOADER - " + Build.BOOTLOADER);
			info.append("\nUNKNOWN - unknown");
			info.append("\nHOST - " + Build.HOST);
			
			info.append("\nID - " + Build.ID);
			
			info.append("\nTAGS - " + Build.TAGS);
			info.append("\nTYPE - " + Build.TYPE);
			info.append("\nUSER - " + Build.USER);

			try {
				int screenWidth = 0;
				int screenHeight = 0;
				int apiVersion = Build.VERSION.SDK_INT;
				Point point = new Point();
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// On API 13 and later the size comes from Display.getSize; older releases use the
				// getWidth and getHeight calls.
				if (apiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					windowManager.getDefaultDisplay().getSize(point);
					screenWidth = point.x;
					screenHeight = point.y;
				} else {
					Display display = windowManager.getDefaultDisplay();
					screenWidth = display.getWidth();
					screenHeight = display.getHeight();
				}
				info.append("\nSCREEN_RESOLUTION - width = " + screenWidth + " height = " + screenHeight);
			} catch (Exception ee) {
				Log.e(LOG_TAG, "logPhoneInfo Can't get SCREEN RESOLUTION E: " + ee.getMessage());
			}

			String cntFiles = countLogFiles(context);
			String subcState = Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUseperosnalPlan", false) ? "Have subscription:  " + Prefs.getPrefsPtr().getPrefsByKey("purchaseid") : "No subscription";
			// This configuration summary is written through Log.d into the day log and Logcat, not
			// into the returned report. The account name is written with its "@" replaced.
			Log.d(LOG_TAG, "=======INFO about configuration: ====== \n" +
					"User login status: " + CrmData.isLogged() + " \n" +
					"User cloud configure  " + (Prefs.getPrefsPtr().getVoiceCloud().equals("") ? "No" : "Yes") + "\n" +
					"User cloud " + Prefs.getPrefsPtr().getVoiceCloud() + "\n" +
					"GDrive acoount is: " + Prefs.getPrefsPtr().getPrefsByKey("accountName").replace("@", "%4&0") + "\n" +
					"Notification: " + Log.getFBMessageToken(context) + "\n" +
					"CRM: " + Prefs.getStringPrefsByKey(context, "TypeCRM") + "\n" +
					"Subscription: " + subcState + "\n" +
					"AutoSave: " + Prefs.getPrefsPtr().getPrefsIntByKey("accountKey") + "\n" + 
					"CorpSet: " + CorporateSets.getSetting() + "\n" + 
					"isDebug: " + CrmData.isDebugMode() + "\n" +
					"hasFreeVersion: " + (TextUtils.isEmpty(GlobalVariables.trialDate) ? "NO" : GlobalVariables.trialDate) + "\n" +
					"==================================================");
			Log.d(LOG_TAG, "countLogFiles: " + cntFiles);
			info.append("\nglobal rule: " + Prefs.getPrefsPtr().getRuleStr());
			if (pm==null)
				return info.toString();

			// Each hasSystemFeature line records true or false for one platform feature. Constants
			// added in later releases are queried only behind the SDK checks below.
			info.append("\nFEATURE_BLUETOOTH - " + pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
			info.append("\nFEATURE_CAMERA - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
			info.append("\nFEATURE_CAMERA_AUTOFOCUS - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
			info.append("\nFEATURE_CAMERA_FLASH - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
			info.append("\nFEATURE_LOCATION - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION));
			info.append("\nFEATURE_LOCATION_GPS - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
			info.append("\nFEATURE_LOCATION_NETWORK - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
			info.append("\nFEATURE_SENSOR_ACCELEROMETER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
			info.append("\nFEATURE_TELEPHONY - " + pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
			info.append("\nFEATURE_SENSOR_COMPASS - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
			info.append("\nFEATURE_SENSOR_LIGHT - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
			info.append("\nFEATURE_SENSOR_PROXIMITY - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				try {
				info.append("\nFEATURE_CAMERA_FRONT - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
				info.append("\nFEATURE_SENSOR_BAROMETER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
				info.append("\nFEATURE_SENSOR_GYROSCOPE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));
				info.append("\nSERIAL - " + Build.SERIAL);
				} catch (Exception e) {
					Log.e(LOG_TAG, "logPhoneInfo; E: " + e.getMessage(), 1);
				}
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				info.append("\nFEATURE_USB_HOST - " + pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
				info.append("\nFEATURE_USB_ACCESSORY - " + pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				info.append("\nFEATURE_INPUT_METHODS - " + pm.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS));
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				info.append("\nFEATURE_DEVICE_ADMIN - " + pm.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN));
				info.append("\nFEATURE_SENSOR_STEP_COUNTER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
				info.append("\nFEATURE_SENSOR_STEP_DETECTOR - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				info.append("\nFEATURE_SENSOR_HEART_RATE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE));
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				info.append("\nFEATURE_GAMEPAD - " + pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD));
				info.append("\nFEATURE_MANAGED_USERS - " + pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
				info.append("\nFEATURE_SENSOR_AMBIENT_TEMPERATURE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
				info.append("\nFEATURE_SENSOR_HEART_RATE_ECG - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG));
				info.append("\nFEATURE_SENSOR_RELATIVE_HUMIDITY - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY));
			}

			// Runtime permissions exist from API 23, so the granted or denied state is reported
			// only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				info.append("\n=======PERMISSIONS========");
				info.append("\nWRITE_EXTERNAL_STORAGE - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
				info.append("\nREAD_EXTERNAL_STORAGE - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
				info.append("\nREAD_CONTACTS - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED));
				info.append("\nWRITE_CONTACTS - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED));
				info.append("\nGET_ACCOUNTS - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));
				info.append("\nPROCESS_OUTGOING_CALLS - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED));
				info.append("\nREAD_PHONE_STATE - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED));
				info.append("\nREAD_CALL_LOG - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED));
				info.append("\nGET_ACCOUNTS - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));
				info.append("\nRECEIVE_BOOT_COMPLETED - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED));
				info.append("\nREAD_SMS - " + (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED));
			}
		} catch (Exception e) {
			unknError = unknError + "\nlogPhoneInfo E12: " +  e.getMessage();
			Log.e(LOG_TAG, "logPhoneInfo E12: " + e.getMessage());
		}

		// Goes only to Logcat; android.util.Log does not write the day file.
		android.util.Log.d(LOG_TAG, " Device Info: " + info.toString());
		return info.toString();
	}
	
	public static void sendMail(String filePath, Context context, String msgDialog) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));     		

		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ Prefs.getPrefsPtr().getEmailLog() });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));
		String token = getFBMessageToken(context);
		Log.d(LOG_TAG, "firebase Token: " + token);

		// The support-request line is built from the resource format and Utils.subStr(token, 8,
		// false), so the full token is not placed in the template.
		String tokenMsg = String.format(context.getString(R.string.support_request_number_message), Utils.subStr(token, 8, false));
		String message = String.format("%s \n%s \n\n%s\n\n\n\n", context.getResources().getString(R.string.log_email_message), 
				tokenMsg,
				msgDialog);
		String verNumber = "";
		try {
			verNumber = "\n ver. " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// Non-empty unknError selects the long layout, where the collected errors follow the fixed
		// fields. Otherwise the CRM name, CRM type and version are appended directly.
		message = !TextUtils.isEmpty(unknError) ? 
				  String.format("%s\n\n%s\n\n\n\n\n\n\n\n\n\nDeveloper Information:\n%s", message, 
						  "\n Application: " + context.getString(R.string.app_name) + 
						  "\n CRM Name: " + new Prefs(context).getPrefsByKey("NameCRM") +
						  "\n CRM Type: " + new Prefs(context).getPrefsByKey("TypeCRM") +
						  "\n RELEASE - " + Build.VERSION.RELEASE +
						  " \n card aviable: truetoken: ", 
						  unknError) 
				: message +
				  "\n Application: " + context.getString(R.string.app_name) +
				  "\n CRM Name: " + new Prefs(context).getPrefsByKey("NameCRM") +
				  "\n CRM Type: " + new Prefs(context).getPrefsByKey("TypeCRM") + verNumber;

		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		if (!TextUtils.isEmpty(filePath)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// URI read and write grants are added only on API 28 and later, and only when a
				// file is attached.
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			if (!TextUtils.isEmpty(filePath)) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
			}
		}		
		try {
			// A failure to start the chooser is logged instead of propagated.
			context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.log_send_email_msg)));
		} catch (Exception e) {
			Log.e(LOG_TAG, "----- E: " + e.getMessage());
		}
		
	}
	
	/**
	 * Copies a file into the shared Downloads collection and returns its content URI, or null on
	 * failure. Below API 29 there is no insert, so uri stays null and the method returns null
	 * early.
	 */
	private static Uri copyFileToDownload(Context context, String filePath) {
		try {
			File srcFile = new File(filePath);
			final ContentResolver resolver = context.getContentResolver();
			Cursor cursor = null;
			OutputStream stream = null;
			FileInputStream is = null;
			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filePath));
			// The entry is inserted as pending so other apps do not see a half-written file; the
			// flag is cleared after the copy.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1); //true

			Uri uri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

			if (uri == null) {
				Log.e(LOG_TAG, "uri is null");
				return null;
			} else {
				Log.he(LOG_TAG, "uri: " + uri);
			}

			stream = resolver.openOutputStream(uri);
			is = new FileInputStream(srcFile);

			// Copies in 8 KB blocks until read() returns -1 at end of file.
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				stream.write(buf, 0, len);
			}
			stream.flush();
			stream.close();
			is.close();
			
			// Clearing IS_PENDING through update() publishes the finished file.
			values.put(MediaStore.MediaColumns.IS_PENDING, false);
			resolver.update(uri, values, null, null);
			if (resolver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Dumps the whole Downloads collection to the log under the "TESTS" tag.
					cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null);
				}
				Log.e("TESTS", "MediaStore Collection Dump start");
					if (cursor != null) {
						Log.e("TESTS ", DatabaseUtils.dumpCursorToString(cursor));
						cursor.close();
					}
				Log.e("TESTS", "MediaStore Collection Dump end");
			}
			return uri;
		}catch (Exception e) {
			Log.e(LOG_TAG, "copyFileToDownload E: " + e.getMessage());
		}	

		return null;
	}
	
	/**
	 * Resolves a URI to a path string. For "content" it reads the DATA column of the first row;
	 * for "file" it returns only the last path segment; other schemes give "_" plus the last
	 * segment. Returns null for a null URI and "" when the content query has no rows.
	 */
	private static String getPath(Context context, Uri uri ) {
		String pathImg = null ;
		Log.d(LOG_TAG, "uriImgToPath " + uri, 5);
		if (uri == null)
			return null;
		
		pathImg = "" ;
		if( uri.getScheme().compareTo("content")==0)
		  {
		    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		    if (cursor.moveToFirst())
		        {
		          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		          Uri imgUri = Uri.parse(cursor.getString(column_index)) ;
		          pathImg = imgUri.getPath() ;
		          Log.d(LOG_TAG, "get[Path] " + imgUri.getPath()) ;
		          Log.d(LOG_TAG, "getuthority " + imgUri.getAuthority()) ;
		          Log.d(LOG_TAG, "getEncodedPath " + imgUri.getEncodedPath());
		        }
		  }
		else if( uri.getScheme().compareTo("file")==0)
		  {
			pathImg = uri.getLastPathSegment().toString() ;
		  }
		else
		  {
			pathImg = "_" + uri.getLastPathSegment() ;
		  }
		return pathImg;
	}
	
	/**
	 * Looks the MIME type up from the extension at the end of the string, e.g. "notes.txt" gives
	 * "txt" and then "text/plain". Returns null when the extension is empty or unknown to
	 * MimeTypeMap.
	 */
	public static String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    Log.hd(LOG_TAG, "getMimeType " + type);

	    return type;
	}

	/**
	 * Deletes every file in the log folder that is older than ttl whole days, and any file not
	 * ending in "log", whatever its age. That second rule also removes archives and .txt reports.
	 * Errors are logged and end the sweep.
	 */
	public static void clearOldLogs(Context context, int ttl) {
		try{
			Date date=new Date();
			String filePath = PREF_STORAGE_PATH + STORAGE_PATH;
			File dirS= new File(filePath);
			if (dirS.isDirectory()){
	            String[] children = dirS.list();
	            if (children == null)
	            	return;
	
	            for (int i = 0; i < children.length; i++) {
	            	File file =new File(dirS, children[i]);
		            if (file.exists()){
		        		long modified=file.lastModified();
		        		// Whole days, rounded down by integer division: with ttl 7, a file 8.5
		        		// days old gives 8 and is deleted, one 7.9 days old gives 7 and is kept.
		        		// The divisor of 86,400,000 fits in an int.
		        		int diffDays=(int)((date.getTime()-modified)/(1000*60*60*24));
		        		String ext = Utils.getFileExt( children[i]);
		        		if (diffDays > ttl || !ext.equalsIgnoreCase("log"))
			            	if(file.delete()) {
			            		Log.d(LOG_TAG + "Log","clearOldLogs(); File deleted - " + file.getName());
			            	}
		            }
	            }
			}

		} catch(Exception e) {
			Log.e(LOG_TAG + "Log","clearOldLogs E: " + e.getMessage());
		}
	}
	
	/**
	 * Checks only today's default file "<date>.log"; files with a suffix do not count. Returns
	 * false on any exception.
	 */
	public static Boolean isLogFileExist(Context context) {
		try{
			String filePath = PREF_STORAGE_PATH + STORAGE_PATH;
			
			String fileName = filePath + getDate() + ".log";
			
			File dLog = new File(fileName);
			if (dLog.exists())
				return true;
		}catch(Exception e){
			Log.e(LOG_TAG + "Log","[" + getTime() + "] isLogFileExist E: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Appends "[HH:mm:ss.SSS] tag->str" plus a newline to the day file, creating the folder and
	 * the file when they are missing. It is skipped when file logging is off or paused by an
	 * archive build.
	 */
	public static void storageOnSdCard(String tag, String str, String nameSuffix) {
		if (!isStorageLogOnSdCard)
			return;
		
		if (isStoppedRecording )
			return;
		
		try {
			String filePath = PREF_STORAGE_PATH + STORAGE_PATH;
							
			String fileName = filePath + getDate() + nameSuffix +  ".log";

			File dir = new File(filePath);
			File dLog = new File(fileName);
			if (!dir.exists())
				dir.mkdirs();

			if (!dLog.exists()) {
				dLog.createNewFile();
			}
			try (FileWriter writer = new FileWriter(dLog, true)) {
				writer.write("[" + getTime() + "] " + tag + "->" + str + "\n");
				writer.flush();
			}
		} catch (Exception e) {
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] storageOnSdCard E: " + e.getMessage());
			// After a failed write, a base path that equals the public external storage root is
			// switched to the app-specific external directory, so later calls write there. The
			// failed line itself is not retried.
			if (PREF_STORAGE_PATH.equals(Environment.getExternalStorageDirectory().getPath()))
				PREF_STORAGE_PATH = Phone2CrmApplication.getAppContext().getApplicationContext().getExternalFilesDir(null).getPath();
		}
	}
	

	/**
	 * Appends str exactly as given, with no timestamp and no newline, so the caller supplies line
	 * breaks as wide does. It is silenced by the same two flags, and its failures produce no
	 * Logcat error, only the same base-path switch.
	 */
	public static void storageOnSdCardWithoutTime(String str, String nameSuffix) {
		if (!isStorageLogOnSdCard)
			return;
		
		if (isStoppedRecording )
			return;
		
		try {
			String filePath = PREF_STORAGE_PATH + STORAGE_PATH;
			
			String fileName = filePath + getDate() + nameSuffix +  ".log";
			
			File dir = new File(filePath);
			File dLog = new File(fileName);
			if (!dir.exists())
				dir.mkdirs();
			
			if (!dLog.exists()) {
				dLog.createNewFile();
			}
			try (FileWriter writer = new FileWriter(dLog, true)) {
				writer.write(str);
				writer.flush();
			}
		} catch (Exception e) {
			if (PREF_STORAGE_PATH.equals(Environment.getExternalStorageDirectory().getPath()))
				PREF_STORAGE_PATH = Phone2CrmApplication.getAppContext().getApplicationContext().getExternalFilesDir(null).getPath();
		}
	}
	/**
	 * Zips the whole log folder under "<getS3FileName(tag)>.zip", with toasts on failure, and
	 * hands it to WorkHelper.doAmazonTransfer. If no archive is produced, the path of the app
	 * database file named there is handed over instead.
	 */
	public static void sendLogsToAmazon(Context context, String contextForAm) {
		Log.d(LOG_TAG, "логи на сз part: " + contextForAm);
		if  (context == null) 
			context = Phone2CrmApplication.getAppContext();
		String fileName = "";
		String filePath = "";
		
		try {
			fileName = getS3FileName(contextForAm) + ".zip";
			filePath = zipFiles(context, fileName, true);
			if (TextUtils.isEmpty(filePath)) {
				Log.e(LOG_TAG, "логи на сз empty zip-file");
				filePath = context.getDatabasePath("CallTracker_DB_003.db").getAbsolutePath();
			}
			WorkHelper wh = WorkHelper.getWorkHelperPtr();
			wh.doAmazonTransfer(context, "multi-ct", Constants.BUCKET_SUB_DIR_LOGS, filePath, null);
			Log.d(LOG_TAG, "логи на сз log beg succ!");			
		}catch (Exception e) {
			Log.e(LOG_TAG, "логи на сз E: " + e.getMessage());
		}
	}

	/**
	 * Builds "<TypeCRM>_<version>_<yyMMdd_HHmm>_<tag>_<first 7 token chars>". With TypeCRM "X",
	 * version "V", tag "m" and token "abcdefghij" it gives "X_V_<yyMMdd_HHmm>_m_abcdefg". Any
	 * exception, including a token shorter than 7 characters, makes it return "".
	 */
	public static String getS3FileName(String contextForAm) {
		String phoneInfo = "";
		Context context = Phone2CrmApplication.getAppContext();
		
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			
			// The version string is passed through Utils.hidePartStr with this pattern before it
			// goes into the name.
			version = Utils.hidePartStr(version, "(.*)\\D(\\d+)\\D?", 1, "");
			SimpleDateFormat date_format = new SimpleDateFormat("yyMMdd_HHmm");
			String fbMessTokenId = Log.getFBMessageToken(context);
			String fbTokenSubStr = "";
			if (!TextUtils.isEmpty(fbMessTokenId))
				fbTokenSubStr = fbMessTokenId.substring(0, 7);
			phoneInfo = String.format("%s_%s_%s_%s_%s", new Prefs(context).getPrefsByKey("TypeCRM"), version, date_format.format(Calendar.getInstance().getTimeInMillis()), contextForAm, fbTokenSubStr);
			Log.he(LOG_TAG, "getS3FileName val: " + phoneInfo);	
		}catch (Exception e) {
			Log.e(LOG_TAG, "getS3FileName E: " + e.getMessage());
		}
		
		return phoneInfo;
	}
	/**
	 * Returns the messaging token cached in Prefs. When that is empty, it asks FirebaseInstanceId
	 * and stores the answer, null included. On an exception it logs and returns whatever value it
	 * had so far.
	 */
	public static String getFBMessageToken(Context context) {
		String stoken = null;
		
		try {
			stoken = Prefs.getPrefsPtr().getPrefsByKey(FirebaseMessageService.GET_FBTOKEN);
			if  (TextUtils.isEmpty(stoken)) {
				stoken = FirebaseInstanceId.getInstance().getToken();
			Prefs.getPrefsPtr().savePrefsByKey(FirebaseMessageService.GET_FBTOKEN, stoken);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getFBMessageToken E: " + e.getMessage());
		}
			
		return stoken;
	}

	/**
	 * Reads the all-logging preference on each call, defaulting to false; a failure to read it
	 * also gives false.
	 */
	public static boolean isAllLogging() {
		boolean val = false;
		
		try {
			val = Prefs.getPrefsPtr().getPrefsBoolByKey(PREFS_ALL_LOGGED, false);
		} catch (Exception e) {
			Log.e(LOG_TAG, "isAllLogging E: " + e.getMessage());
		}
		
		return val;
	}

}
