package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This class represents the base class of all Krb5 Exceptions. It stores an
 * error message, an error code and optionally the KRB_ERROR received.
 */
public class KrbException extends Exception {

    /**
     * The KRB_ERROR received from the server.
     */
    private KRBError krbError = null;
    private int returnCode;
    private String message;
    private String className;
    private static final long serialVersionUID = 2128533996461728859L;
    private static final String[] encodedStrings;

    // Decodes the obfuscated string table.
    static {
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", ""
        };
        final char[] key = new char[] {80, 23, 100, 113, 101};
        final String[] ss = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            ss[n] = new String(chars).intern();
        }
        encodedStrings = ss;
    }

    /**
     * Constructs a KrbException with a class name and an error code.
     *
     * @param className The fully qualified class name.
     * @param code The error code.
     */
    protected KrbException(String className, int code) {
        this(code);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException with a class name and an internationalized
     * detail message.
     *
     * @param className The fully qualified class name.
     * @param messageNum Internationalized error message key.
     * @param value Value objects required to fill the detail message.
     */
    protected KrbException(String className, String messageNum, Object[] value) {
        this(messageNum, value);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException with a class name, an error code and an
     * internationalized detail message.
     *
     * @param className The fully qualified class name.
     * @param code The error code.
     * @param messageNum Internationalized error message key.
     * @param value Value objects required to fill the detail message.
     */
    protected KrbException(String className, int code, String messageNum,
            Object[] value) {
        this(code, messageNum, value);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException using the specified {@code i18n}
     * message key, or the literal message.
     *
     * @param className The fully qualified class name.
     * @param messageNum Internationalized error message key.
     * @param literal If {@code true} then {@code messageNum} is the literal error
     *      message.
     */
    protected KrbException(String className, String messageNum, boolean literal) {
        this(messageNum, literal);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException with the specified detail message.
     * The messageNum is used to get a String that contains the detail
     * message. e.g. "{0} is not a number." where {0} will be
     * instantiated by value.
     *
     * @param messageNum The detail message. It is an internationalized
     *          message.
     * @param value Value objects required to fill the detail message.
     */
    public KrbException(String messageNum, Object[] value) {
        this.className = encodedStrings[4];
        if (messageNum != null) {
            PropertyResource res = PropertyResource.getExceptionInstance();
            if (value != null) {
                this.message = res.getFormattedString(messageNum, value);
            } else {
                this.message = res.getString(messageNum);
            }
        }

    }

    /**
     * Constructs a KrbException with the specified error code.
     *
     * @param errorNum The error code.
     */
    public KrbException(int errorNum) {
        this.className = encodedStrings[5];
        this.returnCode = errorNum;
        this.message = errorMessage(errorNum);
    }

    /**
     * Constructs a KrbException with an error code and a KRB_ERROR
     * object.
     *
     * @param returnCode The error code.
     * @param krbError The KRB_ERROR object sent by the server that cause this
     *        exception.
     */
    public KrbException(int returnCode, KRBError krbError) {
        this.className = encodedStrings[2];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
        this.krbError = krbError;
    }

    /**
     * Constructs a KrbException with an error code and an internationalized
     * detail message.
     *
     * @param code The error code.
     * @param messageNum Internationalized error message key.
     * @param value Value objects required to fill the detail message.
     */
    public KrbException(int code, String messageNum, Object[] value) {
        this(messageNum, value);
        this.returnCode = code;
    }

    /**
     * Constructs a KrbException using the specified error code and the
     * specified i18n message key or literal message.
     *
     * @param code The error code.
     * @param message Message key, or the literal message.
     * @param literal If {@code true} then {@code message} is the literal error
     *      message.
     */
    public KrbException(int code, String message, boolean literal) {
        this.className = encodedStrings[0];
        if (literal) {
            this.message = message;
        } else {
            this.message =
                    PropertyResource.getExceptionInstance().getString(message);
        }
        this.returnCode = code;
    }

    /**
     * Constructs a KrbException using the specified i18n message key or
     * literal message.
     *
     * @param messageNum Message key, or the literal message.
     * @param literal If {@code true} then {@code messageNum} is the literal error
     *      message.
     */
    public KrbException(String messageNum, boolean literal) {
        this.className = encodedStrings[3];
        if (literal) {
            this.message = messageNum;
        } else {
            this.message = PropertyResource.getExceptionInstance().getString(
                    messageNum);
        }
    }

    /**
     * Converts the specified string value to a string containing the
     * internationalized detail message.
     *
     * @param messageNum The string value indicating the detail message which
     *                  can be internationalized.
     * @param value Value objects required to fill the detail string.
     * @param res The resource instance for the internationalized message
     */
    public KrbException(String messageNum, Object[] value, I18NResource res) {
        this.className = encodedStrings[8];
        if (messageNum != null && res != null) {
            if (value != null) {
                this.message = res.getFormattedString(messageNum, value);
            } else {
                this.message = res.getString(messageNum);
            }
        }
    }

    /**
     * Similar to {@link #KrbException(String,Object[],I18NResource)} but
     * also sets an error code.
     *
     * @param errorNum  error Number
     * @param messageNum message key
     * @param value values to be filled into the message indicated
     *              by {@code messageNum}
     * @param res internationalized message resource instance
     */
    public KrbException(int errorNum, String messageNum, Object[] value,
            I18NResource res) {
        this(messageNum, value, res);
        this.returnCode = errorNum;
    }

    /**
     * Constructs a KrbException with a class name, an error code and an
     * additional detail text appended to the error code's message.
     *
     * @param className The fully qualified class name.
     * @param returnCode The error code.
     * @param detail The text appended to the message.
     */
    protected KrbException(String className, int returnCode, String detail) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        StringBuffer sb = new StringBuffer();
        if (message != null) {
            sb.append(message);
            sb.append(" ");
        }
        sb.append(detail);
        this.message = sb.toString();
        this.returnCode = returnCode;
    }

    /**
     * Constructs a KrbException with an exception as a cause of this exception.
     *
     * @param cause The underlying cause of this exception.
     */
    public KrbException(Throwable cause) {
        super(cause);
        this.className = encodedStrings[1];
    }

    /**
     * Gets the error code.
     *
     * @return The error code. If zero, it means there is no such error code
     *      associated with this exception.
     */
    public int returnCode() {
        return this.returnCode;
    }

    /**
     * Gets the detail message for this return code.
     *
     * @return An internationalized detail string for this return code,
     *          or null if the returnCode is not defined.
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    /**
     * Gets the detail message for this error code.
     *
     * @param code The error code.
     * @return An internationalized detail message for this error code. Returns
     *         null if the code is not defined.
     */
    public static String errorMessage(int code) {
        String errorMessage = null;
        PropertyResource pr = PropertyResource.getExceptionInstance();
        String key = Krb5.getErrorMessageKey(code);
        if (key != null) {
            errorMessage = pr.getString(key);
        } else {
            errorMessage = null;
        }
        return errorMessage;
    }

    /**
     * Returns a message describing this exception.
     *
     * @return A message describing this exception.
     */
    @Override
    public String toString() {
        PropertyResource pr =
                PropertyResource.getGeneralInstance();
        if (message != null) {
            return pr.getFormattedString(encodedStrings[6], new Object[] {
                    className, Integer.valueOf(returnCode), message});
        } else {
            return pr.getFormattedString(encodedStrings[7], new Object[] {
                    className, Integer.valueOf(returnCode)});
        }
    }

    /**
     * Returns the i18n message associated with this exception.
     *
     * @return The message associated with this exception.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Gets the KRB_ERROR object that caused this exception.
     *
     * @return The KRB_ERROR object sent by the server. It is null
     * if the exception is not caused by a KRB_ERROR.
     */
    public KRBError getError() {
        return this.krbError;
    }

    /**
     * Returns a hashcode computed from the return code and the KRB_ERROR.
     *
     * @return The hashCode of this KrbException.
     */
    @Override
    public int hashCode() {
        int i = 17;
        int j = 37;

        i = j * i + this.returnCode;
        if (krbError != null) {
            i = j * i + this.krbError.hashCode();
        }

        return i;
    }

    /**
     * Checks if two KrbException objects have the same return code and
     * KRB_ERROR.
     *
     * @param obj The KrbException object to be compared with this KrbException.
     * @return true if the return codes and KRB_ERRORs are equal. Otherwise, it
     *          returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KrbException)) {
            return false;
        }

        KrbException other = (KrbException) obj;

        if (this.returnCode != other.returnCode) {
            return false;
        } else if (this.krbError == null && other.krbError == null) {
            return true;
        } else if (this.krbError == null && other.krbError != null) {
            return false;
        } else {
            return this.krbError.equals(other.krbError);
        }

    }
}
