/*
 * Sizes and places the main window in one of two modes, compact or default, each with its own
 * saved size and position, all held in one WindowLocation loaded when the class is first used.
 * Move and resize events from the adapter call save(), which copies the current size and on-screen
 * position into the active mode's slots and starts a delayed thread that writes the whole object
 * to XML. saveDivLocation records split-pane divider positions in the same object and then calls
 * save(). A position of (0,0) means nothing is saved, so the window is centred, or in compact mode
 * placed at the bottom-right of its screen.
 */
package jp.brisalor.cam.ui.swing;

import app.util.Debug;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * ウィンドウの座標を保存する
 * 
 */
public class SaveWindow {
    private static final Logger    logger          = Logger.getLogger(SaveWindow.class.getName());

    private static Main            main            = Main.getInstance();

    /**
     * This is the only instance: save() changes it in place and SaveThread stores it, and both
     * hold its monitor while doing so.
     */
    private static WindowLocation  location        = (WindowLocation)XMLPersistence.load(WindowLocation.class, true);

    /**
     * True while a SaveThread is pending. It is volatile so that the save thread sees the value
     * set on the event thread, and the event thread sees the save thread clear it.
     */
    static volatile boolean        write           = false;

    /**
     * ウィンドウサイズを情報をXMLで保存します。
     */
    public static void saveWindowLocation() {
        XMLPersistence.store(location);
    }

    /**
     * ウィンドウの位置を初期化します。
     */
    public static void initializeLocationWindow() {
        Dimension dim = null;
        Point pos = null;
        if (location.isCompact()) {
            dim = location.getCompactDim();
            pos = location.getCompactPos();
        } else {
            dim = location.getDefaultDim();
            pos = location.getDefaultPos();
        }

        setSize(dim);

        // (0,0) counts as no saved position, so a window really saved at the screen origin is
        // centred as well.
        if (pos.x == 0 && pos.y == 0) {
            main.setLocationRelativeTo(null);
        } else {
            main.setLocation(pos.x, pos.y);
        }
    }

    /**
     * ウィンドウをデフォルトサイズにする
     */
    public static void defaultWindow() {
        setSize(location.getDefaultDim());
        // Puts the toolbar back at index 0, undoing the removal done in compact().
        main.getToolBarPanel().add(main.getJToolBar(), 0);
        main.inputPanel.setButtonText();
        Point pos = location.getDefaultPos();
        if (pos.x == 0 && pos.y == 0) main.setLocationRelativeTo(null);
        else main.setLocation(pos.x, pos.y);
    }

    /**
     * コンパクトサイズにする
     */
    public static void compactWindow() {
        setSize(location.getCompactDim());
        // The size is set first because compact() uses main.getSize() to work out its fallback
        // position.
        compact();
    }

    /**
     * コンパクトモードにする。サイズ変更不要
     */
    public static void compact() {
        main.getToolBarPanel().remove(main.getJToolBar());
        main.getInputPanel().getFontStyleToolBar().setVisible(false);
        main.getInputPanel().compactButtonText();
        Point pos = location.getCompactPos();
        if (pos.x == 0 && pos.y == 0) {
            Rectangle sc = main.getGraphicsConfiguration().getBounds();
            // Puts the right edge flush with the screen and the bottom 75 px above it. For
            // example, on a 1920x1080 screen at the origin with a 400x300 window, x = 1520 and y =
            // 1080 - 300 - 75 = 705.
            int x = sc.x + sc.width - main.getSize().width;
            int y = sc.y + sc.height - main.getSize().height - 75;
            main.setLocation(x, y);
        } else main.setLocation(pos);

    }

    /**
     * ウィンドウサイズを変更する
     * @param dim サイズ
     */
    private static void setSize(Dimension dim) {
        // A 0x0 size counts as unsaved and is replaced by the default size.
        if (dim.width == 0 && dim.height == 0) dim = location.getDefaultDim();
        main.setSize(dim);
        // Java1.5対応
        if (RuntimeUtils.isJava15Above()) main.setPreferredSize(dim);
    }

    /**
     * Taken once from the window's screen when the class loads, so later screen changes don't
     * update these limits.
     */
    static Rectangle sc          = SaveWindow.main.getGraphicsConfiguration().getBounds();
    /**
     * On a 1920-wide screen the limit is 1620, so a window whose left edge is beyond 1620 is not
     * recorded.
     */
    static int       graphicsMaxX = sc.width - 300;
    static int       graphicsMaxY = sc.height - 300;

    static void save() {
        // Return early because getLocationOnScreen throws IllegalComponentStateException when the
        // window is not showing.
        if (!main.isShowing()) return;
        Point p = main.getLocationOnScreen();
        // Positions left of or above the screen origin are not recorded.
        if (p.x < 0 || p.y < 0) {
            return;
        }
        if (graphicsMaxY < p.getY() || graphicsMaxX < p.getX()) {
            return;
        }

        // Locked together with SaveThread's store, so a write never sees a size and position that
        // are only half updated.
        synchronized (location) {
            if (location.isCompact()) {
                location.getCompactDim().setSize(main.getSize());
                location.getCompactPos().setLocation(p);
            } else {
                location.getDefaultDim().setSize(main.getSize());
                location.getDefaultPos().setLocation(p);
            }
        }

        // At most one pending SaveThread is started per burst of events. The thread clears the
        // flag before it stores.
        if (!write) {
            write = true;
            SaveThread saveThread = new SaveThread();
            saveThread.start();
        }
    }

    private static class SaveThread extends Thread {
        public void run() {
            try {
                // The 3 s wait turns a burst of move or resize events into one write. An
                // interruption is ignored, and the store then happens at once.
                sleep(3000);
            } catch (InterruptedException e) {
            }
            // Cleared before storing, so a save() that arrives during the store starts a new
            // thread instead of being lost. Values changed during the sleep are picked up by this
            // store.
            write = false;
            synchronized (location) {
                XMLPersistence.store(location);
            }
            if (logger.isLoggable(Level.FINE)) Debug.outputProperty(location);
        }
    }

    public static WindowLocation getLocation() {
        return location;
    }

    /**
     * 左右ペインのdividerLocationを保持します。
     */
    static void saveDivLocation() {
        if (!ApplicationConfig.getInstance().isSaveDividerLocation()) return;
        // ブラウザ・カレンダー・文書共有の表示中は保存しない
        if (UIUtils.selectedBrowserPanel() ||
            UIUtils.selectedCalendarPane() ||
            UIUtils.selectedDocSharePane()) return;

        // 入力中は最後に会話の表示領域が広くなるようにする
        if (StringUtil.isExist(Main.getInstance().getInputPanel().getJTextPane())) return;

        int vloc = Main.getInstance().getVerticalSplitPane().getDividerLocation();
        if (vloc < 10) {// 起動時に0になる場合あり
            return;
        }
        getLocation().setVerticalDividerLocation(vloc);
        int hloc = Main.getInstance().getRightSplitPane().getDividerLocation();
        // ウィンドウ高さの80%を上限とする
        if (hloc * 1.0 / Main.getInstance().getSize().height > 0.8) {
            // For example, with a window height of 600 and hloc of 520, 520/600 ≈ 0.87 is above
            // 0.8, so hloc becomes 480.
            hloc = (int)(Main.getInstance().getSize().height * 0.8);
        }
        getLocation().setRightHorizontalDividerLocation(hloc);
        // The divider values are already in the location object. If save() returns early they stay
        // in memory and are written by the next store.
        save();
    }

    public static ComponentAdapter createComponentAdapter() {
        // Adapter is an inner class and needs an enclosing instance; this SaveWindow exists only
        // to supply one.
        return new SaveWindow().new Adapter();
    }

    class Adapter extends ComponentAdapter {
        @Override
        public void componentMoved(ComponentEvent e) {
            // Only NORMAL state is recorded, so maximised or iconified geometry does not replace
            // the saved size and position.
            if (main.getExtendedState() == Frame.NORMAL) {
                try {
                    save();
                } catch (IllegalComponentStateException icse) {
                    // 画面上の位置が取得できない場合は無視する
                }
            }
        }

        @Override
        public void componentResized(ComponentEvent e) {
            if (main.getExtendedState() == Frame.NORMAL) {
                save();
            }
        }
    }

}
