/*
 * Orders accounts for display through a fixed chain of tie-breakers: null accounts last, then the
 * root organisation first, then status with disabled accounts last, then type rank, sort order,
 * phonetic name, name and internal ID. compare first calls from, which stores the pair in the two
 * fields and settles identical or null arguments. Each compare* step then reads those fields, so
 * it only gives a meaningful answer after from has set the pair.
 */
package jp.co.fenritia.insuite.common.account;

import com.google.common.collect.FluentIterable;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウントの順番比較のクラスです。
 *
 */
public class AccountComparator implements Comparator<Account> {

    /**
     * Logger for this class
     */
	private static final Log log = LogFactory.getLog(AccountComparator.class);

	/**
	 * 比較アカウント1
	 */
	private Account account1;

	/**
	 * 比較アカウント2
	 */
	private Account account2;

	/**
	 * アカウント整列用コレータ
	 */
	private final Collator coll = Collator.getInstance(Locale.US);

	/**
	 * タイプ順序付け用のカウンタ
	 */
	private static int nextTypeOrder = 0;

	/**
	 * アカウントタイプから整列順位へのマップ
	 */
	private static final Map<Integer, Integer> TYPE_ORDER = FluentIterable.of(
			Account.TYPE_GROUP,
			Account.TYPE_PROJECT,
			Account.TYPE_GRADE,
			Account.TYPE_USER,
			Account.TYPE_INVALIDATE,
			Account.TYPE_ADMIN,
			Account.TYPE_ABSTRACT
			).toMap(
					type -> ++nextTypeOrder);

	/**
	 * 比較するアカウントを指定して初期化します。
	 *
	 * @param account1 比較アカウント1
	 * @param account2 比較アカウント2
	 * @return 既存結果
	 */
	public Integer from(Account account1, Account account2) {
		this.account1 = account1;
		this.account2 = account2;
        Integer result;
		// The same reference, including two nulls, counts as equal; otherwise a null argument
		// sorts after any account, and a null result tells compare that the detailed steps must
		// decide.
		if (account1 == account2) {
			result = 0;
		} else if (account1 == null) {
			result = 1;
		} else if (account2 == null) {
			result = -1;
		} else {
			result = null;
		}
        return result;
	}

	/**
	 * ルートアカウントかどうかを比較します。
	 *
	 * @return 比較結果
	 */
	public int compareRoot() {
		boolean a1root = false;
		boolean a2root = false;
		try {
			// Both accounts are checked against the root ID obtained from the first one; if that
			// lookup throws, both flags stay false and this step reports a tie so the next step
			// decides.
			int root = account1.getRootAccount();
			a1root = account1.getId() == root;
			a2root = account2.getId() == root;
		} catch (Exception e) {
			log.warn("Fail to get root account.", e);
		}
		if (a1root == a2root) {
			return 0;
		} else {
            int result;
			if (a1root) {
				result = -1;
			} else {
				result = 1;
			}
            return result;
		}
	}

	/**
	 * ステータスを比較します。
	 *
	 * @return 比較結果
	 */
	public int compareStatus() {
		int status1 = account1.getStatus();
		int status2 = account2.getStatus();
		if (status1 == status2) {
			return 0;
		} else {
            int result;
			// A disabled account goes after any other status; other pairs order by the raw
			// difference, e.g. active 0 against superuser 5 gives -5.
			if (status1 == Account.STATUS_DISABLED) {
				result = 1;
			} else if (status2 == Account.STATUS_DISABLED) {
				result = -1;
			} else {
				result = status1 - status2;
			}
            return result;
		}
	}

	/**
	 * アカウントタイプを比較します。
	 *
	 * @return 比較結果
	 */
	public int compareType() {
		int type1 = account1.getType();
		int type2 = account2.getType();
		if (type1 == type2) {
			return 0;
		} else {
			// TYPE_ORDER numbers the types in its listed order starting at 1 (group 1, project 2,
			// grade 3, user 4, invalid 5, admin 6, abstract 7), so a group against a user gives 1
			// - 4 = -3 and the group sorts first.
			return TYPE_ORDER.get(type1) - TYPE_ORDER.get(type2);
		}
	}

	/**
	 * ソート順位比較します。
	 *
	 * @return 比較結果
	 */
	public int compareSortOrder() {
		int sortOrder1 = account1.getSortOrder();
		int sortOrder2 = account2.getSortOrder();
		return sortOrder1 - sortOrder2;
	}

	/**
	 * 読み仮名を比較します。
	 *
	 * @return 比較結果
	 */
	public int comparePhoneticName() {
		String text1 = account1.getPhoneticName();
		String text2 = account2.getPhoneticName();
		// defaultString turns a missing reading into an empty string, so such an account sorts
		// before those that have one under the US-locale collator.
		return coll.compare(StringUtils.defaultString(text1), StringUtils.defaultString(text2));
	}

	/**
	 * アカウント名を比較します。
	 *
	 * @return 比較結果
	 */
	public int compareName() {
		String text1 = account1.getName();
		String text2 = account2.getName();
		return coll.compare(StringUtils.defaultString(text1), StringUtils.defaultString(text2));
	}

	/**
	 * アカウントIDを比較します。
	 *
	 * @return 比較結果
	 */
	public int compareId() {
		return account1.getId() - account2.getId();
	}

	/**
	 * 比較アカウント1を取得します。
	 *
	 * @return 比較アカウント1
	 */
	public Account getAccount1() {
		return account1;
	}

	/**
	 * 比較アカウント2を取得します。
	 *
	 * @return 比較アカウント2
	 */
	public Account getAccount2() {
		return account2;
	}

	@Override
	public int compare(Account o1, Account o2) {
		Integer decidedResult = from(o1, o2);
		if (decidedResult != null) {
			return decidedResult.intValue();
		}
		int result;
		// Each step runs only while all earlier ones tie, so earlier criteria dominate; the final
		// ID difference leaves only accounts with equal IDs tied.
		result = compareRoot();
		if (result != 0) {
			return result;
		}
		result = compareStatus();
		if (result != 0) {
			return result;
		}
		result = compareType();
		if (result != 0) {
			return result;
		}
		result = compareSortOrder();
		if (result != 0) {
			return result;
		}
		result = comparePhoneticName();
		if (result != 0) {
			return result;
		}
		result = compareName();
		if (result != 0) {
			return result;
		}
		result = compareId();
		if (result != 0) {
			return result;
		}
		return 0;
	}
}
