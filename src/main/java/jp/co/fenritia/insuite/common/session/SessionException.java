/*
 * A checked exception for session failures that can carry an integer error code, such as the
 * constants below, alongside the usual message and cause.
 */
package jp.co.fenritia.insuite.common.session;

/**
 * セッション例外
 *
 */
public class SessionException extends Exception
{
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 unless one of the two code-taking constructors sets it, and 0 matches none of the
     * constants, which run from 1 to 5.
     */
    private int errorCode = 0;

    // Error Codes
    public static final int NO_COOKIE = 0x1;
    public static final int EXPIRED = 0x2;
    public static final int NO_ACCOUNT = 0x3;
    public static final int NOT_MATCH_KEY = 0x4;
    public static final int UNKNOWN = 0x5;

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Constructs a new <code>SessionException</code> with <code>null</code>
     * as its error detail message.
     */
    public SessionException() {
        super();
    }

    public SessionException(String message) 
    {
        super (message);
    }

    public SessionException(String message, Throwable cause)
    {
        super (message, cause);
    }

    public SessionException(Throwable cause)
    {
        super (cause);
    }
    
    /**
     * The code is stored as given and is not checked against the constants.
     */
    public SessionException(String message, int errorCode)
    {
        super (message);
        this.errorCode = errorCode;
    }

    public SessionException(String message, Throwable cause, int errorCode)
    {
        super (message, cause);
        this.errorCode = errorCode;
    }

}
