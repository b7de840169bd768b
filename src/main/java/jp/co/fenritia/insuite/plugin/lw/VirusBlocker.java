package jp.co.fenritia.insuite.plugin.lw;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * <p>
 * ウィルスチェックプラグインのインターフェース.
 * </p>
 *
 */
public interface VirusBlocker {

  /**
   * 添付されたファイルをチェックスキャンする.<br />
   * @param target チェック対象.
   * @param accessAccount ログイン・アカウント情報.
   * @throws VirusException
   */
  void checkFile(VirusBlockerTarget target, Account accessAccount) throws VirusException;
}
