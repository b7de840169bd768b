/*
 * Stands in for an account id that has no valid account. Its names are built from message
 * resources containing the id and cached per locale language. Every hierarchy, membership,
 * superior and subordinate query returns an empty list or set. Password checks always fail. The
 * administrator queries return a list containing only its own id. The cache hooks do nothing.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;

/**
 * Package-private, with a protected constructor, so only code in this package or subclasses create
 * these placeholder accounts.
 */
class InvalidateAccount extends AbstractAccount {

    /**
     * Returned by getRootAccount regardless of the account's own id.
     */
    private static final int ROOT_ACCOUNT_ID = 2000000;

    @Override
	public String getName() {
		// Uses the locale of the current request as resolved by SessionValidator.
		return getName(SessionValidator.getRequestLocale());
	}

	@Override
    public String getName(Locale locale) {
        final Map<String,String> i18nNameMap = getI18nNameMap();

        // The cache is keyed by the locale's language, so locales sharing a language reuse one
        // name.
        String name = i18nNameMap.get(getLocaleLang(locale));
        if (name == null){
            // On a miss, the name is built from the message key with the id as its argument, then
            // stored through setName so later calls hit the cache.
            name = getMessageWithoutHibikiMessageTool(locale, "account.invalidate.name", String.valueOf(getId()));
            setName(locale, name);
        }

        return name;
    }

	@Override
    public String getPhoneticName() {
        return getPhoneticName(SessionValidator.getRequestLocale());
    }

	@Override
    public String getPhoneticName(Locale locale) {
        final Map<String,String> i18nPhoneticNameMap = getI18nPhoneticNameMap();
        String phoneticName = i18nPhoneticNameMap.get(getLocaleLang(locale));
        if (phoneticName == null) {
            // Same lookup-then-store pattern as getName, using the phonetic name map and message
            // key.
            phoneticName = getMessageWithoutHibikiMessageTool(locale, "account.invalidate.phoneticName", String.valueOf(getId()));
            setPhoneticName(locale, phoneticName);
        }

        return phoneticName;
    }

    @Override
	public String getDescription(Locale _locale) {
		return super.getDescription(_locale);
	}

	@Override
    public boolean verifyPassword(String password) {
		// No password ever verifies, so a placeholder account cannot sign in.
		return false;
	}

	@Override
    public AccountList getSubordinateAccountList(int depth) throws Exception {
		// Each call returns a new empty list, so callers may modify the result freely.
		return new AccountList();
	}

	@Override
    public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
		return new AccountList();
	}

	@Override
    public AccountList getSubordinateUserAccountList(int depth) throws Exception {
		return new AccountList();
	}

	@Deprecated
	@Override
    public AccountList getAllSubordinateUserAccountList() throws Exception {
		return new AccountList();
	}

	@Override
    public AccountList getAssignedAccountList() throws Exception {
		return new AccountList();
	}

	@Override
    public AccountList getAssignedAccountListWithDisabledAccount() throws Exception {
		return new AccountList();
	}

	@Override
    public int getRootAccount() {
		return ROOT_ACCOUNT_ID;
	}

	@Override
    public boolean isSystemAdministrator() throws Exception {
		return false;
	}

	@Override
    public AccountList getMyAdministrators() throws Exception {
		AccountList myAdministrators = new AccountList();
		// The account counts as its own only administrator.
		myAdministrators.add(getId());
		return myAdministrators;
	}

	@Override
    public AccountList getAdministratableAccountList() throws Exception {
		AccountList administratableAccounts = new AccountList();
		// The account can administer only itself.
		administratableAccounts.add(getId());
		return administratableAccounts;
	}

	@Override
    public boolean hasSubordinateGroupAccount() throws Exception {
		return false;
	}

	@Override
	public AccountList getSuperordinateAccountList(int depth) throws Exception {
		return new AccountList();
	}

	@Override
    public AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception {
        return new AccountList();
    }

	protected InvalidateAccount() {
		super();
		return;
	}

	@Override
    public Set<Integer> getSuperordinateAccounts(int depth) throws Exception {
		return new HashSet<Integer>();
	}

	@Override
    public Set<Integer> getSubordinateAccounts(int depth) throws Exception {
		return new HashSet<Integer>();
	}

	@Override
    public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception {
		return new HashSet<Integer>();
	}

	@Override
    public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception {
		return new HashSet<Integer>();
	}

	@Override
    public boolean canSeeSubordinate(Account user) throws Exception {
	    return false;
	}

	@Override
    public boolean isInvisible() {
		return false;
	}

	@Override
    @Deprecated
    public void expireCachedbject() {
		// The deprecated misspelled name forwards to expireCachedObject with hierarchy expiry.
		expireCachedObject(true);
	}

    /**
     * Empty body, because nothing is cached beyond the per-locale names.
     */
    public synchronized void expireCachedObject(boolean expireHierarchy) {
    }

    @Override
    public void preloadCachedObject() {
    }

    @Override
    public Object getAttribute(String name) throws Exception {
        // Every attribute name yields an empty string rather than null.
        return "";
    }

    @Override
    public AccountList getSuperior(SuperiorType type){
        return new AccountList();
    }

    @Override
    public AccountList getSuperior(){
        return new AccountList();
    }

    @Override
    public AccountList getAssignedProject() throws Exception {
        return new AccountList();
    }

}
