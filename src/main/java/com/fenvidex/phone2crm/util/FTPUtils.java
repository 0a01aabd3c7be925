/*
 * Sends one local file to an FTP server in a single blocking call. The file is set first through
 * FtpUpload. Then doInBackground connects, logs in, switches to passive binary mode, walks or
 * creates each folder level, stores the file under its own name and returns its ftp URL. The
 * instance holds only that file, so the same object must have FtpUpload called before each upload;
 * otherwise the last file set is sent again.
 */
package com.fenvidex.phone2crm.util;

import android.text.TextUtils;

import com.fenvidex.phone2crm.tools.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one file to an FTP server. Runs on the caller's thread.
 */
public class FTPUtils {
    private static final String TAG = "FTPUtils";
    private File file;

    public void FtpUpload(File file) {
        this.file = file;
    }

    /**
     * Arguments: host, port, login, password, folder (may be empty; created when missing).
     * Returns "ftp://host:port/folder/name", or "" when the settings are incomplete or the upload
     * fails. Never throws.
     */
    public String doInBackground(String... p) {
        // Host, port, login and password must be non-empty; the folder may be null or empty. A
        // missing file returns before any connection is made.
        if (file == null || p.length < 5 || TextUtils.isEmpty(p[0]) || TextUtils.isEmpty(p[1])
                || TextUtils.isEmpty(p[2]) || TextUtils.isEmpty(p[3])) {
            return "";
        }
        FTPClient ftp = new FTPClient();
        try {
            // A non-numeric port throws NumberFormatException, which the catch below turns into an
            // empty result. Surrounding spaces are trimmed first.
            int port = Integer.parseInt(p[1].trim());
            ftp.connect(p[0], port);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(p[2], p[3])) {
                Log.e(TAG, "connect/login failed: " + ftp.getReplyString());
                return "";
            }
            // In passive mode the client opens the data connection itself, rather than waiting for
            // the server to connect back.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            StringBuilder folder = new StringBuilder();
            // The folder is walked one segment at a time. For example "crm//logs/" gives "crm" and
            // "logs", and empty segments are skipped. Each level is created when it cannot be
            // entered, so nested paths are built level by level.
            for (String dir : (p[4] == null ? "" : p[4]).split("/")) {
                if (dir.isEmpty()) continue;
                if (!ftp.changeWorkingDirectory(dir)) {
                    // The result of makeDirectory is not checked; the second change of directory
                    // decides whether the level now exists.
                    ftp.makeDirectory(dir);
                    if (!ftp.changeWorkingDirectory(dir)) {
                        Log.e(TAG, "no folder " + dir + ": " + ftp.getReplyString());
                        return "";
                    }
                }
                // Collects only the levels actually entered, each with a trailing slash, so
                // "crm//logs/" becomes "crm/logs/" and the returned URL matches where the file
                // went.
                folder.append(dir).append('/');
            }
            boolean stored;
            InputStream in = new FileInputStream(file);
            try {
                stored = ftp.storeFile(file.getName(), in);
            } finally {
                in.close();
            }
            // Logout comes before the result check, so the session ends even when storing failed.
            ftp.logout();
            if (!stored) {
                Log.e(TAG, "store failed: " + ftp.getReplyString());
                return "";
            }
            return "ftp://" + p[0] + ":" + port + "/" + folder + file.getName();
        } catch (Exception e) {
            Log.e(TAG, "upload E: " + e.getMessage());
            return "";
        } finally {
            try {
                // Runs on every path, including the early returns; errors while disconnecting are
                // swallowed so they cannot replace the result.
                if (ftp.isConnected()) ftp.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}
