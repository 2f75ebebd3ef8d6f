/*
 * Carries a submit_sm_resp and an smppID string to ClientListener implementations.
 */
package com.jalrolix.scpdemo.common;

import com.jalrolix.smppgateway.smpp.pdu.SubmitSMResp;

public class SubmitSMResponseWrapper {

    public SubmitSMResp submitSMResp = null;
    public String smppID = null;
}
