/*
 * Unchecked exception that always takes a message and hands it to AppLevelException.
 */
package app.base;

/**
 * 利用者の操作に起因する例外（UncaughtHandler がダイアログで通知する）.
 */
public class UserOperationException extends AppLevelException {

    public UserOperationException(String msg) {
        super(msg);
    }
}
