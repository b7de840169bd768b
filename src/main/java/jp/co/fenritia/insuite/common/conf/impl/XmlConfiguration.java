/*
 * Keeps one settings file's entries as an immutable map that reads use without locking, while
 * writes build a new map and swap it in. The constructor loads the file through update, and update
 * can run again later to replace every value. Each getter looks at this level first and, when the
 * key is absent and chaining is on, asks the configuration set by setSuperiorConfiguration, then
 * falls back to the given default. Typed getters and setters store everything as strings, and
 * arrays are spread over numbered keys.
 */
package jp.co.fenritia.insuite.common.conf.impl;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 設定ファイル(default.xml など)の設定情報にアクセスするためのクラスです。
 * The file holds {@code entry} elements under a root element of any name; the value is the
 * element's text, trimmed:
 * <pre>
 * &lt;settings&gt;
 *   &lt;entry key="system.locale"&gt;ja_JP&lt;/entry&gt;
 *   &lt;entry key="some.list.0"&gt;first&lt;/entry&gt;   (string arrays: key.0, key.1, …)
 * &lt;/settings&gt;
 * </pre>
 * Values are held in memory; setters and delete change only the memory copy (the file is not
 * written), and {@link #update()} reads the file again, dropping such changes.
 */
public class XmlConfiguration implements Configuration {

    private static Log log = LogFactory.getLog(XmlConfiguration.class);

    /**
     * Kept so that update can read the same path again.
     */
    private final File file;

    /** The current values; replaced as a whole, never modified. */
    private volatile ImmutableMap<String, String> values;

    /** 上位の設定のインスタンス。 */
    private Configuration superiorConfig = null;

    /**
     * Reads the file.
     *
     * @param file the settings file
     * @throws IOException when the file cannot be read
     * @throws SAXException when the file is not well-formed XML
     */
    public XmlConfiguration(File file) throws IOException, SAXException, ParserConfigurationException {
        this.file = file;
        // The file field must be set first, since update reads it; a parse failure makes the
        // constructor throw.
        update();
    }

    /**
     * Reads the file again and replaces every value.
     *
     * @throws IOException when the file cannot be read; the old values stay
     * @throws SAXException when the file is not well-formed XML; the old values stay
     */
    public synchronized void update() throws IOException, SAXException, ParserConfigurationException {
        // Parsing happens before values is touched, so a failure leaves the previous map in place.
        Document document = XmlTools.parse(file.getPath());
        Map<String, String> read = new LinkedHashMap<String, String>();
        // This finds entry elements at any depth below the root, not only direct children.
        NodeList entries = document.getDocumentElement().getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String key = entry.getAttribute("key");
            // getAttribute returns an empty string when the attribute is missing, so this skips
            // both absent and empty keys.
            if (key.length() == 0) {
                log.warn("ignoring an entry without key in " + file);
                continue;
            }
            // a later entry with the same key wins
            read.put(key, entry.getTextContent().trim());
        }
        // One write of the volatile field publishes the whole new map; readers see either all old
        // or all new values.
        values = ImmutableMap.copyOf(read);
        if (log.isDebugEnabled()) {
            log.debug("loaded " + values.size() + " settings from " + file);
        }
    }

    /**
     * @return every key and value as read (and changed since)
     */
    public ImmutableMap<String, String> getImmutableMap() {
        return values;
    }

    private synchronized void put(String key, String value) {
        // Copy-on-write: the current map is copied, changed and swapped in, and synchronized stops
        // two writers from each dropping the other's change.
        Map<String, String> copy = new HashMap<String, String>(values);
        if (value == null) {
            copy.remove(key);
        } else {
            copy.put(key, value);
        }
        values = ImmutableMap.copyOf(copy);
    }

    @Override
    public void setSuperiorConfiguration(Configuration conf) {
        this.superiorConfig = conf;
    }

    @Override
    public void delete(String key) {
        put(key, null);
    }

    @Override
    public String getString(String key) throws Exception {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String defaultValue) throws Exception {
        return getString(key, defaultValue, true);
    }

    @Override
    public String getString(String key, String defaultValue, boolean chain) throws Exception {
        // A stored empty text counts as a value here, so it hides the superior level and the
        // default.
        String value = values.get(key);
        if (value != null) {
            return value;
        }
        if (chain && superiorConfig != null) {
            // The two-argument call lets a superior that is also an XmlConfiguration chain upward
            // in turn, so the lookup can climb several levels.
            return superiorConfig.getString(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public void setString(String key, String value) {
        put(key, value);
    }

    @Override
    public Integer getInteger(String key) throws Exception {
        return getInteger(key, null);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) throws Exception {
        return getInteger(key, defaultValue, true);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue, boolean chain) throws Exception {
        // The default is turned into a string and passed down, so a missing key parses it back; a
        // stored "abc" is logged and the default returned.
        String strValue = getString(key, (defaultValue != null) ? String.valueOf(defaultValue) : null, chain);
        if (strValue != null) {
            try {
                return Integer.valueOf(strValue.trim());
            } catch (NumberFormatException e) {
                log.error("Invalid number format '" + strValue + "' for " + key);
            }
        }
        return defaultValue;
    }

    @Override
    public void setInteger(String key, Integer value) {
        put(key, (value != null) ? String.valueOf(value) : null);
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
        String strValue = getString(key, (defaultValue != null) ? String.valueOf(defaultValue) : null, chain);
        if (strValue != null) {
            try {
                return Long.valueOf(strValue.trim());
            } catch (NumberFormatException e) {
                log.error("Invalid number format '" + strValue + "' for " + key);
            }
        }
        return defaultValue;
    }

    @Override
    public void setLong(String key, Long value) {
        put(key, (value != null) ? String.valueOf(value) : null);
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
     * "true" in any case gives true, any other stored string false.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue, boolean chain) throws Exception {
        // Boolean.valueOf gives true only for "true" in any case: "TRUE" is true, "yes" or "1"
        // false.
        String strValue = getString(key, (defaultValue != null) ? defaultValue.toString() : null, chain);
        if (strValue != null) {
            return Boolean.valueOf(strValue.trim());
        }
        return defaultValue;
    }

    @Override
    public void setBoolean(String key, Boolean value) {
        put(key, (value != null) ? value.toString() : null);
    }

    /**
     * key.0, key.1, … up to the first missing index; none at this level falls back to the
     * superior configuration (with chain) or the default.
     */
    @Override
    public String[] getStringArray(String key, String[] defaultValue, boolean chain) throws Exception {
        List<String> list = new ArrayList<String>();
        // Reading one snapshot keeps a concurrent update from mixing two maps in one array.
        Map<String, String> current = values;
        // Stops at the first gap: with key.0, key.1 and key.3 stored, the result has two elements.
        for (int i = 0; current.containsKey(key + "." + i); i++) {
            list.add(current.get(key + "." + i));
        }
        if (!list.isEmpty()) {
            return list.toArray(new String[list.size()]);
        }
        if (chain && superiorConfig != null) {
            return superiorConfig.getStringArray(key, defaultValue);
        }
        return defaultValue;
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
     * Stores key.0 … key.(n-1) and removes key.n, so readers stop there.
     */
    @Override
    public synchronized void setStringArray(String key, String[] value) {
        // E.g. ["a","b"] stores key.0 and key.1 and removes key.2; a key.3 left from a longer
        // array stays stored but is not read, since reading stops at key.2. A null element ends
        // the array early, and a null array removes only key.0.
        int i = 0;
        if (value != null) {
            for (; i < value.length && value[i] != null; i++) {
                put(key + "." + i, value[i]);
            }
        }
        put(key + "." + i, null);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        try {
            Integer value = getInteger(key);
            // Any exception from the chain, such as one from a superior level, turns into the
            // default here.
            return (value != null) ? value.intValue() : defaultValue;
        } catch (Exception e) {
            log.warn("getInteger(\"" + key + "\") error", e);
            return defaultValue;
        }
    }

    @Override
    public List<String> getStringList(String key, List<String> defaultList) {
        try {
            String[] array = getStringArray(key, null);
            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // to it.
            return (array != null) ? Arrays.asList(array) : defaultList;
        } catch (Exception e) {
            log.warn("getStringArray(\"" + key + "\") error", e);
            return defaultList;
        }
    }

    @Override
    public void setStringList(String key, List<String> list) {
        // A null list becomes an empty array, which removes key.0 so later reads fall back to the
        // superior level or the default.
        setStringArray(key, (list != null) ? list.toArray(new String[list.size()]) : new String[0]);
    }

    @Override
    public String defaultString(String key, String defaultValue) {
        try {
            return getString(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %s", key, defaultValue), e);
            return defaultValue;
        }
    }

    @Override
    public long defaultLong(String key, long defaultValue) {
        try {
            return getLong(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %d", key, defaultValue), e);
            return defaultValue;
        }
    }

    @Override
    public int defaultInt(String key, int defaultValue) {
        try {
            // The int default is boxed for getInteger, which returns it for a missing key or a
            // value that does not parse.
            return getInteger(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %d", key, defaultValue), e);
            return defaultValue;
        }
    }

    @Override
    public boolean defaultBoolean(String key, boolean defaultValue) {
        try {
            // Same for booleans: a stored value other than "true" in some case reads as false, not
            // as the default.
            return getBoolean(key, defaultValue);
        } catch (Exception e) {
            log.info(String.format("Invalid default setting on %s, use default value %b", key, defaultValue), e);
            return defaultValue;
        }
    }
}
