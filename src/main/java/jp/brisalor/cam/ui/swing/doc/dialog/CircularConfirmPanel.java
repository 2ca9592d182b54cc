/*
 * Builds a fixed-layout panel that shows a read-only confirmation time and an editable comment
 * area. Callers set the public comment and reaTime fields, then call initialize, which places the
 * labels and creates the text area and time field through lazy getters. Each getter reads its
 * field once, when it first builds its component. If reaTime is empty, the time-field getter fills
 * it with the current time, so callers can read reaTime back after initialize.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.common.CustomTextArea;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.doc.DocShareUtil;

/**
 * 回覧の確認日時を表示及び入力する為のパネル。
 *
 */
public class CircularConfirmPanel extends JPanel {
    /**
	 * 回覧コメント
	 */
	public String comment = "";
	/**
	 * Confirmation time text; set it before initialize, because the time field copies it only
	 * once, when the field is created.
	 */
	public String reaTime = "";
	private JTextArea jTextArea = null;
	private JScrollPane jScrollPane = null;
	private JLabel confirmTimeLabel = null;
	private JTextField confirmTimeTextField = null;
	private JLabel commentLB = null;
	private JLabel hintLabel = null;
	
	/**
	 * パネルの部品を配置する。
	 */
	public void initialize(){
        hintLabel = new HintIconLabel("一度確認すると、「確認日時」は変更できません。");
        hintLabel.setBounds(new Rectangle(237, 11, 23, 22));
        commentLB = new JLabel();
        commentLB.setBounds(new Rectangle(15, 42, 64, 22));
        commentLB.setText("コメント：");
        confirmTimeLabel = new JLabel();
        confirmTimeLabel.setText("確認日時：");
        confirmTimeLabel.setBounds(new Rectangle(15, 9, 67, 22));
        confirmTimeLabel.setPreferredSize(new Dimension(48, 22));
        // With a null layout, each child is placed only by the setBounds rectangle given to it.
        this.setLayout(null);
        this.add(confirmTimeLabel, null);
        // The scroll pane getter also creates the text area, so the comment is copied into it at
        // this point.
        this.add(getJScrollPane(), null);
        this.add(getConfirmTimeTextField(), null);
        this.add(commentLB, null);
        this.add(hintLabel, null);
        this.setSize(new Dimension(456, 205));
        this.setPreferredSize(new Dimension(456, 205));
        CAMString.translate(this);
	}

	/**
	 * Creates the text area on first call, filled with comment; later calls return the same
	 * instance, so changes to comment after that don't reach it.
	 */
	public JTextArea getJTextArea() {
		if(jTextArea == null){
            jTextArea = new CustomTextArea();
            jTextArea.setText(comment);
		}
		return jTextArea;
	}

	/**
         * This method initializes jScrollPane
         *
         * @return javax.swing.JScrollPane
         */
	private JScrollPane getJScrollPane() {
		if(jScrollPane == null){
            jScrollPane = new JScrollPane();
            jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            jScrollPane.setPreferredSize(new Dimension(350,200));
            jScrollPane.setBounds(new Rectangle(87, 45, 349, 132));
            // Showing the text area through the scroll pane's viewport lets long comments scroll
            // vertically inside the 132-pixel-high box.
            jScrollPane.setViewportView(getJTextArea());
		}
		return jScrollPane;
	}
	
	/**
	 * TextFieldに、確認日時を設定する。
	 */
	public JTextField getConfirmTimeTextField() {
		// Built once; the field isn't editable, so the time shown can't be changed through this
		// panel.
		if(confirmTimeTextField == null){
            confirmTimeTextField = new JTextField();
            confirmTimeTextField.setBounds(new Rectangle(87, 9, 139, 25));
            confirmTimeTextField.setEditable(false);
            // When StringUtil.isExist rejects reaTime, the current time from DocShareUtil is
            // written back to the field, so the text field and reaTime hold the same value.
            if(!StringUtil.isExist(reaTime)){
            	reaTime =DocShareUtil.getCurrentTime();
            }
            confirmTimeTextField.setText(reaTime);
		}
		return confirmTimeTextField;
	}

}
