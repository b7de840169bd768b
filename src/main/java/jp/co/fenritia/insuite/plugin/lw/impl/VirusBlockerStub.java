/*
 * No-op VirusBlocker that fills the plugin slot when no scanning product is present.
 */
package jp.co.fenritia.insuite.plugin.lw.impl;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.plugin.lw.VirusBlocker;
import jp.co.fenritia.insuite.plugin.lw.VirusBlockerTarget;
import jp.co.fenritia.insuite.plugin.lw.VirusException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * ウィルス対策API呼び出し.<br />
 * </p>
 *
 */
public class VirusBlockerStub implements VirusBlocker {

  private static Log log = LogFactory.getLog(VirusBlockerStub.class);

  /**
   * @param target チェック対象ファイル.
   * @param accessAccount ログイン・アカウント情報.
   * @throws VirusException
   */
  @Override
  public void checkFile(VirusBlockerTarget target, Account accessAccount) throws VirusException {

    // Never throws VirusException, so every file passes; the only effect is a trace line with the
    // temporary path, built only when trace logging is on.
    if (log.isTraceEnabled()) {
      log.trace("VirusBlockerStub#checkFile(" + target.getAbsoluteTemporaryFilename() + ")");
    }
  }
}
