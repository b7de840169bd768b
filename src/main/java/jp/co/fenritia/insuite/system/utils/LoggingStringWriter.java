/*
 * A StringWriter that, when trace logging is on, logs before each append, write or toString and
 * then delegates to the superclass. Each log line names the first stack frame outside java*
 * classes and this class, the milliseconds since the previous call, and up to 80 characters of the
 * written text. Calls closer together than 300 ms are suppressed.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ロギング機能付きStringWriter
 *
 */
public class LoggingStringWriter extends StringWriter {

    private static Log log = LogFactory.getLog(LoggingStringWriter.class);
	
    /**
     * Updated on both suppressed and logged calls, so it always holds the time of the previous
     * call.
     */
    private long prevLogging = System.currentTimeMillis();
	
    public LoggingStringWriter() {
        super();
    }

    public LoggingStringWriter(int initialSize) {
        super(initialSize);
    }

    private String getLoggingMessage(String writeElement) {
        long now = System.currentTimeMillis();
        // A steady run of calls under 300 ms apart keeps resetting this time, and none of them is
        // logged.
        if (now - prevLogging < 300) {
            prevLogging = now;
            return null;
        }

        // The stack trace of a fresh Throwable is used to find the caller.
        Throwable t = new Throwable();
        StackTraceElement[] stackElements = t.getStackTrace();
        StackTraceElement target = null;
        for (int i = 0; i < stackElements.length; i++) {
            String className = stackElements[i].getClassName();
            // Skips every frame whose class name starts with "java", which also covers javax, and
            // this class's own frames. The first remaining frame is taken as the caller.
            if (!className.startsWith("java") && !className.equals(LoggingStringWriter.class.getName())) {
                target = stackElements[i];
                break;
            }
        }
        if (target == null) {
            // Returns "" rather than null, so callers still log an empty message.
            return "";
        }

        StringBuilder msg = new StringBuilder();
        msg.append(target.toString());
        msg.append(": ");
        msg.append(now - prevLogging);
        msg.append("");
        if (writeElement != null) {
            msg.append(": \"");
            // Text longer than 80 characters is cut to its first 80.
            if (writeElement.length() > 80) {
                msg.append(writeElement.substring(0, 80));
            } else {
                msg.append(writeElement);
            }
            msg.append("\"");
        }
        prevLogging = now;

        return msg.toString();
    }

    @Override
    public StringWriter append(char c) {
        // The check keeps the stack walk from running while trace is off.
        if (log.isTraceEnabled()) {
            String msg = getLoggingMessage(String.valueOf(c));
            if (msg != null) {
                log.trace(msg);
            }
        }

        return super.append(c);
    }

    @Override
    public StringWriter append(CharSequence csq, int start, int end) {
        if (log.isTraceEnabled()) {
            // A bad start or end throws from subSequence before anything is appended.
            String msg = getLoggingMessage(csq.subSequence(start, end).toString());
            if (msg != null) {
                log.trace(msg);
            }
        }

        return super.append(csq, start, end);
    }

    @Override
    public StringWriter append(CharSequence csq) {
        if (log.isTraceEnabled()) {
            String msg = getLoggingMessage(csq.toString());
            if (msg != null) {
                log.trace(msg);
            }
        }

        return super.append(csq);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        if (log.isTraceEnabled()) {
            String msg = getLoggingMessage(String.valueOf(cbuf, off, len));
            if (msg != null) {
                log.trace(msg);
            }
        }

        super.write(cbuf, off, len);
    }

    @Override
    public void write(int c) {
        if (log.isTraceEnabled()) {
            String msg = getLoggingMessage(String.valueOf(c));
            if (msg != null) {
                log.trace(msg);
            }
        }

        super.write(c);
    }

    @Override
    public void write(String str, int off, int len) {
        if (log.isTraceEnabled()) {
            String msg = getLoggingMessage(str.substring(off, off + len));
            if (msg != null) {
                log.trace(msg);
            }
        }

        super.write(str, off, len);
    }

    @Override
    public void write(String str) {
        if (log.isTraceEnabled()) {
            String msg = getLoggingMessage(str);
            if (msg != null) {
                log.trace(msg);
            }
        }

        super.write(str);
    }

    @Override
    public String toString() {
        if (log.isTraceEnabled()) {
            // null leaves the quoted text out of the message.
            String msg = getLoggingMessage(null);
            if (msg != null) {
                log.trace(msg);
            }
        }

        return super.toString();
    }
}
