/*
 * Declares no constructors, so it is created only without a message or cause.
 */
package jp.co.fenritia.insuite.common.exception;

/**
 * エラーログを出力しないException <br>
 * 
 */
public class IgnoreableException extends Exception {

	private static final long serialVersionUID = -75887860704051851L;
	
	
}
