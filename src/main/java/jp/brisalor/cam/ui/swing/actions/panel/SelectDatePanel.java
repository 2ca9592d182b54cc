/*
 * Content of the past-log import dialog: two combo boxes choose a start and an end among the
 * newest saved day directories, and exec loads that range. exec saves the current panes, clears
 * every open tab, loads each existing directory in the range into every open tab along with its ID
 * map, and finally reloads today's log. The constructor must fill names before initialize builds
 * the combo boxes from it.
 */
package jp.brisalor.cam.ui.swing.actions.panel;

import app.util.DateUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class SelectDatePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so that exec can read the chosen start and end.
	 */
	javax.swing.JComboBox sComboBox = null;

	javax.swing.JComboBox eComboBox = null;

	private javax.swing.JLabel jLabel = null;

	/**
	 * Selectable directory names, in ascending order once the constructor finishes.
	 */
	Vector names = new Vector();

	private javax.swing.JPanel mainPanel = null;

	private javax.swing.JLabel helpLabel = null;

	void exec(){

		// This is empty when no past directory was found, and then nothing is cleared.
		if(sComboBox.getSelectedItem() == null) return;

		UIUtils.savePane();

		//ここで全てのメッセージエリアはクリア
		for (Iterator itr = UIItemMgr.sortedIterator(); itr.hasNext();) {
			UIItem item = (UIItem) itr.next();
			MessagePanel panel = item.getPanel();
			if(panel != null && panel.isOpenedTab()){
				panel.clear();
			}
		}

		// Names are parsed as integers and counted up one at a time, so a gap between names is
		// walked number by number and the exists check skips absent ones; if start is after end,
		// the tabs are cleared and only today's log comes back.
		int s = Integer.parseInt(sComboBox.getSelectedItem().toString());
		int e = Integer.parseInt(eComboBox.getSelectedItem().toString());

		while(s<=e){
			String paneSavePath = Main.getInstance().getSavePanePath();
			paneSavePath += s + File.separator;
			File f = new File(paneSavePath);
			if( f.exists() ){

				for (Iterator itr = UIItemMgr.sortedIterator(); itr.hasNext();) {
					UIItem item = (UIItem) itr.next();
					MessagePanel panel = item.getPanel();
					if(panel != null && panel.isOpenedTab()){
						UIUtils.laodPane(item.getPanel(),paneSavePath);
					}
				}
				//id畳み込みマップを取り込み
				UIUtils.loadIDMap(paneSavePath);
			}
			s++;
		}

		//最終的に今日のログを読み込むこと
		UIUtils.loadPaneWhenLaunch();
	}

	public SelectDatePanel() {

		String path = Main.getInstance().getSavePanePath();

		File f = new File( path );

		String[] ss = f.list(new FilenameFilter(){

			public boolean accept(
				File dir,
				String name){
				// Today's directory is left out because exec reloads it at the end.
				if(name.equals( DateUtil.getStrToday8() ) ){
					return false;
				}
				return true;
			}
        });

        // list returns null when the path is not a readable directory, which leaves names empty.
        if( ss != null){
        	List list = Arrays.asList(ss);

			try{
				Collections.sort(list);
				Collections.reverse(list);
				// With fewer than four entries, get throws, the empty catch ends the loop, and the
				// names already added remain.
				for(int i=0;i<4;i++){
					names.add( list.get(i) );
				}
			}catch(Exception e){}

			Collections.sort(names);

        }

		initialize();
	}

	private void initialize() {
        jLabel = new javax.swing.JLabel();
        jLabel.setText("\uff5e");
        setSize(350, 150);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(getMainPanel(), null);
	}

	private JComboBox getSComboBox() {
		if(sComboBox == null){
			sComboBox = new JComboBox(names);
			sComboBox.setPreferredSize(new Dimension(85,23));
			// Start defaults to the last, newest name; with no names the index is -1, meaning no
			// selection.
			sComboBox.setSelectedIndex(names.size()-1);
		}
		return sComboBox;
	}
	private JComboBox getEComboBox() {
		if(eComboBox == null){
			// End lists the newest name first, and a JComboBox selects its first item by default,
			// so both boxes start on the newest day.
			Vector vec = new Vector(names);
			Collections.reverse(vec);
			eComboBox = new JComboBox(vec);
			eComboBox.setPreferredSize(new Dimension(85,23));
		}
		return eComboBox;
	}

	private JPanel getMainPanel() {

		if (mainPanel == null) {
			helpLabel = new HelpIconLabel(
					"・この機能はプレミアム機能です。\n・取り込み可能なメッセージは過去5日間です。\n・過去ログからのファイルダウンロードはできません。");
			mainPanel = new JPanel();
            mainPanel.setLayout(new FlowLayout());
            mainPanel.setPreferredSize(new Dimension(250, 30));
			mainPanel.add(getSComboBox(), null);
			mainPanel.add(jLabel, null);
			mainPanel.add(getEComboBox(), null);
            mainPanel.add(helpLabel, null);


		}
		return mainPanel;
	}
}
