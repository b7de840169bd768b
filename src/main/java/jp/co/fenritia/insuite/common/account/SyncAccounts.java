package jp.co.fenritia.insuite.common.account;

import java.sql.SQLException;

/**
 * アカウント同期のインターフェースです。
 *
 */
public interface SyncAccounts {

    /**
     * アカウント情報を同期します。
     *
     * @param updateMode アップデートモード
     * @return 同期結果
     * @throws SQLException 例外
     * @throws InterruptedException 例外
     */
    public boolean sync(boolean updateMode) throws SQLException, InterruptedException;
}
