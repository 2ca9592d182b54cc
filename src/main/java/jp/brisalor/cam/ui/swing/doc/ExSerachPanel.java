/*
 * Builds a one-row search bar for the document list, with a period made of two calendar combos, an
 * attachment-search checkbox and a search button. The constructor lays the components out through
 * lazy getters and then sets their starting values. Pressing the button writes a progress notice
 * into the linked DocListPanel. A background thread then gathers the period, document type and
 * text, gets the matching documents from GetDocShareAction and passes the result to JTreeDocShare.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jp.brisalor.cam.ui.swing.common.CalenderCombo;

public class ExSerachPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	JButton searchButton = null;
	CalenderCombo startCalCombo = null;
	CalenderCombo endCalCombo = null;
	JLabel karaLabel = null;
	JLabel termLabel = null;
	JLabel null1Label = null;
	JCheckBox attachCheckBox = null;
	/**
	 * Every search reads its type, text and star filter from this panel and writes its messages
	 * into it, so it must be set before the button is pressed; the listener uses it without a null
	 * check.
	 */
	DocListPanel listPanel = null;
	/**
	 * This is the default constructor
	 */
	public ExSerachPanel() {
		super();
		// initialize must run first, because initSearchItem uses the combos and the checkbox that
		// only the getters called there create.
		initialize();
		initSearchItem();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		null1Label = new JLabel();
		null1Label.setText(" ");
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		termLabel = new JLabel();
		termLabel.setText("期間：");
		karaLabel = new JLabel();
		karaLabel.setText("～");
		karaLabel.setHorizontalAlignment(SwingConstants.CENTER);
		karaLabel.setPreferredSize(new Dimension(16, 13));
		this.setLayout(flowLayout);
		this.setSize(538, 37);
		this.add(termLabel, null);
		this.add(getStartCalCombo(), null);
		this.add(karaLabel, null);
		this.add(getEndCalCombo(), null);
		this.add(null1Label, null);
		this.add(getAttachCheckBox(), null);
		this.add(getSearchButton(), null);
	}

	void initSearchItem(){
		Calendar cal = DateUtil.getCalendar();
		endCalCombo.setDate(cal.getTime());
		endCalCombo.initComponent();
		// The default period runs from the calendar returned by addMonth(-6) up to the current
		// date from DateUtil.
		cal = DateCalculate.addMonth(-6);
		startCalCombo.setDate(cal.getTime());
		startCalCombo.initComponent();
		attachCheckBox.setSelected(true);
	}
	private JButton getSearchButton() {
		if (searchButton == null) {
			searchButton = new JButton();
			searchButton.setText("検　索");
			searchButton.setPreferredSize(new Dimension(80, 21));
			searchButton.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) { 
					{
						// Clears the month label and the result panel and shows a searching notice
						// before the slow query. When attachments are included, it adds a line
						// saying the search will take longer.
						listPanel.yyyyMMLabel.setText("");
						listPanel.yyyyMMLabel.setBackground(null);
						listPanel.panle.clear();
						listPanel.panle.addHTMLBuff("検索中．．．");
						if(attachCheckBox.isSelected()){
							listPanel.panle.addHTMLBuff("<br>&#13;&#10;<font size='2'>※添付ファイルの中も検索しているためしばらく時間がかかります。</font>");
						}
						listPanel.panle.flushBuff();
						// The query runs on its own thread, so the click handler returns and the
						// notice just flushed can be painted while the search runs.
						new Thread(){
							public void run(){
								listPanel.starCheckBox.setSelected(false);
boolean searchAttach = attachCheckBox.isSelected();
String docType = null;
Object typeSelect = listPanel.searchTypeComboBox.getSelectedItem();
// Any selection other than a DocType leaves docType null, and the search receives that null.
if(typeSelect instanceof DocType){
	docType = ((DocType) listPanel.searchTypeComboBox.getSelectedItem()).type;
}
String serachText = listPanel.searchCombBox.getTextComp().getText();
	HashMap map = GetDocShareAction.searchDocShares(startCalCombo.getDateStr(), endCalCombo.getDateStr(), docType, serachText,searchAttach);
	JTreeDocShare.buildTreeAndList(map);
									// An empty result replaces the whole panel with a no-match
									// message after the tree and list have been rebuilt.
									if(map.isEmpty()){
										listPanel.panle.clear();
										listPanel.panle.addHTMLBuff("該当する文書はありませんでした。");
										listPanel.panle.flushBuff();
									}									
									// Only non-empty text is saved to the history, and the combo
									// is reloaded so the new entry shows.
									if(StringUtil.isExist(serachText)){
										listPanel.searchCombBox.saveHistory(serachText);
										listPanel.searchCombBox.reload();
									}
							}
						}.start();	
					}
				} 
			});
		}
		return searchButton;
	}

	/**
	 * This method initializes startCalCombo	
	 * 	
	 * @return jp.brisalor.cam.ui.swing.common.CalenderCombo	
	 */
	private CalenderCombo getStartCalCombo() {
		if (startCalCombo == null) {
			startCalCombo = new CalenderCombo();
		}
		return startCalCombo;
	}

	/**
	 * This method initializes endCalCombo	
	 * 	
	 * @return jp.brisalor.cam.ui.swing.common.CalenderCombo	
	 */
	private CalenderCombo getEndCalCombo() {
		if (endCalCombo == null) {
			endCalCombo = new CalenderCombo();
		}
		return endCalCombo;
	}

	/**
	 * This method initializes attachCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getAttachCheckBox() {
		if (attachCheckBox == null) {
			attachCheckBox = new JCheckBox();
			attachCheckBox.setSelected(true);
			attachCheckBox.setText("添付ﾌｧｲﾙ内も検索");
		}
		return attachCheckBox;
	}

}
