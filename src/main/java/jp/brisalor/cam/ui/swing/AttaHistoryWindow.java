/*
 * Shows a borderless popup where the user picks a previously used directory from a history combo
 * box, then opens the input panel's file chooser there. The history is held in a static combo
 * backed by a shared vector that is seeded with the workspace path. saveHistory records the folder
 * of each chosen file into that combo. Building a window replaces the static combo with a new one
 * wired to showChooser, which hides the window, drops a vanished path from history, opens the
 * chooser and disposes the window.
 */
package jp.brisalor.cam.ui.swing;

import app.common.ErrorHandler;
import app.swing.component.ClickableLabel;
import app.swing.component.EditableCombBox;
import app.swing.component.IconButton;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import jp.brisalor.cam.ui.swing.common.dialog.CAMDialog;

public class AttaHistoryWindow extends CAMDialog {

	static final String HISTROY_FILE_NAME = "AttaHistory";
	/**
	 * Every combo this class builds shares this vector; the static block below appends the
	 * workspace path only after the combo on the next line is constructed.
	 */
	static Vector values = new Vector();
	static EditableCombBox histComboBox = new EditableCombBox(HISTROY_FILE_NAME,values,true);

	/**
	 * Holds the most recently constructed window; showChooser hides and disposes this one, not
	 * necessarily the receiver.
	 */
	static AttaHistoryWindow _this;

	static {
		values.add(Main.getInstance().getWorkSpacePath());
	}

	public static void showChooserFromHistory() {
		try {
			// This local combo shadows the static field, so the chooser opens at the stored
			// selection without touching the combo an open window uses.
			EditableCombBox histComboBox = new EditableCombBox(HISTROY_FILE_NAME,values,true);
			histComboBox.initData();
			String path = histComboBox.getSelectedItem().toString();

			Main.getInstance().getInputPanel().showFileChooser(path);
		} catch(Exception e) {
			ErrorHandler.dispose(e);
		}
	}

	public static void saveHistory(File selectedFile) {
		// For a file, its containing directory is stored, so /a/b/c.txt is saved as /a/b.
		if(selectedFile.isFile()) {
			selectedFile = selectedFile.getParentFile();
		}
		histComboBox.saveHistory(selectedFile.getAbsolutePath());
	}

	private JPanel jContentPane = null;
	private JLabel descLabel = null;
	private JPanel jPanel = null;
	private JLabel closeLabel = null;
	private JPanel descPanel = null;
	/**
	 * This is the default constructor
	 */
	public AttaHistoryWindow() {
		_this = this;
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		// The width check reads the combo held by the static field before getJContentPane replaces
		// it; any entry over 45 bytes in the default charset widens the window from 300 to 430.
		histComboBox.initData();
		int width = 300;
		DefaultComboBoxModel model = (DefaultComboBoxModel)histComboBox.getModel();
		for(int i=0;i<model.getSize();i++){
			String element = (String)model.getElementAt(i);
			if (element.getBytes().length>45) {
				width = 430;
			}
		}
		this.setSize(width, 80);
		this.setUndecorated(true);
		setLocationRelativeTo(Main.getInstance().getInputPanel().addFilePanel);
		this.setContentPane(getJContentPane());
		// This is set after the content pane is built, so it applies to the new combo: 85% gives
		// 255 for 300 and 365 for 430 after truncation.
		histComboBox.setPreferredSize(new Dimension((int)(width*0.85),18));
		addWindowListener(new WindowAdapter(){
			// Clicking outside the undecorated popup deactivates it, which hides and disposes it.
			public void windowDeactivated(WindowEvent e){
				AttaHistoryWindow.this.setVisible(false);
				AttaHistoryWindow.this.dispose();
			}
		});
	}

	/**
	 * This method initializes jComboBox
	 *
	 * @return app.swing.component.EditableCombBox
	 */
	private EditableCombBox getHistComboBox() {
		// This reassigns the static field, so later saveHistory and showChooser calls act on this
		// combo.
		histComboBox = new EditableCombBox(HISTROY_FILE_NAME,values,true);
		histComboBox.setEditable(true);
		histComboBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				if(e.getStateChange() == ItemEvent.SELECTED)
					showChooser();
			}
		});
		histComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				// The static field is read when the key is released; Enter opens the chooser only
				// when StringUtil.isExist accepts the selected text.
				String select = (String)histComboBox.getSelectedItem();
				if(StringUtil.isExist(select)) {
					// ENTER
					if(e.getKeyCode() == KeyEvent.VK_ENTER){
						showChooser();
					}
				}
			}
		});
		return histComboBox;
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			closeLabel = new ClickableLabel();
			closeLabel.setText("<html><a href=''>閉じる</a>");
			closeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			closeLabel.setPreferredSize(new Dimension(280, 18));
			closeLabel.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					dispose();
				}
			});

			// descLabel must exist before getDescPanel runs, because that panel adds it.
			descLabel = new JLabel();
			descLabel.setText("履歴から添付");
			descLabel.setPreferredSize(new Dimension(120, 13));
			descLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			jContentPane.add(getDescPanel(), BorderLayout.NORTH);
			jContentPane.add(getJPanel(), BorderLayout.CENTER);
			jContentPane.add(closeLabel, BorderLayout.SOUTH);
		}
		return jContentPane;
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
			jPanel.setPreferredSize(new Dimension(25, 20));
			IconButton openButton = new IconButton();
			openButton.setIcon(ImageRegistry.getImageIcon("open.gif"));

			openButton.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					showChooser();
				}
			});
			jPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			jPanel.add(getHistComboBox(), null);
			jPanel.add(openButton, null);
		}
		return jPanel;
	}

	private JPanel getDescPanel() {
		if (descPanel == null) {

			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			descPanel = new JPanel();
			descPanel.setLayout(flowLayout);
			descPanel.add(descLabel, null);
		}
		return descPanel;
	}

	/**
	 * ファイルチューザーを表示
	 */
	private void showChooser() {
		try {
			_this.setVisible(false);
			String path = histComboBox.getSelectedItem().toString();
			// A path that no longer exists is removed from the history but is still passed to the
			// chooser.
			if(!new File(path).exists()) {
				histComboBox.removeHistory(path);
			}
			Main.getInstance().getInputPanel().showFileChooser(path);
			// If any step throws, the exception is dropped and dispose is not reached, so the
			// window stays hidden.
			_this.dispose();
		} catch(Exception e) {
		}
	}
}
