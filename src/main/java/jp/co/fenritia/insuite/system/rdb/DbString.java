/*
 * Stores strings in a normalized form: convert trims them and turns null or blank text into
 * NULL_VALUE, and parse turns that marker back into an empty string.
 */
package jp.co.fenritia.insuite.system.rdb;

/**
 * DBに格納する文字列を変換します。null や空文字列は NULL_VALUE として格納します。
 */
public class DbString
{
  public final static String NULL_VALUE = "__NULL";

  public final static String convert(final String str)
  {
    if (str == null)
    {
      return NULL_VALUE;
    }

    final String trimmed = str.trim();
    if (trimmed.length() == 0)
    {
      return NULL_VALUE;
    }
    else
    {
      return trimmed;
    }
  }

  public static final String parse(final String dbStr)
  {
    if (dbStr == null)
    {
      return null;
    }
    else
    {
      // A round trip is lossy: both null and "  " are stored as the marker and come back as "",
      // not null.
      if (dbStr.equals(NULL_VALUE))
      {
        return "";
      }
      else
      {
        return dbStr;
      }
    }
  }
}
