/*
 * Modal dialog that shows one user's details: a read-only two-column table of user attributes, a
 * photo label, an extra-info pane and an editable personal memo saved to XML. Callers must set
 * user, and optionally memoStr, before initialize(), because the title, the table rows and the
 * memo text are read from them while the panels are first built. initialize() installs the content
 * pane from getJContentPane(), which pulls in the base panel (table and photo) and the bottom
 * panel (extra info, memo and close button) through their getters. photLabel and additionInfoArea
 * are public so code outside the dialog can fill them in after it is shown.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.LinkedMap;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.UserMemoMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.UserMemoBean;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * Each getter below creates its component on the first call and caches it in a field, so later
 * calls return the same instance.
 */
@SuppressWarnings("unchecked")
public class UserInfoDialog extends CommonDialog
{
	/**
	 * Must be assigned before initialize(); the title, every table row and the photo placeholder
	 * text are read from it.
	 */
	public User user;
	public String aliasName = "";
	/**
	 * Copied into the memo editor only when getMemoTextArea() first creates it, so later changes
	 * to this field do not reach the editor.
	 */
	public String memoStr = "";
	/**
	 * Created by getBasePanel(), so it stays null until the content pane has been built.
	 */
	public JLabel photLabel = null;
	public JEditorPane additionInfoArea = null;
	private JPanel jContentPane = null;
	private JTable jTable = null;
	private JPanel btmPanel = null;
	private JButton jButton = null;
	private JPanel jPanel = null;
	/**
	 * Item/information table model that starts with zero rows; isCellEditable returning false
	 * makes every cell read-only whatever the table's own settings are.
	 */
	@SuppressWarnings("serial")
	private DefaultTableModel model = new DefaultTableModel(new String[] { "項目", "情報" }, 0)
	{
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};
	/**
	 * Label-to-value pairs filled by addRow(); the same instance is reused, so repeated calls put
	 * the same keys again instead of starting a new map.
	 */
	private LinkedMap map = new LinkedMap();
	private JPanel additionInfoPanel = null;
	private JPanel memoPanel = null;
	private JEditorPane memoTextArea = null;
	private JButton memoInputButton = null;
	private JPanel basePanel = null;
	private JPanel bPanel = null;
	private JScrollPane addScrollPane = null;
	private JScrollPane memoScrollPane = null;

	/**
	 * This method initializes this
	 */
	@Override
	public void initialize()
	{
		super.initialize();
		// Being modal, setVisible(true) blocks its caller until the dialog closes, so any updates
		// while it is open must come from other threads.
		this.setModal(true);
		this.setTitle(user.getUserName() + " さんの情報");
		jContentPane.setPreferredSize(new Dimension(540, 550));
		this.setContentPane(getJContentPane());
		// Centres the dialog over the main window's message tab; pack() then sizes it from the
		// preferred sizes set on the panels.
		setLocationRelativeTo(Main.getInstance().getMessageTab());
		pack();
	}

	@SuppressWarnings("unused")
	public void reBuildRow()
	{
		DefaultTableModel model = (DefaultTableModel) jTable.getModel();
		// addRow() only appends, so without clearing the rows first each rebuild would add a
		// second full set.
		model.setRowCount(0);
		this.addRow();
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	@Override
	protected JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setBorder(CAMConst.emptyBorder7);
			// The field is already assigned, so this nested getJContentPane() call returns the new
			// panel instead of recursing.
			jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
			jContentPane.add(getBasePanel(), null);
			jContentPane.add(getBtmPanel(), null);
		}
		return jContentPane;
	}

	/**
	 * Installs the custom renderer for every cell type, binds the read-only model and fills it
	 * once; column 0 is fixed at 110 pixels while column 1 takes the remaining width with a 100
	 * pixel minimum.
	 */
	private JTable getJTable()
	{
		if (jTable == null)
		{
			jTable = new JTable();
			jTable.setDefaultRenderer(Object.class, new Renderer());
			jTable.setPreferredSize(new Dimension(150, 10));
			jTable.setModel(model);
			addRow();
			TableColumn col = null;
			col = jTable.getColumnModel().getColumn(0);
			col.setMinWidth(110);
			col.setMaxWidth(110);
			col = jTable.getColumnModel().getColumn(1);
			col.setMinWidth(100);
		}
		return jTable;
	}

	/**
	 * Refreshes map from the current user's getters, then appends one model row per key with a
	 * leading space in both cells as padding; it never removes rows.
	 */
	private void addRow()
	{
		map.put("ユーザ名", user.getUserName());
		map.put("グループ名", user.getGroup());
		map.put("コンピュータ名", user.getComputerName());
		map.put("ログオン名", user.getOsUserName());
		map.put("Emailアドレス", user.refEmail());
		map.put("状態", user.isOffline() ? "オフライン" : "オンライン");
		map.put("表示優先順位", user.getSortStr());
		// Shows the application name plus the user's version when isUserChatAndMessenger() is
		// true, otherwise a fixed messenger name.
		map.put("メッセンジャー", user.isUserChatAndMessenger() ? Main.applicationName + " " + StringUtil.nullString(user.getVersion()) : "IP Messenger");
		map.put("暗号化", user.isEncryptopt() ? "対応" : "非対応");
		map.put("ローカルユーザ", user.isLocalUser() ? "はい" : "いいえ");
		map.put("通話", user.availablePhoneStr());
		map.put("IPアドレス", user.getIpAddress());
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			model.addRow(new Object[] { " " + key, " " + map.get(key) });
		}
	}

	/**
	 * This method initializes btmPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBtmPanel()
	{
		// Stacks the extra-info panel, the memo panel and the close-button row from top to bottom
		// in that order.
		if (btmPanel == null)
		{
			btmPanel = new JPanel();
			// As with the content pane, the field is set before this call, so it returns the panel
			// under construction.
			btmPanel.setLayout(new BoxLayout(getBtmPanel(), BoxLayout.Y_AXIS));
			btmPanel.setPreferredSize(new Dimension(100, 200));
			btmPanel.add(getEtcPanel(), null);
			btmPanel.add(getMemoPanel(), null);
			btmPanel.add(getJPanel(), null);
		}
		return btmPanel;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton()
	{
		if (jButton == null)
		{
			jButton = new JButton();
			jButton.setText("閉じる");
			jButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					// Only disposes the window; memo edits not saved with the register button are
					// lost.
					dispose();
				}
			});
		}
		return jButton;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel()
	{
		if (jPanel == null)
		{
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.add(getJButton(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes etcPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEtcPanel()
	{
		if (additionInfoPanel == null)
		{
			BorderLayout etcLayout = new BorderLayout();
			additionInfoPanel = new JPanel();
			additionInfoPanel.setLayout(etcLayout);
			additionInfoPanel.setBorder(UIUtils.createEmpt3TitledBorder("その他情報"));
			additionInfoPanel.setPreferredSize(new Dimension(200, 100));
			additionInfoPanel.add(getAddScrollPane(), BorderLayout.CENTER);
		}
		return additionInfoPanel;
	}

	/**
	 * This method initializes memoPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMemoPanel()
	{
		if (memoPanel == null)
		{
			BorderLayout memoLayout = new BorderLayout();
			memoPanel = new JPanel();
			memoPanel.setBorder(UIUtils.createEmpt3TitledBorder("自分のメモ"));
			memoPanel.setPreferredSize(new Dimension(184, 120));
			memoPanel.setLayout(memoLayout);
			// The scroll pane, and with it memoTextArea, is built before the button panel, so the
			// register button's listener always finds the editor in place.
			memoPanel.add(getMemoScrollPane(), BorderLayout.CENTER);
			memoPanel.add(getBPanel(), BorderLayout.EAST);
		}
		return memoPanel;
	}

	/**
	 * This method initializes memoTextArea
	 * 
	 * @return javax.swing.JEditorPane
	 */
	private JEditorPane getMemoTextArea()
	{
		if (memoTextArea == null)
		{
			memoTextArea = new JEditorPane();
			memoTextArea.setText(memoStr);
			memoTextArea.setPreferredSize(new Dimension(100, 100));
		}
		return memoTextArea;
	}

	/**
	 * This method initializes memoInputButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getMemoInputButton()
	{
		if (memoInputButton == null)
		{
			memoInputButton = new JButton();
			memoInputButton.setText("登録");
			memoInputButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Reloads the whole memo map from XML on every press and writes the whole map
					// back, including other users' entries.
					UserMemoMap memomap = (UserMemoMap) XMLPersistence.load(UserMemoMap.class, true);
					UserMemoBean bean = (UserMemoBean) memomap.get(user.getUserId());
					// First memo for this user: create an entry keyed by user id so the store
					// below includes it.
					if (bean == null)
					{
						bean = new UserMemoBean();
						bean.setUserid(user.getUserId());
						memomap.put(user.getUserId(), bean);
					}
					bean.setMemo(memoTextArea.getText());
					XMLPersistence.store(memomap);
					MsgDialog.showInfoMessage(memoInputButton, "メモを登録しました。");
				}
			});
		}
		return memoInputButton;
	}

	/**
	 * This method initializes basePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBasePanel()
	{
		if (basePanel == null)
		{
			BorderLayout baseLayout = new BorderLayout();
			baseLayout.setHgap(5);
			baseLayout.setVgap(5);
			basePanel = new JPanel();
			basePanel.setLayout(baseLayout);
			basePanel.setBorder(UIUtils.createEmpt3TitledBorder("ユーザ基本情報"));
			basePanel.setPreferredSize(new Dimension(500, 120));
			basePanel.add(getJTable(), BorderLayout.CENTER);
			photLabel = new JLabel();
			photLabel.setOpaque(true);
			photLabel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
			photLabel.setIcon(ImageRegistry.getImageIcon("call.png"));
			// Online users get a fetching placeholder because a reply from their client is
			// expected; offline users get their text from the local photo lookup in UserInfoGet.
			if (user.isOnline())
			{
				photLabel.setText("取得中...");
			}
			photLabel.setBackground(Color.white);
			// Text sits below the icon, centred horizontally.
			photLabel.setVerticalTextPosition(JLabel.BOTTOM);
			photLabel.setHorizontalTextPosition(JLabel.CENTER);
			photLabel.setHorizontalAlignment(JLabel.CENTER);
			photLabel.setPreferredSize(new Dimension(180, 80));
			basePanel.add(photLabel, BorderLayout.WEST);
		}
		return basePanel;
	}

	/**
	 * This method initializes bPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getBPanel()
	{
		if (bPanel == null)
		{
			FlowLayout bLayout = new FlowLayout();
			// The 65 pixel vertical gap pushes the single button down inside the memo panel's east
			// strip.
			bLayout.setVgap(65);
			bPanel = new JPanel();
			bPanel.setLayout(bLayout);
			bPanel.add(getMemoInputButton(), null);
		}
		return bPanel;
	}

	/**
	 * This method initializes addScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getAddScrollPane()
	{
		if (addScrollPane == null)
		{
			addScrollPane = new JScrollPane();
			addScrollPane.setBorder(CAMConst.emptyBorder3);
			// Only vertical scrolling is allowed for the extra-info text.
			addScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			addScrollPane.setViewportView(getAdditionInfoArea());
		}
		return addScrollPane;
	}

	/**
	 * This method initializes additionInfoArea
	 * 
	 * @return javax.swing.JEditorPane
	 */
	private JEditorPane getAdditionInfoArea()
	{
		if (additionInfoArea == null)
		{
			additionInfoArea = new JEditorPane();
			// Read-only here; its text is filled in by UserInfoGet.UserInfoSendRecv when the
			// remote reply arrives.
			additionInfoArea.setEditable(false);
		}
		return additionInfoArea;
	}

	/**
	 * This method initializes memoScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getMemoScrollPane()
	{
		if (memoScrollPane == null)
		{
			memoScrollPane = new JScrollPane();
			memoScrollPane.setBorder(CAMConst.emptyBorder3);
			memoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			memoScrollPane.setViewportView(getMemoTextArea());
		}
		return memoScrollPane;
	}

	/**
	 * Renders every cell with this one reused opaque label with 5 pixel side padding; colours,
	 * font and text are reset on each call so styling from one cell never carries over to the
	 * next.
	 */
	class Renderer extends JLabel implements TableCellRenderer
	{
		public Renderer()
		{
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				setForeground(table.getForeground());
				// Unselected cells in the first column get a light grey background to set item
				// names apart from values.
				if (column == 0)
					setBackground(SystemColor.lightGray);
				else
					setBackground(table.getBackground());
			}

			setFont(table.getFont());
			// Null values render as empty text rather than the word null.
			setText((value == null) ? "" : value.toString());
			return this;
		}
	}

}
