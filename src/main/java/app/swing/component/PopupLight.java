/*
 * Builds a small panel that shows HTML text in a read-only, scrolling text pane and hands it to
 * PopupManager for display. Each static show variant creates an instance, and setBasicVal then
 * stores the text, sizes the panel from its line count, and places it relative to an invoker, at
 * given coordinates, or at a precomputed center point. Background color and a hyperlink listener
 * are applied next, and only then is the panel shown. showDelayText swaps in new text after a
 * delay, and showAutoDispose asks PopupManager to hide after a delay, each on its own thread.
 * Losing focus also hides the popup. Double-click selects all text, and right-click offers a
 * copy-to-clipboard menu.
 */
package app.swing.component;

import app.swing.util.TextPaneUtil;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class PopupLight extends JPanel {

    /**
     * Family used for the HTML document built in getCenterText, at size 13.
     */
    public static String defaultFontName = "\uff2d\uff33 \uff30\u30b4\u30b7\u30c3\u30af";

    /**
     * Used for the panel and as the text pane's background unless a backgroundColor is given.
     */
    public static final Color BACKGROUND_COLOR = new Color(250, 250, 215);;

    private static final long serialVersionUID = 1L;

    private JTextPane centerText = null;

    private JScrollPane centerScrollPane = null;

    /**
     * Raw text kept until getCenterText converts its line breaks; initialize counts lines from it
     * first.
     */
    private String text = null;

    private JPopupMenu jPopupMenu = null;

    private JMenuItem copyItem = null;

    /**
     * Computed once at class load by showing an undecorated, zero-size frame centered with
     * setLocationRelativeTo(null), reading its location, and disposing it, so the point is roughly
     * the screen center shifted 100 px left.
     */
    static Point centerp;
    static {
        // 中央に配置
        JFrame f = new JFrame();
        f.setLocationRelativeTo(null);
        f.setUndecorated(true);
        f.setVisible(true);
        centerp = f.getLocation();
        centerp.x = centerp.x - 100; // 画面の中央より少し左
        f.dispose();
    }

    public static PopupLight show(String text) {
        // With no invoker and x = y = 0, setBasicVal places the popup at centerp.
        return show(null, text, 0, 0, 0, null, null);
    }

    public static PopupLight show(String text, int x, int y) {
        return show(null, text, x, y, 0, null, null);
    }

    public static PopupLight show(Component invoker, String text, int x, int y) {
        return show(invoker, text, x, y, 0, null, null);
    }

    public static PopupLight show(Component invoker, String text, int x, int y, int width) {
        return show(invoker, text, x, y, width, null, null);
    }

    /**
     * Width 0 falls back to 225 in initialize, a null color keeps BACKGROUND_COLOR, and a null
     * listener adds none.
     */
    public static PopupLight show(Component invoker, String text, int x, int y, int width, Color backgroundColor,
            HyperlinkListener listener) {
        // 描画ウィンドウ
        final PopupLight popupView = new PopupLight();
        try {
            setBasicVal(invoker, text, x, y, width, backgroundColor, popupView, listener);
        } catch (IllegalComponentStateException e) {
            return popupView;
        }
        PopupManager.getPopupManager().showPopupPanel(invoker, popupView);

        // スクロルバーの位置を一番上に
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JScrollBar vBar = popupView.centerScrollPane.getVerticalScrollBar();
                vBar.setValue(0);
            }
        });
        return popupView;
    }

    /**
     * Shown through PopupManager in the same way as show. The text is swapped only
     * when delaytime is non-zero and delayText is non-null.
     */
    public static PopupLight showDelayText(Component invoker, String text, int x, int y, int width, final int delaytime,
            final String delayText, Color backgroundColor, HyperlinkListener listener) {
        // 描画ウィンドウ
        final PopupLight popupView = new PopupLight();
        try {
            setBasicVal(invoker, text, x, y, width, backgroundColor, popupView, listener);
        } catch (IllegalComponentStateException e) {
            return popupView;
        }
        PopupManager.getPopupManager().showPopupPanel(invoker, popupView);

        // delaytime is in seconds; for example, 5 sleeps 5000 ms. delayText goes straight into the
        // pane without the newline-to-<br> conversion applied to the initial text.
        if (delaytime != 0 && delayText != null) {
            new Thread() { // delaytime秒後にdelayTextを表示
                @Override
                public void run() {
                    try {
                        // An interruption during the sleep skips the text swap.
                        sleep(delaytime * 1000);
                        popupView.centerText.setText(delayText);
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        }
        return popupView;
    }

    public static void showAutoDispose(String msg) {
        // No invoker and x = y = 0 select the center point; width 300 and 3 seconds before hiding.
        // The appended <br> means msg is rendered as HTML.
        showAutoDispose(null, msg + "<br>※このウィンドウは自動的に消えます。", 0, 0, 300, 3, Color.WHITE); // 中央
    }

    public static void showAutoDispose(Component invoker, String text, int x, int y, int width,
            final int delaytime, Color backgroundColor) {
        // 描画ウィンドウ
        final PopupLight popupView = new PopupLight();
        try {

            setBasicVal(invoker, text, x, y, width, backgroundColor, popupView, null);
        } catch (IllegalComponentStateException e) {
            return;
        }
        PopupManager.getPopupManager().showPopupPanel(invoker, popupView);

        // After delaytime seconds this calls PopupManager's hideWindow rather than acting on
        // popupView directly.
        new Thread() { // delaytime秒後に消える
            @Override
            public void run() {
                try {
                    sleep(delaytime * 1000);
                    PopupManager.getPopupManager().hideWindow();
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }

    /**
     * setText must come before initialize, because initialize counts lines in text and builds the
     * pane that converts and displays it.
     */
    private static void setBasicVal(Component invoker, String text, int x, int y, int width, Color backgroundColor,
            PopupLight popupView, HyperlinkListener listener) {

        popupView.setText(text);
        popupView.initialize(width);

        if (invoker != null) {
            try {
                Point invokerOrigin = invoker.getLocationOnScreen();
                // Offsets from the invoker's screen origin plus 30 px right and 5 px down; an
                // invoker at (100, 200) with x = 10 and y = 20 gives (140, 225).
                popupView.setLocation(invokerOrigin.x + x + 30, invokerOrigin.y + y + 5);
            } catch (IllegalComponentStateException e) {
                // An invoker that is not on screen ends here, before the background color or
                // listener are applied.
                return;
            }
        } else {
            // (0, 0) means "center", so without an invoker the absolute screen origin cannot be
            // requested.
            if (x == 0 && y == 0) {
                // 中央に配置
                popupView.setLocation(centerp);
            } else {
                popupView.setLocation(x, y);
            }
        }
        // 背景色を変更
        if (backgroundColor != null) {
            popupView.centerText.setBackground(backgroundColor);
        }
        if (listener != null) {
            popupView.centerText.addHyperlinkListener(listener);
        }
    }

    private void setText(String text) {
        this.text = text;
    }

    private void initialize(int width) {
        // Counts newline characters, or, when there are none, the matches StringUtil.countMatches
        // finds for "</tr>|<br>". Height is 60 + 14 per count; for example, 3 gives 102 px, and
        // width 0 becomes 225.
        int c = StringUtil.getCharMatchCount(text, '\n');

        if (c == 0) {
            c = StringUtil.countMatches(text, "</tr>|<br>");
        }

        if (width == 0)
            width = 225;
        this.setPreferredSize(new java.awt.Dimension(width, 60 + (14 * c)));

        // Losing focus hides the popup through PopupManager; both handlers also print a marker to
        // standard output.
        this.addFocusListener(new java.awt.event.FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                System.out.println(111);
            }

            @Override
            public void focusLost(FocusEvent e) {
                System.out.println(222);
                PopupManager.getPopupManager().hideWindow();
            }
        });
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBackground(BACKGROUND_COLOR);
        this.add(getCenterScrollPane(), null);
    }

    private JTextPane getCenterText() {
        if (centerText == null) {
            centerText = new JTextPane();
            centerText.setEditable(false);
            centerText.setEditorKit(new HTMLEditorKit());
            // setEditorKit installs the kit's own default document, so the custom document must be
            // set afterward or it would be replaced.
            centerText.setDocument(TextPaneUtil.getHTMLDocument(defaultFontName, 13));
            centerText.setBackground(BACKGROUND_COLOR);
            centerText.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double-click selects all text and a right-click opens the copy menu;
                    // single left clicks do nothing here.
                    if (e.getClickCount() == 2) {
                        centerText.setSelectionStart(0);
                        centerText.setSelectionEnd(centerText.getDocument().getLength());

                        return;
                    } else if (SwingUtilities.isRightMouseButton(e)) {
                        JPopupMenu menu = getJPopupMenu();
                        // メニューを表示する位置を指定する
                        menu.show(centerText, e.getX(), e.getY());
                        return;
                    }
                }
            });
            // CRLF is folded to LF first so each break becomes a single <br> plus an encoded CR
            // LF; for example, "a\r\nb" becomes "a<br>&#13;&#10;b".
            text = StringUtil.replace(text, "\r\n", "\n");
            text = StringUtil.replace(text, "\n", "<br>&#13;&#10;");

            centerText.setText(text);
        }
        return centerText;
    }

    private JScrollPane getCenterScrollPane() {
        if (centerScrollPane == null) {
            centerScrollPane = new JScrollPane();
            centerScrollPane.setPreferredSize(new java.awt.Dimension(8, 120));
            centerScrollPane.setViewportView(getCenterText());
        }
        return centerScrollPane;
    }

    private JPopupMenu getJPopupMenu() {
        if (jPopupMenu == null) {
            jPopupMenu = new JPopupMenu();
            jPopupMenu.add(getCopyItem());
        }
        return jPopupMenu;
    }

    private JMenuItem getCopyItem() {
        if (copyItem == null) {
            copyItem = new JMenuItem();
            copyItem.setText("クリップボードへコピー");
            copyItem.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // With no selection, everything is selected and copied, and a line break just
                    // before or just after the given three-character sequence is removed, joining
                    // those lines.
                    String str = centerText.getSelectedText();
                    if (!StringUtil.isExist(str)) {
                        centerText.select(0, centerText.getDocument().getLength());
                        str = centerText.getSelectedText();
                        str = StringUtil.replace(str, "\n\u3000\uff1a\u3000", "\u3000\uff1a\u3000");
                        str = StringUtil.replace(str, "\u3000\uff1a\u3000\n", "\u3000\uff1a\u3000");
                    }
                    // The clipboard gets no owner, so no notice arrives when other content
                    // replaces it.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(str), null);
                    // Clears the selection afterward, including the select-all made for copying.
                    centerText.select(0, 0);
                }
            });
        }
        return copyItem;
    }
}
