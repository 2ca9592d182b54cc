/*
 * Adapts execue() to Runnable, sending any Throwable it raises, errors included, to
 * ErrorHandler.dispose.
 */
package app.util;

import app.common.ErrorHandler;

/**
 * 後で実行する処理。execue() の例外は ErrorHandler へ渡す.
 */
public abstract class RunLaterExec implements Runnable {

    public abstract void execue() throws Throwable;

    public void run() {
        try {
            execue();
        } catch (Throwable e) {
            ErrorHandler.dispose(e);
        }
    }
}
