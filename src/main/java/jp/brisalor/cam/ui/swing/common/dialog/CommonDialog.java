/*
 * Template dialog with a three-part BorderLayout. The top is a white header area holding the
 * action name, an optional help label and a wrapped read-only description; the centre is an empty
 * grid for subclass content; the bottom is a bar with an execute button and the inherited cancel
 * panel. Every part is built lazily, and nothing is laid out until initialize() installs the
 * content pane, so actionName, desc, the create flags and helpPageMaked must be set before that
 * call. Subclasses override executeButtonPerformed to do the work and can bracket it with
 * startProgress and stopProgress.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import app.swing.util.ComponentUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.TableCellRenderer;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.util.RuntimeUtil;

public class CommonDialog extends AbstractDialog {

    /**
     * Both flags are read only when the south panel is first built: without the execute panel the
     * bar shows just cancel, and without the button the execute panel holds a blank spacer.
     */
    protected boolean createExecutePanel = true;
    protected boolean createExecuteButton = true;

    protected JPanel jContentPane = null;
    protected JPanel northPanel = null;
    protected JPanel southPanel = null;
    protected JLabel actionNameLabel = null;
    /**
     * Stored for callers of getActionID; this class's layout does not read it.
     */
    protected String actionID;
    /**
     * Default texts shown until DaialogAction or a subclass sets real ones before initialize().
     */
    protected String actionName = "アクション名";
    protected String desc = "このアクションの説明をここに記述します。";
    protected JTextArea descTextArea = null;
    protected JButton executeButton = null;
    protected JPanel executePanel = null;
    protected JPanel centerPanel = null;
    protected JLabel progressLabel;

    private JScrollPane descScrollPane = null;

    private JPanel headerPanel = null;

    /**
     * 動作確認用。<br>
     * @param args
     */
    public static void main(String[] args) {
        // Stand-alone check that builds and shows a dialog with the default texts.
        final CommonDialog dialog = new CommonDialog();
        dialog.initialize();
        dialog.setVisible(true);
    }

    public CommonDialog() {
        super();
    }

    /**
     * @param owner
     * @param modal
     */
    public CommonDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    /**
     * @param owner
     * @param modal
     */
    public CommonDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public void initialize() {
        // Size first, then content, then centring, so the centring uses the final 480x500 size.
        this.setSize(480, 500);
        this.setContentPane(getJContentPane());
        this.setLocationRelativeTo(null);    
    }

    public void notDisplayNorthPanel() {
        // Needs initialize() first, since jContentPane is null until then; if the north panel was
        // never added, removing it has no effect.
        jContentPane.remove(getNorthPanel());
    }

    public void notDisplaySouthPanel() {
        jContentPane.remove(getSouthPanel());
    }

    /**
     * JContentPane
     *
     * @return javax.swing.JPanel
     */
    protected JPanel getJContentPane() {
        // North and south are added only when the overridable isDisplay hooks return true; the
        // centre panel is always added.
        if(jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            if (isDisplayNorthPanel()) {
                jContentPane.add(getNorthPanel(), java.awt.BorderLayout.NORTH);
            }
            jContentPane.add(getCenterPanel(), java.awt.BorderLayout.CENTER);
            if (isDisplaySouthPanel()) {
                jContentPane.add(getSouthPanel(), java.awt.BorderLayout.SOUTH);
            }
        }
        return jContentPane;
    }

    /**
     * 表示上部
     *
     * @return javax.swing.JPanel
     */
    protected JPanel getNorthPanel() {
        if (northPanel == null) {
            northPanel = new JPanel();
            // getNorthPanel() here returns the panel just assigned, since northPanel is no longer
            // null; axis 1 is BoxLayout.Y_AXIS, which stacks the header above the description.
            northPanel.setLayout(new BoxLayout(getNorthPanel(), 1));
            // Fixes the header area at 70 pixels high; BorderLayout.NORTH uses only the preferred
            // height, so the width of 10 is ignored.
            northPanel.setPreferredSize(new java.awt.Dimension(10,70));
            northPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
            northPanel.setBackground(Color.white);
            northPanel.add(getHeaderPanel(), null);
            northPanel.add(getDescScrollPane(), null);
        }
        return northPanel;
    }

    /**
     * 上部に「アイコン＋アクション名」の箇所を表示するか。
     * @return
     */
    protected boolean isDisplayNorthPanel() {
        // Overridable hooks read once by getJContentPane; returning false leaves that part out
        // entirely.
        return true;
    }

    protected boolean isDisplaySouthPanel() {
        return true;
    }

    /**
     * This method initializes jScrollPane
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getDescScrollPane() {
        if (descScrollPane == null) {
            descScrollPane = new JScrollPane();
            // Horizontal scrolling is off, so the wrapped description can only grow downwards.
            descScrollPane.setBorder(BorderFactory.createEmptyBorder(0,3,0,3));
            descScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            descScrollPane.setName("jScrollPane");
            descScrollPane.setViewportView(getDescTextArea());
            descScrollPane.setOpaque(true);
            descScrollPane.setBackground(Color.white);
        }
        return descScrollPane;
    }

    /**
     * This method initializes jTextArea
     *
     * @return javax.swing.JTextArea
     */
    private JTextArea getDescTextArea() {
        if (descTextArea == null) {
            descTextArea = new JTextArea();
            descTextArea.setLineWrap(true);
            descTextArea.setEditable(false);
            descTextArea.setFont(CAMConst.defaultFont13);
            // When Meirio is the default font, the size-12 font replaces the size-13 one.
            if (RuntimeUtil.isDefaultFontMeirio()) {
                descTextArea.setFont(CAMConst.defaultFont12);
            }
            descTextArea.setPreferredSize(new java.awt.Dimension(437,40));
            // Turns each literal backslash-n pair into a real line break; desc is copied into the
            // area only here, so later setDesc calls do not change the display.
            desc = StringUtil.replace(desc, "\\n", "\n");
            descTextArea.setText(desc);
        }
        return descTextArea;
    }

    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getHeaderPanel() {
        if (headerPanel == null) {
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setHgap(0);
            borderLayout.setVgap(0);
            headerPanel = new JPanel();
            headerPanel.setLayout(borderLayout);
            headerPanel.setBackground(Color.white);
            headerPanel.setPreferredSize(new java.awt.Dimension(100,22));
            headerPanel.setName("jPanel");
            actionNameLabel = new JLabel();
            actionNameLabel.setPreferredSize(new java.awt.Dimension(250,22));
            // actionName is read only here, when the header is first built; the leading space pads
            // the label away from the edge.
            actionNameLabel.setText(" " + actionName);
            // Font choice: a Mac gets CAMConst.ptmonoB14; otherwise boldFont is used when the
            // default font is Meirio or RuntimeUtils.isJava16Above() is false, and gothicUB in
            // every other case.
            if (RuntimeUtils.isMac()) {
                actionNameLabel.setFont(CAMConst.ptmonoB14);
            } else if (RuntimeUtil.isDefaultFontMeirio() || ! RuntimeUtils.isJava16Above()) {
                actionNameLabel.setFont(CAMConst.boldFont);
            } else {
                actionNameLabel.setFont(CAMConst.gothicUB);
            }
            headerPanel.add(actionNameLabel, java.awt.BorderLayout.WEST);
            // Read at build time, so clearing helpPageMaked before initialize() leaves the help
            // label out of the header.
            if (helpPageMaked) {
                headerPanel.add(getHelpLabel(), java.awt.BorderLayout.EAST);
            }
        }
        return headerPanel;
    }

    /**
     * 中央部
     *
     * @return javax.swing.JPanel
     */
    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            // One row: each component a subclass adds gets an equal-width column across the
            // centre.
            GridLayout gridLayout = new GridLayout();
            gridLayout.setRows(1);
            centerPanel = new JPanel();
            centerPanel.setLayout(gridLayout);
        }
        return centerPanel;
    }

    /**
     * 下部
     *
     * @return javax.swing.JPanel
     */
    protected JPanel getSouthPanel() {
        if (southPanel == null) {
            southPanel = new JPanel();
            southPanel.setLayout(new FlowLayout());
            southPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            // Only the 50-pixel height matters at BorderLayout.SOUTH; the width is stretched to
            // the dialog.
            southPanel.setPreferredSize(new java.awt.Dimension(140, 50));
            if (createExecutePanel) {
                southPanel.add(getExecutePanel(), null);
            }
            // Cancel is always present, after the execute panel when there is one.
            southPanel.add(getCancelPanel(), null);
        }
        return southPanel;
    }

    protected JPanel getExecutePanel() {
        if (executePanel == null) {
            executePanel = new JPanel();
            executePanel.setLayout(new FlowLayout());
            if (createExecuteButton) {
                executePanel.add(getExecuteButton(), null);
            } else {
                JLabel label = new JLabel();
                // Blank 150x15 spacer in place of the execute button.
                label.setPreferredSize(new Dimension(150, 15));
                executePanel.add(label, null);
            }
        }
        return executePanel;
    }
    protected JButton getExecuteButton() {
        if (executeButton == null) {
            executeButton = new JButton();
            // ComponentUtil.setButtonInputMap receives the text, 'E' and an action that routes to
            // the overridable executeButtonPerformed.
            ComponentUtil.setButtonInputMap(executeButton, getExecuteButtonText(), 'E', new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    executeButtonPerformed(e);
                }
            });
        }
        return executeButton;
    }

    protected String getExecuteButtonText() {
        return "完了";
    }

    protected void executeButtonPerformed(ActionEvent e) {
        // The default only prints a trace line; subclasses replace it with the real work.
        System.out.println("executeButtonPerformed()");
    }

    /**
     * 処理中かの表示を開始します。<br>
     * 既定では{@link #executeButton}のローディングのアニメーションを表示。
     */
    public void startProgress() {
        // Does nothing until getExecuteButton has built the button, for example when
        // createExecuteButton is false.
        if (executeButton != null) {
            executeButton.setEnabled(false);
            executeButton.setIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
        }
    }

    /**
     * 上記{@link #startProgress()}の表示処理を終了します。<br>
     * 要は{@link #startProgress()}後、もしくは上記の設定が行われた場合は必ず実行すること。
     */
    public void stopProgress() {
        if (executeButton != null) {
            executeButton.setEnabled(true);
            // Clears the icon outright, so any icon set on the button before startProgress is lost
            // as well.
            executeButton.setIcon(null);
        }
    }

    /**
     * Renderer that reuses one label for every cell, so each call must reset the colours,
     * alignment, font and text.
     */
    protected static class TableRenderer extends JLabel implements TableCellRenderer {
        public TableRenderer() {
            super();
            // JLabel is transparent by default; it must be opaque for the striped backgrounds to
            // paint.
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column
        ) {
            if(isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                // Unselected rows alternate: rows 0, 2 and 4 take SystemColor.inactiveCaptionText,
                // and rows 1 and 3 take the table's own background.
                if(row % 2 == 0)
                    setBackground(SystemColor.inactiveCaptionText);
                else
                    setBackground(table.getBackground());
            }
            setHorizontalAlignment(SwingConstants.LEFT);
            setFont(table.getFont());
            // A null cell value renders as an empty string.
            setText((value == null)? "":value.toString());
            return this;
        }
    }

    /**
     * @param actionName The actionName to set.
     */
    public void setActionName(String actionName) {
        // Like setDesc, this only affects the header if called before initialize().
        this.actionName = actionName;
    }

    /**
     * @param desc The desc to set.
     */
    public void setDesc(String desc) {
        // Takes effect only if called before initialize() builds the description area.
        this.desc = desc;
    }

	public String getActionID() {
		return actionID;
	}

	public void setActionID(String actionID) {
		this.actionID = actionID;
	}

}
