/*
 * Holds one contribution to an extension point: the point id, the contributing module's name, the
 * value string and optional attributes. The attributes come from a string such as "type = pdf;
 * order=1", which becomes {type: "pdf", order: "1"}. Keys and values are trimmed and stored as
 * Strings. A later duplicate key overwrites an earlier one.
 */
package jp.co.fenritia.insuite.system.plugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExtensionProperty {
    private final String contributor;
    private final String value;
    private final String extensionPoint;
    private final Map<String, Object> properties;

    /**
     * インスタンスを生成する
     * @param extensionPoint 登録された拡張ポイント
     * @param contributor 登録元モジュール名
     * @param value 登録された文字列
     */
    public ExtensionProperty(final String extensionPoint, final String contributor, final String value) {
        // Passing null leaves the attribute map null, so every getProperty call returns null.
        this(extensionPoint, contributor, value, null);
    }

    /**
     * インスタンスを生成する
     * @param extensionPoint 登録された拡張ポイント
     * @param contributor 登録元モジュール名
     * @param value 登録された文字列
     * @param properties 属性パラメータ（Map詰め替え前）
     */
    public ExtensionProperty(final String extensionPoint, final String contributor, final String value,
            final String properties) {
        Map<String, Object> props = null;
        // A null, empty or whitespace-only string builds no map.
        if (StringUtils.isNotBlank(properties)) {
            // Empty segments, as in "a=1;;b=2", are dropped by StringUtils.split.
            final String[] parts = StringUtils.split(properties, ';');
            props = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                final String[] kv = StringUtils.split(parts[i], '=');
                // Exactly one '=' with text on both sides is needed. "a=b=c" yields three parts
                // and "a=" yields one, so both throw.
                if (kv.length != 2) {
                    throw new IllegalArgumentException(
                            "invalid property " + parts[i] + " on contribution to " + extensionPoint);
                }
                props.put(StringUtils.trim(kv[0]), StringUtils.trim(kv[1]));
            }
        }
        this.contributor = contributor;
        this.value = value;
        this.extensionPoint = extensionPoint;
        // The map is written once here and never changed afterwards.
        this.properties = props;
    }

    public String getContributor() {
        return contributor;
    }

    public String getExtensionPoint() {
        return extensionPoint;
    }

    public String getValue() {
        return value;
    }

    public Object getProperty(final String name) {
        if (properties == null) {
            return null;
        }
        return properties.get(name);
    }

    @Override
    public String toString() {
        // Returns only the value, so attributes never appear in log lines that print the object.
        return value;
    }
}
