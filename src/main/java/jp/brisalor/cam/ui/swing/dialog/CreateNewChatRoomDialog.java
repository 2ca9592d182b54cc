/*
 * Builds the dialog that creates a public or private chat room and sends its creation to other
 * users. If chat is switched off, initialize offers on a background thread to switch it on. Panels
 * are built lazily by their getters. Choosing the private radio adds the user picker below the top
 * panel, and choosing public removes it. executeButtonPerformed checks the name and the room
 * count, adds the room node and sends the creation message, then shows a popup naming the room.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ipmsg.UDPChat;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class CreateNewChatRoomDialog extends CreateGroupDialog {

	private JLabel jLabel = null;
	private JPanel centerPanel = null;
	private JPanel topPanel = null;
	private JPanel buttomPanel = null;
	private JPanel mainPanel = null;
	private JLabel jLabel1 = null;
	private JRadioButton publicRadio = null;
	private JRadioButton privateRadio = null;
	private ButtonGroup group = new ButtonGroup();
	/**
	 * Size the dialog returns to when the private radio is deselected and the user picker is
	 * removed.
	 */
	private Dimension d = new Dimension(540,340);
	private JTextField jTextField = null;
	private JPanel namePanel = null;
	private JCheckBox noticeTryCheckBox = null;
	private JLabel noticeTryLabel = null;
	/**
	 * Computed once, during class initialization, by building a throwaway instance and calling its
	 * helpURL.
	 */
	public static final String helpURL = new CreateNewChatRoomDialog().helpURL();

	public CreateNewChatRoomDialog() {
		super();
	}

	public void initialize() {
		super.initialize();
		clearButton.setVisible(false);
		// Held in a final local so the Runnable below can change and store the same settings
		// object.
		final WindowLocation location = SaveWindow.getLocation();
		// When chat is hidden, offer to turn it on before a room can be created
		if ( ! SaveWindow.getLocation().isAddChat() ) {
			// The prompt runs on its own thread after a one-second sleep, so initialize returns
			// without blocking on the answer.
			new Thread() {
				public void run() {
					RuntimeUtils.sleepSec( 1 );
					int ret = MsgDialog.showOptionDialog(CreateNewChatRoomDialog.this,
							"チャットが非表示状態になっています。\n" +
							"チャットルームを作成する場合、「拡張機能」メニュー⇒「チャット」を\nオンにする必要があります。オンに設定しますか？\n\n");
					// Any answer other than option 0 closes this dialog, so no room can be created
					// while chat stays hidden.
					if ( ret != 0 ) {
						CreateNewChatRoomDialog.this.dispose();
						return;
					}
					// The menu check state and the addChat flag are changed inside a Runnable
					// passed to SwingUtilities.invokeLater, then the setting is saved and chat initialized.
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							JPopupMenu viewMenu = BarFactory.createPopupMenu( "addon-menu" );
							JMenuItem item = UIUtils.serchMenuItem( viewMenu, "AddChat" );
							item.setSelected( true );
							location.setAddChat( true );
							XMLPersistence.store( location );
							UIItemMgr.initChat();
						}} );
				}
			}.start();
		}
	}

	protected JComponent getFocusComponent() {
		return jTextField;
	}

	protected JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			// jLabel is created here, before getTopPanel, because getNamePanel adds it to its
			// panel.
			jLabel = new JLabel();
			jLabel.setText("ルーム名：");
			jLabel.setBounds(new Rectangle(17, 13, 103, 20));
			jLabel.setPreferredSize(new Dimension(95, 25));
			// centerPanel is already assigned at this point, so the nested getCenterPanel call
			// returns the same panel instead of building a new one.
			centerPanel.setLayout( new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
			centerPanel.setSize(new Dimension(540, 389));
			centerPanel.add(getTopPanel(), null);
		}
		return centerPanel;
	}

	protected void executeButtonPerformed(ActionEvent e) {
		// Checks run in order (empty name, rejected characters, name already used) and stop at the
		// first failure, keeping the dialog open.
		String name = jTextField.getText();
		if (! StringUtil.isExist( name )) {
			MsgDialog.showErrorMessage(this, "チャット名が入力されていません。");
			return;
		}
		if (! availbleName( name )) {
			MsgDialog.showErrorMessage(this, "チャット名に記号は使用できません。");
			return;
		}
		UIItem item = UIItemMgr.get(name);
		// A name is taken if any UI item already uses it or it is in
		// SyncChatRoom.noEntryPrivateNames.
		if ( item != null || SyncChatRoom.noEntryPrivateNames.contains( name ) ) {
			MsgDialog.showErrorMessage(this, "この名前は既に使用されています。");
			return;
		}
		// The free edition allows at most three chat rooms
		int c = 0;
		// Counts existing items of type 2 and calls the premium check once, when the count reaches
		// 3. With two such items no check runs; with three or five it runs once, and a false
		// result aborts creation.
		Iterator ite = UIItemMgr.sortedIterator();
		while( ite.hasNext() ) {
			item = (UIItem)ite.next();
			if ( item.getType() == 2 ) {
				++c;
				if ( c == 3 ) {
					if ( ! RuntimeUtil.isAvailablePremiumFunc( "フリー版は最大3つまでチャットルームを利用できます" ) ) {
						return;
					}
				}
			}
		}
		boolean isPublic = publicRadio.isSelected();
		List list = new ArrayList();
		// The new room always starts with the current user as its only member in the list passed
		// to addChatRoom.
		list.add( UserManager.currentUser() );
		final ChatRoomNode node = UIUtils.addChatRoom(name, isPublic, list, true, true);
		this.setVisible( false );
		// Starts with the public-room message; the private branch empties the buffer and swaps in
		// the invitation text. The buffer is final so the Runnable below can read it.
		final StringBuffer msg = new StringBuffer( "パブリックルーム %s が作成されました。" );
		if ( isPublic ) {
			UDPChat.sendCreateChatRoom( node, noticeTryCheckBox.isSelected() );
		}
		else {
			// For a private room the current user and every user in selectedUserList are added as
			// private members before the create message is sent.
			node.addPrivateMember( UserManager.currentUser().getUserId() );
			Iterator itr = selectedUserList.iterator();
			while( itr.hasNext() ) {
				User user = (User)itr.next();
				node.addPrivateMember( user.getUserId() );
			}
			UDPChat.sendCreateChatRoom( node, noticeTryCheckBox.isSelected() );
			msg.setLength( 0 );
			msg.append( "プライベートルーム %s への招待を案内しました。\nメンバーが参加するのをお待ちください。" );
		}
		// The popup text comes from filling the message's %s with the node's name, and the
		// Runnable is passed to RuntimeUtils.updateUI with 500.
		RuntimeUtils.updateUI( new Runnable() {
			public void run() {
				PopupView.showAutoDispose( Main.getInstance().getMessageTab(),
						String.format( msg.toString(), node.getName() ) );
			} }, 500 );
	}

	private JPanel getTopPanel() {
		if (topPanel == null) {
			noticeTryLabel = new JLabel();
			noticeTryLabel.setBounds(new Rectangle(17, 104, 84, 26));
			noticeTryLabel.setText("作成の通知：");
			jLabel1 = new JLabel();
			jLabel1.setBounds(new Rectangle(17, 59, 91, 21));
			jLabel1.setText("アクセス制限：");
			topPanel = new JPanel();
			topPanel.setPreferredSize(new Dimension(348, 150));
			// A null layout places each child by the bounds set on it in its getter.
			topPanel.setLayout(null);
			topPanel.add(jLabel1, null);
			topPanel.add(getPublicRadio(), null);
			topPanel.add(getPrivateRadio(), null);
			topPanel.add(getNamePanel(), null);
			topPanel.add(getNoticeTryCheckBox(), null);
			topPanel.add(noticeTryLabel, null);
		}
		return topPanel;
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setHgap(5);
			flowLayout1.setVgap(1);
			mainPanel = new JPanel();
			mainPanel.setPreferredSize(new Dimension(530, 270));
			mainPanel.setLayout(flowLayout1);
			mainPanel.setBorder(UIUtils.createTitledBorder(
					"プラインベートルームへ招待するユーザの選択"));
			mainPanel.add(getTablePanel());
			// jScrollPane is sized only after getTablePanel has been called.
			jScrollPane.setPreferredSize(new Dimension(490, 200));
		}
		return mainPanel;
	}

	/**
	 * Holds the selected-user panel and the user table. It is added to centerPanel only while the
	 * private radio is selected.
	 */
	private JPanel getButtomPanel() {
		if (buttomPanel == null) {
			buttomPanel = new JPanel();
			// As in getCenterPanel, the field is assigned before this nested call, so the call
			// returns the same panel.
			buttomPanel.setLayout( new BoxLayout(getButtomPanel(), BoxLayout.Y_AXIS));
			buttomPanel.setPreferredSize(new Dimension(530, 380));
			buttomPanel.add(getSelectedUserInPanel());
			buttomPanel.add(getMainPanel());
			buttomPanel.setBorder(CAMConst.emptyBorder10);
		}
		return buttomPanel;
	}

	/**
	 * Offers only users that pass isUserChatAndMessenger, and leaves out the current user and
	 * servers. The order follows UserManager.sortIterator, and each call builds a new list.
	 */
	protected Iterator getUserListIterator() {
		ArrayList list = new ArrayList();
		Iterator iterator = UserManager.sortIterator();
		while( iterator.hasNext() ) {
			User u = (User)iterator.next();
			if ( u.isOneself() || ! u.isUserChatAndMessenger() ) {
				continue;
			}
			if ( u.isServer() ) {
				continue;
			}
			list.add( u );
		}
		return list.iterator();
	}

	public List getSelectedUserList() {
		return selectedUserList;
	}

	private JRadioButton getPublicRadio() {
		if (publicRadio == null) {
			publicRadio = new JRadioButton();
			publicRadio.setBounds(new Rectangle(112, 59, 301, 21));
			// Public is selected by default, so the dialog opens without the user picker.
			publicRadio.setSelected(true);
			publicRadio.setText("公開ルーム（全員のルームリストに表示されます）");
			group.add( publicRadio );
		}
		return publicRadio;
	}

	private JRadioButton getPrivateRadio() {
		if (privateRadio == null) {
			privateRadio = new JRadioButton();
			privateRadio.setBounds(new Rectangle(112, 79, 327, 21));
			privateRadio.setText("プライベートルーム（招待したメンバーだけ表示されます）");
			privateRadio.addItemListener(new ItemListener() {
				// The ButtonGroup means choosing public fires DESELECTED here. clearButton is
				// shown only while private is selected.
				public void itemStateChanged(ItemEvent e) {
					clearButton.setVisible(
							e.getStateChange() == ItemEvent.SELECTED );
					if ( e.getStateChange() == ItemEvent.SELECTED ) {
						centerPanel.add(getButtomPanel(), null);
						// pack grows the dialog to fit the added picker. On deselect, the fixed
						// size d shrinks it back.
						pack();
					}
					else {
						centerPanel.remove(getButtomPanel());
						CreateNewChatRoomDialog.this.setSize( d );
					}
				}
			});
			group.add(privateRadio);
		}
		return privateRadio;
	}

	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
			jTextField.setPreferredSize(new Dimension(200, 25));
		}
		return jTextField;
	}
	private JPanel getNamePanel() {
		if (namePanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowLayout.setHgap(0);
			namePanel = new JPanel();
			namePanel.setLayout(flowLayout);
			namePanel.setBounds(new Rectangle(18, 15, 390, 37));
			namePanel.add(jLabel, null);
			namePanel.add(getJTextField(), null);
		}
		return namePanel;
	}

	private JCheckBox getNoticeTryCheckBox() {
		if (noticeTryCheckBox == null) {
			noticeTryCheckBox = new JCheckBox();
			noticeTryCheckBox.setBounds(new Rectangle(112, 109, 306, 21));
			// Checked by default. Its state is passed to sendCreateChatRoom for both public and
			// private rooms.
			noticeTryCheckBox.setSelected(true);
			noticeTryCheckBox.setText("各メンバーのバルーンへ作成を通知");
		}
		return noticeTryCheckBox;
	}

}
