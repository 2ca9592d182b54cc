/*
 * Swing panel that lets the user choose how many days of messages (3, 2, 1 or 0) the active right
 * tab loads at launch. The constructor fills the choice list before initialize builds the layout.
 * The combo box opens on the tab's current setting, and exec writes the chosen value back to that
 * tab.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class LoadMessageDaysConfigPanel extends JPanel {

	private JComboBox sComboBox = null;
	/**
	 * Must be filled before the combo box is built, because the combo box's items come from this
	 * vector.
	 */
	private Vector<Integer> names = new Vector<Integer>();
	private JPanel mainPanel = null;
	private JLabel helpLabel = null;
	
	void exec() {
		// Parsing the item's text works because every item is an Integer from names.
		UIUtils.getActiveRightTabPane().setLoadDaysWhenLaunch(
				Integer.parseInt(sComboBox.getSelectedItem().toString()));
		// Runs after the tab is updated, so the stored UI state includes the new day count.
		UIItemMgr.storeUIItems();
	}
	
	/**
	 * This is the default constructor
	 */
	public LoadMessageDaysConfigPanel() {
		super();
		names.add(3);
		names.add(2);
		names.add(1);
		names.add(0);
		// Called only after the values are added, since initialize builds the combo box from
		// names.
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(350, 150);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(getMainPanel(), null);
		CAMString.translate(this);
	}


	/**
	 * This method initializes sComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getSComboBox() {
		if (sComboBox == null) {
			sComboBox = new JComboBox(names);
			sComboBox.setPreferredSize(new java.awt.Dimension(85,23));
			
			int day = UIUtils.getActiveRightTabPane().getLoadDaysWhenLaunch();
			// day is autoboxed to an Integer. A value not in names, such as 5, leaves the first
			// item (3) selected.
			sComboBox.setSelectedItem(day);
		}
		return sComboBox;
	}

	/**
	 * This method initializes mainPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {

			helpLabel = new HelpIconLabel("^^^" +
					CAMString.list(
							"この機能はプレミアム機能",
							"起動時に取り込み可能なメッセージは、当日を含めデータがある直近3日間までのメッセージ",
							"'0' に設定すると何も取り込まない (メモリー消費軽減)",
							"この設定はタブ毎に設定が必要",
							"過去ログからのファイルダウンロードはできない"));

			mainPanel = new JPanel();
			FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
			flowLayout.setVgap(15);
			
			flowLayout.setHgap(10);
			mainPanel.setLayout(flowLayout);
			mainPanel.setPreferredSize(new java.awt.Dimension(250,50));
			mainPanel.add(getSComboBox(), null);
			mainPanel.add(new JLabel("日分"), null);
			mainPanel.add(helpLabel, null);
		}
		return mainPanel;
	}

	

}
