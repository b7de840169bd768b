/*
 * Looks up Japanese postal addresses by zip code in the IS_ZIPCODE table of the isdb database
 * session. findPostalAddress reduces the input to ASCII digits and dispatches on their count: 3 or
 * 5 digits search the OLD_CODE column, 7 digits search the ZIP column, and any other count gives
 * null. Each lookup opens its own session and closes it in a finally block. The reverse lookup
 * from address to zip code always returns null.
 */
package jp.co.fenritia.insuite.common.zipcode.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.common.zipcode.PostalAddress;
import jp.co.fenritia.insuite.common.zipcode.ZipCode;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.KanaConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exchange of address and ZIP code
 * 
 */
public class InsuiteZipCode implements ZipCode {

    private static Log log = LogFactory.getLog(InsuiteZipCode.class);

    /*
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.insuite.common.zipcode.ZipCode#findPostalAddress(java.lang.String)
     */
    public PostalAddress findPostalAddress(String zipCode) {
        if (zipCode == null) {
            return null;
        }

        // For example "100-0001" normalizes to "1000001" and takes the 7-digit branch, while
        // "1000" has 4 digits and returns null.
        String key = normalizeZipCode(zipCode);
        if (log.isTraceEnabled())
            log.trace("#findPostalAddress(\"" + key + "\")");
        try {
            if (key.length() == 3 || key.length() == 5) { // old version
                return findPostalAddressOld(key);
            } else if (key.length() == 7) { // new version
                return findPostalAddressNew(key);
            } else {
                return null;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private DatabaseSession getIsdbSession() {
        return Application.getHibikiApplication().getDatabaseSession("isdb");
    }

    /**
     * Several rows can share one old code, so rows are ordered by ZIP and the first non-null STATE
     * and first non-null SIKU are kept, possibly from different rows; no name is filled.
     */
    private PostalAddress findPostalAddressOld(String zipCode) throws SQLException {
        PostalAddress result = new PostalAddress();
        DatabaseSession db = null;
        try {
            db = getIsdbSession();
            String sql = "SELECT STATE,SIKU FROM IS_ZIPCODE WHERE OLD_CODE=? ORDER BY ZIP";
            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                st = db.getConnection().prepareStatement(sql);
                st.setString(1, zipCode);
                rset = st.executeQuery();
                String state = null;
                String siku = null;
                while (rset.next()) {
                    if (state == null) {
                        state = rset.getString("STATE");
                        if (state != null)
                            result.setState(state.trim());
                    }
                    if (siku == null) {
                        siku = rset.getString("SIKU");
                        if (siku != null)
                            result.setPostalAddress(siku.trim());
                    }
                }
            } finally {
                if (rset != null) {
                    rset.close();
                }
                if (st != null) {
                    st.close();
                }
            }
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    private PostalAddress findPostalAddressNew(String zipCode) throws SQLException {
        PostalAddress result = new PostalAddress();
        DatabaseSession db = null;
        try {
            db = getIsdbSession();
            String sql = "SELECT STATE,SIKU,CHO,JIGYO_NAME,JIGYO_KANA,JIGYO_BANCHI FROM IS_ZIPCODE WHERE ZIP=?";
            PreparedStatement st = null;
            ResultSet rset = null;
            try {
                st = db.getConnection().prepareStatement(sql);
                st.setString(1, zipCode);
                rset = st.executeQuery();
                // Only the first matching row is used; with no row, the returned PostalAddress has
                // nothing set.
                if (rset.next()) {
                    String state = rset.getString("STATE");
                    String siku = rset.getString("SIKU");
                    String cho = rset.getString("CHO");
                    String jigyoName = rset.getString("JIGYO_NAME");
                    String jigyoKana = rset.getString("JIGYO_KANA");
                    String jigyoBanchi = rset.getString("JIGYO_BANCHI");
                    // A null JIGYO_NAME marks an ordinary area row; otherwise the row is a named
                    // entry, and its name, reading and JIGYO_BANCHI are added. STATE and SIKU are
                    // trimmed without null checks in both branches.
                    if (jigyoName == null) {
                        result.setState(state.trim());
                        if (cho != null) {
                            cho = cho.trim();
                            int idx = cho.indexOf("\uff08"); // Removal of “（ ”included in cho and its
                            // subsequent(Even ASCII-code based
                            // environment recognized well.)
                            if (idx >= 0) {
                                // Cuts at the first full-width opening parenthesis, so "AB（CD）"
                                // keeps "AB"; the named-entry branch keeps CHO whole.
                                cho = cho.substring(0, idx);
                            }
                        }
                        result.setPostalAddress(siku.trim() + (cho != null ? cho.trim() : ""));
                    } else {
                        result.setName(jigyoName.trim());
                        if (jigyoKana != null) {
                            result.setPhoneticName(jigyoKana.trim());
                        }
                        result.setState(state.trim());
                        // Parts are joined with no separator, and a null CHO or JIGYO_BANCHI adds
                        // nothing.
                        result.setPostalAddress(siku.trim() + (cho != null ? cho.trim() : "") +(jigyoBanchi != null ? jigyoBanchi.trim() : ""));
                    }
                }
            } finally {
                if (rset != null) {
                    rset.close();
                }
                if (st != null) {
                    st.close();
                }
            }
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    private static String normalizeZipCode(String zipCode) {
        // Whatever KanaConverter returns, only the characters '0' to '9' survive the loop, so
        // hyphens, spaces and other symbols are dropped, and an input with no ASCII digits gives
        // an empty key.
        String s = KanaConverter.convert(zipCode, 1);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                buf.append(c);
        }
        return buf.toString();
    }


    /*
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.insuite.common.zipcode.ZipCode#findZipCode(java.lang.String)
     */
    public String findZipCode(String postalAddress) {
        // Always returns null after a fatal log entry, for every address.
        log.fatal("NOT IMPLEMENTED YET");
        return null;
    }

    /**
     * Returns a fresh instance on each call; the class holds no per-instance state, so instances
     * are interchangeable.
     */
    public static ZipCode getInstance() {
        return new InsuiteZipCode();
    }

    private InsuiteZipCode() {
    }

}
