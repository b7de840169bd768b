/*
 * Loads schedule entries from the isdb database, where each month's entries sit in their own table
 * named IS_SC_ plus the year and a two-digit month. Both loadSchedule methods open a
 * DatabaseSession, pass it to findFromIsdb for one or more table names, and close it in finally.
 * findFromIsdb borrows the session's connection and closes only its own statement and result set.
 * A query failure on a missing table becomes ERR_TABLE_NOT_FOUND, which the one-argument loader
 * uses to decide when to stop walking months.
 */
package jp.co.fenritia.insuite.schedule.insuite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.schedule.Schedule;
import jp.co.fenritia.insuite.schedule.ScheduleException;
import jp.co.fenritia.insuite.schedule.ScheduleFactory;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 従来のスケジュール2.0(IAS)用のファクトリークラスです。
 * 
 */
public class InsuiteScheduleFactory implements ScheduleFactory {

	private static Log log = LogFactory.getLog(ScheduleFactory.class);

	/**
	 * ISDBの指定テーブルからスケジュールを取得します。
	 * @param db データベースセッション
	 * @param tableName　ISDBテーブル名
	 * @param scheduleId　スケジュールID
	 * @return InsuiteSchedule
	 * @throws ScheduleException ScheduleExceptionにラップしています。
	 * ERR_TABLE_NOT_FOUNDの場合、テーブルがないということ。
	 */
	private Schedule findFromIsdb(DatabaseSession db, String tableName, long scheduleId) throws ScheduleException {
        if (log.isTraceEnabled()) {
            log.trace("#findFromIsdb('" + tableName + "')");
        }
        InsuiteSchedule schedule = null;

        //検索
        Connection conn = db.getConnection();
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
        	try {
	        	//スケジュールの存在をNUMで確認する
	            String sql = "SELECT MID,S_DATE,S_TIME,E_DATE,E_TIME,"
	            	+ "PLAN,TITLE,MEMO,C_DATE,BY_ID,R_ID FROM " + tableName + " WHERE NUM=?";
	            	// The table name is concatenated into the SQL because it cannot be a bind
	            	// parameter; only the schedule number is bound.
	            	st = conn.prepareStatement(sql);
	            	st.setLong(1, scheduleId);
	            try {
	            	// A failure while executing the query is reported as ERR_TABLE_NOT_FOUND
	            	// unless the table is known to exist.
	            	rset = st.executeQuery();
	            } catch (SQLException e) {
	            	// If the table exists, the original SQLException goes up and the outer catch
	            	// wraps it as ERR_RUNTIME_EXCEPTION. The ERR_TABLE_NOT_FOUND exception below
	            	// is not an SQLException, so it passes the outer catch unchanged.
	            	if (tableExists(conn, tableName)) {throw e;}
	            	//テーブルがないエラーであると思われる
	            	throw new InsuiteScheduleException(InsuiteScheduleException.ERR_TABLE_NOT_FOUND);
	            }

	            //スケジュールが１つでも有れば対象者を保存する
	            AccountList target = new AccountList();
	            // Each target account has its own row with the same NUM. The first row supplies
	            // the shared title, category, memo and period, and every row adds its MID to the
	            // target list.
	            while (rset.next()) {
	            	if (schedule == null) {
	            		schedule = new InsuiteSchedule();
	            		schedule.scheduleId = scheduleId;
	            		schedule.title = rset.getString("TITLE");
	            		if (schedule.title != null) {schedule.title = schedule.title.trim();}
	            		schedule.plan = rset.getString("PLAN");
	            		if (schedule.plan != null) {schedule.plan = schedule.plan.trim();}
	            		schedule.memo = rset.getString("MEMO");
	            		if (schedule.memo != null) {schedule.memo = schedule.memo.trim();}
	            		String sDate = rset.getString("S_DATE");
						String sTime = rset.getString("S_TIME");
						String eDate = rset.getString("E_DATE");
						String eTime = rset.getString("E_TIME");
						// Each end of the period is set only when both its date and time are
						// present; otherwise, or when parsing fails, it stays null.
						if (sDate != null && sTime != null) {
							schedule.fromDate = parseInsuiteDate(sDate, sTime, true);
						}
						if (eDate != null && eTime != null) {
							schedule.toDate = parseInsuiteDate(eDate, eTime, false);
						}
	            	}
	            	target.add(rset.getInt("MID"));
	            }
	            // With no matching row, null is returned, and the month search moves on to the
	            // next table.
	            if (schedule != null) {
	            	schedule.targetAccountList = target;
            	}
        	} finally {
        		if(rset != null){rset.close();}
        		if(st != null){st.close();}
        	}
        	return schedule;
        } catch(SQLException e) {
        	throw new InsuiteScheduleException(e, InsuiteScheduleException.ERR_RUNTIME_EXCEPTION);
        }
	}

	private static boolean tableExists(Connection conn, String tableName) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// The name is lowercased for databases that store identifiers in lower case, so the
		// metadata lookup still matches.
		String name = md.storesLowerCaseIdentifiers() ? tableName.toLowerCase(Locale.ENGLISH) : tableName;
		ResultSet rs = md.getTables(null, null, name, null);
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	// GoF - Factory Methodもどき
	@Override
	public Schedule loadSchedule(long scheduleId) throws ScheduleException {
		long beginTime = 0;
        if (log.isTraceEnabled()) {beginTime = new Date().getTime();}
        Schedule sc = null;
        //DBのスケジュールテーブルから捜す
        DatabaseSession db = null;
        try {
			db = Application.getHibikiApplication().getDatabaseSession("isdb");

			//現在年月から始まり、テーブルがなくなるまで先の月を探し、
			//次に現在年月から前の月をテーブルがなくなるまで探す
			Calendar cal = GregorianCalendar.getInstance();
			boolean forward = true;
			while(true){
				int year  = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				String tableName = "IS_SC_" + String.valueOf(year) + StringFormatter.zeroPadding(month, 2);
				try {
					sc = findFromIsdb(db, tableName, scheduleId);
					if (sc != null) {break;}
				} catch (InsuiteScheduleException e) {
					if (e.getErrorCode() == InsuiteScheduleException.ERR_TABLE_NOT_FOUND) {
						if (forward == false) {
							break;//前もない場合
						} else {
							//戻って探索
							cal = GregorianCalendar.getInstance();
							forward = false;
						}
					} else {
						// Other errors stop the search and reach the caller.
						throw e;
					}
				}
				if (forward) {
					cal.add(Calendar.MONTH, 1);
				} else {
					cal.add(Calendar.MONTH, -1);
				}
			}
        } finally {
        	if(db != null){db.close();}
        	if (log.isTraceEnabled()) {
                log.trace("#loadSchedule() takes " + (System.currentTimeMillis() - beginTime)
                    + "[ms]");
            }
        }
		return sc;
	}

	@Override
	public Schedule loadSchedule(long scheduleId, String ym) throws ScheduleException {
		//テーブル名に埋め込むため、YYYYMM形式以外は受け付けない
		if (ym == null || !ym.matches("\\d{6}")) {
			// Null or anything other than exactly six digits is rejected before any database
			// access. ERR_TABLE_NOT_FOUND from findFromIsdb is not caught here.
			throw new InsuiteScheduleException(ScheduleException.ERR_INVALID_ARGUMENT);
		}
		long beginTime = 0;
        if (log.isTraceEnabled()) {beginTime = new Date().getTime();}
        Schedule sc = null;
        //DBのスケジュールテーブルから捜す
        DatabaseSession db = null;
        try {
			db = Application.getHibikiApplication().getDatabaseSession("isdb");
			//YYYYMMから捜す
			String tableName = "IS_SC_" + ym;
			sc = findFromIsdb(db, tableName, scheduleId);
        } finally {
        	if(db != null){db.close();}
        	if (log.isTraceEnabled()) {
                log.trace("#loadSchedule() takes " + (System.currentTimeMillis() - beginTime)
                    + "[ms]");
            }
        }
		return sc;
	}

	/**
	 * DBのスケジュール日付文字列をDateに変換します。
	 * @param date "2008/12/13"のような文字列
	 * @param time "HH:MM"のような文字列
	 * @param isFrom FromかToか
	 * @return 変換した日時。変換できない場合はnull
	 */
	private static java.util.Date parseInsuiteDate(String date, String time, boolean isFrom) {
		try {
			String trimmedDate = date.trim();
			String trimmedTime = time.trim();
			// Fixed positions are read from the trimmed text: characters 0-3 give the year, 5-6
			// the month and 8-9 the day. The time uses 0-1 for the hour and 3-4 for the minute.
			int year = Integer.parseInt(trimmedDate.substring(0,4));
			//java.util.Calendarは 0から始まるので1引く
			int month = Integer.parseInt(trimmedDate.substring(5,7));
			int day = Integer.parseInt(trimmedDate.substring(8,10));

			// Every field from year down to millisecond is overwritten next, so only the zone
			// carries over from the calendar's current instant.
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("JST"));

			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			//"--:--"は終日予定
			if (trimmedTime.equals("--:--")) {
				// An all-day entry starts at midnight of its own day and ends at midnight of the
				// next day, so a one-day entry spans 24 hours instead of having equal start and
				// end.
				if (isFrom == false) {
					cal.add(Calendar.DAY_OF_MONTH,1);
				}
			} else {
				int hour = Integer.parseInt(trimmedTime.substring(0,2));
				int min = Integer.parseInt(trimmedTime.substring(3,5));
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, min);
			}

			return cal.getTime();
		} catch (Exception e) {
			// A string that is too short or not numeric is logged and yields null, so one bad row
			// does not fail the load.
			log.error(e.getMessage(),e);
			return null;
		}
	}

}
