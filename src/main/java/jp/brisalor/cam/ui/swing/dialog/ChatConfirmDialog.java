/*
 * Shows a small dialog that asks the user to confirm a chat operation, displaying the text passed
 * in as operation. It also offers a checkbox for notifying each member's balloon. Each button
 * records the answer in ok and then disposes the dialog. Callers read the answer through isOk and
 * the checkbox through getJCheckBox. initialize sizes and centers the dialog and makes it visible.
 */
package jp.brisalor.cam.ui.swing.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.AbstractDialog;

public class ChatConfirmDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;
    private JPanel jContentPane = null;
    private JPanel btnPanel = null;
    private JCheckBox jCheckBox = null;
    private JButton yButton = null;
    private JButton nButton = null;
    private JPanel topPanel = null;
    private JPanel jPanel = null;
    private JLabel jLabel = null;
    private String operation = null;
    /**
     * Only the two buttons and setOk change this value. Closing the window any other way leaves it
     * false.
     */
    private boolean ok = false;

    /**
     * @param operation
     */
    public ChatConfirmDialog(String operation) {
        // Passes the main window as owner along with true. The operation text is only stored here
        // and is read when getTopPanel builds the label.
        super(Main.getInstance(), true);

        this.operation = operation;
    }

    /**
     * This method initializes this
     *
     */
    public void initialize() {
        setSize(330, 200);
        setContentPane(getJContentPane());
        this.setLocationRelativeTo(Main.getInstance());
        // initialize must run after construction; the content is built lazily on first access and
        // the dialog is shown here.
        this.setVisible(true);
    }

    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            // The inner getJContentPane call does not recurse, because jContentPane is already
            // assigned and is simply returned.
            jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
            jContentPane.add(getTopPanel(), null);
            jContentPane.add(getBtnPanel(), null);
            jContentPane.add(getJPanel(), null);
        }
        return jContentPane;
    }

    /**
     * This method initializes btnPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getBtnPanel() {
        if (btnPanel == null) {
            btnPanel = new JPanel();
            btnPanel.setLayout(new FlowLayout());
            btnPanel.setPreferredSize(new Dimension(81, 18));
            // The button from getNButton is added first, so it sits to the left of the one from
            // getYButton.
            btnPanel.add(getNButton(), null);
            btnPanel.add(getYButton(), null);
            // The inherited help label is placed in the button row with its text cleared.
            JLabel la = getHelpLabel();
            la.setText("");
            btnPanel.add(la, null);
        }
        return btnPanel;
    }

    /**
     * This method initializes jCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    public JCheckBox getJCheckBox() {
        if (jCheckBox == null) {
            jCheckBox = new JCheckBox();
            jCheckBox.setText("この操作を各メンバーのバルーンに通知");
            jCheckBox.setSelected(false);
        }
        return jCheckBox;
    }

    /**
     * This method initializes yButton
     *
     * @return javax.swing.JButton
     */
    private JButton getYButton() {
        if (yButton == null) {
            yButton = new JButton();
            yButton.setText("いいえ");
            // Records a negative answer before closing, so isOk returns false.
            yButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    ok = false;
                    dispose();
                }
            });
        }
        return yButton;
    }

    /**
     * This method initializes nButton
     *
     * @return javax.swing.JButton
     */
    private JButton getNButton() {
        if (nButton == null) {
            nButton = new JButton();
            nButton.setText("はい");
            // Records a positive answer before closing, so isOk returns true.
            nButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    ok = true;
                    dispose();
                }
            });
        }
        return nButton;
    }

    /**
     * This method initializes topPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getTopPanel() {
        if (topPanel == null) {
            jLabel = new JLabel();
            jLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            jLabel.setText(operation);
            jLabel.setPreferredSize(new Dimension(320, 60));
            topPanel = new JPanel();
            topPanel.setLayout(new FlowLayout());
            topPanel.setPreferredSize(new Dimension(310, 40));
            topPanel.add(jLabel, null);
        }
        return topPanel;
    }

    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel() {
        if (jPanel == null) {
            jPanel = new JPanel();
            jPanel.setLayout(new FlowLayout());
            jPanel.setPreferredSize(new Dimension(191, 30));
            jPanel.add(getJCheckBox(), null);
        }
        return jPanel;
    }

    /**
     * Points help at the basic-operations anchor within the chat room dialog's help page.
     */
    @Override public String helpURL() {
        return CreateNewChatRoomDialog.helpURL + "#basic_ope";
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Read after the dialog closes to learn which button was pressed.
     */
    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
