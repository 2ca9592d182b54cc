/*
 * Shows a modal font picker whose three lists (family, style, size) build a Font and whose preview
 * pane restyles itself on every list change. chooseFont creates a fresh dialog and calls getFont,
 * which centers it on the given component and preselects the lists from that component's font (or
 * fixed defaults when it has none). getFont then blocks in setVisible(true) until OK or Cancel
 * hides the dialog. The isCanceld flag, set by the buttons, decides whether getFont returns null
 * or the font read back from the three lists.
 */
package app.swing.component;

import app.util.CollectionsUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class JFontDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Index 0 holds family names, 1 the style labels and 2 the size strings; getFontToList,
     * getFont and setScrollBar all rely on this order.
     */
    private JList[] list;

    private JTextPane label;

    /**
     * Starts true, so hiding the dialog with the window's close box (the JDialog default is hide
     * on close) leaves it set and getFont returns null.
     */
    private boolean isCanceld = true;

    /**
     * Vertical scroll bar of each list's scroll pane, at the same index as list, so setScrollBar
     * can scroll a selection into view.
     */
    private JScrollBar[] scroll;

    public JFontDialog() {
        // Modal with the shared JOptionPane root frame as owner; this is what makes
        // setVisible(true) in getFont block until a button hides the dialog.
        super(JOptionPane.getRootFrame(), true);
        super.setTitle("フォント設定");

        // Two equal rows: the three lists on top, and the preview plus buttons below.
        super.getContentPane().setLayout(new GridLayout(2, 1));

        JPanel up = new JPanel();
        up.setLayout(new BoxLayout(up, BoxLayout.X_AXIS));
        JPanel bt = new JPanel(new GridLayout(2, 1));

        list = new JList[3]; // 名前スタイル サイズ

        JScrollPane[] sp = new JScrollPane[list.length];
        scroll = new JScrollBar[sp.length];

        for (int i = 0; i < list.length; i++) {
            list[i] = new JList();
            sp[i] = new JScrollPane(list[i]);
            sp[i].setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll[i] = sp[i].getVerticalScrollBar();
        }

        sp[0].setBorder(BorderFactory.createTitledBorder("フォント名"));
        sp[0].setPreferredSize(new Dimension(100, 50));
        sp[1].setBorder(BorderFactory.createTitledBorder("スタイル"));
        sp[1].setPreferredSize(new Dimension(80, 50));
        sp[2].setBorder(BorderFactory.createTitledBorder("サイズ"));
        sp[2].setPreferredSize(new Dimension(40, 50));

        for (int i = 0; i < sp.length; i++) {
            up.add(sp[i]);
        }

        super.getContentPane().add(up);

        // 下
        label = new JTextPane(); // テスト用文字列
        // Puts the sample text in the preview and applies a family through document attributes
        // before any list selection exists.
        setFont("ABCabc123あいう-+@;]/漢字", "MS UI Gothic");
        JPanel preview = new JPanel();
        preview.setLayout(new FlowLayout());
        preview.setPreferredSize(new Dimension(200, 50));
        preview.setBorder(BorderFactory.createTitledBorder("プレビュー"));
        preview.add(label);
        bt.add(preview);

        JPanel bp = new JPanel();
        BoxLayout bl = new BoxLayout(bp, BoxLayout.X_AXIS);
        bp.setLayout(bl);
        bp.add(Box.createGlue());

        JButton bt0 = new JButton(" OK ");
        JButton bt1 = new JButton("キャンセル");

        bt0.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // The flag must change before hiding, because hiding releases the blocked
                // setVisible(true) in getFont, which reads the flag straight away.
                isCanceld = false;
                setVisible(false);
            }
        });

        bt1.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                isCanceld = true;
                setVisible(false);
            }
        });

        bp.add(bt0);
        bp.add(bt1);

        bt.add(bp);

        super.getContentPane().add(bt);

        // Installed family names; each one is also printed to standard output.
        String[] sysFont = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < sysFont.length; i++) {
            System.out.println(sysFont[i]);
        }

        // Label order must match both switches: index 0 PLAIN, 1 BOLD, 2 ITALIC, 3 BOLD|ITALIC.
        String[] style = {"PLAIN", "BOLD", "ITALIC", "ITALIC-BOLD"};
        String[] size = {"6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "20", "22", "24", "28", "32", "36",
                "40", "44", "48"};

        list[0].setListData(sysFont);
        list[1].setListData(style);
        list[2].setListData(size);

        List fontNameList = CollectionsUtil.convertList(sysFont);

        list[0].setSelectedIndex(fontNameList.indexOf("MS UI Gothic"));
        list[1].setSelectedIndex(0);
        // Index 7 of the size table is "13".
        list[2].setSelectedIndex(7);

        // Registered after the initial selections, so those do not restyle the preview; every
        // later change, including those made in getFont, rebuilds the font from all three lists.
        ListSelectionListener ll = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                Font f = getFontToList();
                label.setFont(f);
            }
        };
        for (int i = 0; i < list.length; i++) {
            list[i].addListSelectionListener(ll);
        }
        super.setSize(400, 300);
    }

    /**
     * Overload unrelated to Component.setFont(Font): it replaces the preview text and applies the
     * family across the whole document, with false merging the family into any existing attributes
     * instead of replacing them.
     */
    public void setFont(String text, String fontName) {
        label.setText(text);
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attr, fontName);
        DefaultStyledDocument doc = (DefaultStyledDocument) label.getDocument();
        // 属性を設定・適用する。
        doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    // Listからフォントを作成
    private Font getFontToList() {
        // フォント
        String family = (String) list[0].getSelectedValue();
        // スタイル
        int style = 0;
        // Any index other than 0 to 2, including 3, falls to the default and yields BOLD|ITALIC.
        switch (list[1].getSelectedIndex()) {
            case 0 :
                style = Font.PLAIN;
                break;
            case 1 :
                style = Font.BOLD;
                break;
            case 2 :
                style = Font.ITALIC;
                break;
            default :
                style = Font.BOLD | Font.ITALIC;
                break;
        }
        // サイズ
        int size = Integer.parseInt((String) list[2].getSelectedValue());

        // For example, family "Serif", style index 1 and size "13" produce new Font("Serif",
        // Font.BOLD, 13).
        Font ret = new Font(family, style, size);
        return ret;
    }

    /**
     * Positions the dialog over c, mirrors c's font into the lists, then blocks until the user
     * closes the dialog.
     */
    private Font getFont(Component c) {
        super.setLocationRelativeTo(c);
        Font f = c.getFont();
        // フォントがnullならデフォルトのフォントを選択
        if (f != null) {
            String family = f.getFamily();
            list[0].setSelectedValue(family, true);
            // Selecting alone does not move the scroll pane reliably, so the bar is set from the
            // row index.
            setScrollBar(0, list[0].getSelectedIndex());
            int style = f.getStyle();
            // Font.BOLD|Font.ITALIC equals 3, which is not a case label and so selects index 3.
            switch (style) {
                case Font.PLAIN :
                    list[1].setSelectedIndex(0);
                    break;
                case Font.BOLD :
                    list[1].setSelectedIndex(1);
                    break;
                case Font.ITALIC :
                    list[1].setSelectedIndex(2);
                    break;
                default :
                    list[1].setSelectedIndex(3);
                    break;
            }
            setScrollBar(1, list[1].getSelectedIndex());
            int size = f.getSize();
            // Sizes are matched as strings, e.g. 12 selects "12". Only values in the size table
            // can match; any other size keeps the current selection.
            String sizeText = Integer.toString(size);
            for (int i = 0; i < list[2].getModel().getSize(); i++) {
                if (sizeText.equals(list[2].getModel().getElementAt(i))) {
                    list[2].setSelectedValue(sizeText, true);
                }
            }
            setScrollBar(2, list[2].getSelectedIndex());
        } else {
            // With no font: the first family, PLAIN, and index 6, which is "12"; only the size
            // list is scrolled.
            list[0].setSelectedIndex(0);
            list[1].setSelectedIndex(0);
            list[2].setSelectedIndex(6);
            setScrollBar(2, list[2].getSelectedIndex());
        }
        // Blocks here because the dialog is modal; control returns after OK or Cancel hides it.
        super.setVisible(true);
        if (isCanceld) {
            return null;
        }
        return getFontToList();
    }

    private void setScrollBar(int id, int index) {
        // Treats one row as the list font's line height; for example, a height of 16 and index 10
        // sets the bar to 160.
        FontMetrics fm = getFontMetrics(list[id].getFont());
        int h = fm.getHeight();
        scroll[id].setValue(index * h);
    }

    /**
     * A new dialog is built per call, so no selection carries over between calls; the result is
     * null when cancelled.
     */
    public static Font chooseFont(Component c) {
        JFontDialog f = new JFontDialog();
        return f.getFont(c);
    }

    /**
     * Demo entry point: applies the system look and feel, prints the chosen font (or null) and
     * exits.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Font font = JFontDialog.chooseFont(JOptionPane.getRootFrame());
        System.out.println(font);
        System.exit(0);
    }
}
