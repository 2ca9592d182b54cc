/*
 * Implements DownloadListener by logging only at CONFIG level: the attachment's name for progress,
 * finish and abort events, and the text for onMessege; byte counts, local paths and abort reasons
 * are not logged.
 */
package jp.brisalor.cam.ui.swing;

import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ui.DownloadListener;

/**
 * DownloadListenerのシンプルな実装
 */
public class DownloadSimpler implements DownloadListener {

    /**
     * Per-class logger; each callback writes to it only when CONFIG is enabled.
     */
    private static final Logger logger = Logger.getLogger(DownloadSimpler.class.getName());

    /**
     * @see jp.brisalor.cam.ui.DownloadListener#onProgress(jp.brisalor.cam.ipmsg.AttachedFile,
     *      long, long)
     */
    @Override
    public void onProgress(AttachedFile attachment, long all, long done) {
        // The level check skips the attachment's getName call entirely when CONFIG logging is off.
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(attachment.getName());
        }
    }

    /**
     * @see jp.brisalor.cam.ui.DownloadListener#onFinished(jp.brisalor.cam.ipmsg.AttachedFile,
     *      java.lang.String)
     */
    @Override
    public void onFinished(AttachedFile attachment, String localPath) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(attachment.getName());
        }
    }

    /**
     * @see jp.brisalor.cam.ui.DownloadListener#onAbort(jp.brisalor.cam.ipmsg.AttachedFile,
     *      java.lang.String)
     */
    @Override
    public void onAbort(AttachedFile attachment, String reason) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(attachment.getName());
        }
    }

    /**
     * @see jp.brisalor.cam.ui.DownloadListener#onMessege(java.lang.String)
     */
    @Override
    public void onMessege(String msg) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config(msg);
        }
    }

}
