/*
 * Messenger contact tree in which users sit under group and group-unit nodes beneath the static
 * msgrNode root. initialize wraps that root in the shared static treeModel. The constructor stores
 * itself in the static _this, so all static refresh and expand helpers act on the most recently
 * constructed instance. The will-expand listener records expanded groups in expandGroups, and
 * expandedMsgGroupNode replays them after a model reload. A right click opens a popup chosen by
 * node type, a double click opens the user detail dialog, and a selection switches the right-hand
 * pane.
 */
package jp.brisalor.cam.ui.swing.tree;

import app.common.ErrorHandler;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.GroupUnitSortProperties;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.UserAction;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class JTreeMsgr extends JTreeCommon {
  public static MsgrRootNode msgrNode;

  public static DefaultTreeModel treeModel;

  public static JTreeMsgr _this;

  /**
   * Holds the group nodes that are currently expanded. Nodes are added on will-expand and removed
   * on will-collapse.
   */
  public static HashSet expandGroups = new HashSet();

  /**
   * ユーザ選択状態の制御用フラグ true:Ctrl&Shiftを押しているので状態が変更されてもユーザー選択状態にしない
   * false:上記の状態意外
   */
  public static boolean invalidSelectUserPane = false;

  public JTreeMsgr() {
    _this = this;

    initialize();
  }

  /**
   * Queues doRefreshNode on the event dispatch thread.
   */
  public static void doRefreshNodeUI() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        doRefreshNode();
      }
    });
  }

  /**
   * reload() fires a structure change for the whole tree. SortAction therefore calls
   * expandedMsgGroupNode afterwards to reopen the groups.
   */
  public synchronized static void doRefreshNode() {
    try {
      treeModel.reload();
    } catch (Exception e) {
      ErrorHandler.dispose(e);
    }
  }

  /**
   * Reloads the model, then reopens the given group. Any exception is discarded.
   */
  public synchronized static void doRefreshNode(GroupNode node) {
    try {
      treeModel.reload();
      _this.expandPath(new TreePath(node.getPath()));
    } catch (Exception e) {

    }
  }

  /**
   * Reopens each remembered group through _this. An exception ends the loop without any report.
   */
  public static void expandedMsgGroupNode() {
    try {
      if (!expandGroups.isEmpty()) {
        Iterator iter = expandGroups.iterator();
        while (iter.hasNext()) {
          GroupNode element = (GroupNode)iter.next();
          _this.expandPath(new TreePath(element.getPath()));
        }
      }
    } catch (Exception e) {

    }
  }

  /**
   * Runs only when group units are displayed. The selection is removed afterwards because
   * treeWillExpand selects every path it expands.
   */
  public static void expandMyGroupUnit() {
    if (!SaveWindow.getLocation().isDisplayGroupUnit())
      return;

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          GroupUnitNode groupUnitNode = CAMTaskPane.getGroupUnitNode(UserManager
              .currentUser());
          TreePath path = new TreePath(groupUnitNode.getPath());
          _this.expandPath(path);

          _this.removeSelectionPath(path);
        } catch (Exception e) {

        }
      }

    });

  }

  private void initialize() {
    // The model takes whatever msgrNode holds now; a later reassignment of msgrNode does not reach
    // the model.
    treeModel = new DefaultTreeModel(msgrNode);
    setModel(treeModel);

    addMouseListener(new TreeListener());

    setCellRenderer(new Renderer());
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        // Delete removes the selected user, then saves users and UI items. Holding Ctrl or Shift
        // sets invalidSelectUserPane so that multi-selection does not switch panes, and releasing
        // the key clears it.
        if (code == KeyEvent.VK_DELETE) {
          UserAction.deleteUser();
          UserManager.save();
          UIItemMgr.storeUIItems();
        } else if (code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_SHIFT) {
          invalidSelectUserPane = true;
        }
      }

      public void keyReleased(KeyEvent e) {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_SHIFT) {
          invalidSelectUserPane = false;
        }

      }
    });
    // Expanding a group also selects it, which fires the selection listeners. The cast requires
    // every expandable node to be a GroupNode.
    addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillExpand(TreeExpansionEvent event) {
        _this.setSelectionPath(event.getPath());
        GroupNode expandGroupNode = (GroupNode)event.getPath()
            .getLastPathComponent();
        expandGroups.add(expandGroupNode);
      }

      public void treeWillCollapse(TreeExpansionEvent event) {
        try {
          expandGroups.remove(event.getPath().getLastPathComponent());
        } catch (Exception e) {

        }
      }

    });

    addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        TreePath path = e.getNewLeadSelectionPath();
        if (path == null) {
          return;
        }

        // This is the default pane name, used for a user without a UIItem and for a newly selected
        // messenger group.
        String selectName = "\u30e1\u30c3\u30bb\u30f3\u30b8\u30e3\u30fc";

        // For a user with a UIItem, that item's pane is selected unless Ctrl or Shift is held. In
        // that case the method returns with the flag still set. A user without a UIItem selects
        // the default pane.
        if (path.getLastPathComponent() instanceof User) {
          User u = (User)path.getLastPathComponent();
          UIItem item = UIItemMgr.get(u.getUserId());
          if (item != null) {
            if (invalidSelectUserPane) {
              return;
            }
            selectName = item.getName();
          }
          UIUtils.selectPane(selectName, false);

        } else if (e.isAddedPath()) {
          // Only an added group selection switches the pane; a removed one does not.
          if (path.getLastPathComponent() instanceof MsgrGroupNode) {
            UIUtils.selectPane(selectName, false);
          }
        }
        // The flag is reset after every handled selection, even if the key is still held.
        invalidSelectUserPane = false;
      }
    });
  }

  private class TreeListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A right click shows a popup chosen by node type and returns. Other buttons fall through to
      // the double-click check.
      if (SwingUtilities.isRightMouseButton(e)) {
        DefaultMutableTreeNode node = selectedNode(e);

        if (node instanceof User) {
          JPopupMenu userPopup = BarFactory.createPopupMenu(USER_POPUP_NAME);
          User user = (User)node;

          removeAddon(userPopup);

          // オフラインのユーザーの場合のみ削除メニューを活性
          JMenu menu = (JMenu)UIUtils.serchMenu(userPopup, "\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9");
          // Enables the delete item only for offline users. The loop stops at the first item whose
          // action id ends with DeleteOfflineUser.
          Component[] subMenus = menu.getMenuComponents();
          for (int i = 0; i < subMenus.length; i++) {
            if (subMenus[i] instanceof JMenuItem) {
              JMenuItem m = (JMenuItem)subMenus[i];
              if (m.getAction() instanceof CustomAction) {
                CustomAction a = (CustomAction)m.getAction();
                String id = a.getId();
                if (id.endsWith("DeleteOfflineUser")) {
                  m.setEnabled(user.isOffline());
                  break;
                }
              }
            }
          }

          // Ticks only the item whose action id ends with SortMember followed by the user's level,
          // and unticks the rest. Example: level 2 ticks the item ending in SortMember2.
          int level = user.getSortLevel();
          // チェックメニューの選択をそのユーザーの状況に併せて変更
          menu = (JMenu)UIUtils.serchMenu(userPopup, "\u8868\u793a\u512a\u5148\u9806\u4f4d");
          subMenus = menu.getMenuComponents();
          for (int i = 0; i < subMenus.length; i++) {
            if (subMenus[i] instanceof JCheckBoxMenuItem) {
              JCheckBoxMenuItem m = (JCheckBoxMenuItem)subMenus[i];
              if (m.getAction() instanceof CustomAction) {
                CustomAction a = (CustomAction)m.getAction();
                String id = a.getId();
                if (id.endsWith("SortMember" + level)) {
                  ((AbstractButton)subMenus[i]).setSelected(true);
                } else {
                  ((AbstractButton)subMenus[i]).setSelected(false);
                }
              }
            }
          }

          showPopup(userPopup, e);

        } else if (node instanceof MsgrGroupNode) {
          JPopupMenu msgrGroupPopup = BarFactory
              .createPopupMenu(MSGR_GROUP_POPUP_NAME);
          removeAddonForGroup(msgrGroupPopup);

          showPopup(msgrGroupPopup, e, node);
        } else if (node instanceof GroupUnitNode) {
          // Stored so that getGroupUnitMenu and SortAction act on this node.
          groupUnitMenuNode = (GroupUnitNode)node;
          showPopup(getGroupUnitMenu(), e, node);

        }

        return;
      }

      // Any non-right double click opens the detail dialog, whether or not it lands on a row.
      if (e.getClickCount() == 2) {
        UserAction.showUserDetailDialog();
      }
    }
  }

  /**
   * Returns a fresh JLabel for each non-root cell instead of configuring itself. The root always
   * gets the same prebuilt label.
   */
  private class Renderer extends DefaultTreeCellRenderer {
    JLabel msgRootL = new JLabel("\u30e1\u30c3\u30bb\u30f3\u30b8\u30e3\u30fc");
    Icon gicon = ImageRegistry.getImageIcon("msg_group.gif");

    private Renderer() {
      msgRootL.setIcon(ImageRegistry.getImageIcon("messenger.gif"));
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

      if (node.isRoot()) {
        return msgRootL;
      }

      JLabel label = new JLabel(value.toString());

      // メイリオの場合フォントを小さく
      if (RuntimeUtil.isDefaultFontMeirio()) {
        // The smaller font is applied before the node-type branches, so it affects all non-root
        // cells.
        label.setFont(CAMConst.defaultFont12);
      }

      if (node instanceof MsgrGroupNode) {
        label.setIcon(gicon);
        label.setText(((MsgrGroupNode)node).getMsgrGroupName());

      } else if (node instanceof GroupUnitNode) {
        label.setIcon(group_unit);

      } else if (node instanceof User) {
        User member = (User)node;
        setUserStatusView(label, member);
      }

      // Selection colouring is applied to every non-root label after the status styling.
      UIUtils.setSelectTreeNodeColor(this, label, selected);
      return label;
    }
  }

  private JPopupMenu groupUnitMenu;

  /**
   * Group unit node the popup was last opened on.
   */
  private GroupUnitNode groupUnitMenuNode;

  /**
   * The menu and its three items are built once and reused. Checks are reset from the clicked
   * group unit's level on each call; any level outside 1..3 leaves them as they were.
   */
  private JPopupMenu getGroupUnitMenu() {
    JCheckBoxMenuItem item3 = getCheck3Item();
    JCheckBoxMenuItem item2 = getCheck2Item();
    JCheckBoxMenuItem item1 = getCheck1Item();
    if (groupUnitMenu == null) {
      groupUnitMenu = BarFactory.createPopupMenu("groupUnitPopup");
      groupUnitMenu.add(item3);
      groupUnitMenu.add(item2);
      groupUnitMenu.add(item1);
    }

    // item3 is tied to level 3 and item1 to level 1. Example: a unit at level 2 ends with only
    // item2 ticked.
    int lebel = getSortLebel();
    switch (lebel) {
    case 1:
      item3.setSelected(false);
      item2.setSelected(false);
      item1.setSelected(true);
      break;
    case 2:
      item3.setSelected(false);
      item2.setSelected(true);
      item1.setSelected(false);
      break;
    case 3:
      item3.setSelected(true);
      item2.setSelected(false);
      item1.setSelected(false);
      break;

    default:
      break;
    }

    return groupUnitMenu;
  }

  /**
   * GroupUnitノードのソートレベルを返す
   */
  private int getSortLebel() {
    // Uses the node the popup was opened on. Returns 0 when there is none.
    Object node = groupUnitMenuNode;
    if (node instanceof GroupUnitNode) {
      GroupUnitNode g = (GroupUnitNode)node;
      return g.getSortLevel();
    }

    return 0;
  }

  /**
   * Each check item is created on first request, carries a SortAction with its fixed level and
   * keeps its text from then on.
   */
  private JCheckBoxMenuItem check3Item = null;

  private JCheckBoxMenuItem getCheck3Item() {
    if (check3Item == null) {
      check3Item = new JCheckBoxMenuItem(new SortAction(3));
      check3Item.setText("表示優先順位「高」");
    }
    return check3Item;
  }

  private JCheckBoxMenuItem check2Item = null;

  private JCheckBoxMenuItem getCheck2Item() {
    if (check2Item == null) {
      check2Item = new JCheckBoxMenuItem(new SortAction(2));
      check2Item.setText("表示優先順位「中」");
    }
    return check2Item;
  }

  private JCheckBoxMenuItem check1Item = null;

  private JCheckBoxMenuItem getCheck1Item() {
    if (check1Item == null) {
      check1Item = new JCheckBoxMenuItem(new SortAction(1));
      check1Item.setText("表示優先順位「低」");

    }
    return check1Item;
  }

  /**
   * Sets the clicked group unit's level and persists it under the group name. It then re-sorts
   * and reloads. Expanded groups are restored last because the reload collapses them.
   */
  class SortAction extends AbstractAction {

    /**
     * The level this action assigns, fixed at construction: 3, 2 or 1.
     */
    int level = 0;

    public SortAction(int level) {
      this.level = level;
    }

    public void actionPerformed(ActionEvent e) {
      Object node = groupUnitMenuNode;
      if (node instanceof GroupUnitNode) {
        GroupUnitNode g = (GroupUnitNode)node;
        g.setSortLevel(level);

        // The level is stored as a decimal string keyed by the unit's name, so level 3 is written
        // as "3". storeConfig then persists it.
        GroupUnitSortProperties.setProperty(g.getName(), level + "");
        GroupUnitSortProperties.storeConfig();

        // The root is re-sorted before the reload so that the reloaded tree shows the new order.
        msgrNode.sortChildren();

        doRefreshNode();
        expandedMsgGroupNode();
      }

    }

  }

  /**
   * Loaded once when the class initializes. Renderer uses group_unit as the icon for group-unit
   * nodes.
   */
  static Icon camserver = ImageRegistry.getImageIcon("camserver.png");
  static Icon camserverOffline = ImageRegistry
      .getImageIcon("camserver_offline.png");

  static Icon ipmsg = ImageRegistry.getImageIcon("ipm.gif");
  static Icon ipmsgOffline = ImageRegistry.getImageIcon("ipm_offline.gif");

  static Icon group_unit = ImageRegistry.getImageIcon("group_unit.gif");
  static Icon status_absence = ImageRegistry.getImageIcon("status_absence.png");

}
