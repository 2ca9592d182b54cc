/*
 * Unchecked exception with an optional message; the no-argument form leaves the message null.
 */
package app.base;

/**
 * 業務レベルの例外（利用者へメッセージを表示する）.
 */
public class AppLevelException extends RuntimeException {

    public AppLevelException() {
    }

    public AppLevelException(String msg) {
        super(msg);
    }
}
