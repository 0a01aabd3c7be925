package com.fenvidex.phone2crm.tools;

/**
 * Holds the last error of a CRM request. Cleared before each request; set by the request or by
 * the caller when the request threw.
 */
public class ErrorLog {

    private static final String TAG = "ErrorLog";

    private static boolean error = false;
    private static int code = 0;
    private static String message = "";
    private static String info = "";

    public static synchronized void clear() {
        error = false;
        code = 0;
        message = "";
        info = "";
    }

    public static synchronized boolean isError() {
        return error;
    }

    public static synchronized void set(int errCode, String errMessage, String errInfo) {
        error = true;
        code = errCode;
        message = errMessage;
        info = errInfo;
        Log.d(TAG, "set code: " + code + " message: " + message + " info: " + info);
    }
}
