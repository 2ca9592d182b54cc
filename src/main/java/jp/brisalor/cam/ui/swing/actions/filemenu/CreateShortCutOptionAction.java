/*
 * Shows a dialog for a startup delay and a splash option and turns the choices into a shortcut
 * argument string. It then hands that string to a new CreateShortCutAction, which does the
 * creation. The panel and its components are built lazily on first use and reused afterwards, so
 * the fields keep their last values for as long as this action instance lives.
 */
package jp.brisalor.cam.ui.swing.actions.filemenu;

import app.swing.check.NumberFieldFocusListener;
import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class CreateShortCutOptionAction extends CustomAction {

    private JPanel jPanel = null;
    private JLabel jLabel = null;
    private JTextField jTextField = null;
    private JCheckBox jCheckBox = null;
    private JLabel hrelpLabel = null;

    @Override
    protected void execute(ActionEvent evt) throws Exception {

        // Default argument used when the delay field is left empty.
        String arguments = "10";

        int ret = JOptionPane.showOptionDialog(
            Main.getInstance(),
            getJPanel(),
            "\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u8A73\u7D30\u8A2D\u5B9A",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            new String[] {
                "\u4F5C\u6210",
                "\u30AD\u30E3\u30F3\u30BB\u30EB"
            },
            "\u4F5C\u6210"
        );

        // OK_OPTION is 0, the index of the first custom button, so only that button proceeds; the
        // second button or closing the dialog (CLOSED_OPTION) does nothing.
        if (ret == JOptionPane.OK_OPTION) {
            String time = this.jTextField.getText();
            if (StringUtil.isExist(time)) {
                arguments = time;
            }
            // Example: field "30" with the checkbox cleared gives " 30 cam.showSplash=false"; with
            // the checkbox ticked the result is just "30".
            if (!this.jCheckBox.isSelected()) {
                if (StringUtil.isExist(arguments)) {
                    arguments = " " + arguments + " cam.showSplash=false";
                } else {
                    arguments = "cam.showSplash=false";
                }
            }

            // A fresh action is used, so its silent flag is false and the success message is
            // shown. Passing the same evt means the event's command must start with
            // "CreateShortCut" to create rather than delete.
            CreateShortCutAction action = new CreateShortCutAction();
            action.arguments = arguments;
            action.execute(evt);
        }
    }

    /**
     * A null layout means the fixed bounds set on each child decide placement, and the 420x92
     * preferred size lets JOptionPane size the dialog around the panel.
     */
    private JPanel getJPanel() {
        if (this.jPanel == null) {
            this.jLabel = new JLabel();
            this.jLabel.setBounds(new java.awt.Rectangle(67, 49, 320, 22));
            this.jLabel.setText("\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u304B\u3089\u8D77\u52D5\u3059\u308B\u969B\u306B\u30B9\u30EA\u30FC\u30D7\u3059\u308B\u6642\u9593\uFF08\u79D2\uFF09");
            this.jLabel.setFont(CAMConst.defaultFont11);

            this.hrelpLabel = new HelpIconLabel(
                "\u30B9\u30EA\u30FC\u30D7\u6642\u9593(\u79D2)\u3067\u6307\u5B9A\u3057\u305F\u5F8C\u306BChat&Messenger\u304C\u8D77\u52D5\u3057\u307E\u3059\u3002" +
                    "\n\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u3078\u8907\u6570\u306E\u30BD\u30D5\u30C8\u3092\u767B\u9332\u3055\u308C\u3066\u3044\u308B\u5834\u5408\u3001" +
                    "\n\u9577\u3081\u306B\u8A2D\u5B9A\u3059\u308B\u3053\u3068\u3067\u3001\u5168\u4F53\u306E\u8D77\u52D5\u51E6\u7406\u304C\u901F\u304F\u306A\u308B\u5834\u5408\u304C\u3042\u308A\u307E\u3059\u3002"
            );
            this.hrelpLabel.setLocation(new java.awt.Point(360, 50));
            this.hrelpLabel.setSize(new java.awt.Dimension(29, 21));

            this.jPanel = new JPanel();
            this.jPanel.setLayout(null);
            this.jPanel.setPreferredSize(new java.awt.Dimension(420, 92));
            this.jPanel.add(this.jLabel, null);
            this.jPanel.add(getJTextField(), null);
            this.jPanel.add(getJCheckBox(), null);
            this.jPanel.setBorder(UIUtils.createTitledBorder("\u30B9\u30BF\u30FC\u30C8\u30A2\u30C3\u30D7\u8A73\u7D30\u8A2D\u5B9A"));

            this.jPanel.add(this.hrelpLabel, null);
        }

        return this.jPanel;
    }

    private JTextField getJTextField() {
        if (this.jTextField == null) {
            this.jTextField = new JTextField();
            this.jTextField.addFocusListener(
                new NumberFieldFocusListener(
                    "時間",
                    "10", false, 5L, 200L
                )
            );
            this.jTextField.setBounds(new java.awt.Rectangle(15, 49, 40, 23));
        }
        return this.jTextField;
    }

    private JCheckBox getJCheckBox() {
        if (this.jCheckBox == null) {
            this.jCheckBox = new JCheckBox();
            // Initial state mirrors the cam.showSplash system property. Only the exact string
            // "true", which is also the default when the property is unset, ticks the box; "TRUE"
            // or any other value leaves it clear.
            String str = System.getProperty("cam.showSplash", "true");
            this.jCheckBox.setSelected("true".equals(str));
            this.jCheckBox.setBounds(new java.awt.Rectangle(13, 17, 286, 20));
            this.jCheckBox.setText("起動時スプラッシュウィンドウを表示する");
        }
        return this.jCheckBox;
    }

}
