package com.fenvidex.phone2crm;

/**
 * Process-wide values.
 */
public class GlobalVariables {

    /** Workbooks database id of the signed-in account; -1 when signed out. */
    public static int workbooksDBId = -1;

    /** End date of a free (trial) period, empty when there is none. */
    public static String trialDate = "";
}
