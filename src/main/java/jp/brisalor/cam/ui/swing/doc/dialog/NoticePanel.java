/*
 * Lets the user choose how a posting is announced by balloon: immediately, by periodic check, or
 * not at all. The constructor keeps the DocShareMessage and builds three radio buttons, each
 * preselected when the message's notice value equals that option's constant. A ButtonGroup allows
 * only one to be selected. The panel uses a left-aligned flow layout with a hint icon and is then
 * passed to ExpandPanelUtil with the notice name.
 */
package jp.brisalor.cam.ui.swing.doc.dialog;

import app.swing.util.ExpandPanelUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.doc.DocShareConst;
import jp.brisalor.cam.ui.swing.doc.DocShareMessage;

/**
 * バルーンで通知する時の方法を選択する為のパネル。
 * 
 */
public class NoticePanel extends JPanel{

	/**
	 * Message whose getNotice value sets which button starts selected; it must be non-null before
	 * initialize runs.
	 */
	DocShareMessage bbs;
	JLabel noticeHintLB = null;
	
	ButtonGroup noticeGroup = new ButtonGroup();
	JRadioButton instancyRB = null;
	JRadioButton periodicRB = null;
	JRadioButton noNoticeRB = null;
	
	
	/**
	 * Calls initialize at once, so doc must be non-null and its getNotice must not return null, or
	 * equals throws a NullPointerException.
	 */
	public NoticePanel(DocShareMessage doc){
		bbs = doc;
		initialize();
	}
	
	private void initialize(){
		FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        flowLayout.setVgap(10);
        flowLayout.setHgap(30);
        noticeHintLB = new HintIconLabel("投稿した内容をバルーンで通知する方法を\n選択できます。\n" +
        		"・即時通知・・・投稿完了後、各ユーザへ即時バルーンが表示され通知されます。\n" +
        		"・定期的に確認・・・2時間に一度、各ユーザは新規投稿の有無を確認します。\n" +
        		"\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000新規投稿がある場合バルーンが表示され通知されます。\n" +
        		"・通知しない・・・バルーンでの通知は一切行いません。\n");
        this.setLayout(flowLayout);
        this.setPreferredSize(new Dimension(InputDialog.COMPRNENT_WSIZE,70));
        this.add(getInstancyRB(),null);
		this.add(getPeriodicRB(),null);
		this.add(getNoNoticeRB(),null);
		this.add(noticeHintLB,null);
		
		// Grouping keeps the three options mutually exclusive; if the notice matches none of the
		// constants, no button starts selected.
		noticeGroup.add(instancyRB);
		noticeGroup.add(periodicRB);
		noticeGroup.add(noNoticeRB);
		
		ExpandPanelUtil.makeExpandPanel(this, DocShareConst.NAME_NOTICE,true);
	}

	/**
	 * Public so callers can ask whether immediate notice is selected; the label comes from
	 * NOTICE_MAP.
	 */
	public JRadioButton getInstancyRB() {
		if(instancyRB == null){
			instancyRB = new JRadioButton();
			instancyRB.setSelected(bbs.getNotice().equals(DocShareConst.NOTICE_INSTANCY));
			instancyRB.setText(DocShareConst.NOTICE_MAP.getProperty(DocShareConst.NOTICE_INSTANCY));
		}
		return instancyRB;
	}

	private JRadioButton getPeriodicRB() {
		if(periodicRB == null){
			periodicRB = new JRadioButton();
			periodicRB.setSelected(bbs.getNotice().equals(DocShareConst.NOTICE_PERIODIC));
			// This label is a fixed string, unlike the other two, which are looked up in
			// NOTICE_MAP.
			periodicRB.setText("定期的に確認");
		}
		return periodicRB;
	}

	private JRadioButton getNoNoticeRB() {
		if(noNoticeRB == null){
			noNoticeRB = new JRadioButton();
			noNoticeRB.setSelected(bbs.getNotice().equals(DocShareConst.NOTICE_NO));
			noNoticeRB.setText(DocShareConst.NOTICE_MAP.getProperty(DocShareConst.NOTICE_NO));
		}
		return noNoticeRB;
	}
}
