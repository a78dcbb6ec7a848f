package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: built, asked, destroyed.
 */
enum RequestState {
    /**
     * Listed in the order a builder passes through them: built, asked, destroyed.
     */
    INIT, REQ_OK, DESTROYED
}
