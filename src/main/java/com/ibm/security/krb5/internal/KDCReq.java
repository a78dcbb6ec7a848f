package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * KDC-REQ of RFC 4120 section 5.4.1: AS-REQ (message type 10) and TGS-REQ (12).
 */
public class KDCReq {

    public final int msgType;
    public final PAData[] pAData;
    public final KDCReqBody reqBody;

    /** Makes a request of the message type. */
    public KDCReq(int msgType, PAData[] pAData, KDCReqBody reqBody) {
        this.msgType = msgType;
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    /** Returns the request body. */
    public KDCReqBody getReqBody() {
        return reqBody;
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        // KDC-REQ numbers its fields from [1], not [0]: pvno [1], msg-type [2], padata [3],
        // req-body [4].
        Asn1Fields.putInteger(f, 1, 5);
        Asn1Fields.putInteger(f, 2, msgType);
        // A null array leaves padata out; an empty array writes an empty SEQUENCE.
        if (pAData != null) {
            DerOutputStream pas = new DerOutputStream();
            for (PAData pa : pAData) {
                pas.writeBytes(pa.asn1Encode());
            }
            Asn1Fields.put(f, 3, Asn1Fields.sequence(pas, -1));
        }
        Asn1Fields.put(f, 4, reqBody.asn1Encode());
        return Asn1Fields.sequence(f, msgType);
    }
}
