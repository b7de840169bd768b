/*
 * Holds one read-only schedule entry loaded from the IAS schedule tables. InsuiteScheduleFactory,
 * in the same package, fills each instance by writing the protected fields directly, and the
 * getters return what that load put in. The setters for title, category, description and target
 * accounts only write an error log line. They leave the fields unchanged and throw nothing. The
 * date setters do store their argument, and the view-restriction members report that no
 * restriction exists.
 */
package jp.co.fenritia.insuite.schedule.insuite;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.schedule.Schedule;
import jp.co.fenritia.insuite.schedule.ScheduleException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 従来のスケジュール2.0(IAS)用の{@link Schedule}実装クラスです。
 * 
 */
public class InsuiteSchedule implements Schedule {

    /**
     * ロガー
     */
    private static Log log = LogFactory.getLog(InsuiteSchedule.class);

    /**
     * スケジュールID
     */
    protected long scheduleId = 0;

    /**
     * 件名
     */
    protected String title = null;

    /**
     * 区分
     */
    protected String plan = null;

    /**
     * 詳細
     */
    protected String memo = null;

    /**
     * 対象者
     */
    protected AccountList targetAccountList = null;

    /**
     * 開始時刻
     */
    protected Date fromDate = null;

    /**
     * 終了時刻
     */
    protected Date toDate = null;

    /**
     * スケジュールIDを返します。
     * 
     * @return スケジュールID
     */
    @Override
    public long getScheduleId() {
        return scheduleId;
    }

    /**
     * 開始日付を返します。
     * 
     * @return 開始日付
     */
    @Override
    public Date getFromDate() {
        return fromDate;
    }

    /**
     * 開始日付を設定します。
     * 
     * @param fromDate
     *                開始日付
     */
    @Override
    public void setFromDate(Date fromDate) {
        // Unlike the text setters below, this one stores the value, replacing the period read from
        // the table.
        this.fromDate = fromDate;
    }

    /**
     * 終了日付を返します。
     * 
     * @return 終了日付
     */
    @Override
    public Date getToDate() {
        return toDate;
    }

    /**
     * 終了日付を設定します。
     * 
     * @param toDate
     *                終了日付
     */
    @Override
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * タイトル（件名）
     * 
     * @return タイトル（件名）
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * タイトル（件名）を設定します。<br />
     * TODO:スケジュールは読み取り専用につき未対応です。
     * 
     * @param title
     *                タイトル（件名）
     * @throws ScheduleException
     */
    @Override
    public void setTitle(String title) throws ScheduleException {
        // Only logs; title keeps the trimmed TITLE value from the load, and no ScheduleException
        // is raised despite the signature.
        InsuiteSchedule.log.error(
                "InsuiteSchedule is not support #setTitle(String).");
    }

    /**
     * カテゴリ
     * 
     * @return カテゴリ
     */
    @Override
    public String getCategory() {
        // The category is kept in the field plan, filled from the PLAN column with surrounding
        // blanks trimmed. It is null when that column is null.
        return plan;
    }

    /**
     * カテゴリを設定します。<br />
     * TODO:スケジュールは読み取り専用につき未対応です。
     * 
     * @param category
     *                カテゴリ
     * @throws ScheduleException
     */
    @Override
    public void setCategory(String category) throws ScheduleException {
        InsuiteSchedule.log.error(
                "InsuiteSchedule is not support #setCategory(String).");
    }

    /**
     * 詳細（Description）
     * 
     * @return 詳細（Description）
     */
    @Override
    public String getDescrption() {
        // The description comes from the MEMO column, trimmed, and may be null.
        return memo;
    }

    /**
     * 詳細（Description）を設定します。<br />
     * TODO:スケジュールは読み取り専用につき未対応です。
     * 
     * @param description
     *                詳細（Description）
     */
    @Override
    public void setDescription(String description) {
        InsuiteSchedule.log.error(
                "InsuiteSchedule is not support #setDescription(String).");
    }

    /**
     * 対象者
     * 
     * @return 対象者
     */
    @Override
    public AccountList getTargetAccountList() {
        // Built from the MID column of every row matched for the schedule number. The factory
        // assigns it whenever it returns a schedule.
        return targetAccountList;
    }

    /**
     * 対象者を変更します。<br />
     * TODO:スケジュールは読み取り専用につき未対応です。
     * 
     * @param target
     *                対象者
     * @throws ScheduleException
     */
    @Override
    public void setTargetAccountList(AccountList target)
            throws ScheduleException {
        // Only logs, like setTitle; the target list from the load is kept.
        InsuiteSchedule.log.error(
            "InsuiteSchedule is not support #setTargetAccountList(AccountList).");
    }

    /**
     * 参照制限するかどうかを返します。エントリ作成時のみ。
     * 
     * @return 参照制限する場合はtrue
     */
    @Override
    public boolean isRestrictView() {
        // IASでは制限できない
        return false;
    }

    /**
     * 参照制限するかどうか
     * 
     * @param t
     *                参照制限するか
     */
    @Override
    public void setRestrictView(boolean t) {
        // IASでは制限できない
    }

    /**
     * 参照権限を持つユーザー一覧。エントリ作成時のみ。
     * 
     * @return ユーザー一覧
     */
    @Override
    public AccountList getViewerAccountList() {
        // IASでは制限できない
        return null;
    }

    /**
     * 参照権限を持つユーザーを設定します。エントリ作成時のみ。
     * 
     * @param list
     *                ユーザー一覧
     */
    @Override
    public void setViewerAccountList(AccountList list) {
        // IASでは制限できない
    }

    /**
     * Not part of Schedule; both arguments are ignored and nothing changes.
     */
    public void setWriteReportFlag(boolean w, Account updAccount) {
        // IASでは未対応
    }

    /**
     * Produces a short label. With plan "会議" and title "定例" the result is [会議] '定例'. When plan is
     * null, the bracket part is left out.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (plan != null) {
            buf.append("[");
            buf.append(plan);
            buf.append("] ");
        }
        buf.append("'");
        // StringBuilder appends a null title as the text null, giving 'null'.
        buf.append(title);
        buf.append("'");
        return buf.toString();
    }
}
