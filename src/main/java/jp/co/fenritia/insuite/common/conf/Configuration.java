package jp.co.fenritia.insuite.common.conf;

import java.util.List;

/**
 * Layered key/value settings. Each typed getter comes in three forms: getX(key) behaves as
 * getX(key, null), and getX(key, default) behaves as getX(key, default, true). With chain true, a
 * key missing at this level is looked up in the superior configuration set through
 * setSuperiorConfiguration. Integer, long and boolean values are stored as strings and parsed on
 * read, so every type shares the same storage and the same lookup chain. A string array is kept as
 * separate keys "key.0", "key.1" and so on, so setString on one of those keys changes a single
 * element. getInt, getStringList and the defaultX methods declare no checked exception: any
 * failure returns the given default. The remaining getters, setters and delete throw on DB
 * failure, and callers of those must handle or propagate it.
 */
public interface Configuration {

    /**
     * set superior configuration instance.
     *
     * @param conf the value to set.
     */
    void setSuperiorConfiguration(Configuration conf);

    /**
     * remove configuration value.
     *
     * @param key IDENTIFIER of the string value to delete.
     * @throws Exception if DB operation failed.
     */
    void delete(String key) throws Exception;

    /**
     * get string value from configuration.
     * returns <code>null</code> if configured value is not found.
     *
     * @param key IDENTIFIER of the string value to get.
     * @return configured string value or null.
     * @throws Exception when DB operation failed.
     */
    String getString(String key) throws Exception;

    /**
     * get string value from configuration.
     * returns <code>defaultValue</code> if configured value is not found.
     *
     * @param key IDENTIFIER of the string value to get.
     * @param defaultValue default string value.
     * @return configured string value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    String getString(String key, String defaultValue) throws Exception;

    /**
     * get string value from configuration.
     * returns <code>defaultValue</code> if configured value is not found.
     *
     * @param key IDENTIFIER of the string value to get.
     * @param defaultValue default string value.
     * @param chain specifies weather searching superior configuration is neccessary.
     * @return configured string value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    String getString(String key, String defaultValue, boolean chain) throws Exception;

    /**
     * set string value to configuration.
     *
     * @param key IDENTIFIER of the string value to set.
     * @param value the value to set.
     * @throws Exception if DB operation failed.
     */
    void setString(String key, String value) throws Exception;

    /**
     * get integer value from configuration.
     * returns <code>null</code> if configured value is not found, or not the integer format.
     *
     * @param key IDENTIFIER of the integer value to get.
     * @return configured integer value or null.
     * @throws Exception when DB operation failed.
     */
    Integer getInteger(String key) throws Exception;

    /**
     * get integer value from configuration.
     * returns <code>defaultValue</code> if configured value is not found,  or not the integer format.
     *
     * @param key IDENTIFIER of the integer value to get.
     * @param defaultValue default integer value.
     * @return configured integer value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    Integer getInteger(String key, Integer defaultValue) throws Exception;

    /**
     * get integer value from configuration.
     * returns <code>defaultValue</code> if configured value is not found,  or not the integer format.
     *
     * @param key IDENTIFIER of the integer value to get.
     * @param defaultValue default integer value.
     * @param chain specifies weather searching superior configuration is neccessary.
     * @return configured integer value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    Integer getInteger(String key, Integer defaultValue, boolean chain) throws Exception;

    /**
     * set integer value to configuration.
     *
     * @param key IDENTIFIER of the integer value to set.
     * @param value integer value to set.
     * @throws Exception if DB operation failed.
     */
    void setInteger(String key, Integer value) throws Exception;

    /**
     * get long value from configuration.
     * returns <code>null</code> if configured value is not found, or not the long number format.
     *
     * @param key IDENTIFIER of the long value to get.
     * @return configured long value or null.
     * @throws Exception when DB operation failed.
     */
    Long getLong(String key) throws Exception;

    /**
     * get long value from configuration.
     * returns <code>defaultValue</code> if configured value is not found,  or not the long number format.
     *
     * @param key IDENTIFIER of the long value to get.
     * @param defaultValue default long value.
     * @return configured long value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    Long getLong(String key, Long defaultValue) throws Exception;

    /**
     * get long value from configuration.
     * returns <code>defaultValue</code> if configured value is not found,  or not the long number format.
     *
     * @param key IDENTIFIER of the long value to get.
     * @param defaultValue default long value.
     * @param chain specifies weather searching superior configuration is neccessary.
     * @return configured long value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    Long getLong(String key, Long defaultValue, boolean chain) throws Exception;

    /**
     * set long value to configuration.
     *
     * @param key IDENTIFIER of the long value to set.
     * @param value long value to set.
     * @throws Exception if DB operation failed.
     */
    void setLong(String key, Long value) throws Exception;

    /**
     * get boolean value from configuration.
     * returns <code>null</code> if configured value is not found, or not the boolean format.
     *
     * @param key IDENTIFIER of the boolean value to get.
     * @return configured boolean value or null.
     * @throws Exception when DB operation failed.
     */
    Boolean getBoolean(String key) throws Exception;

    /**
     * get boolean value from configuration.
     * returns <code>defaultValue</code> if configured value is not found,  or not the boolean format.
     *
     * @param key IDENTIFIER of the boolean value to get.
     * @param defaultValue default boolean value.
     * @return configured boolean value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    Boolean getBoolean(String key, Boolean defaultValue) throws Exception;

    /**
     * get boolean value from configuration.
     * returns <code>defaultValue</code> if configured value is not found,  or not the boolean format.
     *
     * @param key IDENTIFIER of the boolean value to get.
     * @param defaultValue default boolean value.
     * @param chain specifies weather searching superior configuration is neccessary.
     * @return configured boolean value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    Boolean getBoolean(String key, Boolean defaultValue, boolean chain) throws Exception;

    /**
     * set boolean value to configuration.
     *
     * @param key IDENTIFIER of the boolean value to set.
     * @param value boolean value to set.
     * @throws Exception if DB operation failed.
     */
    void setBoolean(String key, Boolean value) throws Exception;

    /**
     * get string array value from configuration.
     * returns <code>null</code> if configured value is not found.
     *
     * @param key IDENTIFIER of the string array value to get.
     * @return configured string array value or null.
     * @throws Exception when DB operation failed.
     */
    String[] getStringArray(String key) throws Exception;

    /**
     * get string array value from configuration.
     * returns <code>defaultValue</code> if configured value is not found.
     *
     * @param key IDENTIFIER of the string array value to get.
     * @param defaultValue default string array value.
     * @return configured string array value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    String[] getStringArray(String key, String[] defaultValue) throws Exception;

    /**
     * get string array value from configuration.
     * returns <code>defaultValue</code> if configured value is not found.
     *
     * @param key IDENTIFIER of the string array value to get.
     * @param defaultValue default string array value.
     * @param chain specifies weather searching superior configuration is neccessary.
     * @return configured string array value or defaultValue.
     * @throws Exception when DB operation failed.
     */
    String[] getStringArray(String key, String[] defaultValue, boolean chain) throws Exception;

    /**
     * set string array value to configuration.
     *
     * @param key  IDENTIFIER of the string array value to set.
     * @param value the value to set.
     * @throws Exception if DB operation failed.
     */
    void setStringArray(String key, String[] value) throws Exception;

    /**
     * get integer value from configuration.
     * returns <code>defaultValue</code> if any error occurred.
     *
     * @param key IDENTIFIER of the configration value to get.
     * @param defaultValue returned value when any error occurred.
     * @return configured integer value or defaultValue.
     */
    int getInt(String key, int defaultValue);


    /**
     * get string list value from configuration.
     * returns <code>defaultValue</code> if any error occurred.
     *
     * @param key IDENTIFIER of the configuration value to get.
     * @param defaultList returned value when any error occurred.
     * @return configured string list value or defaultValue.
     */
    List<String> getStringList(String key, List<String> defaultList);

    /**
     * set string list value to configuration.
     * if null passed, set the string array as empty.
     *
     * @param key  IDENTIFIER of the string list value to set.
     * @param list the list to set.
     * @throws Exception if DB operation failed.
     */
    void setStringList(String key, List<String> list) throws Exception;


    /**
     * get string value.
     * returns <code>defaultValue</code> if any error occurred.
     *
     * @param key IDENTIFIER of the configration value to get.
     * @param defaultValue default string value.
     * @return configured string value or defaultValue.
     */
    String defaultString(String key, String defaultValue);

    /**
     * get long value.
     * returns <code>defaultValue</code> if any error occurred.
     *
     * @param key IDENTIFIER of the configration value to get.
     * @param defaultValue default long value.
     * @return configured long value or defaultValue.
     */
    long defaultLong(String key, long defaultValue);

    /**
     * get integer value.
     * returns <code>defaultValue</code> if any error occurred.
     *
     * @param key IDENTIFIER of the configration value to get.
     * @param defaultValue default integer value.
     * @return configured integer value or defaultValue.
     */
    int defaultInt(String key, int defaultValue);

    /**
     * get boolean value.
     * returns <code>defaultValue</code> if any error occurred.
     *
     * @param key IDENTIFIER of the configration value to get.
     * @param defaultValue default boolean value.
     * @return configured boolean value or defaultValue.
     */
    boolean defaultBoolean(String key, boolean defaultValue);
}
