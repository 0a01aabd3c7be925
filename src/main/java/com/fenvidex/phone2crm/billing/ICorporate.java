/*
 * Checks a corporate key, requests a trial key for countDay days, and receives each reply as block
 * and response.
 */
package com.fenvidex.phone2crm.billing;

public interface ICorporate {
    void checkCorporateKey(String corpKey, String email);

    void generateTrialKey(String email, int countDay, String firstName, String lastName, String phone, String knowAbout);

    void onEndConnection(String block, String response);
}
