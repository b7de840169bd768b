package jp.co.fenritia.insuite.system.utils;

/**
 * ログユーティリティクラス
 *
 */
public class LoggingUtil {
	
	/**
	 * 処理時間のログメッセージ作成
	 * 
	 * @param method 言いたい名前
	 * @param beginTime 初時間(System.currentTimeMillis())
	 * @return #(method名)() took (初時間からの経過時間)
	 */
	public static String generateTimeKeeperMessage(final String method, final long beginTime) {
		StringBuilder buf = new StringBuilder();
		buf.append("#");
		buf.append(method);
		buf.append("() took ");
		buf.append(System.currentTimeMillis() - beginTime);
		buf.append("");
		return buf.toString();
	}
}
