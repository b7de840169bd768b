/*
 * Provides a Velocity view tool whose methods format numbers, dates and file sizes, escape text
 * for HTML and JavaScript, turn URLs in plain text into links, and render a second template into a
 * string. init stores the view context and the runtime's input encoding, which parse,
 * loadTemplateAsReader and evaluateTemplate later read, so init must run before those. The other
 * methods depend on their arguments plus, for some, the request locale, the request time zone or
 * system configuration read at call time. The escaping helpers build on one another: escapeXml2
 * replaces four markup characters, escapeXml also adds line-break tags, and the link helpers
 * escape first, wrap matched URLs in anchors, then add line breaks.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.Context;
import org.apache.velocity.context.InternalContextAdapterImpl;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.apache.velocity.tools.struts.MessageTool;
import org.apache.velocity.tools.view.context.ChainedContext;
import org.apache.velocity.tools.view.tools.ViewTool;

/**
 * StringFormatter
 *
 * ビューの日付フォーマット利用ツール。
 * テキストをフォーマットするツールをまとめたView Toolです。
 *
 */
public class StringFormatter implements ViewTool {
    /**
     * Velocity Context
     */
    private Context context = null;

    /**
     * デフォルトエンコード
     */
    private static final String DEFAULT_VM_ENCODING = "UTF-8";

    /**
     * エンコード
     */
    private String encoding = null;

    /**
     * Log
     */
    private static Log log = LogFactory.getLog(StringFormatter.class);

    /**
     * XML ESCAPE文字
     */
    private final static String[] escapeXml2OrgStr = { "&", "\"", "<", ">" };

    /**
     * XML ESCAPE文字（変換後）
     */
    private final static String[] escapeXml2NewStr = { "&amp;", "&quot;", "&lt;", "&gt;" };

    /**
     * EscapeXML2のパターン
     */
    private static Pattern patternEscapeXml2 =
        Pattern.compile("[" + StringUtils.join(escapeXml2OrgStr) + "]");

    /**
     * テキストメッセージ内のtextShowLinksのconfig名
     */
    private static final String TEXT_SHOW_LINKS = "hibiki.text.show-links";

    /**
     * テキストメッセージ内のtextShowLinksProtocolsのconfig名
     */
    private static final String TEXT_SHOW_LINKS_PROTOCOLS = "hibiki.text.show-links-protocols";

    /**
     * 雅メールゲートウェイCGIパスのconfig名
     */
    private static final String INSUITE_MAILER_CGI = "system.mail.insuite-mailer-cgi";

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Object initData) {
        // Velocity hands the tool its context as initData; it is kept for evaluateTemplate and for
        // the ChainedContext check in parse.
        this.context = (Context)initData;
        // The runtime's input.encoding, or UTF-8 when unset, decodes template files read by
        // loadTemplateAsReader; the field stays null until init runs.
        encoding = RuntimeSingleton.getString("input.encoding", DEFAULT_VM_ENCODING);
    }

    /**
     * Contextを取得します。
     * @return ViewToolのContext
     */
    private Context getContext() {
        return this.context;
    }

    /**
     * Contextを利用して値を埋め込んだテンプレートを指定されたWriterに出力します。
     * @param logTag ログ出力のためのタグ
     * @param reader Readerオブジェクト
     * @param writer 出力結果を格納するWriter
     * @return true/false
     * @throws MethodInvocationException メソッド
     * @throws ParseErrorException パースエラー
     * @throws ResourceNotFoundException リソースが見つからない場合
     * @throws IOException 入出力エラー
     */
    private boolean evaluateTemplate( String logTag, Reader reader, Writer writer )
    throws MethodInvocationException, ParseErrorException, ResourceNotFoundException, IOException {
        SimpleNode nodeTree = null;

        try {
            // Parses the whole template from the reader, using logTag as its name in log messages;
            // a ParseException is rethrown as ParseErrorException so callers see one parse-failure
            // type.
            nodeTree = RuntimeSingleton.parse(reader, logTag, false);
        } catch (ParseException e)  {
            throw new ParseErrorException(e.getMessage());
        }

        // Returns false only when the parser yields no tree; parse ignores this result and returns
        // whatever the writer holds.
        if (nodeTree != null) {
            InternalContextAdapterImpl ica =
              new InternalContextAdapterImpl( getContext() );

            // The name pushed here is popped in the finally block, so the adapter's template-name
            // stack stays balanced even when render throws.
            ica.pushCurrentTemplateName( logTag );

            try {
                try  {
                    // An init failure is only logged, and rendering still proceeds with the partly
                    // initialised tree.
                    nodeTree.init(ica, RuntimeSingleton.getRuntimeServices());
                }
                catch (Exception e) {
                    RuntimeSingleton.error("Velocity.evaluate() : init exception for tag = "+logTag+" : "+e);
                }

                // Output goes to the caller's writer; evaluateTemplate neither flushes nor closes
                // it.
                nodeTree.render(ica, writer);
            }
            finally  {
                ica.popCurrentTemplateName();
            }

            return true;
        }
        return false;
    }

    /**
     * テンプレートファイル名を基にしてファイルを読み込みReaderを取得することができます。
     * @param context コンテキスト
     * @param templateFilename テンプレートファイル
     * @return Reader
     * @throws FileNotFoundException ファイルが見つからない場合
     * @throws ParseErrorException パースエラー
     */
    private Reader loadTemplateAsReader(ServletContext context, String templateFilename)
    throws FileNotFoundException, ParseErrorException
    {
        try {
            // The name is forced to start with a slash before it is resolved against the web
            // application root, so "mail/x.vm" and "/mail/x.vm" map to the same real file.
            File realFile = new File(context.getRealPath(templateFilename.startsWith("/") ? templateFilename :
                "/" + templateFilename));
            if (realFile.exists()) {
                InputStream instream = new FileInputStream(realFile);
                // The caller owns the returned reader and must close it; parse does so in a
                // finally block.
                return new BufferedReader(new InputStreamReader(instream,encoding));
            } else {
                // For the class-path fallback one leading slash is removed, because class loader
                // resource names are relative; a lone "/" is left as is and then fails the prefix
                // check.
                if (templateFilename.startsWith("/") && templateFilename.length() > 1)
                    templateFilename = templateFilename.substring(1);
                // Only resources under template/ may be read from the class path; any other name
                // fails with FileNotFoundException before the lookup.
                if (!templateFilename.startsWith("template/")) {
                    throw new FileNotFoundException("Will not load templates outside of template/ path: "+templateFilename);
                }
                ClassLoader cl = StringFormatter.class.getClassLoader();
                InputStream in = cl.getResourceAsStream(templateFilename);
                if (in != null) {
                    return new BufferedReader(new InputStreamReader(in, encoding));
                } else {
                    throw new FileNotFoundException("template not found: "+templateFilename);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name from init surfaces as ParseErrorException rather than as an
            // I/O error.
            String msg = "Unsupported input encoding: "+encoding+" for template: "+templateFilename;
            throw new ParseErrorException(msg);
        }
    }

    /**
     * 指定したファイル名のテンプレートを読み込み、prefixがあれば、prefixを付けて1行ごとに出力します。
     * @param templateFilename テンプレートファイル
     * @param prefix 行の前に付けるprefix
     * @return String
     * @throws MethodInvocationException MethodInvocationException
     * @throws ParseErrorException ParseErrorException
     * @throws ResourceNotFoundException ResourceNotFoundException
     * @throws IOException IOException
     */
    public String parse(String templateFilename, String prefix)
        throws MethodInvocationException, ParseErrorException,
            ResourceNotFoundException, IOException
    {
        // Outside a servlet view, that is with any context that is not a ChainedContext, there is
        // no servlet context or request, so null is returned and nothing is loaded.
        if (!(this.context instanceof ChainedContext)) {
            return null;
        }

        ChainedContext chainedContext = (ChainedContext)getContext();
        ServletContext servletContext = chainedContext.getServletContext();
        HttpServletRequest request    = chainedContext.getRequest();
        Reader reader = loadTemplateAsReader(servletContext, templateFilename);
        Writer writer = new StringWriter();

        try {
            // The request URI serves only as the template name in log output; the template renders
            // with this tool's own context, so it sees the same variables as the calling page.
            evaluateTemplate(request.getRequestURI(), reader, writer);
        } finally {
            // The reader is closed even when evaluation throws; the StringWriter needs no closing.
            reader.close();
        }

        // With a prefix each rendered line is quoted, e.g. prefix "> " turns "a\nb" into "> a\r\n>
        // b\r\n"; without one the rendered text is returned untouched.
        if (prefix != null) {
            return quoteContent(writer.toString(), prefix);
        } else {
            return writer.toString();
        }
    }

    /**
     * 指定した文字列の各行に対し指定した文字列を先頭に追加します。
     * @param content 追加元文字列
     * @param quoteString 追加する文字列
     * @return String
     * @throws IOException IOException
     */
    public String quoteContent(String content, String quoteString) throws IOException {
        // readLine splits on \n, \r or \r\n and drops the terminator, so every output line ends in
        // \r\n whatever the input used; "a\nb\n" with "> " gives "> a\r\n> b\r\n", a trailing
        // newline adds no extra line, and empty content yields "".
        StringReader  stringReader   = new StringReader(content);
        BufferedReader bufferedReader = new BufferedReader(stringReader);
        StringBuilder   outBuffer      = new StringBuilder();
        String          line;

        while (( line = bufferedReader.readLine()) != null) {
            outBuffer.append(quoteString);
            outBuffer.append(line);
            outBuffer.append("\r\n");
        }
        return outBuffer.toString();
    }

    /**
     * 指定した文字列の各行に対し"> "を先頭に追加します。
     * @param content 追加元文字列
     * @return String
     * @throws IOException IOException
     */
    public String quoteContent(String content) throws IOException {
        // Uses the mail-style quote prefix "> ".
        return quoteContent(content, "> ");
    }

    /**
     * contextの設定値と、引数から絶対パスを構築して返します。
     * @param path 相対パス
     * @return 絶対パス
     */
    public String url(String path) {
        //コンテキストURLを取得する
        String cu = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
        if (cu.endsWith("/")) {
          return cu + path;
        } else {
          return cu + "/" + path;
        }
    }

    /**
     * 先頭にゼロを付け、文字列を指定の長さにして戻す
     * @param value 数値
     * @param length 桁数
     * @return ゼロを付けた文字列
     */
    public static String zeroPadding(long value, int length) {
        // Prepends length zeros and keeps the last length characters: zeroPadding(42, 5) builds
        // "0000042" and returns "00042"; a value with more digits than length keeps only its
        // low-order digits, so zeroPadding(123456, 3) gives "456".
        StringBuilder zero = new StringBuilder();
        for (int i=0; i<length; i++) {
        	zero.append("0");
        }

        String result = zero.append(String.valueOf(value)).toString();
        return result.substring(result.length() - length);
    }

    /**
     * 指定のLocaleで設定した数値フォーマットで文字列に変換します。
     * @param number 数値
     * @param locale ロケール
     * @return String
     */
    public static String formatNumber(Number number, Locale locale) {
        // A null number yields null, not an empty string.
        if (number != null) {
            NumberFormat format = null;
            if (locale != null) {
                // Without a locale the JVM default locale's number format is used, including its
                // grouping separators.
                format = NumberFormat.getNumberInstance(locale);
            } else {
                format = NumberFormat.getNumberInstance();
            }
            // Up to ten fraction digits are kept and none are forced, so with an English locale
            // 1234.5 prints as "1,234.5" and 3 prints as "3".
            format.setMaximumFractionDigits(10); // 小数点以下の最大の桁数
            format.setMinimumFractionDigits(0); // 小数点以下の最小の桁数

            return format.format(number);
        }

        return null;
    }

    /**
     * リクエストのロケール情報で数値を文字列に変換します。
     * @param number 数値
     * @return String 文字列
     */
    public static String formatNumber(Number number) {
        // Uses the locale that SessionValidator holds for the current request.
        return formatNumber(number, SessionValidator.getRequestLocale());
    }

    /**
     * 指定のフォーマットで数値を文字列に変換します。
     * @param n 入力値
     * @return 数値
     */
    public static String formatNumber(float n) {
      // The pattern keeps at most two fraction digits, drops trailing zeros and has no grouping;
      // DecimalFormat's default half-even rounding applies, so 3.14159 gives "3.14", 2.0 gives
      // "2", and 0.5 gives ".5" because the pattern requires no integer digit.
      NumberFormat format = new DecimalFormat("##############.##");
      return format.format(n);
    }

    /**
     * 指定のフォーマットで数値を文字列に変換します。
     * @param n 入力値
     * @return 数値
     */
    public static String formatNumber(double n) {
      // Same pattern and rounding as the float overload, applied to the full double value.
      NumberFormat format = new DecimalFormat("##############.##");
      return format.format(n);
    }

    /**
     * 指定のフォーマットで数値を文字列に変換します。
     * @param n 入力値
     * @param f フォーマット
     * @return 数値
     */
    public static String formatNumber(double n, String f) {
      // f may be any DecimalFormat pattern; an invalid one makes the DecimalFormat constructor
      // throw IllegalArgumentException.
      NumberFormat format = new DecimalFormat(f);
      return format.format(n);
    }

    /**
     * 整数部を桁区切りし、フォーマットした文字列を取得します。
     * @param number 数値
     * @return String カンマ区切りされた数値
     */
    public static String formatNumberByComma(Number number) {
        // Null gives an empty string here, while formatNumber(Number, Locale) returns null.
        if (number == null) {
            return "";
        }
        // Groups by thousands and drops the fraction with half-even rounding: 1234567 gives
        // "1,234,567" and 2.5 gives "2"; separators follow the JVM default locale.
        NumberFormat format = new DecimalFormat("#,###");
        return format.format(number);
    }

    /**
     * 数値を単位で割った整数にフォーマットします。
     * @param number 数値
     * @param unit 単位（0以下の場合は1）
     * @return String
     */
    public static String formatNumber(int number, int unit) {
        // A zero or negative unit is treated as 1, which also keeps the division below from
        // dividing by zero.
        if (unit <= 0) unit = 1;
        // Integer division truncates toward zero before formatting: 2500 with unit 1000 gives 2
        // and -2500 gives -2, printed with the request locale.
        return formatNumber(Integer.valueOf(number / unit));
    }

    /**
     * 数値をフォーマットしたString を返却します。
     * @param n 数値
     * @param m 小数点以下の桁数
     * @return フォーマットした文字列
     */
    public static String formatDecimal(double n, int m) {
        // The JVM default locale's format is used, with grouping switched off below.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(m); // 小数点以下の最大の桁数
        format.setMinimumFractionDigits(m); // 小数点以下の最小の桁数
        format.setGroupingUsed(false); // 桁ごとにカンマを入れるか
        // Exactly m fraction digits with half-up rounding: formatDecimal(1234.5, 0) gives "1235"
        // and formatDecimal(2, 2) gives "2.00".
        format.setRoundingMode(RoundingMode.HALF_UP);

        return format.format(n);
    }

    /**
     * Date を書式文字列・タイムゾーンでフォーマットされた形で
     * 表示する
     *
     * @param date 日時
     * @param format 書式
     * @param tz タイムゾーン
     * @return String
     */
    public String formatDate(Date date, String format, TimeZone tz) {
      if (date == null) {
            return null;
        }
        // Dates that serialize to either of these two fixed strings are treated as having no value
        // and return null.
        String strDate = DateUtil.serializeDate(date);
        if (strDate.equals("9999-12-31 00:00:00") || strDate.equals("0002-01-01 00:00:00")) {
            return null;
        }
        Locale locale = SessionValidator.getRequestLocale();
        // A null format falls back to the locale's SHORT date and SHORT time style; a given
        // pattern is read with the request locale, which decides month and day names.
        DateFormat df = (format != null) ? new SimpleDateFormat(format, locale) :
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);

        // A null zone means the application's system time zone, not the JVM default.
        if (tz != null) {
            df.setTimeZone(tz);
        } else {
            df.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
        }
        return df.format(date);
    }

    /**
     * Date文字列・Date を書式文字列・ユーザタイムゾーンでフォーマットされた形で
     * 表示する
     *
     * @param obj 文字列もしくはdate
     * @param format 書式
     * @return String
     */
    public String formatDate(Object obj, String format) {
      if (obj == null) {
            return null;
        }
        // The zone comes from the current request, so the same Date may print differently for
        // different users.
        TimeZone tz = SessionValidator.getRequestTimeZone();
        Date date;
        // Strings go through DateUtil.parseDateString; any other type becomes null, which the
        // three-argument overload turns into a null result.
        if (obj instanceof Date) {
          date = (Date)obj;
        } else if (obj instanceof String) {
          date = DateUtil.parseDateString((String)obj);
        } else {
          date = null;
        }
        return formatDate(date, format, tz);
    }

    /**
     * 日時（ミリ秒）を書式文字列・ユーザタイムゾーンでフォーマットされた形で
     * 表示する
     *
     * @param date 日時（ミリ秒）
     * @param format 書式
     * @return String
     */
    public String formatDate(long date, String format) {
        // Zero milliseconds, the epoch, is treated as no date and returns null.
        if (date == 0) {
          return null;
        }
        return formatDate(new Date(date), format, SessionValidator.getRequestTimeZone());
    }

    /**
     * Date文字列を書式文字列・タイムゾーンでフォーマットされた形で
     * 表示する
     *
     * @param gmtDateString 文字列
     * @param todayFormat 今日の日付書式
     * @param yesterdayFormat 昨日以前の日付書式
     * @return String
     */
    public String formatDate(String gmtDateString, String todayFormat, String yesterdayFormat, TimeZone tz) {
        // ""もしくはnull時の対応
    	gmtDateString = StringUtils.trimToNull(gmtDateString);
    	// Blank or null input gives "" here, while a null Date passed to the Date overload gives
    	// null.
    	if (gmtDateString == null) {
    		return "";
    	}
        return formatDate(DateUtil.parseDateString(gmtDateString), todayFormat, yesterdayFormat, tz);
    }

    /**
     * Date を書式文字列・タイムゾーンでフォーマットされた形で
     * 表示する
     *
     * @param date 対象日
     * @param todayFormat 今日の日付書式
     * @param yesterdayFormat 昨日以前の日付書式
     * @return String
     */
    public String formatDate(Date date, String todayFormat, String yesterdayFormat, TimeZone tz) {
      if (date == null) {
          return null;
      }
      // The two fixed serialized values give "" in this overload, whereas the three-argument
      // overload gives null for them.
      String strDate = DateUtil.serializeDate(date);
      if (strDate.equals("9999-12-31 00:00:00") || strDate.equals("0002-01-01 00:00:00")) {
          return "";
      }

      // Builds midnight at the start of the current day in tz and, below, one day later, as the
      // bounds of today.
      Calendar calToday0 = new GregorianCalendar();
      calToday0.setTimeZone(tz);
      calToday0.setTime(new Date());
      calToday0.set(Calendar.HOUR_OF_DAY, 0);
      calToday0.set(Calendar.MINUTE, 0);
      calToday0.set(Calendar.SECOND, 0);
      calToday0.set(Calendar.MILLISECOND, 0);
      Calendar calToday24 = (Calendar)calToday0.clone();
      calToday24.add(Calendar.DATE, 1);

      String ret;

      // Both bounds are inclusive, so a date exactly at either midnight counts as today; earlier
      // dates and any date after the next midnight, future ones included, use yesterdayFormat. At
      // 15:00 in tz, 09:00 the same day uses todayFormat and 23:00 the day before uses
      // yesterdayFormat.
      if (date.before(calToday0.getTime()) || date.after(calToday24.getTime())) {
        // Both branches delegate to the three-argument overload, so a null format still means the
        // SHORT style and the sentinel check runs again.
        ret = formatDate(date, yesterdayFormat, tz);
      } else {
        ret = formatDate(date, todayFormat, tz);
      }
      return ret;
    }

    /**
     *テキストを小文字にして返します。
     * @param src 対象テキスト
     * @return 小文字
     */
    public static String lowerCase(String src) {
		String matchStr = src;
		// Null-safe through StringUtils, so null stays null; case mapping follows the JVM default
		// locale.
		matchStr = StringUtils.lowerCase(src);
		return matchStr;
	}

    /**
     * テキストを大文字にして返します。
     * @param src 対象テキスト
     * @return 大文字
     */
    public static String upperCase(String src) {
    	String matchStr = src;
        // Null stays null, as in lowerCase.
        matchStr = StringUtils.upperCase(src);
        return matchStr;
    }

    /**
     * テキストをURLとして解釈した形式に変換します。
     * @param strUrl String to encode
     * @return U String
     * @deprecated escapeURL で代替してください
     */
    @Deprecated
    public String encodeURL(String strUrl) {
        try {
            // A string that parses as a URL is returned as URL.toString() without escaping; only
            // unparsable input is escaped, line-break conversion included.
            URL url = new URL(strUrl);
            return url.toString();
        } catch (MalformedURLException e) {
            return escapeXml(strUrl);
        }
    }

    /**
     * テキストをタグ無効化テキストに変換します。
     * @param strUrl String to encode
     * @return U String
     */
    public String escapeURL(String strUrl) {
        try {
            // Unlike encodeURL, both the parsed and the unparsable form are escaped, so markup
            // characters never pass through raw.
            URL url = new URL(strUrl);
            return escapeXml(url.toString());
        } catch (MalformedURLException e) {
            return escapeXml(strUrl);
        }
    }

    /**
     * 半角テキストを置換して返します
     *
     * @param src 対象テキスト
     * @return 置換後テキスト
     */
    public static String escapeXml(String src) {
        // Markup characters are escaped before line breaks become <br/>, so the inserted tags are
        // not themselves escaped: "a<b\nc" becomes "a&lt;b<br/>c". Null passes through both steps
        // and stays null.
        return escapeXmlbreak (escapeXml2(src));
    }

    /**
     * 例外メッセージを返します。
     *
     * @param exception 例外
     * @return String エスケープされた例外メッセージ
     */
    public static String escapeXmlThrowableMessage(Throwable exception) {
      // For ActionErrorException, the String entries of the array returned by getValues are
      // replaced with escaped copies in that array, and getMessage() is returned without further
      // escaping here.
      if (exception instanceof ActionErrorException) {
        ActionErrorException ae = (ActionErrorException)exception;
        Object[] parameters = ae.getValues();
        if (parameters != null && parameters.length != 0) {
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] instanceof String) {
                    parameters[i] = escapeXml((String)parameters[i]);
                }
            }
            return exception.getMessage();
        } else {
          // Without values the message is returned as is.
          return ae.getMessage();
        }
      }
      // Any other exception has its message escaped; a null exception gives "", and a null message
      // stays null.
      return (exception == null) ? "" : escapeXml(exception.getMessage());
    }

    /**
     * テキストを置換して返します（カラの場合は置換文字列）
     *
     * @param src 対象テキスト
     * @param text メッセージ
     * @param bundle メッセージキー
     * @param defaultKey デフォルトキー
     * @param args メッセージ引数
     * @return String 置換後テキスト
     */
    public String escapeXml(String src, MessageTool text, String bundle, String defaultKey, List<?> args) {
      // Blank means null, empty or whitespace only; then the looked-up message is returned
      // unescaped, otherwise src is escaped with line-break conversion.
      return StringUtils.isBlank(src) ? text.get(defaultKey, bundle, args) : escapeXml(src);
    }

    /**
     * テキストを置換して返します（カラの場合は置換文字列）
     *
     * @param src 対象テキスト
     * @param text メッセージ
     * @param bundle メッセージキー
     * @param defaultKey デフォルトキー
     * @param args メッセージ引数
     * @return String 置換後テキスト
     */
    public String escapeXml(String src, MessageTool text, String bundle, String defaultKey, Object[] args) {
      // Same rule as the List overload, with message arguments passed as an array.
      return StringUtils.isBlank(src) ? text.get(defaultKey, bundle, args) : escapeXml(src);
    }

    /**
     * テキストを置換して返します（カラの場合は置換文字列）
     *
     * @param src 対象テキスト
     * @param text メッセージ
     * @param bundle メッセージキー
     * @param defaultKey デフォルトキー
     * @return String 置換後テキスト
     */
    public String escapeXml(String src, MessageTool text, String bundle, String defaultKey) {
      // Same rule, with no message arguments.
      return StringUtils.isBlank(src) ? text.get(defaultKey, bundle) : escapeXml(src);
    }

    /**
     * 半角テキストを置換して返します
     *
     * @param src 対象テキスト
     * @return 置換後テキスト
     */
    public static String escapeXml2(String src) {
        //引数null対応
        if (src == null) {
        	return null;
        }

        // The pattern is one character class built from the four characters in escapeXml2OrgStr,
        // and each match is swapped for the entry at the same index in escapeXml2NewStr, so both
        // arrays must stay aligned. Every character is handled in one pass, so an ampersand
        // produced by a replacement is never escaped again: "a<b & c" becomes "a&lt;b &amp; c".
        // The replacements hold no $ or backslash, which appendReplacement would read as group
        // references or escapes.
        Matcher m = patternEscapeXml2.matcher(src);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
        	 String matchStr = m.group();
        	  for (int i = 0; i < escapeXml2OrgStr.length; i++) {
                  if (matchStr.equals(escapeXml2OrgStr[i])) {
                      m.appendReplacement(sb, escapeXml2NewStr[i]);
                  }
              }
        }
        // Copies the text after the last match, which would otherwise be lost.
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * テキストを置換して返します（カラの場合は置換文字列）
     *
     * @param src 対象テキスト
     * @return String 置換後テキスト
     */
    public String escapeXml2(String src, MessageTool text, String bundle, String defaultKey) {
      // Blank input returns the looked-up message; otherwise only markup characters are escaped,
      // with no <br/> conversion.
      return StringUtils.isBlank(src) ? text.get(defaultKey, bundle) : escapeXml2(src);
    }

    /**
     * 半角テキストを置換して返します
     *
     * @param src 対象テキスト
     * @param maxChars 最大文字数
     * @return 置換後テキスト
     */
    public String escapeXml(String src, int maxChars) {
      if (src == null) {
          return null;
      }
      // The string is cut before escaping, so maxChars counts source characters, not entities;
      // cappedString may add "..", and the escaped result can be longer than maxChars.
      return escapeXml(cappedString(src, maxChars));
    }

    /**
     * 半角テキストを置換して返します
     *
     * @param src 対象テキスト
     * @param maxChars 最大文字数
     * @return 置換後テキスト
     */
    public String escapeXml2(String src, int maxChars) {
      if (src == null) {
          return null;
      }
      // Same as the escapeXml variant, without line-break conversion.
      return escapeXml2(cappedString(src, maxChars));
    }


    /**
     * JavaScriptのエスケープ処理を行います。
     * @param str 解析する文字列
     * @return エスケープ済みの文字列
     */
    public static String escapeJSString(String str) {
      // JavaScript escaping runs first, then comment markers get a backslash, then every slash
      // becomes "\/", so "</script>" becomes "<\/script>" and cannot close a script block. Because
      // the comment step runs after escapeJS, the backslashes it adds are not doubled.
      return StringUtils.replace(escapeCommentTag(escapeJS(str)), "/", "\\/");
    }

    /**
     * JavaScript文字列のエスケープ処理を行います。
     * @param str 解析する文字列
     * @return エスケープ済みの文字列
     */
    private static String escapeJS(String str) {
    	 // シングルクォートをエスケープしない場合はfalse
        boolean escapeSingleQuote = true;

        // Null input returns null, so escapeJSString and escapeJSStringInHtmlTag pass null
        // through.
        if (str == null) {
            return null;
        }

        // StringBuilderの用意
        StringBuilder sb = new StringBuilder();

        // 一文字ずつ処理する
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);

            // 特殊な文字を処理する
            switch (ch) {
            case '"':
                sb.append("\\\"");
                break;
            case '\'':
                // escapeSingleQuote is always true, so every single quote gets a backslash.
                if (escapeSingleQuote) {
                    sb.append('\\');
                }
                sb.append('\'');
                break;
            // A backslash becomes two, so existing escape sequences in the input stay literal text
            // in JavaScript.
            case '\\':
                sb.append("\\\\");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\f':
                sb.append('\\');
                sb.append('f');
                break;
            case '\n':
                sb.append("\\n");
                break;
            default:
                sb.append(ch);
            }
        } // for文ここまで

        // エスケープ済みの文字列
        return sb.toString();
    }

    /**
     * Javascriptのエスケープ処理を行います。
     * @param src 解析する文字列
     * @return エスケープ済みの文字列
     */
    public String escapeJSString2(String src) {
    	// Only LF is handled: each becomes two backslashes plus "n", so "a\nb" becomes "a\\nb";
    	// quotes and CR are left alone, and null stays null.
    	return StringUtils.replace(src, "\n", "\\\\n");
    }


    /**
     * HTMLタグを指定しJavaScriptの文字列を挿入する際のエスケープ処理を行います。
     * @param src 解析する文字列
     * @return エスケープ済みの文字列
     */
    public static String escapeJSStringInHtmlTag(String src) {
    	// JavaScript escaping runs before XML escaping, so a double quote becomes \&quot;, which
    	// the HTML parser turns back into the \" the script sees; newlines are already "\n" text,
    	// so no <br/> tags appear.
    	return escapeXml(escapeJS(src));
    }

    /**
     * 文字列を最大文字数でカットし、カットした場合は".."を付加します。
     * 半角文字は1、それ以外は2として数えます。
     *
     * @param src 文字列
     * @param maxChar 最大文字数
     * @return String
     */
    private String cappedString(String src, int maxChar) {
      // A zero or negative limit returns src unchanged.
      if (maxChar <= 0) return src;
      int count = 0;
      StringBuilder ret = new StringBuilder();
      int len = src.length();
      for (int i = 0; i < len; i++) {
        char c = src.charAt(i);
        // Printable ASCII from 0x20 to 0x7F and half-width katakana count one; every other
        // character, ASCII control characters included, counts two.
        if ( (0x19 < c && c < 0x80) || (0xff61 <= c && c <= 0xff9f) ) {
          count++;
        } else {
          count += 2;
        }
        ret.append(c);
        // The character that reaches or passes the limit is kept, so the width can exceed maxChar
        // by one, and ".." is added only when more characters follow. With maxChar 5, "abcdefg"
        // gives "abcde.." and "abcde" stays "abcde"; with maxChar 3, "abあい" gives "abあ..".
        if (count >= maxChar && i < len - 1) {
          ret.append("..");
          break;
        }
      }
      return ret.toString();
    }

    /**
     * キーワードをハイライト表示用のタグで囲み、その他の部分をエスケープします。
     * @param str 解析する文字列
     * @param keyword キーワード
     * @return エスケープ済みの文字列
     */
    public String highlightKeyword(String str, String keyword) {
        String matchStr = str;
        // A null string, or a null or empty keyword, returns str exactly as given, without
        // escaping.
        if (matchStr != null && keyword != null && keyword.length() > 0) {

            int pos = 0;
            StringBuilder outbuf = new StringBuilder();
            int idx = 0;

            while (true) {
                // Matching is case-sensitive and non-overlapping, since the search resumes right
                // after each match.
                idx = matchStr.indexOf(keyword, pos);

                if (idx < 0) {
                    outbuf.append(escapeXml(matchStr.substring(pos)));
                    break;
                }

                // Text between matches and the keyword are escaped separately, so only the
                // inserted span tags stay raw: "xa<b" with keyword "a" gives "x<span
                // class=\"highlight\">a</span>&lt;b".
                outbuf.append(escapeXml(matchStr.substring(pos, idx)));
                outbuf.append("<span class=\"highlight\">");
                outbuf.append(escapeXml(keyword));
                outbuf.append("</span>");

                pos = idx + keyword.length();
                // When the last match ends the string the loop stops here, as no text remains to
                // append.
                if (pos < matchStr.length()) {
                    continue;
                } else {
                    break;
                }
            }

            matchStr = outbuf.toString();
        }
        return matchStr;
    }

    /**
     * 文字列からCR、LFを取り除きます。
     *
     * @param str 対象文字列
     * @return 改行を除いた文字列
     */
    public String removeCRLF(String str) {
        // Both characters are removed wherever they occur, so "a\r\nb" becomes "ab"; null stays
        // null.
        return StringUtils.remove(StringUtils.remove(str, '\r'), '\n');
    }

    /**
     * 文字列から指定した文字をすべて取り除きます。
     *
     * @param str 対象文字列
     * @param chars 取り除く文字
     * @return 取り除いた後の文字列
     */
    public String removeAllChars(String str, String chars) {
        StringBuilder sb = new StringBuilder();
        // Each character of str found anywhere in chars is dropped: "a-b_c" with "-_" gives "abc".
        // Neither argument may be null.
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (chars.indexOf(ch) < 0) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    /**
     * 文字列を改行で置き換えます。
     * \r\n \n \r を <br/>に置き換えます。
     *
     * @param src 解析する文字列
     * @return 置換後文字列
     */
    private static String escapeXmlbreak(String src) {
        // \r\n is replaced first so that a CRLF yields one <br/> rather than two; lone \r and \n
        // are handled afterwards.
        String dst = StringUtils.replace(src,"\r\n","<br/>");
        dst = StringUtils.replace(dst,"\r","<br/>");
        dst = StringUtils.replace(dst,"\n","<br/>");
        return dst;
    }

    /**
     * Protocol判断の正規表現パターンを作成します。
     *
     * @param textShowLinksProtocols システム設定から取得したURL
     * @return String 正規表現パターン
     */
    private String createProtocolMatchingPattern(String textShowLinksProtocols) {
        // URLのProtocol指定
        if (textShowLinksProtocols.length() > 0) {

            String[] protocol = textShowLinksProtocols.split(",");
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < protocol.length ; i++) {

                //空白削除
                protocol[i] = StringUtils.trim(protocol[i]);

                //ファイルリンクと空文字を除く
                if (!(protocol[i].equals("file")) && !(protocol[i].equals(""))) {

                    //mailtoのみ":"を付ける
                    if (protocol[i].equals("mailto")) {
                        protocol[i] = protocol[i] + ":";
                    } else {
                        protocol[i] = protocol[i] + "://";
                    }
                    if (sb.length() == 0) {
                        // 最初のプロトコル
                        sb.append(protocol[i]);
                    } else {
                        // 2つ目以降のプロトコルは"|"で連結
                        sb.append("|").append(protocol[i]);
                    }

                }
            }
            textShowLinksProtocols = sb.toString();
        }
        return textShowLinksProtocols;
    }

    /**
     * htmlテキスト文字のエスケープ処理を行います。
     *
     * 下記を含み、自動的にリンク生成
     *  http:, https:, ftp://, mailto:
     *
     * システム設定のhibiki.text.show-links-protocolsにより制限可能
     * プロトコルは カンマ区切りで指定
     * fileを指定すると、システム上の"file://"のリンクが有効化されます。
     * "file"以外の文字列の指定の場合は、"://"を含めて解釈されます。
     * 現在、mailtoのみ":"を含みます。
     * （指定例：file,ftp,http,https,mailto,""）
     *
     * 作成される<a href.../>タグには　
     * target="_blank"がコードに含まれます。
     * "http://", "https://", "ftp://" 形式のURL
     *
     * @param src テキストメッセージ
     * @return String 変換済みテキスト
     */
    public String escapeXmlShowLink(String src) {
        return escapeXmlShowLink(src,true);
    }

    /**
     * htmlテキスト文字のエスケープ処理を行わずにリンクを生成します。
     *
     * 下記を含み、自動的にリンク生成
     *  http:, https:, ftp://, mailto:
     *
     * システム設定のhibiki.text.show-links-protocolsにより制限可能
     * プロトコルは カンマ区切りで指定
     * fileを指定すると、システム上の"file://"のリンクが有効化されます。
     * "file"以外の文字列の指定の場合は、"://"を含めて解釈されます。
     * 現在、mailtoのみ":"を含みます。
     * （指定例：file,ftp,http,https,mailto,""）
     *
     * 作成される<a href.../>タグには　
     * target="_blank"がコードに含まれます。
     * "http://", "https://", "ftp://" 形式のURL
     *
     * @param src テキストメッセージ
     * @return String 変換済みテキスト
     */
    public String showLink(String src) {
        return escapeXmlShowLink(src,false);
    }

    /**
     * htmlテキスト文字のエスケープ処理を行います。
     * システム設定を取得して、escapeXmlShowLinkを呼出します。
     *
     * 下記を含み、自動的にリンク生成
     *  http:, https:, ftp://, mailto:
     *
     * システム設定のhibiki.text.show-links-protocolsにより制限可能
     * プロトコルは カンマ区切りで指定
     * fileを指定すると、システム上の"file://"のリンクが有効化されます。
     * "file"以外の文字列の指定の場合は、"://"を含めて解釈されます。
     * 現在、mailtoのみ":"を含みます。
     * （指定例：file,ftp,http,https,mailto,""）
     *
     *@param src テキストメッセージ
     * @param escapeflg 変換の有無
     * @return String 変換済みテキスト
     */
    private String escapeXmlShowLink(String src, boolean escapeflg) {
        // Defaults used when the configuration is missing or a read fails: links enabled, no
        // protocol list and no mail gateway; each read failure is logged and ignored on its own.
        boolean textShowLinksEnabled = true;
        String textShowLinksProtocols = null;
        String mailerCGI = null;

        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
        if (systemDefault != null) {

            try {
                textShowLinksEnabled = systemDefault.getBoolean(
                        TEXT_SHOW_LINKS, Boolean.valueOf(true));
            } catch (Exception e) {
                log.warn("error on get " + TEXT_SHOW_LINKS + " , use \"true\", ignored", e);
            }
            try {
                textShowLinksProtocols = systemDefault.getString(
            		TEXT_SHOW_LINKS_PROTOCOLS, null);
            } catch (Exception e) {
                log.warn("error on get " + TEXT_SHOW_LINKS_PROTOCOLS + " , use \"null\", ignored", e);
            }

            try {
                mailerCGI = systemDefault.getString(
                        INSUITE_MAILER_CGI, null);
            } catch (Exception e) {
                log.warn("error on get " + INSUITE_MAILER_CGI + ", use \"null\",ignored", e);
            }
        }

        // システムの設定に沿ってリンクを判断し、escapeXmlShowLinkを呼び出します
        src = escapeXmlShowLink(src, textShowLinksEnabled, textShowLinksProtocols, mailerCGI, escapeflg);
        // escapeflg only decides whether markup is escaped; link detection is the same for both
        // public entry points.
        return src;
    }

    /**
     * htmlテキスト文字のエスケープ処理を行います。
     *
     * 下記を含み、自動的にリンク生成
     *  http:, https:, ftp://, mailto:
     *
     * システム設定のhibiki.text.show-links-protocolsにより制限可能
     * プロトコルは カンマ区切りで指定
     * fileを指定すると、システム上の"file://"のリンクが有効化されます。
     * "file"以外の文字列の指定の場合は、"://"を含めて解釈されます。
     * 現在、mailtoのみ":"を含みます。
     * （指定例：file,ftp,http,https,mailto,""）
     *
     * 作成される<a href.../>タグには　
     * target="_blank"がコードに含まれます。
     * "http://", "https://", "ftp://" 形式のURL
     *
     *
     * システム設定は呼び出し元で参照し、引数で渡します。
     *
     * @param src 必須 テキストメッセージ
     * @param textShowLinksEnabled 必須 自動的にリンク生成するかどうかの設定
     * @param textShowLinksProtocols 必須 自動的にリンク生成するプロトコル
     * @param mailerCGI  必須 雅メールゲートウェイCGI
     *  @param escapeflg 変換の有無
     * @return String 変換済みテキスト
     */
    protected String escapeXmlShowLink(String src, boolean textShowLinksEnabled, String textShowLinksProtocols, String mailerCGI, boolean escapeflg) {
        // Used when no protocol list is configured, in which case file links are enabled too.
        String defProtocol = "http://|https://|ftp://|mailto:";
        boolean fileflg = false;
        String protocol = null;

        // null対応
        if (src == null) {
            return null;
        }
        //url自動リンク化が有効かどうか（システム設定）
        //プロトコルの設定からパターンを作成し（protocolに格納されます）
        if (textShowLinksEnabled && (src.contains(":"))) {
            //プロトコルの設定があれば、それを利用
            //空文字指定の場合はファイルを除くあらゆるURLを対象に
            if (textShowLinksProtocols != null) {
                // Any occurrence of "file" in the raw setting, even inside another name, enables
                // file links.
                if (textShowLinksProtocols.indexOf("file") != -1) {
                    fileflg = true;
                }
                // An empty pattern from createProtocolMatchingPattern leaves the protocol group
                // empty, so any run of printable non-space ASCII becomes a link.
                protocol = createProtocolMatchingPattern(textShowLinksProtocols);
            } else {
                //設定が無い場合は 全て対象の上、ファイルも対象に
                protocol = defProtocol;
                fileflg = true;
            }

            //処理判定 protocolに文字列が格納されていれば処理
            if (protocol != null) {
                if (escapeflg) {
                    // Escaping happens before matching so that the anchors added below stay raw;
                    // the URL pattern therefore runs on the escaped text.
                    src = escapeXml2(src);
                }
                StringBuffer sb = new StringBuffer();
                // The URL body is one or more characters from 0x21 to 0x7E, so a match ends at
                // whitespace, a line break or any non-ASCII character.
                String urlPattern = "(" + protocol + "){1}([\\x21-\\x7e]+)";
                if (fileflg) {
                    // File URLs are tried first and may contain spaces; they end before a raw
                    // double quote, <, >, or a line break.
                    urlPattern = "(file://){1}(?:(?![\"<>]).)+|" + urlPattern;
                }
                Pattern patternUrl = Pattern.compile(urlPattern);
                Matcher matcherUrl = patternUrl.matcher(src);
                while (matcherUrl.find()) {
                    String matchStr = matcherUrl.group();
                    // The whole match, "$0", becomes both href and link text; mailto links open in
                    // place or through the mail gateway, all others get target="_blank".
                    if (matchStr.startsWith("mailto:")) {
                        if (mailerCGI != null) {
                            // The gateway markup contains "$0", which appendReplacement expands to
                            // the matched address text.
                            matcherUrl.appendReplacement(sb,
                                    createInsuiteMailerFormat(matchStr, mailerCGI));
                        } else {
                            matcherUrl.appendReplacement(sb,
                                    "<a href=\"$0\">$0</a>");
                        }
                    } else {
                        matcherUrl.appendReplacement(sb,
                                "<a href=\"$0\" target=\"_blank\">$0</a>");
                    }
                }
                // Copies the text after the last link.
                matcherUrl.appendTail(sb);
                src = sb.toString();

                // Line breaks become <br/> only after link matching, so the tags never end up
                // inside a URL and each line break still ends a match.
                if (escapeflg) {
                    // 改行を<br/>に置換
                    src = escapeXmlbreak(src);
                }
            } else {
                if (escapeflg) {
                    // リンク処理しない場合、xmlエスケープ処理
                    src = escapeXml(src);
                }
            }
        } else {
            if (escapeflg) {
                // リンク処理しない場合、xmlエスケープ処理
                src = escapeXml(src);
            }
        }
        return src;
     }

    // mailtoリンクを雅メールゲートウェイCGIを開くリンクに変換する
    private String createInsuiteMailerFormat(String mail, String mailerCGI) {
        // Returns a replacement string for Matcher.appendReplacement, not final HTML; the caller
        // fills in its "$0".
        final String MAILTO = "mailto:";
        final int popupWidth = 800;
        final int popupHeight = 600;

        // メール作成ページにアドレスをセットさせる仕組み
        String encEmail = hexaEncode(mail.substring(MAILTO.length()));
        // The address after "mailto:" is hex-encoded into a relative CGI URL, and that whole URL
        // is hex-encoded again before it goes into the gateway's url parameter.
        String url = "/cgi-bin/ajx_ma_new.cgi?proc=email&email=" + encEmail;

        String encUrl = hexaEncode(url);

        // CGIを補正したパターン
        char sep = (mailerCGI.indexOf('?') >= 0) ? '&' : '?';
        // The url parameter is joined with & when mailerCGI already has a query string and with ?
        // otherwise: "/m.cgi" gives "/m.cgi?url=..." and "/m.cgi?a=1" gives "/m.cgi?a=1&url=...".
        String cgi = mailerCGI + sep +  "url=" + encUrl;

        // The link calls popup_window_open with an 800 by 600 window, so that JavaScript function
        // must be defined in the page that shows the link.
        String format =
            "<a href=\"javascript:popup_window_open('" + cgi + "', '', "
            + popupWidth + ", " + popupHeight + ");\">$0</a>";

        return format;
    }

    /**
     * Each UTF-16 char becomes its code in lowercase hex, with no padding or separators: "a@b"
     * gives "614062", and a tab gives just "9".
     */
    private String hexaEncode(String url) {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < url.length(); index++) {
            int ch = (int)url.charAt(index);
            sb.append(Integer.toString(ch, 16));
        }
        return sb.toString();
    }

    /**
     * Replaces the line separator U+2028 and paragraph separator U+2029 with one space each,
     * keeping the length; null stays null.
     */
    public String replaceSeparator(String src) {
        // U+2028とU+2029をスペースで置き換えます
        return org.apache.commons.lang.StringUtils.replaceChars(src, "\u2028\u2029", "  ");
    }

    /**
     * toString時にHTMLコメントタグをエスケープするJSONObjectを返すメソッド。
     *
     * @param json 対象のJSONObject。別のインスタンスが返されるので注意！
     * @return String 変換済みJSON文字列
     */
    public String escapeCommentTag(JSONObject json) {
        // Serializes the JSON with toString and escapes comment markers in the resulting text.
        return escapeCommentTag(json.toString());
    }
    /**
     * 入力した文字列を置換して返します
     *
     * @param str HTMLタグ
     * @return String 変換済みテキスト
     */
    public static String escapeCommentTag(String str) {
        // "<!--" becomes "<\!--" and "-->" becomes "--\>", so an HTML parser no longer sees
        // comment markers inside a script, while in a JavaScript string the backslash before ! or
        // > drops out and the value is unchanged. Null stays null.
        final String[] oldString = new String[] { "<!--", "-->" };
        final String[] newString = new String[] { "<\\!--", "--\\>" };
        return StringUtils.replaceEach(str, oldString, newString);
    }

    /**
     * ファイルサイズを計算します
     *
     * @param size ファイルサイズ
     * @return size
     */
    public String getFileSizeString(int size) {
        // Widens to long and uses the long overload.
        return getFileSizeString((long)size);
    }

    /**
     * ファイルサイズを計算します
     *
     * @param size ファイルサイズ
     * @return String
     */
    public String getFileSizeString(long size) {
        // Units step at powers of 1024, and values are rounded half-up with no fraction after the
        // unit is chosen: 1023 gives "1023B", 1536 gives "2KB", and 1048575 gives "1024KB".
        if (size < 1024L) {
            return String.valueOf(size) + "B";
        } else if (size < 1048576L) { // 1024 * 1024
            return formatDecimal(size / 1024D, 0) + "KB";
        } else if (size < 1073741824L) { // 1024 * 1024 * 1024
            return formatDecimal(size / 1048576D, 0) + "MB";
        } else {
            return formatDecimal(size / 1073741824D, 0) + "GB";
        }
    }
    
    //サイズ(byte)をMBに変換する
    public static String formatByteToMb(Number size) {
        // Null reports "0".
        if (size == null) {
        	return "0";
        }

    	// The long byte count is divided by 1048576 as a float and rounded half-up to two places:
    	// 1048576 gives "1.00", and 5000 gives "0.00", which is returned as "0".
    	String sizeInMB =
    		BigDecimal.valueOf(size.longValue() / 1048576F).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if ("0.00".equals(sizeInMB)) {
          return "0";
        }
        return sizeInMB;
      }
}
