/*
 * Plain holder for one token row: the session id and the registration, update and expiry dates.
 * Its only logic is isExpired, which compares the expiry date with the clock at the moment of the
 * call.
 */
package jp.co.fenritia.insuite.common.session;

import java.util.Date;

/**
 * Bearer トークンとセッションの対応 (TBL_HBK_SESSION_TOKEN の1行)
 * 列 TOKEN, SESSION_ID, REG_DATE, UPD_DATE, EXP_DATE に対応する。
 */
public class SessionToken {

    /** Bearer トークン */
    private String token;

    /** セッションID */
    private int sessionId;

    /** 登録日時 */
    private Date regDate;

    /** 更新日時 */
    private Date updDate;

    /** 有効期限 */
    private Date expDate;

    public SessionToken() {
    }

    /**
     * @return 有効期限が現在時刻より前 (または未設定) なら true
     */
    public boolean isExpired() {
        // A missing expiry counts as expired. An expiry equal to the current millisecond is not
        // before now, so the token is not expired yet; for example, 10:00:00.000 checked at
        // 10:00:00.000 gives false.
        return expDate == null || expDate.before(new Date());
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    public Date getUpdDate() {
        return updDate;
    }

    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        // The Date reference is kept as given, so later changes to that same Date object change
        // what isExpired sees.
        this.expDate = expDate;
    }
}
