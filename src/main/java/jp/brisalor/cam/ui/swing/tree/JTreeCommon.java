/*
 * Base JTree for the contact trees: it hides the root, toggles a node on a single click, and on
 * each selection change rebuilds the send-candidate panel from the current selection. Selection
 * events are throttled, so an event less than 300 ms after the last handled one is dropped. Static
 * helpers clear selection in both trees that CAMTaskPane holds, re-sort the messenger and chat
 * roots, and clear the two registered popup menus. Instance helpers show popups at the mouse
 * point, record that event in a shared static field, and strip add-on menu items according to
 * configuration. Exceptions during validation, sizing and painting are passed to ErrorHandler and
 * not propagated.
 */
package jp.brisalor.cam.ui.swing.tree;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.InputPanel;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.SendUserCandidatePanel;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class JTreeCommon extends JTree {
  /**
   * Holds the last mouse event that opened a popup through showPopup. It is static and shared by
   * every instance, so it refers to whichever tree showed a menu most recently.
   */
  public static MouseEvent mouseEvent;

  public JTreeCommon() {
    setToggleClickCount(1);

    setRootVisible(false);
  
    addTreeSelectionListener(new TreeSeletion());
   }

  /**
   * One instance per tree, attached in the constructor. It keeps the previous lead path and the
   * time of the last handled event between calls.
   */
  private final class TreeSeletion implements TreeSelectionListener {

    TreePath selectPath = null;

    /**
     * This is resolved once, when the listener is constructed, so Main's input panel must already
     * exist before any JTreeCommon is created.
     */
    private final SendUserCandidatePanel candidatePanel = Main.getInstance()
        .getInputPanel().getSendUserCandidatePanel();

    long execTime = 0;

    public void valueChanged(TreeSelectionEvent e) {
      /*
       * 300ms間隔で画面更新を実施する
       */
      long nowTime = System.currentTimeMillis();
      // Example: after an event handled at t=1000, an event at t=1250 returns here with execTime
      // left at 1000, while one at t=1300 proceeds. A dropped event also leaves selectPath
      // unchanged.
      if ((nowTime - execTime) < 300) {
        return;
      } else {
        execTime = nowTime;
      }

      TreePath path = e.getNewLeadSelectionPath();

      // Paths are compared by reference, so an equal but newly built TreePath counts as a
      // different selection and clears the parent message id.
      if (UIItemMgr.isActiveMessenger()) {
        if (path == null || selectPath != path) {
          InputPanel.giveParentMsgId(null, false);
        }
      } else {
        if (path != null && selectPath != null) {
          if (path.getLastPathComponent() instanceof ChatRoomNode
              && selectPath != path) {
            InputPanel.giveParentMsgId(null, false);
          }
        }
      }

      // This is remembered so the next event can tell whether the selection moved.
      selectPath = path;

      // The task reads the selection when it runs, not when the event fired, so it reflects any
      // later changes to the selection.
      RuntimeUtils.updateUI(new Runnable() {
        public void run() {
          candidatePanel.clearUser();
          if (UIItemMgr.isActiveMessenger()) {
            ArrayList users = UIUtils.getSelectionUsers();
            Collections.sort(users, UserComparator.comparator);
            for (Object object : users) {
              candidatePanel.addCandidate((User)object);
            }
          } else {

            // The chat tree may not exist yet. This return also skips the revalidate and repaint
            // below.
            if (CAMTaskPane.jTreeChat == null) {
              return;
            }

            TreePath[] paths = CAMTaskPane.jTreeChat.getSelectionPaths();
            if (paths != null) {
              List<TreePath> list = Arrays.asList(paths);
              // Shallower paths sort first. Group candidates are added inside the loop and users
              // only after it, so groups always come before users.
              Collections.sort(list, new Comparator<TreePath>() {
                public int compare(TreePath o1, TreePath o2) {
                  return o1.getPathCount() - o2.getPathCount();
                }
              });

              ArrayList<User> users = new ArrayList<User>();

              for (int i = 0; i < list.size(); i++) {
                TreePath element = (TreePath)list.get(i);
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)element
                    .getLastPathComponent();
                if (node instanceof User) {
                  users.add((User)node);
                } else if (node instanceof GroupNode) {
                  // A selected group adds the node of the UIItem for the active right tab pane,
                  // not the group itself. Each selected group calls addCandidate again with that
                  // same node.
                  candidatePanel.addCandidate(UIItemMgr.get(
                      UIUtils.getActiveRightTabPaneName()).getNode());
                }
              }

              if (!users.isEmpty()) {
                Collections.sort(users, UserComparator.comparator);
                for (User user : users) {
                  candidatePanel.addCandidate(user);
                }
              }
            }
          }
          candidatePanel.revalidate();
          candidatePanel.repaint();
        }
      }, 300);
    }
  }

  /**
   * Returns the node on the row under the pointer, or null when the click is not on a row.
   */
  protected DefaultMutableTreeNode selectedNode(MouseEvent e) {
    TreePath path = getPathForLocation(e.getX(), e.getY());
    if (path != null)
      return (DefaultMutableTreeNode)path.getLastPathComponent();
    else
      return null;
  }

  /**
   * Empties UIUtils.prePanelName and clears the selection in both trees. Either tree may be null,
   * and removeSelectionPaths skips it.
   */
  public static void removeSelectionAll() {
    UIUtils.prePanelName = "";
    removeSelectionPaths(CAMTaskPane.jTreeChat);
    removeSelectionPaths(CAMTaskPane.jTreeMsgr);
  }

  public static void removeSelectionPaths(JTree tree) {
    if (tree == null)
      return;

    tree.removeSelectionPaths(tree.getSelectionPaths());
  }

  public void selectionPath(DefaultMutableTreeNode node) {
    TreePath path = new TreePath(node.getPath());
    setSelectionPath(path);
  }

  protected void showPopup(JPopupMenu menu, MouseEvent e) {
    mouseEvent = e;
    menu.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * The GroupCount item's "all" value is the node's direct child count, while online and offline
   * come from extractChildrens. Example: 5 children, 3 of them online, gives all:5 / online:3 /
   * offline:2. The node is cast to GroupNode before the null check.
   */
  protected void showPopup(JPopupMenu menu, MouseEvent e,
      DefaultMutableTreeNode node) {
    GroupNode n = (GroupNode)node;
    mouseEvent = e;
    if (node != null) {
      int online = 0, offline = 0;
      List childrens = n.extractChildrens();
      for (Iterator iter = childrens.iterator(); iter.hasNext();) {
        User u = (User)iter.next();
        if (u.isOnline())
          ++online;
        else
          ++offline;
      }

      JMenuItem item = UIUtils.serchMenuItem(menu, "GroupCount");
      item.setText(StringUtil.format("all:%s / online:%s / offline:%s",
          new String[] {
              Integer.toString(node.getChildCount()), Integer.toString(online),
              Integer.toString(offline) }));
    }
    menu.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Runs through RuntimeUtils.updateUI and does nothing until JTreeMsgr.msgrNode is set. The
   * common chat node is re-sorted only when chat is enabled in the saved window settings.
   */
  public static void sortChildren() {

    RuntimeUtils.updateUI(new Runnable() {
      public void run() {
        if (JTreeMsgr.msgrNode == null)
          return;

        JTreeMsgr.msgrNode.sortChildren();

        if (SaveWindow.getLocation().isAddChat()) {
          JTreeChat.commonChatNode.sortChildren();
        }
      }
    });
  }

  /**
   * The icon is set only in the non-compact layout, and offline or absent users are greyed. The
   * text is replaced with the user's toString only when isEncryptopt is false; otherwise the label
   * keeps the text it already has.
   */
  protected static void setUserStatusView(JLabel label, User member) {
    if (!SaveWindow.getLocation().isCompact()) {
      label.setIcon(UIUtils.getUserIcon(member));
    }

    if (member.isOffline() || member.isAbsence()) {
      label.setForeground(Color.GRAY);
    }

    if (!member.isEncryptopt())
      label.setText(member.toString());
  }

  /** JPopupMenuキー */
  public static String USER_POPUP_NAME = "userPopup";
  public static String MSGR_GROUP_POPUP_NAME = "msgrGroupPopup";

  /**
   * Clears the BarFactory popups registered under both keys.
   */
  public static void reBuildAddonPopup() {
    BarFactory.clearPopupMenu(USER_POPUP_NAME);
    BarFactory.clearPopupMenu(MSGR_GROUP_POPUP_NAME);
  }

  /**
   * Calendar items are removed when calendar is off, and phone items when audio is off. The last
   * removal in each group passes true, unlike the others.
   */
  protected void removeAddon(JPopupMenu userPopup) {
    if (!SaveWindow.getLocation().isAddCalendar()) {
      UIUtils.removeMenu(userPopup, "TimeScheduleMonitor", false);
      UIUtils.removeMenu(userPopup, "ScheduleReservation", false);
      UIUtils.removeMenu(userPopup, "ToDo", false);
      UIUtils.removeMenu(userPopup, "ScheduleMonitor", true);
    }

    if (!ApplicationConfig.getInstance().isAudioEnabled()) {
      UIUtils.removeMenu(userPopup, "Telephone", false);
      UIUtils.removeMenu(userPopup, "Videophone", true);
    }
  }

  /**
   * Same conditions as removeAddon, but it removes conference items instead of phone items.
   */
  protected void removeAddonForGroup(JPopupMenu userPopup) {
    if (!SaveWindow.getLocation().isAddCalendar()) {
      UIUtils.removeMenu(userPopup, "TimeScheduleMonitor", false);
      UIUtils.removeMenu(userPopup, "ScheduleReservation", false);
      UIUtils.removeMenu(userPopup, "ToDo", true);
    }

    if (!ApplicationConfig.getInstance().isAudioEnabled()) {
      UIUtils.removeMenu(userPopup, "AudioConference", false);
      UIUtils.removeMenu(userPopup, "VideoConference", true);
    }

  }

  /**
   * Exceptions from Swing's validateTree are passed to ErrorHandler instead of propagating.
   * getPreferredSize and paint do the same, and getPreferredSize falls back to 100x100.
   */
  public void validateTree() {
    try {
      super.validateTree();
    } catch (Exception e) {
      ErrorHandler.dispose(e);
    }
  }

  public Dimension getPreferredSize() {
    try {
      return super.getPreferredSize();
    } catch (Exception e) {
      ErrorHandler.dispose(e);
      return new Dimension(100, 100);
    }
  }

  public void paint(Graphics g) {
    try {
      super.paint(g);
    } catch (Exception e) {
      ErrorHandler.dispose(e);
    }
  }

}
