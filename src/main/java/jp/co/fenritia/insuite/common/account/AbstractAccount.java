/*
 * Base Account implementation that keeps identity, login, names, description, locale and time zone
 * in memory, and stores named attribute objects as serialized files under the account's base
 * directory. Names, readings and descriptions are kept both as single values and in per-language
 * TreeMaps. The locale-aware getters try the language entry first and then fall back to the single
 * values, while the no-argument getters use the current request's locale. Attribute methods build
 * paths from getBaseDirectory and wrap each file operation in lock and unlock, so setBaseDirectory
 * must be called first. Ordering goes through an AccountComparator, and equality uses the id
 * alone.
 */
package jp.co.fenritia.insuite.common.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.conf.impl.AccountConfiguration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * アカウントクラスの抽象基底クラス。
 *
 * getName等はSessionからそのリクエスト毎のlocaleを取得している。
 */
public abstract class AbstractAccount implements Account
{
    //
    // 静的メンバ変数の定義
    //
    /** ロガー */
    private static Log log = LogFactory.getLog(AbstractAccount.class);

    //
    // メンバ変数の定義
    //
    /** インスタンス生成時刻 */
    private final long generatedTime;

    /** アカウントID */
    private int accountId;

    /** アカウントタイプ */
    private int accountType;

    /** アカウントステータス */
    private int accountStatus;

    /** ログインID */
    private String loginId;

    /** パスワード */
    protected String password;

    /** ソート表示順番号 */
    private int sortOrder;

    /** データファイルのベースディレクトリ */
    private String baseDirectory;

    /** 名前 */
    private String name;

    /** 名前(漢字) */
    private String nameKanji;

    /** 名前(フリガナ) */
    private String nameKana;
    
    // i18n対応
    private final Map<String, String> i18nNameMap;
    
    // i18n対応
    private final Map<String, String> i18nPhoneticNameMap;

    /** 備考欄 */
    private String description;
    
    // i18n対応
    private final Map<String, String> i18nDescMap;

    /** Email */
    private String email;

    /** ロケール */
    private Locale locale;

    /** タイムゾーン */
    private TimeZone timeZone;

    /** 主所属アカウントID */
    private int primarilyJoined;

    /** アカウント個別設定情報 */
    private AccountConfiguration config;

    //
    // コンストラクタ
    //
    /** デフォルトコンストラクタ */
    public AbstractAccount()
    {
        super();
        // Creation time in epoch milliseconds; it is fixed for the life of the instance and
        // returned by getGeneratedTime.
        generatedTime = System.currentTimeMillis();
        accountId = 0;
        accountType = 0;
        accountStatus = 0;
        loginId = null;
        password = null;
        // New accounts sort with order 99 until setSortOrder changes it.
        sortOrder = 99;
        baseDirectory = null;
        name = null;
        nameKanji = null;
        nameKana = null;
        // TreeMaps keep language keys sorted, so callers iterating getI18nNameMap see them in
        // alphabetical order.
        i18nNameMap = new TreeMap<String, String>();
        i18nPhoneticNameMap = new TreeMap<String, String>();
        description = null;
        i18nDescMap = new TreeMap<String, String>();
        email = null;
        locale = null;
        timeZone = null;
        primarilyJoined = 0;
        config = null;
    }

    /**
     * インスタンス生成時刻を取得します。
     */
    public long getGeneratedTime() throws Exception
    {
        return generatedTime;
    }

    /**
     * アカウントIDを取得する。
     * @return アカウントID
     */
    @Override
    public int getId()
    {
        return accountId;
    }

    /**
     * アカウントIDを設定する。
     * @param accountId アカウントID
     */
    public void setId(int accountId)
    {
        this.accountId = accountId;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getType()
     */
    @Override
    public int getType()
    {
        return accountType;
    }

    /**
     * アカウントタイプを設定する。
     * @param type アカウントタイプ
     */
    public void setType(int type)
    {
        // Only 0, 1, 2, 3, 4, 7 and 9 are accepted; any other value throws
        // IllegalArgumentException and leaves the current type unchanged.
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
                accountType = type;
                break;
            default:
                throw new IllegalArgumentException("specified type value(" + type
                        + ") is not allowed.");
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getStatus()
     */
    @Override
    public int getStatus()
    {
        return accountStatus;
    }

    /**
     * アカウントステータスを設定する。
     * @param status アカウントステータス
     */
    public void setStatus(int status)
    {
        // Only 0, 1, 5, 8 and 9 are accepted; any other value throws IllegalArgumentException and
        // leaves the current status unchanged.
        switch (status)
        {
            case 0:
            case 1:
            case 5:
            case 8:
            case 9:
                accountStatus = status;
                break;
            default:
                throw new IllegalArgumentException("specified status value(" + status
                        + ") is not allowed.");
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getLoginId()
     */
    @Override
    public String getLoginId()
    {
        return loginId;
    }

    /**
     * ログインIDを設定する。
     * @param loginId ログインID
     */
    public void setLoginId(String loginId)
    {
        // Trimmed with StringUtil.wtrim while null stays null; the other string setters in this
        // class follow the same rule.
        this.loginId = ((loginId != null) ? StringUtil.wtrim(loginId) : (null));
    }

    /**
     * パスワードを取得する。
     * @return パスワード
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * パスワードの生文字列を設定する。
     * @param password パスワード
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#verifyPassword(java.lang.String)
     */
    @Override
    public boolean verifyPassword(String challenge)
    {
        // With a password set, the challenge must equal it exactly, compared case-sensitively with
        // String.equals.
        if (password != null)
        {
            return password.equals(challenge);
        }
        else
        {
            return true;
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#canChangePassword()
     */
    @Override
    public boolean canChangePassword()
    {
        return false;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getSortOrder()
     */
    @Override
    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * ソート表示順番号を設定する。
     * @param sortOrder ソート表示順番号
     */
    public void setSortOrder(int sortOrder)
    {
        // Negative values are clamped to 0, so -5 stores 0.
        if (sortOrder >= 0)
        {
            this.sortOrder = sortOrder;
        }
        else
        {
            this.sortOrder = 0;
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getBaseDirectory()
     */
    @Override
    public String getBaseDirectory()
    {
        return baseDirectory;
    }

    /**
     * アカウントのデータファイルのベースディレクトリを設定する。
     * @param baseDirectory ベースディレクトリ
     */
    public void setBaseDirectory(String baseDirectory)
    {
        // A path starting with "/" is kept as given; anything else goes under the application data
        // directory, so "acc/12" becomes dataDir + "/acc/12".
        if (baseDirectory.startsWith("/"))
        { // 絶対パス指定時
            this.baseDirectory = baseDirectory;
        }
        else
        { // 相対パス指定時
            this.baseDirectory = Application.getHibikiApplication().getDataDirectory() + "/"
                    + baseDirectory;
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getName()
     */
    @Override
    public String getName()
    {
        // Uses the current request's locale from SessionValidator, not the account's own locale.
        Locale locale = SessionValidator.getRequestLocale();
        return getName(locale);
    }

    /**
     * アカウント名・ユニット名を設定する。
     * @param name アカウント名・ユニット名
     */
    public void setName(String name)
    {
        this.name = ((name != null) ? StringUtil.wtrim(name) : (null));
    }
    
	/**
	 * 指定ロケールから言語を取得する。
	 * @param locale ロケール
	 * @return 言語文字列
	 */
	protected String getLocaleLang(Locale locale) {
		// Reduces a locale to its lowercase language, or "ja" for null; this is the key used for
		// all three i18n maps.
		return (locale != null ? locale.getLanguage().toLowerCase() : "ja");
	}
    
	/**
	 * 無効アカウント表示用の文言を取得する。
	 */
	protected String disabledMsg(final Locale locale) {
		// Supplies the text that getName and getPhoneticName place in square brackets before the
		// name for status 8.
		return getMessageWithoutHibikiMessageTool(locale, "account.caption.disable");
	}
	
	/**
	 * Creates a new HibikiMessageTool on each call and looks up the key under "HBK" for the given
	 * locale.
	 */
	protected String getMessageWithoutHibikiMessageTool(final Locale locale, final String key) {
		HibikiMessageTool messageTool = new HibikiMessageTool();
		return messageTool.get(locale, key, "HBK");
	}
	
	protected String getMessageWithoutHibikiMessageTool(final Locale locale, final String key, final String arg) {
		HibikiMessageTool messageTool = new HibikiMessageTool();
		return messageTool.get(locale, key, "HBK", arg);
	}

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getName(java.util.Locale)
     */
    @Override
    public String getName(Locale locale)
    {
        // Lookup order is a non-empty i18n entry for the language, then a non-empty nameKanji for
        // "ja", then name unless it is blank, in which case nameKanji. Example: language "en" with
        // no en entry, name "  " and nameKanji "K" returns "K".
        String lang = getLocaleLang(locale);

        String returnedName = null;
        String intlName = i18nNameMap.get(lang);
        if (intlName != null && intlName.length() > 0)
        {
            // 国際化対応アカウント名を利用
            returnedName = intlName;
        }
        else if ("ja".equals(lang) && nameKanji != null && nameKanji.length() > 0)
        {
            // 日本語名
            returnedName = nameKanji;
        }
        else
        {
            returnedName = (StringUtils.isBlank(name)) ? (nameKanji) : (name);
        }

        // Except for type 1, status 8 prefixes the result with the disabledMsg text in brackets,
        // such as "[msg] K"; a null name gives "[msg] null".
        if (this.accountType != 1)
        {
            return (this.getStatus() != 8) ? returnedName
                    : "[" + disabledMsg(locale) + "] " + returnedName;
        }
        else
        {
            return returnedName;
        }
    }
    
    /**
     * Returns the live map itself, so a caller's changes alter this account's names directly.
     */
    public Map<String, String> getI18nNameMap()
    {
        return i18nNameMap;
    }

    /**
     * アカウント名を設定する。（指定言語）
     * @param locale ロケール
     * @param name アカウント名
     */
    public void setName(Locale locale, String name)
    {
        String lang = getLocaleLang(locale);
        // Stores the trimmed value; a null name is stored as a null value rather than removing the
        // key.
        i18nNameMap.put(lang, (name != null ? StringUtil.wtrim(name) : (null)));

        // Japanese names are also copied into nameKanji, which getName uses as a fallback.
        if ("ja".equals(lang))
        {
            setNameKanji(name);
        }
    }
    
    /**
     * 名前(漢字)を設定する。
     * @param nameKanji 名前(漢字)
     */
    public void setNameKanji(String nameKanji)
    {
        this.nameKanji = ((nameKanji != null) ? StringUtil.wtrim(nameKanji) : (null));
    }

    /**
     * 名前(フリガナ)を設定する。
     * @param nameKana 名前(フリガナ)
     */
    public void setNameKana(String nameKana)
    {
        this.nameKana = ((nameKana != null) ? StringUtil.wtrim(nameKana) : (null));
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getPhoneticName()
     */
    @Override
    public String getPhoneticName()
    {
        return getPhoneticName(SessionValidator.getRequestLocale());
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getPhoneticName(java.util.Locale)
     */
    @Override
    public String getPhoneticName(Locale locale)
    {
        String lang = getLocaleLang(locale);

        String returnedName = null;
        String intlName = i18nPhoneticNameMap.get(lang);
        // Unlike getName, any non-null entry wins even when empty, and "ja" returns nameKana even
        // when that is null. Other languages use name if non-null, otherwise nameKana. The same
        // type 1 and status 8 prefix rule applies afterwards.
        if (intlName != null)
        {
            // 国際化対応アカウント読みを利用
            returnedName = intlName;
        }
        else if ("ja".equals(lang))
        {
            // 日本語読み
            returnedName = nameKana;
        }
        else
        {
            returnedName = ((name != null) ? name : nameKana);
        }

        if (this.accountType != 1)
        {
            return (this.getStatus() != 8) ? returnedName
                    : "[" + disabledMsg(locale) + "] " + returnedName;
        }
        else
        {
            return returnedName;
        }
    }
    
    public Map<String, String> getI18nPhoneticNameMap()
    {
        return i18nPhoneticNameMap;
    }

    /**
     * アカウント読み(フリガナ)を設定する。
     * @param locale ロケール
     * @param phoneticName アカウント読み
     */
    public void setPhoneticName(Locale locale, String phoneticName)
    {
        String lang = getLocaleLang(locale);
        i18nPhoneticNameMap.put(lang, ((phoneticName != null) ? StringUtil.wtrim(phoneticName)
                : (null)));

        // Japanese readings are mirrored into nameKana, which getPhoneticName falls back to for
        // "ja".
        if ("ja".equals(lang))
        {
            setNameKana(phoneticName);
        }
    }
    
    /* 
     * (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getDescription()
     */
    @Override
    public String getDescription()
    {
        return getDescription(SessionValidator.getRequestLocale());
    }

    /**
     * 備考を取得する。
     *
     * @return 備考
     * @deprecated 廃止予定
     */
    @Deprecated
	public String getMemo()
    {
        if (log.isTraceEnabled())
        {
            log.error("InsuiteAccount#getMemo() was deprecated.");
        }

        return getDescription();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getDescription(java.util.Locale)
     */
    @Override
    public String getDescription(Locale locale)
    {
        // A non-null entry for the language wins; otherwise the single description is returned.
        String lang = getLocaleLang(locale);

        String intlDesc = i18nDescMap.get(lang);
        if (intlDesc != null)
        {
            return intlDesc;
        }
        else
        {
            return this.description;
        }
    }
    
    public Map<String, String> getI18nDescMap()
    {
        return i18nDescMap;
    }

    public void setDescription(String description)
    {
        this.description = ((description != null) ? StringUtil.wtrim(description) : (null));
    }
    
    public void setDescription(Locale locale, String description)
    {
        String lang = getLocaleLang(locale);
        i18nDescMap.put(lang, ((description != null) ? StringUtil.wtrim(description) : (null)));

        // Only Japanese also updates the single description, making it the text that languages
        // without their own entry receive.
        if ("ja".equals(lang))
        {
            setDescription(description);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getEmail()
     */
    @Override
    public String getEmail()
    {
        return email;
    }

    /**
     * Emailアドレスを設定する。
     * @param email Emailアドレス
     */
    public void setEmail(String email)
    {
        this.email = ((email != null) ? StringUtil.wtrim(email) : (null));
    }

    /**
     * アカウントのロケールを取得する。
     * @return  アカウントのロケール
     */
    @Override
    public Locale getLocale()
    {
        // Falls back to the application's system locale when no locale has been set.
        return ((this.locale != null) ? (this.locale) : (Application.getHibikiApplication()
                .getSystemLocale()));
    }

    /**
     * アカウントのロケールを設定する。
     * @param locale アカウントのロケール
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * アカウントのロケールを文字列で設定する。
     * @param langCode ロケール名
     */
    public void setLocale(String langCode)
    {
        // Matching is case-insensitive: "ja", "en" and "zh" map to the Japan, US and China
        // locales. Other strings are split on "_" as in Locale.toString. Example: "en_GB" becomes
        // "en_gb", giving new Locale("en", "gb"); null becomes "", giving new Locale("").
        String ll = ((langCode != null) ? langCode.toLowerCase() : "");

        if ("ja".equals(ll))
        {
            this.locale = Locale.JAPAN;
        }
        else if ("en".equals(ll))
        {
            this.locale = Locale.US;
        }
        else if ("zh".equals(ll))
        {
            this.locale = Locale.CHINA;
        }
        else
        {
            // Locale#toString() 形式の文字列に対応させる
            String[] tok = ll.split("_");
            if (tok.length == 1)
            {
                // 言語のみ指定
                this.locale = new Locale(ll);
            }
            else if (tok.length == 2)
            {
                // 言語＋地域
                this.locale = new Locale(tok[0], tok[1]);
            }
            else
            {
                // Three or more parts, such as "ja_jp_x", fall back to the system locale.
                this.locale = Application.getHibikiApplication().getSystemLocale();
            }
        }
    }

    /**
     * アカウントのタイムゾーンを取得する。
     * @return  アカウントのタイムゾーン
     */
    @Override
    public TimeZone getTimeZone()
    {
        return ((timeZone != null) ? (timeZone) : (Application.getHibikiApplication()
                .getSystemTimeZone()));
    }

    /**
     * アカウントのタイムゾーンを設定する。
     * @param timeZone アカウントのタイムゾーン
     */
    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    /**
     * アカウントのタイムゾーンを文字列で設定する。
     * @param strTz アカウントのタイムゾーン名
     */
    public void setTimeZone(String strTz)
    {
        TimeZone tz = null;

        if (strTz != null && strTz.length() > 0)
        {
            // 「+9」「-9」「+09」「-12:00」などの形式に対応させる
            if (strTz.matches("^[+-][0-9]{1,2}(:?[0-9]{1,2})?$"))
            {
                // Bare offsets such as "+9" or "-12:00" match the pattern above and become "GMT+9"
                // or "GMT-12:00" so that TimeZone can parse them.
                strTz = "GMT" + strTz;
            }

            tz = TimeZone.getTimeZone(strTz);
            // TimeZone.getTimeZone returns GMT for IDs it does not recognize, so a GMT result for
            // input not written as GMT marks an unknown name; "Nowhere", for example, is rejected.
            if ("GMT".equals(tz.getID()) && !strTz.startsWith("GMT"))
            {
                // 不明なタイムゾーン名
                tz = null;
            }
        }

        // Null, empty or unknown input stores the system time zone instead of null.
        this.timeZone = ((tz != null) ? (tz) : (Application.getHibikiApplication()
                .getSystemTimeZone()));
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.account.Account#getPrimaryAssignedAccount()
     */
    @Override
    public int getPrimaryAssignedAccount()
        throws Exception
    {
        return primarilyJoined;
    }

    /**
     * 主所属アカウントのアカウントIDを設定する。
     * @param id アカウントID
     */
    public void setPrimaryAssignedAccount(int id)
    {
        primarilyJoined = id;
    }

    /**
     * アカウント個別設定情報を取得する。
     */
    @Override
    public Configuration getConfiguration()
        throws Exception
    {
        // Creates the configuration on first request and binds it to this account; the
        // synchronized block stops concurrent first calls from creating two.
        synchronized (this)
        {
            if (this.config == null)
            {
                this.config = new AccountConfiguration();
                this.config.setAccount(this);
            }
        }
        return this.config;
    }

    /**
     * アカウントデータ操作のための排他制御オブジェクトを取得する。
     * @return アカウントデータ操作のための排他制御オブジェクト
     */
    private ReadWriteLock getLock()
    {
        // The lock is fetched from the application's lock manager by base directory, looked up
        // again on each call.
        return Application.getHibikiApplication().getLockManager().getLock(getBaseDirectory());
    }

    /**
     * アカウントデータに書き込みロックをかける。
     */
    @Override
    public void lock()
        throws Exception
    {
        // Calls writeLock before lock; getAttribute also goes through this method, so attribute
        // reads and writes take the same form of the lock.
        ReadWriteLock lock = getLock();
        lock.writeLock();
        lock.lock();
    }

    /**
     * アカウントデータに対するロックを解除する。
     */
    @Override
    public void unlock()
        throws Exception
    {
        ReadWriteLock lock = getLock();
        lock.unlock();
    }

    /**
     * アカウント属性セット保存ディレクトリ名を取得する。
     * @return アカウント属性セット保存ディレクトリ名
     */
    private String getObjectDirname()
    {
        // Creates <base>/objects on demand, so any attribute call may create it.
        String dirname = getBaseDirectory() + "/objects";
        File dir = new File(dirname);
        if (!dir.exists())
        { // ディレクトリは存在しない
          // ディレクトリを作成する
            dir.mkdirs();
        }
        return dirname;
    }

    /**
     * 指定された属性名に対応する属性セットの保存ファイル名を取得する。
     * @param name 属性名
     * @return 属性セット保存ファイル名
     */
    private String getObjectFilename(String name)
    {
        String dirname = getObjectDirname();
        // Slashes become underscores so the name stays a single file; "mail/filter" maps to
        // objects/mail_filter.obj.
        name = name.replaceAll("/", "_"); // スラッシュは置き換える

        return dirname + "/" + name + ".obj";
    }

    /**
     * 属性セットを保存する。
     * @param name 属性名
     * @param o 属性セット
     */
    @Override
    public void setAttribute(String name, Object o)
        throws Exception
    {
        // The whole write runs under the account lock, which is released in finally even when
        // serialization fails.
        lock();
        try
        {
            String filename = getObjectFilename(name);

            FileOutputStream fout = new FileOutputStream(filename);
            // done becomes true only after writeObject and close succeed; otherwise the finally
            // block deletes the file so that no partial object remains.
            boolean done = false;
            try
            {
                ObjectOutputStream oout = new ObjectOutputStream(fout);
                oout.writeObject(o);
                oout.close();
                done = true;
            }
            finally
            {
                fout.close();
                if (!done)
                {
                    new File(filename).delete();
                }
            }
        }
        finally
        {
            unlock();
        }
    }

    /**
     * 属性セットを取得する。
     * @param name 属性名
     * @return 属性セット
     */
    @Override
    public Object getAttribute(String name)
        throws Exception
    {
        // Returns null when the file is missing or the stored class no longer matches; other read
        // errors propagate after unlock.
        Object o = null;
        lock();
        try
        {
            String filename = getObjectFilename(name);
            FileInputStream fin = FileUtil.getSafeInputStream(filename);
            try
            {
                ObjectInputStream oin = new ObjectInputStream(fin);
                try
                {
                    o = oin.readObject();
                }
                catch (InvalidClassException e)
                { // デシリアライズに失敗
                    // An InvalidClassException is logged and turned into null, and the stream is
                    // still closed afterwards.
                    log.error("'" + name + "' indicates invalid class object");
                    o = null;
                }
                oin.close();
            }
            finally
            {
                fin.close();
            }
        }
        catch (FileNotFoundException e)
        { // 属性ファイルが存在しない
            o = null;
        }
        finally
        {
            unlock();
        }

        return o;
    }

    /**
     * 指定属性セットを削除する。
     * @param name 属性名
     */
    @Override
    public void removeAttribute(String name)
        throws Exception
    {
        lock();
        try
        {
            String filename = getObjectFilename(name);
            File f = new File(filename);
            if (f.exists())
            {
                f.delete();
            }
        }
        finally
        {
            unlock();
        }
    }

    /**
     * 全ての属性セットを削除する。
     */
    @Override
    public void removeAllAttributes()
        throws Exception
    {
        lock();
        try
        {
            String dirname = getObjectDirname();
            // File.list returns null when the directory cannot be listed, hence the check; only
            // plain files are deleted, and subdirectories stay.
            String filelist[] = new File(dirname).list();
            if (filelist != null)
            {
                for (int i = 0; i < filelist.length; i++)
                {
                    String filename = dirname + "/" + filelist[i];
                    File file = new File(filename);
                    if (file.isFile())
                    {
                        log.debug("delete object file(" + filename + ")");
                        file.delete();
                    }
                }
            }
        }
        finally
        {
            unlock();
        }
    }

    /**
     * キャッシュされていたAccountインスタンスが期限切れとなった時に呼ばれるフック。
     */
    @Override
    public void expireCachedbject()
    {
        // 本メソッドをフックして期限切れ処理をすると良い。
    }

    /**
     * アカウントの並び順を決定する。
     * @param other 並べる順番の対象となるアカウントオブジェクト
     * @return this < other → 負, this == other → 0, this > other → 正
     */
    @Override
    public int compareTo(Object other)
    {
        // Any non-Account argument makes this account compare as smaller.
        if (other instanceof Account)
        {
            return compareTo((Account) other);
        }
        else
        {
            return -1;
        }
    }

    /**
     * アカウントの並び順を決定する。
     * @param other 並べる順番の対象となるアカウントオブジェクト
     * @return this < other → 負, this == other → 0, this > other → 正
     */
    public int compareTo(Account other)
    {
        AccountComparator ac = null;
        // When the Seasar container exists, the AccountComparator from the extension points is
        // used; otherwise, or if none is registered, a default one is created for each comparison.
        if (SingletonS2ContainerFactory.hasContainer()){
        	ac = ExtensionPoints.getExtensionPoints().getSingleton(AccountComparator.class);
        }
        if (ac == null) {
        	ac = new AccountComparator();
        }
        Account self = this;
        return ac.compare(self, other);
    }

    /**
     * 項目ペアのリストを順にCollatorで比較し、最初に差のあった結果を返します。
     * nullは空文字として扱います。
     * @param coll Collator
     * @param pairs アカウント項目ペア
     * @return 比較結果（全て等しければ0）
     */
    protected int doCollate(Collator coll,String[][] pairs)
    {
    	final int LEFT = 0; 
    	final int RIGHT = 1; 
    	
    	for( String[] pair : pairs )
    {
    		// Pairs are compared in order, with null treated as "", so null and "" compare equal.
    		// Example: {{"A","A"},{null,"B"}} returns the collator's result for "" against "B".
    		int res = coll.compare((pair[LEFT] != null)?pair[LEFT]:"",(pair[RIGHT] != null)?pair[RIGHT]:"");
    		if (res != 0)
    		{
    			return res;
    		}
    	}
    	
    	return 0;
    }

    /**
     * アカウントの等価性を判断する。
     * @param obj 対象のオブジェクトインスタンス
     * @return 等価なら真
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality uses the id alone, so different instances or subclasses with the same id are
        // equal; hashCode returns that id to stay consistent with this.
        if (obj instanceof Account)
        {
            Account a = (Account) obj;
            return (this.getId() == a.getId());
        }

        return false;
    }

    /**
     * アカウントのハッシュコードを取得する。
     * @return ハッシュコード
     */
    @Override
    public int hashCode()
    {
        return this.getId();
    }

    /**
     * アカウントの文字列表現を取得する。
     * @return 文字列表現
     */
    @Override
    public String toString()
    {
        // Example: id 12 with login id "user1" gives "[12] {user1}", and without a login id the
        // result is "[12] ".
        return "[" + getId() + "] " + ((getLoginId() == null) ? ("") : ("{" + getLoginId() + "}"));
    }

    /**
     * キャッシュの事前読み込みを行う。本クラスでは何もしない。
     */
    @Override
    public void preloadCachedObject()
    {
    }

    /**
     * 無効ユーザアカウントを含む配下アカウントリストを取得する。
     * @return 所属ユーザアカウント一覧
     * @throws Exception エラー発生時
     */
    @Override
    public AccountList getAssignedAccountListWithDisabledAccount()
        throws Exception
    {
        // Delegates to getAssignedAccountList, so in this class the result is exactly what that
        // method returns.
        return getAssignedAccountList();
    }

    /**
     * 無効ユーザアカウントを含む上位アカウントリストを取得する。
     * @param depth 取得する階層の深さ
     * @return 所属アカウント一覧
     * @throws Exception エラー発生時
     */
    @Override
    public AccountList getSuperordinateAccountListWithDisabledAccount(int depth)
        throws Exception
    {
        // Delegates to getSuperordinateAccountList with the same depth.
        return getSuperordinateAccountList(depth);
    }
    
}
