/*
 * Abstract modal dialog frame whose subclasses supply the center panel and the listener for the
 * complete button. Construction sizes the dialog and builds the content pane lazily. The content
 * pane is a white header holding the action name and a read-only wrapped description, the subclass
 * panel in the center, and a footer with the complete and cancel buttons at fixed pixel positions.
 * Both abstract methods are called from the superclass constructor through initialize, so subclass
 * field initializers have not yet run when they execute.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;

public abstract class InputDialog extends JDialog {

	protected JPanel jContentPane = null;
	protected JPanel northPanel = null;
	protected JPanel southPanel = null;
	protected JButton executeButton = null;
	protected JButton cancelButton = null;
	protected JLabel actionNameLabel = null;
	/**
	 * These are the header defaults for the no-argument constructor; the CustomAction constructor
	 * replaces both before any panel is built.
	 */
	protected String actionName = "アクション名";
	protected String desc = "このアクションの説明をここに記述します。";
	private JTextArea descTextArea = null;

	protected abstract JPanel getCenterPanel();
	protected abstract ActionListener getExecuteActionListener();
	
	/**
	 * Shows the dialog at once. Because the dialog is modal and owned by the main window, this
	 * constructor returns only after the dialog is hidden.
	 */
	public InputDialog() {
		super(Application.getMainWindow(), true);
		initialize();
		setVisible(true);
	}

	/**
	 * Copies the name and description before initialize so the header components read them. The
	 * caller must show this dialog itself.
	 */
	public InputDialog(CustomAction action) {
		super(Application.getMainWindow(), true);
		this.actionName = action.getActionName();
		this.desc = action.getShortDescription();
		initialize();
	}

	private void initialize() {
		this.setSize(484, 502);
		this.setContentPane(getJContentPane());
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getNorthPanel(), BorderLayout.NORTH);
			jContentPane.add(getCenterPanel(), BorderLayout.CENTER);
			jContentPane.add(getSouthPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			actionNameLabel = new JLabel(actionName);
			actionNameLabel.setFont(new Font("MS UI Gothic", Font.BOLD, 14));
			actionNameLabel.setBounds(new Rectangle(15, 14, 434, 17));
			northPanel = new JPanel();
			// With a null layout, children are placed only by their setBounds rectangles. The
			// preferred height of 80 is the height BorderLayout gives the header.
			northPanel.setLayout(null);
			northPanel.setPreferredSize(new Dimension(10, 80));
			northPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
			northPanel.setBackground(Color.white);
			northPanel.add(actionNameLabel, null);
			northPanel.add(getDescTextArea(), null);
		}
		return northPanel;
	}

	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel();
			southPanel.setLayout(null);
			southPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			southPanel.setPreferredSize(new Dimension(140, 50));
			southPanel.add(getExecuteButton(), null);
			southPanel.add(getCancelButton(), null);
		}
		return southPanel;
	}

	private JButton getExecuteButton() {
		if (executeButton == null) {
			executeButton = new JButton();
			executeButton.setText("完了");
			executeButton.setBounds(new Rectangle(325, 14, 57, 21));
			executeButton.setName("jButton");
			// The listener is fetched from the subclass once, when the button is first built.
			executeButton.addActionListener(getExecuteActionListener());
		}
		return executeButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("キャンセル");
			cancelButton.setBounds(new Rectangle(388, 14, 79, 21));
			cancelButton.setName("jButton1");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only hides the dialog, which ends a blocking modal setVisible(true) call;
					// the dialog is not disposed.
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	private JTextArea getDescTextArea() {
		if (descTextArea == null) {
			descTextArea = new JTextArea(desc);
			descTextArea.setBounds(new Rectangle(15, 40, 436, 35));
			descTextArea.setLineWrap(true);
			descTextArea.setEditable(false);
		}
		return descTextArea;
	}

}
