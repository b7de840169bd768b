package jp.co.fenritia.insuite.system.message;

/**
 * 送信可能を表すメッセージインターフェース
 * 
 */
public interface SendableMessage extends Message {
}
