/*
 * Unchecked exception, so methods that throw it need no throws clause.
 */
package jp.brisalor.cam.ipmsg;

/**
 * 受信パケットの形式が不正な場合の例外
 */
public class IllegalPacketException extends RuntimeException {
	public IllegalPacketException() {
		super();
	}

	/**
	 * Message is returned by getMessage.
	 */
	public IllegalPacketException(String message) {
		super(message);
	}
}
