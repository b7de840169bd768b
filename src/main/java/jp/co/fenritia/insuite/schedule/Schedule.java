package jp.co.fenritia.insuite.schedule;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * スケジュールオブジェクトを表すインターフェイスです。
 * 
 */
public interface Schedule {
    
    /**
     * スケジュールIDを返します。
     * @return スケジュールID
     */
    long getScheduleId();

    /**
     * スケジュール期間（開始日）を返します。
     * @return 開始日
     */
    Date getFromDate();

    /**
     * スケジュール期間（開始日）を設定します。
     * @param fromDate 開始日
     */
    void setFromDate(Date fromDate);

    /**
     * スケジュール期間（終了日）を返します。
     * @return 終了日
     */
    Date getToDate();

    /**
     * スケジュール期間（終了日）を設定します。
     * @param toDate 終了日
     */
    void setToDate(Date toDate);

    /**
     * 件名を返します。
     * @return 件名
     */
    String getTitle();

    /**
     * 件名を設定します。
     * 文字列の長さによっては、実装側でTruncateされたり{@link ScheduleException}を発生させる場合があります。
     * @param title 件名
     * @throws ScheduleException Truncateカラムにない場合。
     */
    void setTitle(String title) throws ScheduleException;

    /**
     * 区分を返します。
     * @return 区分
     */
    String getCategory();

    /**
     * 区分を設定します。
     * 文字列の長さによっては、実装側でTruncateされたり{@link ScheduleException}を発生させる場合があります。
     * @param category 区分
     * @throws ScheduleException Truncateカラムにない場合。
     */
    void setCategory(String category) throws ScheduleException;

    /**
     * Returns the description text; implementations override it under this exact name.
     */
    String getDescrption();

    void setDescription(String description);

    AccountList getTargetAccountList();

    /**
     * Unlike the viewer setter, this setter declares ScheduleException, so an implementation may
     * refuse the target list.
     */
    void setTargetAccountList(AccountList target) throws ScheduleException;

    /**
     * Whether viewing is limited to the viewer account list; used only when an entry is created.
     */
    boolean isRestrictView();

    void setRestrictView(boolean restrictView);

    AccountList getViewerAccountList();

    void setViewerAccountList(AccountList viewer);

}
