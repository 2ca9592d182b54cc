/*
 * Single-instance guard built on an OS file lock on start.lock in the work directory, held by one
 * static instance. lock opens the file and calls tryLock. hasLock reports whether a lock was
 * obtained, and release unlocks the file and closes the stream. In Windows service mode, lock and
 * release return at once.
 */
package jp.brisalor.cam;

import app.common.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.util.RuntimeUtil;

public class StartLock {
    private static StartLock startLock = new StartLock();
    private FileOutputStream fileOut;
    private FileLock lock;

    public static StartLock getInstance() {
        return startLock;
    }

    public void lock() {
        if (RuntimeUtil.isWinServiceMode()) {
            return;
        }
        try {
            // tryLock returns null when another process holds the lock, leaving hasLock false.
            // Exceptions are only logged at debug level.
            fileOut = new FileOutputStream(Main.getInstance().getWorkPath() + File.separator + "start.lock");
            FileChannel ch = fileOut.getChannel();
            lock = ch.tryLock();
        }
        catch (Exception e) {
            AppLogger.debug(this, e.toString());
        }
    }

    public boolean hasLock() {
        return lock != null;
    }

    public void release() {
        if (RuntimeUtil.isWinServiceMode()) {
            return;
        }
        // Each resource is released in its own try, so a failed unlock still lets the stream be
        // closed.
        if (lock != null) {
            try {
                lock.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileOut != null) {
            try {
                fileOut.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
