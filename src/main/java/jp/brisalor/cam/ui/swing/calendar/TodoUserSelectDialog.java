package jp.brisalor.cam.ui.swing.calendar;

import app.util.CollectionsUtil;
import app.util.RuntimeUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.dialog.CreateGroupDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 *
 * <br>ToDoを依頼するユーザを選択する<br>
 * 
 *
 */
public class TodoUserSelectDialog extends CreateGroupDialog implements CalendarCst {

    /**
     * True only after executeButtonPerformed accepts the selection; it stays false if the dialog
     * is closed any other way.
     */
    boolean ok;

    private JPanel centerPanel = null;
    private JPanel mainPanel = null;

    /**
     * Must be set before initialize() and before any checkbox event, since both read it without a
     * null check.
     */
    CalendarBean bean;

    int type;
    
   String name;

    public void initialize() {

        //コメントを設定
        tableComments.add(0, "ToDoを依頼するユーザの選択欄へチェックしてください");

        //自分がコモンスケジュールの場合は、現在の予約ユーザを候補に入れる
        if (bean.isCommonSchedule()) {

            ArrayList selectedUserList = new ArrayList();
            Map map = bean.getReservationUserMap();
            Iterator itr = map.keySet().iterator();
            while (itr.hasNext()) {

                String userid = (String) itr.next();
                // Ids that UserManager cannot resolve are skipped; unlike the reservation dialog,
                // no status value is checked, so every resolvable key is prefilled.
                User user = UserManager.get(userid);
                if (user == null) {
                    continue;
                }
                
                selectedUserList.add(user);

            }

            // For a non-common schedule this branch is skipped and the inherited list is kept as
            // it was.
            this.selectedUserList = selectedUserList;
        }

        setDesc("ToDoを依頼するユーザを選択してください。\nToDo依頼に自分を含めることで、自分の進捗も合わせて管理できます。");
        // Runs after the table comment, prefill and description are set, so the parent setup sees
        // them.
        super.initialize();

        // Only the width depends on the runtime check (550 or 620); the height is 590 either way.
        if (RuntimeUtils.isJava15Above()){
        	//JRE1.5環境での表示
        	setSize(550, 590);
        }else{
        	//JRE1.4環境での表示
        	setSize(620, 590);
        }

    }

    public TodoUserSelectDialog(JDialog owner, boolean modal) {
        super(owner, modal);
    }

    public TodoUserSelectDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public String helpURL(){
    	return "http://help.example/blog-entry-127.html";
    }
    
    protected String getSelectedUserTitle() {
        return "現在選択されているユーザ";
    }

    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setBorder(CAMConst.emptyBorder10);

            // Calling getCenterPanel() here returns the panel just assigned, because the field is
            // no longer null, so the call does not recurse further.
            centerPanel.setLayout(new BoxLayout(getCenterPanel(), BoxLayout.Y_AXIS));
            
            centerPanel.setSize(new Dimension(540, 430));
            centerPanel.add(getSelectedUserInPanel(), null);
            centerPanel.add(getMainPanel(), null);

        }
        return centerPanel;
    }

    /* (非 Javadoc)
     * @see jp.brisalor.cam.ui.swing.dialog.CreateGroupDialog#executeButtonPerformed(java.awt.event.ActionEvent)
     */
    protected void executeButtonPerformed(ActionEvent e) {
    	
    	// When the limit check fails, the dialog stays open and ok remains false.
    	if(!RuntimeUtil.isScheduleReservationLimit(selectedUserList)){
    		return;
    	}
    	
        if (!CollectionsUtil.isExist(selectedUserList)) {
            MsgDialog.showErrorMessage(this, "ユーザが選択されていません。");
            return;
        }
        ok = true;

        dispose();
    }

    protected JCheckBox getJCheckBox() {
        if (jCheckBox == null) {

            jCheckBox = new JCheckBox();
            jCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // Only the first converted index is used; an empty array means no row is
                    // selected and nothing changes.
                    int[] index = convertRowIndexToModel();
                    if (index.length <= 0)
                        return;
                    // サイズは無視する

                    DefaultTableModel model = getTableModel();

                    Vector vector = model.getDataVector();

                    // ----------------------
                    // ユーザ本体の解決
                    // ----------------------

                    Vector v = (Vector) vector.get(index[0]); // 1行目を取得
                    // Column 0 of each model row holds the User object.
                    User user = (User) v.get(0);

                    JCheckBox check = (JCheckBox) e.getSource();

                    if (check.isSelected()) {

                        // The contains check stops a user from being added twice when the box is
                        // ticked again.
                        if (!selectedUserList.contains(user)) {
                            selectedUserList.add(user);
                        }
                    }
                    else {

                        //コモンスケジュールの場合は、予約ユーザを勝手に外す事は出来ない
                        if (bean.isCommonSchedule() && type == 1) {

                        	//現在予約ユーザであるか判断
                            if (bean.getReservationUserMap().containsKey(user.getUserId()) == true) {
                                // When the bean is common, type is 1 and the user is already in
                                // the reservation map, the method returns before removal, so the
                                // user stays selected even though the box shows unticked.
                                MsgDialog.showInfoMessage("ToDo依頼の修正では、既存のメンバーを選択から外す事はできません。");
                                return;
                            }
                        }

                        // 選択ユーザから削除する
                        selectedUserList.remove(user);

                    }

                    // Sorting after every change keeps the list in UserComparator order, whatever
                    // order the clicks came in.
                    Collections.sort(selectedUserList, UserComparator.comparator);

                    setUserText();

                    return;
                }

            });
        }
        return jCheckBox;
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            FlowLayout flowLayout1 = new FlowLayout();
            flowLayout1.setHgap(5);
            flowLayout1.setVgap(5);
            mainPanel = new JPanel();
            mainPanel.setPreferredSize(new Dimension(300, 330));
            mainPanel.setLayout(flowLayout1);
            mainPanel.setBorder(UIUtils.createTitledBorder("ToDoを依頼するユーザの選択"));

            mainPanel.add(getTablePanel());

            // jScrollPane is read here after getTablePanel() has run on the line above; this
            // dialog gives it 180 in height against the panel's 330.
            jScrollPane.setPreferredSize(new Dimension(480, 180));

        }
        return mainPanel;
    }

    /**
     * Builds candidate rows in UserManager's sorted order, keeping chat-and-messenger users whose
     * client passes the 2.50.16 version check and who are not servers. Unlike the reservation
     * dialog, the local user is not excluded, which matches the description that you can include
     * yourself.
     */
    protected Iterator getUserListIterator() {

        ArrayList list = new ArrayList();

        Iterator iterator = UserManager.sortIterator();

        while (iterator.hasNext()) {

            User u = (User) iterator.next();

            //チャットメッセンジャーでない場合は除外する
            if (!u.isUserChatAndMessenger())
                continue;

            //ToDo をサポートしていないクライアントは除く
            if (!u.isAboveVersion("2.50.16")) {
                continue;
            }

            //サーバーは除く
            if (u.isServer())
                continue;

            list.add(u);
        }
        return list.iterator();
    }

    /**
     * Returns the field itself, not a copy, so callers see later changes and can modify it.
     */
    public List getSelectedUserList() {
        return selectedUserList;
    }
}
