/*
 * Reads and writes per-account settings held as rows in TBL_HBK_ACCOUNT_CONFIG, keyed by account
 * id and config key, with a DEL_FLAG used for soft deletion. getString is the base read: it looks
 * up the account's own row and, when none is found, hands off to a superior configuration. That
 * superior is the parent account's configuration or GlobalConfiguration, resolved lazily. The
 * typed getters and setters all go through getString and setString and convert to and from text.
 * Arrays are stored as key.0, key.1 and so on, and reading stops at the first missing index. Each
 * DB operation opens and closes its own connection.
 */
package jp.co.fenritia.insuite.common.conf.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウント毎の設定情報にアクセスするためのクラスです。
 */
public class AccountConfiguration implements Configuration {

    private static Log log = LogFactory.getLog(AccountConfiguration.class);


    /** 上位の設定(親アカウントまたはグローバル設定)のインスタンス。 */
    protected Configuration superiorConfig = null;

    /** このクラスの設定対象となるアカウントのインスタンス */
    private Account account = null;

    /**
     * アカウントを取得します。
     *
     * @return アカウント。
     */
    public Account getAccount() {
        return account;
    }

    /**
     * アカウントを設定します。
     *
     * @param account アカウント。
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * 上位の設定(親アカウントまたはグローバル設定)のインスタンスを返します。
     *
     * @return 上位の設定のインスタンス。
     */
    protected Configuration getSuperiorConfig() {
        // The superior is resolved once and cached. The parent is taken from the account's primary
        // assigned account. A missing parent, or one whose type is 7, falls back to
        // GlobalConfiguration.
        if (superiorConfig == null) {
            synchronized (this) {
                try {
                    int supAid = getAccount().getPrimaryAssignedAccount();
                    Account superiorAccount = Application.getHibikiApplication().getAccountManager()
                            .getAccountInstance(supAid);
                    if (superiorAccount == null || superiorAccount.getType() == 7) {
                        superiorConfig = GlobalConfiguration.getInstance();
                    } else {
                        superiorConfig = superiorAccount.getConfiguration();
                        if (log.isTraceEnabled()) {
                            log.trace("Loading parent account's configuration. THIS=" + getAccount().getId() + ", PARENT=" + superiorAccount.getId());
                        }
                    }
                } catch (Exception e) {
                    // Any failure leaves the cache null, so the next call tries the lookup again,
                    // and chained reads meanwhile fall back to defaultValue.
                    superiorConfig = null;
                }
            }
        }
        return superiorConfig;
    }

    /**
     * 上位の設定のインスタンスを設定します。
     *
     * @param conf 上位の設定のインスタンス。
     */
    @Override
    public void setSuperiorConfiguration(Configuration conf) {
        // An injected configuration replaces the lazy lookup. Passing null makes the next
        // getSuperiorConfig call resolve the parent again.
        this.superiorConfig = conf;
    }

    @Override
    public String getString(String key) throws Exception {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String defaultValue) throws Exception {
        return getString(key, defaultValue, true);
    }

    /**
     * With chain true, a missing own row is answered by the superior, which chains upward in turn,
     * until GlobalConfiguration or defaultValue is reached. With chain false, a missing row
     * returns null and defaultValue is ignored.
     */
    @Override
    public String getString(String key, String defaultValue, boolean chain) throws Exception {
        String value = null;

        // DBから取得
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            String sql = "SELECT CONFIG_VALUE FROM TBL_HBK_ACCOUNT_CONFIG " +
                         "WHERE ACCOUNT_ID=? AND CONFIG_KEY=? AND DEL_FLAG=0";
            st = conn.prepareStatement(sql);
            // Without an account, id 0 is queried.
            st.setInt(1, ((account != null) ? account.getId() : 0));
            st.setString(2, key);
            rset = st.executeQuery();
            if (rset.next()) {
                value = rset.getString("CONFIG_VALUE");
            }
        } catch (SQLException e) {
            // SQL errors are logged and swallowed, so value stays null and the chained lookup
            // still runs. Exceptions thrown while closing, however, propagate.
            log.error((String)null, e);
        } finally {
            if (rset != null) rset.close();
            if (st != null) st.close();
            if (conn != null) conn.close();
        }

        // A stored null CONFIG_VALUE also counts as missing, so storing null makes reads fall
        // through to the superior.
        if (value == null && chain) {
            if (getSuperiorConfig() != null) {
                value = getSuperiorConfig().getString(key, defaultValue);
            } else {
                value = defaultValue;
            }
        }

        return value;
    }

    @Override
    public void setString(String key, String value) throws Exception {
        if (log.isInfoEnabled()) {
            Account account = getAccount();
            log.info(
                "Set configuration: " +
                    "key=" + key + ", " +
                    "value=" + ((value != null) ? value : "(null)") + ", " +
                    "accountId=" + (account != null ? account.getId() : 0)
            );
        }

        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            // Auto-commit is turned off so that the locking select and the following write form
            // one transaction, committed or rolled back below.
            conn.setAutoCommit(false);

            boolean upd = false;

            // 既存チェック
            String sql = "SELECT ACCOUNT_ID FROM TBL_HBK_ACCOUNT_CONFIG " +
                         "WHERE ACCOUNT_ID=? AND CONFIG_KEY=? FOR UPDATE";
            // This check ignores DEL_FLAG, so a soft-deleted row is found and revived by the
            // UPDATE, which resets DEL_FLAG to 0, instead of a second row being inserted.
            try {
                st = conn.prepareStatement(sql);
                st.setInt(1, ((this.account != null) ? this.account.getId() : 0));
                st.setString(2, key);
                ResultSet rset = st.executeQuery();
                if (rset.next()) {
                    upd = true;
                }
                rset.close();
            } finally {
                if (st != null) {
                    st.close();
                    st = null;
                }
            }

            String nowString = DateUtil.serializeDate(new Date());
            // The updater recorded on the row is the account of the current request, or 0 when
            // there is none.
            Account updAccount = SessionValidator.getRequestAccount();
            if (upd) {        // 更新
                sql = "UPDATE TBL_HBK_ACCOUNT_CONFIG " +
                      "SET CONFIG_KEY=?,CONFIG_VALUE=?,UPD_ACCOUNT=?,UPD_DATE=?,DEL_FLAG=0 " +
                      "WHERE ACCOUNT_ID=? AND CONFIG_KEY=?";
                try {
                    st = conn.prepareStatement(sql);
                    int idx = 1;
                    st.setString(idx++, key);
                    st.setString(idx++, value);
                    st.setInt(idx++, ((updAccount != null) ? updAccount.getId() : 0));
                    st.setString(idx++, nowString);
                    st.setInt(idx++, ((this.account != null) ? this.account.getId() : 0));
                    st.setString(idx++, key);
                    st.executeUpdate();
                } finally {
                    if (st != null) {
                        st.close();
                        st = null;
                    }
                }
            } else {        // 新規登録
                // On insert, the registering and updating account and date are the same values.
                sql = "INSERT INTO TBL_HBK_ACCOUNT_CONFIG(ACCOUNT_ID,CONFIG_KEY,CONFIG_VALUE,REG_ACCOUNT,REG_DATE,UPD_ACCOUNT,UPD_DATE,DEL_FLAG) " +
                      "VALUES(?,?,?,?,?,?,?,0)";
                try {
                    st = conn.prepareStatement(sql);
                    int idx = 1;
                    st.setInt(idx++, ((this.account != null) ? this.account.getId() : 0));
                    st.setString(idx++, key);
                    st.setString(idx++, value);
                    st.setInt(idx++, ((updAccount != null) ? updAccount.getId() : 0));
                    st.setString(idx++, nowString);
                    st.setInt(idx++, ((updAccount != null) ? updAccount.getId() : 0));
                    st.setString(idx++, nowString);
                    st.executeUpdate();
                } finally {
                    if (st != null) {
                        st.close();
                        st = null;
                    }
                }
            }
            conn.commit();
        } catch (Exception e) {
            // Any failure rolls back the transaction and is rethrown to the caller.
            if (conn != null) conn.rollback();
            throw e;
        } finally {
            if (conn != null) conn.close();
        }
    }

    /**
     * Deletion only sets DEL_FLAG to 1 and does not remove the row. It affects nothing when no row
     * exists, and later reads fall through to the superior.
     */
    @Override
    public void delete(String key) throws SQLException {
        if (log.isInfoEnabled()) {
            log.info(
                    "Delete configuration: " +
                            "key="   + key + ", " +
                            "accountId=" + (account != null ? account.getId() : 0)
            );
        }

        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            String sql = "UPDATE TBL_HBK_ACCOUNT_CONFIG SET DEL_FLAG=1 " +
                    "WHERE ACCOUNT_ID=? AND CONFIG_KEY=?";
            st = conn.prepareStatement(sql);
            st.setInt(1, ((account != null) ? account.getId() : 0));
            st.setString(2, key);
            st.executeUpdate();
        } finally {
            if (st != null) st.close();
            if (conn != null) conn.close();
        }
    }

    @Override
    public Integer getInteger(String key) throws Exception {
        return getInteger(key, null);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) throws Exception {
        return getInteger(key, defaultValue, true);
    }

    /**
     * The default is passed down as text, so a chain that ends at the default returns its string,
     * which is then parsed back. Stored text such as "12a" is logged and replaced by defaultValue.
     */
    @Override
    public Integer getInteger(String key, Integer defaultValue, boolean chain) throws Exception {
        String strValue = null;
        Integer value = defaultValue;

        strValue = getString(key, (value != null) ? String.valueOf(value) : null, chain);
        if (strValue != null) {
            try {
                value = new Integer(strValue);
            } catch (NumberFormatException e) {
                log.error("Invalid number format '"+strValue+"'", e);
                value = defaultValue;
            }
        }
        return value;
    }

    @Override
    public void setInteger(String key, Integer value) throws Exception {
        setString(key, (value != null) ? String.valueOf(value) : null);
    }

    @Override
    public Long getLong(String key) throws Exception {
        return getLong(key, null);
    }

    @Override
    public Long getLong(String key, Long defaultValue) throws Exception {
        return getLong(key, defaultValue, true);
    }

    @Override
    public Long getLong(String key, Long defaultValue, boolean chain) throws Exception {
        String strValue = null;
        Long value = defaultValue;

        strValue = getString(key, (value != null) ? String.valueOf(value) : null, chain);
        if (strValue != null) {
            try {
                value = new Long(strValue);
            } catch (NumberFormatException e) {
                log.error("Invalid number format '"+strValue+"'", e);
                value = defaultValue;
            }
        }
        return value;
    }

    @Override
    public void setLong(String key, Long value) throws Exception {
        setString(key, (value != null) ? String.valueOf(value) : null);
    }

    @Override
    public Boolean getBoolean(String key) throws Exception {
        return getBoolean(key, null);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) throws Exception {
        return getBoolean(key, defaultValue, true);
    }

    /**
     * Boolean.valueOf yields true only for "true", ignoring case; any other stored text, such as
     * "yes", yields false, never the default.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue, boolean chain) throws Exception {
        String strValue = null;
        Boolean value = defaultValue;

        strValue = getString(key, (value != null) ? value.toString() : null, chain);
        if (strValue != null) {
            value = Boolean.valueOf(strValue);
        }
        return value;
    }

    @Override
    public void setBoolean(String key, Boolean value) throws Exception {
        setString(key, (value != null) ? value.toString() : null);
    }

    /**
     * 設定情報を文字列の配列で取得します。
     * キー値に対して「.」および連番を付加した設定値を持つ設定情報から文字列の配列のリストを取得します。
     *
     * key + ".0" = "aaa"
     * key + ".1" = "bbb"
     * key + ".2" = "ccc"
     *
     * 等の場合、("aaa", "bbb", "ccc")の配列を返します。
     *
     * @param key 文字列の配列の設定値のキー。
     * @param defaultValue デフォルト値の配列。
     * @param chain 親の設定値を使用するかどうか。
     * @return 設定値の配列。
     * @throws Exception 設定値の取得に失敗したとき。
     * @see jp.co.fenritia.insuite.common.conf.Configuration#getStringArray(java.lang.String)
     */
    @Override
    public String[] getStringArray(String key, String[] defaultValue, boolean chain) throws Exception {
        // Each index is read without chaining, so a key.1 inherited from a superior is never mixed
        // in. For example, key.0="a", key.1="b" with key.2 missing gives {"a","b"}. A missing
        // key.0 yields an empty list, even if key.1 exists.
        List<String> list = new ArrayList<String>();
        String[] value = null;
        int i = 0;

        while (true) {
            String akey = key+"."+(String.valueOf(i));
            String _v = getString(akey, null, false);
            if (_v == null) break;
            list.add(_v);
            i++;
        }

        // The superior is asked only when this account has no elements. With chain false, the
        // result is an empty array rather than defaultValue.
        if (list.size() == 0 && chain) {
            if (getSuperiorConfig() != null) {
                value = getSuperiorConfig().getStringArray(key, defaultValue);
            } else {
                value = defaultValue;
            }
        } else {
            value = new String[list.size()];
            value = list.toArray(value);
        }
        return value;
    }

    @Override
    public String[] getStringArray(String key, String[] defaultValue) throws Exception {
        return getStringArray(key, defaultValue, true);
    }

    @Override
    public String[] getStringArray(String key) throws Exception {
        return getStringArray(key, null);
    }

    /**
     * 文字列の配列の設定情報を設定します。
     *
     * 設定情報の形式は以下のように記録されるものとします。
     *
     * key + ".0" = value[0],
     * key + ".1" = value[1],
     * ....
     *
     * @param key 設定するキー。
     * @param value 設定する値。
     * @throws Exception 設定に失敗したとき。
     * @see jp.co.fenritia.insuite.common.conf.Configuration#setStringArray(java.lang.String, java.lang.String[])
     */
    @Override
    public void setStringArray(String key, String[] value) throws Exception {
        // Elements are written as key.0 up to key.(n-1), and then key.n is soft-deleted so that
        // readers stop there. For example, replacing five old elements with three writes .0 to .2
        // and deletes .3, which leaves .4 unreachable. A null element stops the writing at its
        // index, and a null array deletes key.0.
        int i = 0;
        if (value != null) {
            for (i = 0; i < value.length; i++) {
                if (value[i] == null) {
                    log.fatal("String array must not contain null value.");
                    break;
                }
                String akey = key + "." + (String.valueOf(i));
                setString(akey, value[i]);
            }
        }
        String term = key + "." + (String.valueOf(i));
        delete(term);
    }


    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#getInt(java.lang.String, int)
     */
    @Override
    public int getInt(String key, int defaultValue)  {
        // This reads with chaining and a null default; both a missing value and any exception give
        // the caller's default.
        try {
            Integer value = getInteger(key);
            if (value == null) {
                return defaultValue;
            }
            return value.intValue();
        } catch (Exception e) {
            log.warn("getInteger(\"" + key + "\") error", e);
            return defaultValue;
        }
    }

    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#getStringList(java.lang.String, java.util.List)
     */
    @Override
    public List<String> getStringList(String key, List<String> defaultList) {
        // defaultList is converted before the try block, so it must not be null. The returned list
        // is a fixed-size view of the array.
        String[] defaultArray = defaultList.toArray(new String[defaultList.size()]);
        try {
            String[] array = getStringArray(key, defaultArray);
            return Arrays.asList(array);
        } catch (Exception e) {
            log.warn("getStringArray(\"" + key + "\") error", e);
            return defaultList;
        }
    }

    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#setStringList(java.lang.String, java.util.List)
     */
    @Override
    public void setStringList(String key, List<String> list) throws Exception {
        // A null list is stored as an empty array, which deletes key.0 so that reads fall through
        // to the superior.
        if (list == null) {
            setStringArray(key, new String[0]);
        }
        else {
            String[] array = list.toArray(new String[list.size()]);
            setStringArray(key, array);
        }
    }

    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#defaultString(java.lang.String, java.lang.String)
     */
    @Override
    public String defaultString(String key, String defaultValue) {
        // The default* methods turn any exception from the DB or the chain into the given default
        // and log it at info level.
        try {
            return getString(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %s", key, defaultValue), e);
            return defaultValue;
        }
    }

    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#defaultInt(java.lang.String, int)
     */
    @Override
    public int defaultInt(String key, int defaultValue) {
        try {
            // The Integer result is unboxed on return.
            return getInteger(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %d", key, defaultValue), e);
            return defaultValue;
        }
    }

    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#defaultLong(java.lang.String, long)
     */
    @Override
    public long defaultLong(String key, long defaultValue) {
        try {
            return getLong(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %d", key, defaultValue), e);
            return defaultValue;
        }
    }

    /**
     * @see jp.co.fenritia.insuite.common.conf.Configuration#defaultBoolean(java.lang.String, boolean)
     */
    @Override
    public boolean defaultBoolean(String key, boolean defaultValue) {
        try {
            return getBoolean(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %b", key, defaultValue), e);
            return defaultValue;
        }
    }
}
