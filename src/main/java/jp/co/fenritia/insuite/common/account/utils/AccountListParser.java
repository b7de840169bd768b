/*
 * Shared parser whose member lookup hands the whole id-list string to the AccountList constructor;
 * the private constructor keeps this single instance.
 */
package jp.co.fenritia.insuite.common.account.utils;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;

public class AccountListParser extends GroupExpressionParser.AbstractGroupExpressionParser{
	public static final AccountListParser singleton = new AccountListParser();

	private AccountListParser(){
	}
	
	@Override
	public AccountList getMembers(String accountIdList) {
		return new AccountList(accountIdList);
	}
}
