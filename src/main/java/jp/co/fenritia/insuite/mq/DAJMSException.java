/*
 * Wraps failures as JMS exceptions with string error codes. The constructors that take an
 * Exception copy its message, link it as the cause and use ERR_UNKNOWN unless a code is given. The
 * reason-only constructor leaves the JMS error code null.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.JMSException;

/**
 * JMS関連の例外
 */
public class DAJMSException extends JMSException {
    /** シリアルバージョンID */
    private static final long serialVersionUID = -7123944086565794243L;

    /** 無効な引数が指定された */
    public static final String ERR_INVALID_ARGUMENT = "97";
    /** 未サポートの操作 */
    public static final String ERR_UNSUPPORTED_OPERATIONS = "98";
    /** その他異常エラー */
    public static final String ERR_UNKNOWN = "99";

    public DAJMSException(Exception e) {
        super(e.getMessage(), ERR_UNKNOWN);
        super.setLinkedException(e);
    }

    public DAJMSException(Exception e, String errorCode) {
        super(e.getMessage(), errorCode);
        super.setLinkedException(e);
    }

    public DAJMSException(String reason, String errorCode) {
        super(reason, errorCode);
    }

    public DAJMSException(String reason) {
        super(reason);
    }
}
