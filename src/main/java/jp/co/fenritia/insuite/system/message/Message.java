package jp.co.fenritia.insuite.system.message;

import java.io.Serializable;

/**
 * メッセージインターフェース
 * 
 */
public interface Message extends Serializable {

	/**
	 * 通知方式を取得
	 */
	public String getType();

}
