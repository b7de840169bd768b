/*
 * Read-only variant of AccountHistory: it runs the parent's initialization once and then turns
 * history registration off.
 */
package jp.co.fenritia.hibiki.insuite.history;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AccountManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>アカウント履歴の参照専用クラスです。</p>
 * <p>初期化時に履歴登録を無効にします。</p>
 */
public class AccountHistoryReader extends AccountHistory{

	private static Log log = LogFactory.getLog(AccountHistoryReader.class);
	
	/**
	 * <p>未初期化の場合のみ初期化し、履歴登録を無効にします。</p>
	 */
	@Override
	public void init(AccountManager am, ServletContext ctx)
	{
		// Does nothing when activated is already true, so repeated init calls neither reinitialize
		// nor log again.
		if (!activated)
		{
			super.init(am,ctx);
			// 履歴登録を行わない
			registHistory = false;
			if(log.isInfoEnabled()){
				log.info("AccountHistoryReader loaded!");
			}
		}
	}
	
}
