package jp.co.fenritia.insuite.common.role;

/**
 * 各モジュールで予約される権限
 */
public class ReservedAuthority {

	/**
	 * ERM管理者権限
	 */
	public static final int ERM_ADMINISTRATOR = 77;

	/**
	 * システム全体の情報が見える権限(パーソナルマネージャ)
	 */
	public static final int PCM_SUPER_VISIBLE = 10;

	/**
	 * ロールが編集できる権限
	 */
	public static final int PCM_ROLE_EDITABLE = 31;

	/**
	 * ロール分類が編集できる権限
	 */
	public static final int PCM_CATEGORY_EDITABLE = 32;

	/**
	 * ロールテンプレートが編集できる権限
	 */
	public static final int PCM_TEMPLATE_EDITABLE = 33;

	/**
	 * 管理者権限
	 */
	public static final int BRD_ADMINISTRATOR = 101;

	/**
	 * フォームデザイナー権限
	 */
	public static final int BRD_FORM_DESIGNER = 103;

	/**
	 * 公文書管理者権限
	 */
	public static final int BRD_DOCUMENT_MANAGER = 104;

	/**
	 * 公文書参照者権限
	 */
	public static final int BRD_DOCUMENT_READER = 105;

	/**
	 * 公文書生成者権限
	 */
	public static final int BRD_DOCUMENT_CREATOR = 108;

	/**
	 * 管理者権限(スケジュールマネージャ)
	 */
	public static final int SCP_ADMINISTRATOR = 201;

	/**
	 * ワークフロー管理者権限
	 */
	public static final int WORKFLOW_ADMINISTRATOR = 301;

	/**
	 * ワークフロー定義者権限
	 */
	public static final int WORKFLOW_DEFINER = 302;

	/**
	 * ワークフロー代理人権限
	 */
	public static final int WORKFLOW_PROXY = 303;

	/**
	 * 電子回覧管理者権限
	 */
	public static final int SANCTION_ADMINISTRATOR = 401;

	/**
	 * 文書管理フック管理者権限
	 */
	public static final int DOCUMENT_CONTROL_HOOKPOINTS_ADMINISTRATOR = 501;

	/**
	 * マスタ管理者権限
	 */
	public static final int MASTER_ADMINISTRATOR = 601;

	/**
	 * ジョブスケジュール管理者権限
	 */
	public static final int JOB_SCHEDULE_ADMIN = 701;
}
