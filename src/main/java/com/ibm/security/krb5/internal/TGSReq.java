package com.ibm.security.krb5.internal;

/**
 * TGS-REQ of RFC 4120 section 5.4.1.
 */
public class TGSReq extends KDCReq {

    /** Makes a TGS request; its PA-TGS-REQ carries the AP-REQ. */
    public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
        // 12 is the msg-type of TGS-REQ.
        super(12, pAData, reqBody);
    }
}
