/*
 * Debounces refreshes of the messenger and chat user trees. runUserRefreshThread starts at most
 * one background thread, which sleeps and then, on the Swing event thread, either only repaints
 * the trees or rebuilds them. Before a rebuild, mark saves the active tab name and the selected
 * tree paths into static fields, and doSelectPaths restores that selection afterward, so the two
 * must run in that order. The flags isRunningThread and reload are shared with callers and are
 * cleared when the event-thread task ends.
 */
package jp.brisalor.cam.ui.swing.util;

import app.common.ErrorHandler;
import app.swing.util.ComponentUtil;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.Startup;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.actions.view.LatestMemberDisplayAction;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;

public class SelectUserRefresh {

	/**
	 * Counts finished runs, early returns included; sorting happens when the count is a multiple
	 * of ten.
	 */
	private static long threadCnt = 0;
	/**
	 * Set before the thread starts and cleared in the finally block, so calls that arrive in
	 * between are dropped.
	 */
	public static volatile boolean isRunningThread = false;
	/**
	 * Set by callers to force a full rebuild even after startup; it is cleared together with
	 * isRunningThread.
	 */
	public static volatile boolean reload = false;

	public static void runUserRefreshThread( final int type, final String userid ){
		if( isRunningThread ){
			return;
		}
		// Once startup is done and no reload is pending, nothing is scheduled while the main
		// window is hidden or minimized.
		if( disregard() ){
			if( !Main.getInstance().isVisible() ){
				LoggerMan.getLogger().config("runUserRefreshThread() not visible");
				return;
			}
			int state = Main.getInstance().getExtendedState();
			if( state==JFrame.ICONIFIED ){
				LoggerMan.getLogger().config("runUserRefreshThread() ICONIFIED");
				return;
			}
		}

		isRunningThread = true;
		new Thread(){
			public void run() {
				// Delay in seconds: 2 during startup, 10 when the main window is inactive, and 5
				// otherwise.
				int stime = 5;
				if( !Startup.isStartingCompleted ){
					stime = 2;
				}else if( !ComponentUtil.isActive(Main.getInstance()) ){
					stime = 10;
				}
				final int time = stime;
				RuntimeUtils.sleepSec( stime );
				SwingUtilities.invokeLater( new Runnable(){
					public void run() {
						try {
							// After startup, with no reload pending, a repaint is enough; the
							// finally block still clears the flags.
							if( Startup.isStartingCompleted && !reload ){
								LoggerMan.getLogger().config("runUserRefreshThread() repaint sleep=" + time);
								JTreeMsgr._this.repaint();

								if(UIItemMgr.isInitChat()){
									JTreeChat._this.repaint();
								}
								return;
							}

							// During startup, the rebuild is skipped while the main window is
							// active and the send-user candidate panel holds user IDs.
							if( !Startup.isStartingCompleted &&
									ComponentUtil.isActive( Main.getInstance() ) &&
									Main.getInput().getSendUserCandidatePanel().userIDS.size()>0 ){
								LoggerMan.getLogger().config("runUserRefreshThread() active return");
								return;
							}

							LoggerMan.getLogger().config("runUserRefreshThread() doRefreshNode sleep=" + time);
							if( type==1 ){
								// With type 1, children are re-sorted on runs 0, 10, 20 and so on.
								if( (threadCnt%10)==0  ){
									JTreeCommon.sortChildren();
								}
							}
							// The selection is captured before doRefreshNode and reapplied by
							// doSelectPaths after it.
							mark();
							JTreeMsgr.doRefreshNode();
							JTreeMsgr.expandMyGroupUnit();
							if(UIItemMgr.isInitChat()){
								JTreeChat.doRefreshIfExpandNode(userid);
							}
							doSelectPaths();
						} catch (Exception e) {
							ErrorHandler.dispose(e);
						} finally {
							threadCnt++;
							isRunningThread = false;
							reload = false;
						}
					}
				});
			}
		}.start();
	}

	private static boolean disregard(){
		return Startup.isStartingCompleted && !reload;
	}

	public static void mark(){
		try {
			name = UIUtils.getActiveRightTabPaneName();
			String leftName = UIUtils.getActiveLeftTabPaneName();
			// The right tab name is kept only if it is a messenger user tab or equals the left tab
			// name; otherwise the left name is used.
			if( !UIItemMgr.isMessengerUserTab(name) && !leftName.equals(name) ){
				name = leftName;
			}
			if( UIItemMgr.isMessenger(name) ){
				paths = (CAMTaskPane.jTreeMsgr.getSelectionPaths());
				// With no current selection, falls back to the paths saved by
				// LatestMemberDisplayAction.
				if( paths==null && LatestMemberDisplayAction.msgPaths!=null ){
					paths = LatestMemberDisplayAction.msgPaths;
				}
			}else if( CAMTaskPane.jTreeChat!=null ){
				paths = CAMTaskPane.jTreeChat.getSelectionPaths();
				if( paths==null && LatestMemberDisplayAction.chatPaths!=null ){
					paths = LatestMemberDisplayAction.chatPaths;
				}
			}
		} catch (Exception e) {
			LoggerMan.getLogger().warning(e.toString());
		}
	}

	/**
	 * Does nothing when no paths are saved. The fallback paths in LatestMemberDisplayAction are
	 * cleared once used. If the first path ends at a User that has its own messenger tab, that tab
	 * is selected instead of the saved name.
	 */
	public static void doSelectPaths(){
		try{
			if( paths==null || paths.length==0 ){
				return;
			}
			String selectName = name;
			if( UIItemMgr.isMessenger(name) ){
				UIUtils.selectionPathsReload(paths, false);
				LatestMemberDisplayAction.msgPaths = null;
				DefaultMutableTreeNode node =
					(DefaultMutableTreeNode) paths[0].getLastPathComponent();
				if( node instanceof User ){
					User u = (User)node;
					if( UIItemMgr.isMessengerUserTab( u.getUserId() ) ){
						selectName = u.getUserId();
					}
				}
			}else{
				if( CAMTaskPane.jTreeChat==null ){
					return;
				}else{
					CAMTaskPane.jTreeChat.setSelectionPaths(paths);
					LatestMemberDisplayAction.chatPaths = null;
				}
			}
			UIUtils.selectPane(selectName);
		}catch(Exception e){
			LoggerMan.getLogger().warning(e.toString());
		}
	}

	/**
	 * Discards the saved selection, so doSelectPaths has nothing to restore until mark runs again.
	 */
	public static void reset(){
		paths = null;
	}

	/**
	 * Written by mark and read by doSelectPaths.
	 */
	private static String name;
	private static TreePath[] paths;
} // end of SelectUserRefresh
