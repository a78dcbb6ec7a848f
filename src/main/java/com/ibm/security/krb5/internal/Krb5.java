package com.ibm.security.krb5.internal;

/**
 * Kerberos constants and the descriptions of the error codes: those of RFC 4120 section
 * 7.5.9 and the project's own codes (600 and up).
 */
public final class Krb5 {

    /** An illegal principal or realm name. */
    public static final int ILLEGAL_NAME = 600;
    /** An ASN.1 structure lacks a required field. */
    public static final int ASN1_MISSING_FIELD = 901;
    /** An ASN.1 identifier (tag) is not the one expected. */
    public static final int ASN1_BAD_ID = 906;
    /** ASN.1 data that cannot be parsed, e.g. truncated. */
    public static final int ASN1_PARSE_ERROR = 909;

    /**
     * One shared text for the reserved codes 62 to 66 and 70 to 76.
     */
    private static final String PKINIT = "Reserved for PKINIT";

    /**
     * The index is the error code, so entries must never be inserted, removed or reordered: index
     * 25 is pre-authentication required and 37 clock skew. Codes with no meaning hold null; the
     * last index is 76.
     */
    private static final String[] RFC_4120 = {
        "No error",
        "Client's entry in database has expired",
        "Server's entry in database has expired",
        "Requested protocol version number not supported",
        "Client's key encrypted in old master key",
        "Server's key encrypted in old master key",
        "Client not found in Kerberos database",
        "Server not found in Kerberos database",
        "Multiple principal entries in database",
        "The client or server has a null key",
        "Ticket not eligible for postdating",
        "Requested starttime is later than end time",
        "KDC policy rejects request",
        "KDC cannot accommodate requested option",
        "KDC has no support for encryption type",
        "KDC has no support for checksum type",
        "KDC has no support for padata type",
        "KDC has no support for transited type",
        "Clients credentials have been revoked",
        "Credentials for server have been revoked",
        "TGT has been revoked",
        "Client not yet valid; try again later",
        "Server not yet valid; try again later",
        "Password has expired; change password to reset",
        "Pre-authentication information was invalid",
        "Additional pre-authentication required",
        "Requested server and ticket don't match",
        "Server principal valid for user2user only",
        "KDC Policy rejects transited path",
        "A service is not available",
        null,
        "Integrity check on decrypted field failed",
        "Ticket expired",
        "Ticket not yet valid",
        "Request is a replay",
        "The ticket isn't for us",
        "Ticket and authenticator don't match",
        "Clock skew too great",
        "Incorrect net address",
        "Protocol version mismatch",
        "Invalid msg type",
        "Message stream modified",
        "Message out of order",
        null,
        "Specified version of key is not available",
        "Service key not available",
        "Mutual authentication failed",
        "Incorrect message direction",
        "Alternative authentication method required",
        "Incorrect sequence number in message",
        "Inappropriate type of checksum in message",
        "Policy rejects transited path",
        "Response too big for UDP; retry with TCP",
        null, null, null, null, null, null, null,
        "Generic error (description in e-text)",
        "Field is too long for this implementation",
        PKINIT, PKINIT, PKINIT, PKINIT, PKINIT,
        "No TGT available to validate USER-TO-USER",
        "Reserved for future use",
        "Ticket must be for USER-TO-USER",
        PKINIT, PKINIT, PKINIT, PKINIT, PKINIT, PKINIT, PKINIT,
    };

    private Krb5() {
    }

    /**
     * Returns the message key of an error code: its description, which the exception
     * resource returns as the message itself.
     *
     * @param code the error code
     * @return the description, or null for an unknown code
     */
    public static String getErrorMessageKey(int code) {
        switch (code) {
            case ILLEGAL_NAME:
                return "Illegal principal or realm name";
            case ASN1_MISSING_FIELD:
                return "ASN.1 structure is missing a required field";
            case ASN1_BAD_ID:
                return "ASN.1 identifier doesn't match expected value";
            case ASN1_PARSE_ERROR:
                return "ASN.1 parse error";
            default:
                // The project's codes are caught above, so 600 and up never index the array;
                // negatives, codes past 76 and null entries all give null.
                return code >= 0 && code < RFC_4120.length ? RFC_4120[code] : null;
        }
    }
}
