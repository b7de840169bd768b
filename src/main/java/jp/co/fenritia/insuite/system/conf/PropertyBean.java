package jp.co.fenritia.insuite.system.conf;

/**
 * One {@code <property name="..." value="..."/>} of a hibiki.xml section, handed to the
 * section's {@code setProperty(PropertyBean)}.
 */
public class PropertyBean {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
