/*
 * Puts a rotating advertisement button on the main window's toolbar, but only when several
 * conditions allow it. Entries are read from a remote list, with a bundled pr.txt as a fallback,
 * and stored in defaultPRs keyed by title. The button, its hover popup, the pull-down menu and the
 * window listener all find the current entry by the button's text. prNewTime is shared between the
 * hover popup and the rotation logic: hovering sets it, and leaving the button resets it to 0.
 */
package jp.brisalor.cam.util.pr;

import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.csv.CSVFormatException;

import images.ImageRegistry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.PremiumLicense;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * 広告, PR公開
 */
public class PR {

    /** 公開中PR時刻 */
    private static long prNewTime = 0;

    /** ツールバー */
    private static javax.swing.JToolBar toolBar;

    /** PRボタン */
    private static javax.swing.JButton prButton;

    /** デフォルト広告 */
    private static app.util.LinkedMap defaultPRs;

    /**
     * Runs the checks in order and returns at the first one that blocks the advert, so nothing is
     * loaded or added to the toolbar in those cases.
     */
    public static void start() {

        // Java1.5で画面幅が650未満の場合は表示しない
        if (System.getProperty("java.version").startsWith("1.5")
                && Main.getInstance().getWidth() < 650) {
            return;
        }

        if (RuntimeUtil.isRunningServerMode()) {
            return;
        }

        /** 一斉配信を検出 **/
        if (RuntimeUtil.isServerAvailable()) {
            return;
        }

        /** ライセンスの場合は広告を停止する **/
        if (PremiumLicense.okLicence) {
            return;
        }

        // Stays false when the message log file does not exist, so a fresh install shows no
        // advert.
        boolean displayPR = false;

        /** 事前に広告保存情報がある場合は広告を抑止する */
        if (RuntimeUtil.isNotDisplayAdvert()) {
            displayPR = false;
        } else {

            /** メッセージログが一定以上の場合は広告を抑止する */
            String path = ApplicationConfig.getInstance().getLogDir()
                    + File.separator + "メッセンジャー" + ".log";
            File file = new File(path).getAbsoluteFile();
            // The log must exceed 20000 bytes; for example, a 15000-byte log leaves displayPR
            // false and start returns.
            if (file.exists()) {
                /** 一定以上溜まらないと広告は表示しない */
                displayPR = file.length() > 20000;
            }
        }

        if (!displayPR) {
            return;
        }

        try {
            // A new map is created before loading, so loadURL and addBean fill a fresh collection
            // that every later handler reads.
            defaultPRs = new app.util.LinkedMap();

            loadURL(CAMConst.PR_TXT_URL);

            // If no source yielded any entry, the toolbar is left untouched and no window listener
            // is registered.
            if (defaultPRs.isEmpty()) {
                return;
            }

            /** ツールバー取得 **/
            toolBar = Main.getInstance().getJToolBar();

            PRBean bean = ((PRBean) defaultPRs.getFirstValue());

            // The disabled spacer goes in first so it sits to the left of the advert button.
            toolBar.add(getNUllBotton());
            prButton = getPRButton(bean);
            toolBar.add(prButton);

            /** プルダウンボタン **/
            toolBar.add(getPullButton());

            /** 公開フレームリスナーサービス */
            Main.getInstance().addWindowListener(new PCControlListner());

        } catch (Exception e) {
            // Setup errors are only printed, so the toolbar may keep whatever components were
            // added before the failure.
            e.printStackTrace();
        }
    }

    /**
     * PRのボタン取得
     * 
     * @param bean
     * @return
     */
    private static javax.swing.JButton getPRButton(final PRBean bean) {

        // The title is both the visible text and the map key, so handlers must look up the entry
        // by the current text, which rotation changes.
        final javax.swing.JButton button = new javax.swing.JButton(bean.title);

        button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                PRBean bean = (PRBean) defaultPRs.get(button.getText());

                UIUtils.openBrowser(CAMConst.PR_URL + bean.url);
            }
        });

        button.addMouseListener(new java.awt.event.MouseAdapter() {

            // Set by the hover thread and cleared by mouseExited; leaving within the 500 ms wait
            // cancels the popup.
            boolean isShow = false;

            public void mouseEntered(java.awt.event.MouseEvent e) {

                button.setCursor(CAMConst.HAND_CURSOR);

                // The wait runs on its own thread so the sleep does not block the Swing event
                // thread.
                new Thread() {
                    public void run() {
                        PRBean bean = (PRBean) defaultPRs
                                .get(button.getText());

                        // Entries with an empty comment get no popup, and prNewTime is left
                        // unchanged.
                        if (!StringUtil.isExist(bean.comment)) {
                            return;
                        }

                        isShow = true;
                        RuntimeUtils.sleep(500);

                        if (isShow) {
                            // Marking the time here pushes the next rotation at least 30 seconds
                            // past the moment the popup appears.
                            prNewTime = System.currentTimeMillis();
                            showComment(button, bean);
                        }
                    }
                }.start();
            };

            public void mouseExited(java.awt.event.MouseEvent e) {
                isShow = false;
                button
                        .setCursor(jp.brisalor.cam.config.CAMConst.DEFAULT_CURSOR);
                PopupView.viewDispose();
                // Resetting to 0 makes the next deactivation rotate at once, because now minus 0
                // is far above the 30-second interval.
                prNewTime = 0;
            };
        });

        if(RuntimeUtil.isDefaultFontMeirio()) {
            button.setFont(CAMConst.defaultFont12); 
        }
        
        // The icon file name is built from kbn; a kbn of 2 gives "pr2.gif".
        button.setIcon(ImageRegistry.getImageIcon("pr" + bean.kbn + ".gif"));

        return button;
    }

    /**
     * PRリストボタン取得
     * 
     * @return
     */
    private static final javax.swing.JButton getPullButton() {

        final javax.swing.JButton pullButton = new javax.swing.JButton();
        pullButton.setPreferredSize(new java.awt.Dimension(10, 10));
        pullButton.setIcon(ImageRegistry.getImageIcon("other_options.gif"));

        pullButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {

                javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();

                // The menu is rebuilt on every click and lists every loaded entry, in the map's
                // values() order.
                Iterator iter = defaultPRs.values().iterator();

                while (iter.hasNext()) {

                    final PRBean bean = (PRBean) iter.next();
                    javax.swing.JMenuItem item = new javax.swing.JMenuItem(
                            bean.title);
                    // The "<br>" markers used for the popup are removed so the tooltip shows the
                    // comment as plain text.
                    item.setToolTipText(bean.comment.replaceAll("<br>", ""));
                    item.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            UIUtils.openBrowser(CAMConst.PR_URL + bean.url);
                        }
                    });
                    menu.add(item);
                }
                menu.show(pullButton, 20, 20);

            }
        });
        return pullButton;
    }

    /** コメント表示 */
    private static void showComment(final javax.swing.JButton button,
            final jp.brisalor.cam.util.pr.PRBean bean) {
        // Uses 13 by default and 12 on Windows Vista and later.
        int popupFontSize = 13;

        if (RuntimeUtils.isWindowsVistaAbove()) {
            popupFontSize = 12;
        }

        PopupView.show(button, bean.comment, 20, 20, 380, popupFontSize,
                jp.brisalor.cam.ui.swing.calendar.CalendarCst.COLOR_SAT_BACK,
                null);

    }

    private static javax.swing.JButton getNUllBotton() {
        // A disabled button holding a full-width space acts as a 50x20 gap in the toolbar.
        javax.swing.JButton nullL = new javax.swing.JButton("　");
        nullL.setEnabled(false);
        nullL.setPreferredSize(new java.awt.Dimension(50, 20));
        return nullL;
    }

    /**
     * 初期設定
     * 
     * @throws Exception
     */
    private static void loadURL(String urlpath) throws Exception {

        InputStream is = null;

        try {

            // The first attempt reads the list directly from the URL stream.
            URL url = new URL(urlpath);
            is = url.openStream();
            addBean(is);
        } catch (Throwable e1) {

            // The second attempt goes through HttpClient, and only on Java 1.5 or later; its
            // errors are swallowed.
            if (RuntimeUtils.isJava15Above()) {
                try {
                    URLConnection con = app.util.HttpClient.open(urlpath);
                    is = con.getInputStream();
                    addBean(is);
                } catch (Throwable t) {
                }
            }

            // The bundled pr.txt beside this class is read only when neither network attempt
            // produced an entry.
            if (defaultPRs.isEmpty()) {

                is = PR.class.getResourceAsStream(
                        "pr.txt");
                addBean(is);
            }

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private static void addBean(InputStream is) throws IOException, Exception,
            CSVFormatException {
        app.util.csv.CSVImport imp = new app.util.csv.CSVImport(app.util.IOUtil
                .readStreamByte(is));
        // Each CSV row is mapped onto a PRBean by the importer.
        ArrayList list = imp.importCSV(new PRBean());

        Iterator iter = list.iterator();
        PRBean bean;

        while (iter.hasNext()) {
            bean = (PRBean) iter.next();
            bean.title = bean.title.trim();
            // The literal "(none)" marks an entry without a comment; the empty string makes the
            // hover handler skip the popup.
            if ("(none)".equals(bean.comment)) {
                bean.comment = "";
            }

            // The key is the trimmed title, so it matches the button text set from bean.title.
            defaultPRs.put(bean.title, bean);
        }
    }

    /**
     * アクティブ非アクティブ時イベント取得
     */
    private static final class PCControlListner extends WindowAdapter {

        /* パターン位置 */
        private int index = 0;

        /* 切替秒数 */
        private int interval = 30;
        
        /**
         * Rotates the advert each time the main window loses focus, at most once per interval.
         */
        public void windowDeactivated(WindowEvent e) {

            /** 一斉配信サーバーなら終了 **/
            if (UserManager.isServerAvailable()) {
                // Once the broadcast server becomes available, the advert button is taken off the
                // toolbar for good.
                toolBar.remove(prButton);
                return;
            }

            long nowTime = System.currentTimeMillis();

            // If prNewTime was set 20 seconds ago, 20 < 30 and nothing changes; at 45 seconds the
            // next entry is shown.
            if ((nowTime - prNewTime) / 1000 < interval) {
                return;
            }
            prNewTime = nowTime;
            
            // Wraps back to the first entry after the last one, and also covers a list shorter
            // than the saved index.
            if(index >= defaultPRs.size()) {
                index =0;
            }
            PRBean bean =  ((PRBean)defaultPRs.getValue(index));
            prButton.setText(bean.title);
            prButton.setIcon(ImageRegistry.getImageIcon("pr" + bean.kbn + ".gif"));
            // Advances after showing, so successive rotations step through entries 0, 1, 2 and so
            // on.
            index ++;
        }

    }
}
