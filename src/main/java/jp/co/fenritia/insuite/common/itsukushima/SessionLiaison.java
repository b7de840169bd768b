/*
 * Models one row of TBL_HBK_ISE_LIAISON, a short-lived record that ties a sequential liaison id to
 * the path to return to and an 8-character random challenge. createNewLiaison mints the id, stamps
 * the registration time and an expiry 60 seconds later, and stores the row in one transaction;
 * load reads a row back by id, and purgeExpired deletes rows past expiry. validate accepts a hash
 * only if it matches Base64(MD5(challenge + sid)). The private constructor leaves createNewLiaison
 * and load as the only sources of instances.
 */
package jp.co.fenritia.insuite.common.itsukushima;

import java.io.Serializable;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.utils.Base64;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ISEからのログイン時のセッション共有用のテーブルに対応するクラスです。
 */
public class SessionLiaison implements Serializable {

    private static final long serialVersionUID = -7733957003242185698L;
    private static Log log = LogFactory.getLog(SessionLiaison.class);

    ///　有効期限＝１分
    private static final long TIMEOUT = 60L;

    private int liaisonId;
    private String requestPath;
    private String challenge;
    private String expDateString;
    /**
     * Set only by createNewLiaison; load fills just the string forms, leaving expDate and regDate
     * null.
     */
    private Date expDate;
    private String regDateString;
    private Date regDate;

    public int getLiaisonId() {
        return liaisonId;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public boolean validate(String insuite_sid, String hash) {
        boolean valid = false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // Challenge and sid are joined and hashed using the platform default charset, so both
            // sides must produce the same bytes.
            String src = challenge + insuite_sid;
            md.update(src.getBytes());
            String check = Base64.encodeBase64(md.digest());
            if (log.isTraceEnabled()) {
                log.trace("return:" + hash + " check:" + check);
            }
            // A null or empty hash fails; trailing '=' padding is stripped from both sides, so
            // "xyz==" and "xyz" match.
            if(hash != null && hash.length() > 0
                    && MessageDigest.isEqual(stripPadding(check).getBytes(), stripPadding(hash).getBytes())){
                valid = true;
            }else{
                valid = false;
            }
        } catch(Exception e) {
            // Any exception, such as MD5 being unavailable, yields false.
            valid = false;
        }
        return valid;
    }

    /**
     * Trims whitespace, then drops trailing '=' characters: " xyz== " becomes "xyz".
     */
    private static String stripPadding(String s) {
        String t = s.trim();
        int end = t.length();
        while (end > 0 && t.charAt(end - 1) == '=') {
            end--;
        }
        return t.substring(0, end);
    }


    private void updateDatabase() throws SQLException {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // The existence check and the write share one transaction; on SQLException it rolls
            // back, logs and rethrows.
            db.beginTransaction();
            if (isUpdateRow(db)) {
                updateRow(db);
            } else {
                insertRow(db);
            }
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            log.error(null, e);
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * FOR UPDATE locks a found row for the rest of the transaction, so the following update acts
     * on the row seen here.
     */
    private Boolean isUpdateRow(DatabaseSession db) throws SQLException {
        return new DatabaseSessionQueryRunner(db).query(
            "SELECT EXP_DATE FROM TBL_HBK_ISE_LIAISON WHERE LIAISON_ID=? FOR UPDATE",
            new ResultSetHandler<Boolean>() {
                public Boolean handle(ResultSet rset) throws SQLException {
                    if (rset.next()) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            }, Integer.valueOf(liaisonId));
    }

    private int updateRow(DatabaseSession db) throws SQLException {
        // Parameters follow the placeholder order, with liaisonId last for the WHERE clause.
        return new DatabaseSessionQueryRunner(db).update(
            "UPDATE TBL_HBK_ISE_LIAISON SET REQUEST_PATH=?,CHALLENGE=?,EXP_DATE=?,REG_DATE=? WHERE LIAISON_ID=?",
            DbString.convert(requestPath),
            DbString.convert(challenge),
            DbString.convert(expDateString),
            DbString.convert(regDateString),
            Integer.valueOf(liaisonId));
    }

    private void insertRow(DatabaseSession db) throws SQLException {
        // LIAISON_ID is listed last so insert and update take their parameters in the same order.
        new DatabaseSessionQueryRunner(db).update(
            "INSERT INTO TBL_HBK_ISE_LIAISON(REQUEST_PATH,CHALLENGE,EXP_DATE,REG_DATE,LIAISON_ID) VALUES(?,?,?,?,?)",
            DbString.convert(requestPath),
            DbString.convert(challenge),
            DbString.convert(expDateString),
            DbString.convert(regDateString),
            Integer.valueOf(liaisonId));
    }

    /**
     * Returns null when no row has this id; expiry is not checked here.
     */
    public static SessionLiaison load(final int liaisonId) throws SQLException {
        return new DatabaseSessionQueryRunner().query(
            "SELECT REQUEST_PATH,CHALLENGE,EXP_DATE,REG_DATE FROM TBL_HBK_ISE_LIAISON WHERE LIAISON_ID=?",
            new ResultSetHandler<SessionLiaison>() {
                public SessionLiaison handle(ResultSet rset) throws SQLException {
                    SessionLiaison liaison = null;
                    if (rset.next()) {
                        liaison = new SessionLiaison();
                        liaison.liaisonId = liaisonId;
                        liaison.requestPath = rset.getString(1);
                        liaison.challenge = rset.getString(2);
                        liaison.expDateString = rset.getString(3);
                        liaison.regDateString = rset.getString(4);
                    }
                    return liaison;
                }
            }, Integer.valueOf(liaisonId));
    }

    public static SessionLiaison createNewLiaison(String requestPath) throws Exception {
        SessionLiaison liaison = new SessionLiaison();
        // The sequence value is narrowed to int.
        liaison.liaisonId = (int) Application.getHibikiApplication().getNextSequentialNumber(SEQ_ISE_LIAISON);
        liaison.requestPath = requestPath;
        liaison.challenge = StringUtil.getRandomString(8);
        liaison.regDate = new Date();
        liaison.regDateString = DateUtil.serializeDate(liaison.regDate);
        liaison.expDate = new Date(liaison.regDate.getTime() + TIMEOUT * 1000L);
        liaison.expDateString = DateUtil.serializeDate(liaison.expDate);

        if (log.isTraceEnabled()) {
            // toString includes the challenge, so it reaches the trace log.
            log.trace(String.format("createNewLiaison: %s", liaison));
        }

        // Stored before returning, so the id placed in a redirect URL already has its row.
        liaison.updateDatabase();
        return liaison;
    }

    /**
     * Deletes rows whose stored EXP_DATE text is below the current time as serialized by DateUtil.
     */
    public static void purgeExpired() throws SQLException {
        int rows = new DatabaseSessionQueryRunner().update(
            "DELETE FROM TBL_HBK_ISE_LIAISON WHERE EXP_DATE<?", DateUtil.serializeDate());
        if (log.isTraceEnabled()) {
            log.trace("purge expired SessionLiaison " + String.valueOf(rows) + "records.");
        }
    }

    /**
     * Name of the sequence that createNewLiaison draws liaison ids from.
     */
    public static final String SEQ_ISE_LIAISON = "liaison_id";

    private SessionLiaison() {
        // disallow minting new instances
    }

    @Override
    public String toString() {
        return String.format("id:%d, requestPath:%s, challenge:%s, regDate:%s, expDate:%s",
            liaisonId, requestPath, challenge, regDateString, expDateString);
    }
}
