/*
 * Dialog built on CreateGroupDialog's user table: the user checks users, and confirming selects
 * them in the application through UIUtils.selectUsers. Table rows come from
 * UserManager.sortIterator, copied into a new list, and checked users collect in the inherited
 * selectedUserList. Confirming works through the execute button, or through Enter on the table
 * when at least one user is checked. Both paths run executeButtonPerformed, which subclasses
 * override to send the selection elsewhere.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.swing.component.TableSorter;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class SearchUserDialog extends CreateGroupDialog {

  private JPanel centerPanel = null;

  private JPanel buttomPanel = null;

  private JPanel mainPanel = null;

  /**
   * This is the default constructor
   */
  public SearchUserDialog() {
    super();
  }

  public SearchUserDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  @Override
  protected String getSelectedUserTitle() {
    return "現在選択されているユーザ";
  }

  public void initialize() {
    // The hint is added to tableComments before super.initialize, so it is already present while
    // the base initialization runs.
    this.tableComments.add("チェック済みレコードがある状態で Enter キー押下すると、選択は確定しダイアログは閉じる");
    super.initialize();
    // The icon is set only when running on Java 1.6 or later.
    if (RuntimeUtils.isJava16Above()) {
      this.setIconImage(ImageRegistry.getImage("serch_user.gif"));
    }
    jTable.addKeyListener(new KeyAdapter() {

      public void keyPressed(KeyEvent e) {
        // Enter (key code 10) confirms only when at least one user is checked, and otherwise the
        // key press does nothing here. Passing a null event works because no
        // executeButtonPerformed shown here reads its argument.
        if (selectedUserList.size() > 0) {
          if (e.getKeyCode() == 10) {
            executeButtonPerformed(null);
          }
        }
      }
    });
    southPanel.add(this.getHelpLabel());
    // The dialog is placed 200 px right of and 100 px below the main window's top-left corner. For
    // a main window at (300, 150), it opens at (500, 250).
    Point p = Main.getInstance().getLocation();
    p.setLocation(p.getX() + 200, p.getY() + 100);
    this.setLocation(p);
    notDisplayNorthPanel();
    this.setPreferredSize(new java.awt.Dimension(550, 530));
    pack();
  }

  public String helpURL() {
    return "http://help.example/blog-entry-14.html#serch";
  }

  protected JPanel getCenterPanel() {
    if (centerPanel == null) {
      centerPanel = new JPanel();
      centerPanel.setBorder(CAMConst.emptyBorder10);
      // The nested getCenterPanel call returns the panel just assigned, so it does not recurse
      // further, and BoxLayout gets this same panel as its target.
      centerPanel.setLayout(new BoxLayout(this.getCenterPanel(), BoxLayout.Y_AXIS));
      centerPanel.add(getSelectedUserInPanel(), null);
      centerPanel.add(getButtomPanel(), null);

    }
    return centerPanel;
  }

  private JPanel getButtomPanel() {
    if (buttomPanel == null) {
      buttomPanel = new JPanel();
      buttomPanel.setLayout(new BorderLayout());
      buttomPanel.setPreferredSize(new Dimension(530, 450));
      // An empty panel in NORTH acts as a spacer above the main panel.
      buttomPanel.add(new JPanel(), BorderLayout.NORTH);
      buttomPanel.add(getMainPanel(), java.awt.BorderLayout.CENTER);
    }
    return buttomPanel;
  }

  private JPanel getMainPanel() {
    if (mainPanel == null) {
      FlowLayout flowLayout1 = new FlowLayout();
      flowLayout1.setHgap(5);
      flowLayout1.setVgap(5);
      mainPanel = new JPanel();
      mainPanel.setPreferredSize(new Dimension(400, 450));
      mainPanel.setLayout(flowLayout1);
      mainPanel.setBorder(UIUtils.createTitledBorder("ユーザ検索"));
      mainPanel.add(getTablePanel());

    }
    return mainPanel;
  }

  public void executeButtonPerformed(ActionEvent e) {
    // On Java versions older than 1.6, a sorted table blocks selection: a notice is shown and the
    // dialog hides without selecting anyone.
    if (!RuntimeUtils.isJava16Above() && ((TableSorter) jTable.getModel()).isSorting()) {
      MsgDialog.showInfoMessage("データ並べ替え後の選択はJRE1.6以上が必要ですm(_ _)m");
      setVisible(false);
      return;
    }

    List<String> selectedId = new ArrayList<String>();
    Iterator itr = selectedUserList.iterator();
    while (itr.hasNext()) {
      User user = (User) itr.next();
      // Null entries in selectedUserList are skipped, so only actual users contribute ids.
      if (user == null) {
        continue;
      }
      selectedId.add(user.getUserId());
    }
    UIUtils.selectUsers(selectedId
        .toArray(new String[selectedId.size()]), true);
    setVisible(false);

  }

  protected List getColumnList() {
    return columnList;
  }

  protected Iterator getUserListIterator() {
    // Copies the sorted users into a new list taken at call time, and the table iterates that list
    // rather than UserManager's iterator.
    List list = new ArrayList();
    Iterator iterator = UserManager.sortIterator();
    while (iterator.hasNext()) {
      User u = (User) iterator.next();
      list.add(u);
    }
    return list.iterator();
  }

  @Override
  public List getSelectedUserList() {
    return selectedUserList;
  }

}
