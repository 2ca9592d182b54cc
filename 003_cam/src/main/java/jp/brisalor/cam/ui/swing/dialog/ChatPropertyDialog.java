/*
 * Shows and edits the settings of the chat room currently selected in the chat tree: send
 * confirmation, offline storage, tray icon flashing, log writing, balloon display time, and a
 * keyword-based balloon time. initialize must find a ChatRoomNode before super.initialize runs,
 * because getCenterPanel and the lazy getters read the node for their initial values. The controls
 * are created lazily and placed at fixed positions. executeButtonPerformed validates the two time
 * fields, copies every control state back to the node, and stores UI items through UIItemMgr
 * before closing.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.check.InputRequiredFieldFocusListener;
import app.swing.check.NumberFieldFocusListener;
import app.util.CollectionsUtil;
import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * チャットルームのプロパティに関するダイアログです。
 * 
 */
public class ChatPropertyDialog extends CommonDialog{

	private JPanel centerPanel = null;
	private JCheckBox trayIconLightCB = null;
	private JPanel ballPanel = null;
	private JTextField displayChatTextF = null;
	private JLabel displayChatLb = null;
	private JCheckBox offlineSendCB = null;
	private ChatRoomNode node;
	/**
	 * Application-wide settings, read only to compare the global tray icon setting with the value
	 * of the room.
	 */
	private ApplicationConfig config = ApplicationConfig.getInstance();
	private JLabel stateLabel = null;
	private JCheckBox confirmSendCheckBox = null;
	private JCheckBox writeLogCB = null;
	private JLabel hintLabel = null;

	private JCheckBox keywardCheckBox = null;

	private JTextArea keywardTextArea = null;

	private JTextField keywardDisplayTimeField = null;
	
	/**
	 * Tooltip shared by the default time field and the keyword time field.
	 */
	private String displayTimeToolTip = "<html>※各バルーンを表示する時間（秒）を設定します。<br>　「-1」は無期限で表示。「0」は表示しない。";
	/**
	 * Name of the current user, taken when the dialog object is constructed. It fills the keyword
	 * area when the area is empty, and it is also handed to the area's required-input focus
	 * listener.
	 */
	private String defalutKeyward = UserManager.currentUser().getUserName();
	private JLabel nullLabel = null;
	
	
	/**
	 * If the selection is not a chat room, this returns before super.initialize, so no UI is built
	 * and no size is set. Otherwise the room name is appended to actionName and replaces
	 * ${ROOM_NAME} in desc.
	 */
	public void initialize(){
	    //選択中ツリーノードの取得
		TreePath path = CAMTaskPane.jTreeChat.getSelectionPath();
		if(path != null && path.getLastPathComponent() instanceof ChatRoomNode){
			node = (ChatRoomNode)path.getLastPathComponent();
		}
		if(node == null) return;
		
		actionName += "：" + node.getName();
		desc = StringUtil.replace(desc, "${ROOM_NAME}", node.getName());
		super.initialize();
		this.setSize(480, 460);
	}
	
	public String helpURL(){
		return CreateNewChatRoomDialog.helpURL + "#property";
	}

	/**
	 * Each call makes a new panel with a null layout and a new stateLabel, while the other
	 * controls come from the lazy getters and are built only once. Rows are stacked by their y
	 * position: access state 20, confirm 45, offline 68, tray 92, log 115, and the balloon panel
	 * at 153.
	 */
	protected JPanel getCenterPanel() {
		stateLabel = new JLabel();
		stateLabel.setBounds(new Rectangle(23, 20, 196, 21));
		stateLabel.setText("アクセス制限 ： " + (node.isPublic() ? "公開ルーム" : "プライベートルーム"));
		centerPanel = new JPanel();
		centerPanel.setLayout(null);
		centerPanel.setSize(new Dimension(422, 316));
		centerPanel.add(getTrayIconLightCB(), null);
		centerPanel.add(getBallPanel(), null);
		centerPanel.add(getOfflineSendCB(), null);
		centerPanel.add(stateLabel, null);
		centerPanel.add(getConfirmSendCheckBox(), null);
		centerPanel.add(getWriteLogCB(), null);
		return centerPanel;
	}
	
	/**
	 * The display times are checked before any setting is written, so a rejected value
	 * leaves the node unchanged.
	 */
	protected void executeButtonPerformed(ActionEvent e){
		if(!StringUtil.isInt(displayChatTextF.getText())){
			MsgDialog.showErrorMessage(jContentPane , displayChatLb.getText() + "は整数を入力してください。");
			return;
		}
		// The keyword time is only checked when the keyword box is ticked, so an invalid value
		// there is ignored while the feature is off.
		if(keywardCheckBox.isSelected() && !StringUtil.isInt(keywardDisplayTimeField.getText())){
			MsgDialog.showErrorMessage(jContentPane , keywardCheckBox.getText() + "は整数を入力してください。");
			return;
		}
		node.setOfflineSend(offlineSendCB.isSelected());
		node.setTrayIconLight(trayIconLightCB.isSelected());
		node.setDisplayChatTime(Integer.parseInt(displayChatTextF.getText()));
		node.setConfirmSend(confirmSendCheckBox.isSelected());
		node.setWriteLog(writeLogCB.isSelected());
		
		// キーワード通知用の情報を保持
		node.setKeywardCheck(keywardCheckBox.isSelected());
		// Keyword text and time are written only when the box is ticked. Unticking it keeps the
		// keywords and time stored earlier on the node. The text is split on commas and joined
		// back with commas before it is stored.
		if(keywardCheckBox.isSelected()){
			String key = keywardTextArea.getText();
			ArrayList list = CollectionsUtil.split(key , ",");
			node.setKeywardText(CollectionsUtil.entryList(list , ","));
			node.setKeywardDisplayChatTime(Integer.parseInt(keywardDisplayTimeField.getText()));
		}

		// UI items are stored only after all node setters have run, and then the dialog is hidden
		// and disposed.
		UIItemMgr.storeUIItems();
		setVisible(false);
		dispose();
	}

	/**
	 * タスクトレイアイコンのライト点灯のチェック
	 * 
	 * @return
	 */
	private JCheckBox getTrayIconLightCB() {
		if (trayIconLightCB == null) {
			trayIconLightCB = new JCheckBox();
			trayIconLightCB.setBounds(new Rectangle(27, 92, 274, 20));
			trayIconLightCB.setText("メッセージ受信時にタスクトレイアイコンを点滅");
			// Starts from the global setting and takes the value of the room when the two differ.
			// For example, global true and room false selects false.
			boolean b = config.isTrayIconLight();
			if(!Boolean.valueOf(config.isTrayIconLight()).equals(node.isTrayIconLight())){
				b = node.isTrayIconLight();
			}
			trayIconLightCB.setSelected(b);
		}
		return trayIconLightCB;
	}

	/**
	 * バルーン表示のカスタマイズを行うパネルの取得
	 * 
	 * @return
	 */
	private JPanel getBallPanel() {
		if (ballPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setVgap(5);
			flowLayout.setHgap(15);
			// This label must exist before getDisplayChatTextF is called, because that method
			// reads the label's text for its focus listener.
			displayChatLb = new JLabel();
			displayChatLb.setText("チャット受信時のバルーン表示時間");
			ballPanel = new JPanel();
			ballPanel.setLayout(flowLayout);
			// The left-aligned FlowLayout wraps the components inside this 373-pixel-wide box, so
			// the order of the add calls below sets their reading order.
			ballPanel.setBounds(new Rectangle(24, 153, 373, 145));
			ballPanel.setBorder(UIUtils.createTitledBorder("バルーン表示時間の設定"));
			ballPanel.add(displayChatLb, null);
			
			hintLabel = new HintIconLabel("バルーン表示時間を秒数で指定します\n\n" +
					" ※「-1」は無期限で表示します\n" +
					" ※「 0」は表示しません");
			ballPanel.add(getDisplayChatTextF(), null);
			ballPanel.add(hintLabel , null);
			// The keyword check box must be built before the keyword time field and the text area,
			// because both read its selection state when they are created.
			ballPanel.add(getKeywardCheckBox() , null);
			ballPanel.add(getKeywardDisplayTimeField() , null);
			HintIconLabel keywardhintLabel = new HintIconLabel("・指定した場合、デフォルトのバルーン表示時間より優先されます\n" +
					"・自分の名前や特定キーワードが含まれる場合に、\n　バルーンで通知するなどの設定が可能です\n" +
					"・キーワードはカンマ , 区切りで複数指定可能です\n" +
					"・キーワードは大文字・小文字、全角・半角の区別なくマッチします\n" +
					"・各キーワードは前後のスペースを除去してマッチさせます");
			ballPanel.add(keywardhintLabel , null);
			// A label holding a full-width space, placed in the flow just before the keyword area.
			nullLabel = new JLabel();
			nullLabel.setText("　");
			ballPanel.add(nullLabel , null);
			ballPanel.add(getKeywardTextArea(), null);

		}
		return ballPanel;
	}

	/**
	 * バルーン表示時間を入力するテキストボックスの取得
	 * 
	 * @return
	 */
	private JTextField getDisplayChatTextF() {
		if (displayChatTextF == null) {
			displayChatTextF = new JTextField();
			displayChatTextF.setText(node.getDisplayChatTime() + "");
			displayChatTextF.setHorizontalAlignment(SwingConstants.RIGHT);
			displayChatTextF.setPreferredSize(new Dimension(40, 20));
			displayChatTextF.addFocusListener( new NumberFieldFocusListener(displayChatLb.getText() , "-1" , true));
			displayChatTextF.setToolTipText(displayTimeToolTip);
		}
		return displayChatTextF;
	}

	/**
	 * オフラインユーザに対し送信したメッセージをずっと保持するかの選択チェック
	 * 
	 * @return
	 */
	private JCheckBox getOfflineSendCB() {
		if (offlineSendCB == null) {
			offlineSendCB = new JCheckBox();
			offlineSendCB.setBounds(new Rectangle(27, 68, 297, 20));
			offlineSendCB.setText("オフラインユーザに対しメッセージを保管");
			offlineSendCB.setSelected(node.isOfflineSend());
		}
		return offlineSendCB;
	}

	/**
	 * 誤送信防止のために送信確認ダイアログを表示するか
	 * 
	 * @return
	 */
	private JCheckBox getConfirmSendCheckBox() {
		if (confirmSendCheckBox == null) {
			confirmSendCheckBox = new JCheckBox();
			confirmSendCheckBox.setBounds(new Rectangle(27, 45, 297, 20));
			confirmSendCheckBox.setText("送信時確認ダイアログを表示（誤送信防止用に）");
			confirmSendCheckBox.setSelected(node.isConfirmSend());
		}
		return confirmSendCheckBox;
	}
	
	

	/**
	 * @return チャット受信時にログファイルへ記録するかのチェックボックス
	 */
	private JCheckBox getWriteLogCB() {
		if (writeLogCB == null) {
			writeLogCB = new JCheckBox();
			writeLogCB.setBounds(new Rectangle(27, 115, 276, 20));
			writeLogCB.setText("チャット受信時にログファイルに記録");
			writeLogCB.setSelected(node.isWriteLog());
		}
		return writeLogCB;
	}

	/**
	 * @return チャット時にキーワードマッチした場合に表示時間変更を許可する設定のチェックボックス
	 */
	private JCheckBox getKeywardCheckBox() {
		if (keywardCheckBox == null) {
			keywardCheckBox = new JCheckBox();
			// The initial state is set before the item listener is attached, so building the box
			// does not fire the listener while the text area and time field are still null.
			keywardCheckBox.setSelected(node.isKeywardCheck());
			keywardCheckBox.setText("指定キーワードが含まれる場合の表示時間");
			keywardCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// The text area and the time field follow the box's enabled state. When
					// StringUtil.isExist is false for the area, the user name is written into it,
					// both on ticking and on unticking.
					boolean select = e.getStateChange() == ItemEvent.SELECTED;
					keywardTextArea.setEnabled(select);
					if(!StringUtil.isExist(keywardTextArea)){
						keywardTextArea.setText(defalutKeyward);
					}
					keywardDisplayTimeField.setEnabled(select);
				}
			});
		}
		return keywardCheckBox;
	}

	/**
	 * @return チャット時にマッチさせるキーワードのテキストエリア
	 */
	private JTextArea getKeywardTextArea() {
		if (keywardTextArea == null) {
			keywardTextArea = new JTextArea();
			// At build time the enabled state copies the keyword box. Later changes come from that
			// box's item listener.
			keywardTextArea.setEnabled(keywardCheckBox.isSelected());
			keywardTextArea.setText(node.getKeywardText());
			keywardTextArea.setLineWrap(true);
			keywardTextArea.setRows(2);
			keywardTextArea.setPreferredSize(new Dimension(230, 40));
			keywardTextArea.addFocusListener(new InputRequiredFieldFocusListener("キワード", defalutKeyward, cancelButton));
			keywardTextArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		}
		return keywardTextArea;
	}

	/**
	 * @return キーワードマッチ時にバルーン表示させる時間のテキストフィールドを返します
	 */
	private JTextField getKeywardDisplayTimeField() {
		if (keywardDisplayTimeField == null) {
			keywardDisplayTimeField = new JTextField();
			keywardDisplayTimeField.setHorizontalAlignment(SwingConstants.RIGHT);
			// The stored keyword time for the room is shown even when the feature is off.
			// executeButtonPerformed only parses it when the box is ticked.
			keywardDisplayTimeField.setText(node.getKeywardDisplayChatTime() + "");
			keywardDisplayTimeField.setEnabled(keywardCheckBox.isSelected());
			keywardDisplayTimeField.setPreferredSize(new Dimension(50, 20));
			keywardDisplayTimeField.setToolTipText(displayTimeToolTip);
			keywardDisplayTimeField.addFocusListener(new NumberFieldFocusListener(keywardCheckBox.getText() , "-1" , true));
		}
		return keywardDisplayTimeField;
	}


}
