package jp.co.fenritia.insuite.common.role;

/**
 * 予約されたロールの列挙
 */
public class ReservedRole {

	/**
	 * 特権ロール
	 */
	public static final int PRIVILEDGED_ROLE = 10;

	/**
	 * ERMの予約ロール
	 */
	public static final int ERM_ADMINISTRATOR = 77;

	/**
	 * PCMの予約ロール
	 */
	public static final int PCM_ADMINISTRATOR = 78;

	/**
	 * BRDの予約ロール
	 */
	public static final int BRD_ADMINISTRATOR = 79;

	/**
	 * SCPの予約ロール
	 */
	public static final int SCP_ADMINISTRATOR = 80;

	/**
	 * ワークフロー管理者ロールID
	 */
	public static final int WORKFLOW_ADMINISTRATOR = 301;

	/**
	 * ワークフロー定義者ロールID
	 */
	public static final int WORKFLOW_DEFINER = 302;

	/**
	 * ワークフロー代理人ロールID
	 */
	public static final int WORKFLOW_PROXY = 303;

	/**
	 * 電子回覧管理者ロールID
	 */
	public static final int SANCTION_ADMINISTRATOR = 401;

	/**
	 * 文書管理フック管理者ロールID
	 */
	public static final int DOCUMENT_CONTROL_HOOKPOINTS_ADMINISTRATOR = 501;
	
	/**
	 * マスタ管理者ロールID
	 */
	public static final int MASTER_ADMINISTRATOR = 601;
	
	/**
	 * ジョブスケジュール管理者ロールID
	 */
	public static final int JOB_SCHEDULE_ADMINISTRATOR = 701;
	
	/**
	 * AnyBinder管理者ロールID
	 */
	public static final int ANY_BINDER_ADMINISTRATOR = 801;
}
