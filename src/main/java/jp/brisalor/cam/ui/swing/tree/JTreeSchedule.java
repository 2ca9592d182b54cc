package jp.brisalor.cam.ui.swing.tree;

import app.util.DateUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.calendar.CalendarBean;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;
import jp.brisalor.cam.ui.swing.calendar.CalendarUtil;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * scheduleTreeの表示
 */
public class JTreeSchedule extends JTree
{

    // node

    public ScheduleNode todayNode = new ScheduleNode("今日の予定");
    public ScheduleNode todoAllNode = new ScheduleNode("全てのToDo");
    public ScheduleNode todoOneselfNode = new ScheduleNode("自分のToDo");
    public ScheduleNode todoIraisitaNode = new ScheduleNode("依頼したToDo");
    public ScheduleNode todoIraisaretaNode = new ScheduleNode("依頼されたToDo");

    /**
     * Shared by all instances, so every constructor call appends its five category nodes to this
     * same root.
     */
    static DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    static DefaultTreeModel scheduleTreeModel = new DefaultTreeModel(rootNode);
    /**
     * Set by each constructor; the static methods below reach the tree only through this field, so
     * they act on the last tree built.
     */
    public static JTreeSchedule _this;
    private JPopupMenu jPopupMenu = null;
    private JMenuItem progress100MenuItem = null;
    private JMenuItem progressMenuItem = null;
    /**
     * The row that was right-clicked when the menu was last shown; both menu actions read their
     * bean from it through getCalendarBean.
     */
    private DefaultMutableTreeNode popupNode = null;

    public JTreeSchedule()
    {
        super();
        _this = this;
        setRootVisible(false);
        setToggleClickCount(1); // 展開１クリック
        initialize();
    }

    private void initialize()
    {
        rootNode.add(todayNode);
        rootNode.add(todoAllNode);
        rootNode.add(todoOneselfNode);
        rootNode.add(todoIraisitaNode);
        rootNode.add(todoIraisaretaNode);
        // The model is attached only after the five categories are under the root, so the first
        // layout already includes them.
        setModel(scheduleTreeModel);

        addMouseListener(new TreeListener());
        setCellRenderer(new Renderer());
    }

    /**
     * Clears the entries under each category but keeps the categories themselves;
     * removeAllChildren fires no model event, so the view catches up when doRefreshNode reloads
     * the model.
     */
    public void removeAllNode()
    {
        _this.todayNode.removeAllChildren();
        _this.todoAllNode.removeAllChildren();
        _this.todoOneselfNode.removeAllChildren();
        _this.todoIraisitaNode.removeAllChildren();
        _this.todoIraisaretaNode.removeAllChildren();
    }

    public static void doRefreshNode()
    {
        try
        {
            // The selection is read before reload because reload collapses the tree; the saved
            // path is then expanded and reselected, and any exception, including a null _this,
            // skips the refresh silently.
            TreePath path = _this.getSelectionPath();
            scheduleTreeModel.reload();
            // 展開
            if (path != null)
                _this.expandPath(new TreePath(path.getPath()));
            _this.setSelectionPath(path);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Expands down to the given node and selects it; any exception, such as a null node or no tree
     * built yet, is ignored.
     */
    public static void expandPath(DefaultMutableTreeNode node)
    {
        try
        {
            _this.expandPath(new TreePath(node.getPath()));
            _this.setSelectionPath(new TreePath(node.getPath()));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * マウスリスナー
     */
    private class TreeListener extends MouseAdapter
    {

        public void mouseClicked(MouseEvent e)
        {
            // Null when the click is not on a row, which both branches below check before reading
            // the user object.
            DefaultMutableTreeNode node = selectedNode(e);
            // 右クリックがあった場合
            if (SwingUtilities.isRightMouseButton(e) && node != null && node.getUserObject() instanceof CalendarBean)
            {
                CalendarBean bean = (CalendarBean) selectedNode(e).getUserObject();
                if (bean.isTodo())
                {
                    // 右クリックを出す
                    JPopupMenu menu = getJPopupMenu();
                    popupNode = node;

                    // 自分が依頼したToDoではない
                    if (bean.isCommonSchedule())
                    {
                        // For a shared schedule, the progress items stay enabled only when the
                        // current user's id is a key of the reservation map; otherwise both are
                        // disabled.
                        if (!bean.getReservationUserMap().containsKey(UserManager.currentUser().getUserId()))
                        {
                            getProgressMenuItem().setEnabled(false);
                            getProgress100MenuItem().setEnabled(false);
                        }
                    }
                    if (bean.isTodoCompleted())
                    {
                        getProgress100MenuItem().setEnabled(false);
                    }
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            // 左クリックがあった場合
            if (SwingUtilities.isLeftMouseButton(e) && node != null && node.getUserObject() instanceof CalendarBean)
            {
                CalendarBean bean = (CalendarBean) selectedNode(e).getUserObject();
                int width = bean.getViewWidth();
                // Any popup view already open is closed first, then the bean's text is shown at
                // the click point using the bean's own width.
                PopupView.viewDispose();
                PopupView.show(e.getComponent(), bean.getPopupViewStr(), e.getX(), e.getY(), width);
            }
        }

        public void mousePressed(MouseEvent e)
        {
        }
    }

    private DefaultMutableTreeNode selectedNode(MouseEvent e)
    {
        // getPathForLocation returns null for points outside every row, such as the blank area
        // below the last node.
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path != null)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            return node;
        }
        return null;
    }

    /**
     * ツリーのスタイル指定
     */
    private class Renderer extends DefaultTreeCellRenderer
    {
        Icon calendar = ImageRegistry.getImageIcon("calendar.png");
        Icon todoAll = ImageRegistry.getImageIcon("todo_all.png");
        Icon todoOneself = ImageRegistry.getImageIcon("todo.png");
        Icon todo_iraisareta = ImageRegistry.getImageIcon("todo_iraisareta.png");
        Icon todo_iraisita = ImageRegistry.getImageIcon("todo_iraisita.png");

        public Renderer()
        {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The value is cast without a check, so every node in the model must be a
            // DefaultMutableTreeNode.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            CalendarBean bean = null;
            if (node.getUserObject() instanceof CalendarBean)
                bean = (CalendarBean) node.getUserObject();

            // A fresh label is built on each call instead of reusing this renderer, so no font,
            // colour or opacity from an earlier row carries over.
            JLabel label = new JLabel();
            if (RuntimeUtil.isDefaultFontMeirio())
                label.setFont(CAMConst.defaultFont12);

            if (node instanceof ScheduleNode)
            {
                ScheduleNode sn = (ScheduleNode) node;
                if (todayNode.equals(node))
                {
                    label.setText(value.toString() + "　" + sn.getCntSchedule() + " 件");
                }
                else
                {
                    label.setText(value.toString() + "　" + sn.getCntSchedule() + " 件未処理");
                }
            }
            else
            {
                label.setText(value.toString());
            }

            // アイコン
            if (node.equals(todayNode))
            {
                label.setIcon(calendar);
            }
            else if (node.equals(todoAllNode))
            {
                label.setIcon(todoAll);
            }
            else if (node.equals(todoOneselfNode))
            {
                label.setIcon(todoOneself);
            }
            else if (node.equals(todoIraisitaNode))
            {
                label.setIcon(todo_iraisita);
            }
            else if (node.equals(todoIraisaretaNode))
            {
                label.setIcon(todo_iraisareta);
            }
            if (bean != null && bean.isTodo())
            {
                // 未完了、かつ本日以前を強調表示
                if (!bean.isTodoCompleted() && bean.getDate().compareTo(DateUtil.getStrToday8()) <= 0)
                {
                    label.setOpaque(true);
                    label.setBackground(CalendarCst.COLOR_LABEL_IMPORTANCE);
                }
                else if (bean.isTodoCompleted())
                {
                    label.setForeground(Color.GRAY);
                    // The leading <html> makes the label render its text as HTML, so the s tags
                    // strike it through.
                    label.setText("<html><s>" + label.getText() + "</s>");
                }
            }
            UIUtils.setSelectTreeNodeColor(this, label, selected);

            return label;
        }
    }

    /**
     * ポップアップメニュー　初期化
     * @return javax.swing.JPopupMenu
     */
    private JPopupMenu getJPopupMenu()
    {
        // A new menu is built on every call, while the two items inside are created once and
        // reused.
        jPopupMenu = new JPopupMenu();
        jPopupMenu.add(getProgress100MenuItem());
        jPopupMenu.add(getProgressMenuItem());
        return jPopupMenu;
    }

    /**
     * ポップアップメニュー　完了メニュー生成
     */
    private JMenuItem getProgress100MenuItem()
    {
        // The item and its listener are created only on the first call, so one click runs the
        // action once.
        if (progress100MenuItem == null)
        {
            progress100MenuItem = new JMenuItem();
            progress100MenuItem.setIcon(ImageRegistry.getImageIcon("check.gif"));
            progress100MenuItem.setText("完了に更新");
            progress100MenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The bean comes from the row that was right-clicked.
                    final CalendarBean bean = getCalendarBean();
                    // ToDo進捗更新
                    CalendarUtil.updTodoProgress(bean, "100");
                    // bean is final because the anonymous Runnable captures it; after progress is
                    // set to "100", the Runnable goes to RuntimeUtils.updateUI with 1000 and
                    // reopens the popup view on CAMTaskPane.i at (90, 130) with the bean's text
                    // and width.
                    RuntimeUtils.updateUI(new Runnable()
                    {
                        public void run()
                        {
                            PopupView.show(CAMTaskPane.i, bean.getPopupViewStr(), 90, 130, bean.getViewWidth());
                        }
                    }, 1000);
                }
            });
        }
        // Re-enabled on every fetch so a disable from an earlier right click does not stick.
        progress100MenuItem.setEnabled(true);
        return progress100MenuItem;
    }

    /**
     * ポップアップメニュー　進捗率更新メニュー生成
     */
    private JMenuItem getProgressMenuItem()
    {
        if (progressMenuItem == null)
        {
            progressMenuItem = new JMenuItem();
            progressMenuItem.setIcon(ImageRegistry.getImageIcon("yazirusi.png"));
            progressMenuItem.setEnabled(true);
            progressMenuItem.setText("進捗率の更新");
            progressMenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Opens the progress-rate editor anchored on the clicked menu item for the
                    // bean of the saved node.
                    CalendarBean bean = getCalendarBean();
                    // ToDo進捗率更新
                    CalendarUtil.showUpdTodoProgress((Component) e.getSource(), bean);
                }
            });
        }
        progressMenuItem.setEnabled(true);
        return progressMenuItem;
    }

    /**
     * Returns the bean of the last right-clicked node, or null when no node was saved or the node
     * holds another kind of object.
     */
    private CalendarBean getCalendarBean()
    {
        DefaultMutableTreeNode node = popupNode;
        if (node != null && node.getUserObject() instanceof CalendarBean)
        {
            CalendarBean bean = (CalendarBean) node.getUserObject();
            return bean;
        }
        else
        {
            return null;
        }
    }
}
