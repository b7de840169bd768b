/*
 * A SimpleLog that sends every message, at every level, to the PrintWriter it was given. Each line
 * can be prefixed with the milliseconds elapsed since the logger was created, for example "[1250]
 * message".
 */
package jp.co.fenritia.insuite.system.debug;

import java.io.PrintWriter;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * Debugログを画面に出力するためのLog impl
 */
public class DebugLog extends SimpleLog {
    
    private static final long serialVersionUID = -681106907918850757L;

    /**
     * Fixed at construction, so the printed times are relative to when this logger was made, not
     * to the first message.
     */
    private long startTime = System.currentTimeMillis();
    private boolean printTimeStamp = true;
    
    /** ログ出力先のWriter */
    PrintWriter out;
    
    /**
     * コンストラクタ
     * 
     * @param name
     * @param out
     */
    public DebugLog(String name, PrintWriter out) {
        super(name);
        this.out = out;
        // Setting the level to ALL means no message is filtered out by level.
        setLevel(DebugLog.LOG_LEVEL_ALL);
    }
    
    /**
     * タイムスタンプを出力するかどうかを設定します。
     * 
     * @param on 出力する場合はtrue
     */
    public void setPrintTimeStamp(boolean on) {
        this.printTimeStamp = on;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void write(StringBuffer buffer) {
        if (printTimeStamp){
            out.write("[");
            out.print(System.currentTimeMillis() - startTime);
            out.write("] ");
        }
        out.println(buffer.toString());
        
    }
    
    
    
}
