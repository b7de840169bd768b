/*
 * Holds display preferences and a hashed credential passed in as strings, and turns them into a
 * Locale, a TimeZone, a style bit mask and a yes/no check. The shorter constructors chain to the
 * full one and fill absent values with null or 0. isValid hashes the challenge followed by the
 * token with MD5, Base64-encodes the digest, and compares it to the stored hash after trimming
 * trailing padding from both.
 */
package jp.co.fenritia.insuite.common.session;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.utils.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiaisonInfo {

    private static final Log log = LogFactory.getLog(LiaisonInfo.class);

    private final String lang;
    private final String timezone;
    private final String menu;
    private final String style;
    private final String liaisonId;
    private final int mid;
    private final String token;
    private final String hash;

    public LiaisonInfo(
            final String lang,
            final String timezone,
            final String menu,
            final String style,
            final String liaisonId,
            final int mid,
            final String token,
            final String hash) {
        this.lang       = lang;
        this.timezone   = timezone;
        this.menu       = menu;
        this.style      = style;
        this.liaisonId  = liaisonId;
        this.mid        = mid;
        this.token      = token;
        this.hash       = hash;
    }

    public LiaisonInfo(
            final String lang,
            final String timezone,
            final String menu,
            final String style,
            final String liaisonId,
            final int mid,
            final String hash) {
        this(lang, timezone, menu, style, liaisonId, mid, null, hash);
    }

    public LiaisonInfo(
            final String lang,
            final String timezone,
            final String menu,
            final String style) {
        this(lang, timezone, menu, style, null, 0, null, null);
    }

    /**
     * Only the codes ja, en and zh are mapped, ignoring case, to the Japan, US and China locales;
     * any other value, or null, yields null.
     */
    public Locale getLocale() {
        Locale locale = null;
        if (lang != null) {
            if("ja".equalsIgnoreCase(lang)) {
                locale = Locale.JAPAN;
            }
            else if("en".equalsIgnoreCase(lang)) {
                locale = Locale.US;
            }
            else if("zh".equalsIgnoreCase(lang)) {
                locale = Locale.CHINA;
            }
        }
        return locale;
    }

    /**
     * Expects an offset such as "+0900": the first three characters become sign and hours, and the
     * rest becomes minutes, giving "GMT+09:00". A value shorter than three characters throws
     * StringIndexOutOfBoundsException, and an ID that TimeZone cannot parse yields GMT.
     */
    public TimeZone getTimeZone() {
        if(timezone == null) {
            return null;
        }
        final String tzString = "GMT" + timezone.substring(0, 3) + ":" + timezone.substring(3);
        return TimeZone.getTimeZone(tzString);
    }

    /**
     * The menu name sets the low bits: old, unknown or null give 0, shortcut gives 1 and aqua
     * gives 2. custom_style then ORs in 0x10, so menu "aqua" with style "custom_style" gives 0x12.
     */
    public int getStyle() {
        int retval;
        if("old".equalsIgnoreCase(menu)) {
            retval = 0;
        }
        else if("shortcut".equalsIgnoreCase(menu)) {
            retval = 1;
        }
        else if("aqua".equalsIgnoreCase(menu)) {
            retval = 2;
        }
        else {
            retval = 0;
        }
        if ("custom_style".equalsIgnoreCase(style)) {
            retval |= 0x10;
        }
        return retval;
    }

    public String getLiaisonId() {
        return liaisonId;
    }

    public int getMid() {
        return mid;
    }

    public String getToken() {
        return token;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Without a token or a non-empty hash the check fails at once. Any exception during hashing
     * also counts as a failure, and a null challenge is concatenated as the text "null".
     */
    public boolean isValid(final String challenge) {
        if (token == null || hash == null || hash.isEmpty()) {
            return false;
        }

        boolean valid = false;

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            final String src = challenge + token;
            md.update(src.getBytes());
            final String check = Base64.encodeBase64(md.digest());
            if (log.isTraceEnabled()) {
                log.trace("return:" + hash + " check:" + check);
            }
            // Both sides are trimmed, so a hash sent without '=' padding or with a trailing
            // newline still matches.
            if (stripPadding(check).equals(stripPadding(hash))) {
                valid = true;
            }
        } catch (final Exception e) {
            valid = false;
        }

        return valid;
    }

    /**
     * Walks back from the end past '=' and whitespace, so "abc==\n" becomes "abc" and a string
     * made only of padding becomes empty.
     */
    private static String stripPadding(final String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '=' || Character.isWhitespace(s.charAt(end - 1)))) {
            end--;
        }
        return s.substring(0, end);
    }

}
