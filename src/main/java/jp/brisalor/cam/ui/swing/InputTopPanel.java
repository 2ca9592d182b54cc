/*
 * Shows a horizontally scrolling strip of raised labels above the message input: one per selected
 * recipient tree node, plus at most one thread label built from a Message. Every label comes from
 * the three-argument getCandidateLabel, which overlays a small close mark. Closing a recipient
 * deselects its path in the messenger or chat tree, and closing the thread label calls
 * InputPanel.giveParentMsgId(null, false). Each label is tagged with a "user" or "thread" property
 * so that clearUser and clearThread can remove one kind only, while userIDS collects the IDs of
 * the user labels added.
 */
package jp.brisalor.cam.ui.swing;

import app.swing.util.ComponentUtil;
import app.util.DateUtil;
import app.util.ObjectProperties;
import app.util.StringUtil;

import javax.swing.plaf.basic.BasicScrollBarUI;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.OverlayLayout;
import javax.swing.border.SoftBevelBorder;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.MentionUserDialog;
import jp.brisalor.cam.ui.swing.dialog.UserInfoGet;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.tree.GroupUnitNode;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class InputTopPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private JScrollPane jScrollPane = null;

  private JPanel userPanel = null;

  /**
   * Filled by getCandidateLabel for User nodes and emptied per user by the close handler, or
   * entirely by clear and clearUser.
   */
  public HashSet<String> userIDS = new HashSet<String>();

  /**
   * This method initializes panel
   * 
   */
  public InputTopPanel() {
    super();
    initialize();
  }

  /**
   * Null nodes are ignored; the label is appended after any thread label, which always sits at
   * index 0.
   */
  public void addCandidate(final DefaultMutableTreeNode user) {
    if (user == null) {
      return;
    }
    userPanel.add(getCandidateLabel(user));
  }

  // text of the last thread label, used to blink when the thread changes
  static String preLabelName = null;

  public void addThreadIcon(Message msg, final MessagePanel panel,
      final HTMLDocument.BlockElement div) {
    // Dropping every earlier thread label first keeps a single thread label in the strip.
    for (Component c : userPanel.getComponents()) {
      String val = ObjectProperties.getPropertyString(c, "thread");
      if (StringUtil.isTrue(val)) {
        userPanel.remove(c);
      }
    }

    JLabel threadLabel = getThreadLabel(msg, panel, div);
    // Index 0 places the thread label ahead of all recipient labels.
    userPanel.add(threadLabel, 0);

    // The first call never blinks because preLabelName is still null. Afterwards the label blinks
    // orange only when its text differs from the previous one, e.g. "10:15 hello" followed by
    // "10:20 bye".
    if (preLabelName != null
        && !preLabelName.equals(threadLabel.getText())) {
      ComponentUtil.blinkingComponent(threadLabel, CAMConst.orangeColor);
    }

    preLabelName = threadLabel.getText();

  }

  /**
   * Unlike clearThread and clearUser, this removes both kinds of label and also revalidates and
   * repaints.
   */
  public void clear() {
    userIDS.clear();
    userPanel.removeAll();
    revalidate();
    repaint();
  }

  public void clearThread() {
    for (Component c : userPanel.getComponents()) {
      String val = ObjectProperties.getPropertyString(c, "thread");
      if (StringUtil.isTrue(val)) {
        userPanel.remove(c);
      }
    }
  }

  /**
   * All IDs are dropped at once, but only components tagged "user" are removed, so a thread label
   * stays.
   */
  public void clearUser() {
    userIDS.clear();
    for (Component c : userPanel.getComponents()) {
      String val = ObjectProperties.getPropertyString(c, "user");
      if (StringUtil.isTrue(val)) {
        userPanel.remove(c);
      }
    }
  }

  /**
   * This method initializes this
   * 
   */
  private void initialize() {
    // The fixed 26-pixel height fits the 22-pixel labels plus the flow layout's 1-pixel vertical
    // gap.
    this.setPreferredSize(new Dimension(425, 26));
    this.setLayout(new BorderLayout());
    this.setBorder(null);
    this.add(getJScrollPane(), BorderLayout.CENTER);
  }

  /**
   * This method initializes jScrollPane
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getJScrollPane() {
    // Built once. The horizontal scrollbar UI always reports a preferred size of 48x10, which
    // keeps the bar thin inside the low strip.
    if (jScrollPane == null) {
      jScrollPane = new JScrollPane();

      jScrollPane.setBorder(null);

      jScrollPane.getHorizontalScrollBar().setUI(new BasicScrollBarUI() {
        Dimension d2 = new Dimension(48, 10);

        public Dimension getPreferredSize(JComponent c) {
          return d2;
        }
      });

      jScrollPane.setViewportView(getJPanel());
    }
    return jScrollPane;
  }

  /**
   * This method initializes jPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel() {
    // Built lazily and shared. Labels are added to this panel, which serves as the scroll pane's
    // viewport view.
    if (userPanel == null) {
      FlowLayout flowLayout = new FlowLayout();
      flowLayout.setVgap(1);
      flowLayout.setAlignment(FlowLayout.LEFT);
      userPanel = new JPanel();

      userPanel.setLayout(flowLayout);
    }
    return userPanel;
  }

  /**
   * Builds a recipient label 100 wide. A User node shows its user name, adds its ID to userIDS,
   * gets an orange background and an icon (the mention-all icon for ID "__ALL__"), and is drawn in
   * gray when offline. Any other node shows toString() on the fusen color.
   */
  private JLabel getCandidateLabel(final DefaultMutableTreeNode treeNode) {

    Color c = CAMConst.fusenColor;
    String name = treeNode.toString();

    if (treeNode instanceof User) {
      name = ((User) treeNode).getUserName();
      userIDS.add(((User) treeNode).getUserId());
      c = CAMConst.orangeColor;
    }

    final JLabel  candidateLabel = getCandidateLabel(name, 100, c);

    if (treeNode instanceof User) {
      User u = (User) treeNode;
      if ("__ALL__".equals(u.getUserId())) {
        candidateLabel.setIcon(MentionUserDialog.mentionAllIcon);
      } else {
        candidateLabel.setIcon(UIUtils.getUserIcon(u));
      }
      if (u.isOffline()) {
        candidateLabel.setForeground(Color.GRAY);
      }
    }

    ObjectProperties.setProperty(candidateLabel, "user", "1");

    // Child 0 is the close mark, the only component the three-argument builder adds.
    final JLabel closeLabel =(JLabel)candidateLabel.getComponent(0);
    closeLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {

        // In messenger mode the user's path is deselected in jTreeMsgr, and so is the parent's
        // path when the parent is a MsgrGroupNode or GroupUnitNode. Otherwise the node's path is
        // deselected in jTreeChat. In both cases the label is then removed and the strip relaid
        // out.
        if (UIItemMgr.isActiveMessenger()) {
          if (treeNode instanceof User) {
            CAMTaskPane.jTreeMsgr
                .removeSelectionPath(new TreePath(treeNode.getPath()));
            userIDS.remove(((User) treeNode).getUserId());
          }

          TreeNode parentNode = treeNode.getParent();
          if (parentNode instanceof MsgrGroupNode
              || parentNode instanceof GroupUnitNode) {

            CAMTaskPane.jTreeMsgr
                .removeSelectionPath(new TreePath(((GroupNode) parentNode)
                    .getPath()));

          }
        } else {
          CAMTaskPane.jTreeChat.removeSelectionPath(new TreePath(treeNode
              .getPath()));
        }

        userPanel.remove(candidateLabel);
        InputTopPanel.this.revalidate();
        InputTopPanel.this.repaint();
      }
    });
    candidateLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A click on the label body fetches user info only for users where isUserChatAndMessenger
        // is true, and never for "__ALL__".
        if (treeNode instanceof User) {
          User user = (User) treeNode;
          if (user != null && user.isUserChatAndMessenger()
              && !"__ALL__".equals(user.getUserId())) {
            UserInfoGet.getUserInfo(user);
          }
        }

      }

      public void mouseEntered(MouseEvent e) {
        if (treeNode instanceof User) {
          User user = (User) treeNode;
          if (user != null && !"__ALL__".equals(user.getUserId())) {
            // The photo popup appears only when the user's photo file exists; mouseExited disposes
            // the popup regardless.
            File f = Main.getInstance().getUserPhotoFile(user.getUserId());
            if (f.exists()) {
              String tag = ImageRegistry.getImageTag(f);
              PopupView.show(candidateLabel, tag, 20,
                  -190, 160, 160, 13, Color.white,
                  null, false);
            }
          }
        }
      }

      public void mouseExited(MouseEvent e) {
        PopupView.viewDispose();
      }
    });
    return candidateLabel;
  }

  /**
   * スレッドのラベルを作成
   */
  private JLabel getThreadLabel(final Message msg, final MessagePanel panel,
      final HTMLDocument.BlockElement div) {

    // The text is the message's local creation time as HH:mm followed by the message body, e.g.
    // "09:05 meeting moved", shown 150 wide on the inactive caption color.
    Color c = CAMConst.inactiveCaptionColor;
    String name = DateUtil.toStringDate(msg.createLocalTime(), "HH:mm") + " "
        + msg.getMessage();
    int maxLen = 150;
    final JLabel label = getCandidateLabel(name, maxLen, c);
    label.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // Clicking the thread label highlights its message in the given panel.
        UIUtils.highlightMessage(panel, msg);

      }

    });



    final JLabel closeLabel =(JLabel)label.getComponent(0);
    closeLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Clears the parent message ID held by InputPanel before the label is removed.
        InputPanel.giveParentMsgId(null, false);
        userPanel.remove(label);
        InputTopPanel.this.revalidate();
        InputTopPanel.this.repaint();
      }
    });
    label.setIcon(ImageRegistry.getImageIcon("msg_thread.gif"));
    ObjectProperties.setProperty(label, "thread", "1");

    return label;
  }

  /**
   * Shared builder giving a raised bevel, an opaque background c and a size of w x 22.
   * OverlayLayout uses the alignments set below to pin a 14x14 close mark to the top right. The
   * "×" shows while the pointer is over the label or the mark and is cleared on leaving the label
   * body. Hovering the mark also switches this whole panel's cursor to a hand.
   */
  private JLabel getCandidateLabel(String name, int w, Color c) {
    JLabel  candidateLabel = new JLabel(name);

    candidateLabel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
    candidateLabel.setOpaque(true);
    candidateLabel.setBackground(c);
    candidateLabel.setPreferredSize(new Dimension(w, 22));

    candidateLabel.setDisplayedMnemonic(KeyEvent.VK_UNDEFINED);

    // the close mark is overlaid on the top right corner of the label
    candidateLabel.setLayout(new OverlayLayout(candidateLabel));

    final JLabel  closeLabel = new JLabel();
    closeLabel.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {
        InputTopPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        closeLabel.setText("×");
      }

      public void mouseExited(MouseEvent e) {
        InputTopPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    });

    candidateLabel.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {
        closeLabel.setText("×");
      }

      public void mouseExited(MouseEvent e) {
        closeLabel.setText("");
      }
    });

    Dimension dim = new Dimension(14, 14);
    closeLabel.setMaximumSize(dim);
    closeLabel.setPreferredSize(dim);
    closeLabel.setMinimumSize(dim);
    closeLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
    closeLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    candidateLabel.add(closeLabel);
    return candidateLabel;
  }

}
