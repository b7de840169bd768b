package jp.co.fenritia.insuite.schedule;

/**
 * スケジュールオブジェクトのインスタンスを取得するファクトリーを表します。
 * 
 */
public interface ScheduleFactory {

    /**
     * <p>
     * 指定したスケジュールIDから{@link Schedule}を取り出します。
     * </p>
     * 
     * <p>
     * 該当するスケジュール情報の保存先がない場合はnullをreturnすること、
     * その他の予期しない例外が発生した場合は{@link ScheduleException}を再スローすることが求められます。
     * </p>
     * 
     * @param scheduleId
     *                スケジュールID
     * @return スケジュール
     * @throws ScheduleException
     *                 なんらかの例外が発生した場合
     */
    Schedule loadSchedule(long scheduleId) throws ScheduleException;

    /**
     * <p>
     * 指定したスケジュールIDから{@link Schedule}を取り出します。
     * </p>
     * 
     * <p>
     * 実装に依存しない形でYYYYMM指定でスケジュールをロードするメソッドです。
     * </p>
     * 
     * <p>
     * 該当するスケジュール情報の保存先がない場合はnullをreturnすること、
     * その他の予期しない例外が発生した場合は{@link ScheduleException}を再スローすることが求められます。
     * </p>
     * 
     * @param scheduleId
     *                スケジュールID
     * @param ym
     *                YYYYMM形式の6文字
     * @return スケジュール
     * @throws ScheduleException
     *                 {@link #loadSchedule(long)}を参照
     */
    Schedule loadSchedule(long scheduleId, String ym) throws ScheduleException;
}
