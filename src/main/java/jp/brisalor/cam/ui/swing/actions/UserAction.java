/*
 * Dispatches user-related menu commands from the messenger tree by their action command string.
 * The selected users are read once through UIUtils, and each branch then opens a dialog, starts a
 * call, sends a refresh packet, runs a reachability check, or changes a user's sort level.
 * Branches that open dialogs or touch the network show a PopupView processing notice, do the work
 * on a background Thread and return early. Commands that fall through (DeleteOfflineUser,
 * OnlineForce, SortMember variants and any unmatched command) end by re-sorting and redrawing the
 * trees. Two seconds later, UI items, users and sort properties are saved on a separate thread.
 */
package jp.brisalor.cam.ui.swing.actions;

import app.swing.util.ComponentUtil;
import app.util.BeanUtil;
import app.util.DateUtil;
import app.util.NetworkUtil;
import app.util.ProcessUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.UserSortProperties;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.jmf.rtp.Call;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.SwingUIListener;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.calendar.TimeScheduleDialog;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.dialog.CreateNewMsgrGroupDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.dialog.UserInfoGet;
import jp.brisalor.cam.ui.swing.tree.CAMTaskPane;
import jp.brisalor.cam.ui.swing.tree.GroupNode;
import jp.brisalor.cam.ui.swing.tree.JTreeChat;
import jp.brisalor.cam.ui.swing.tree.JTreeMsgr;
import jp.brisalor.cam.ui.swing.tree.MsgrGroupNode;
import jp.brisalor.cam.ui.swing.util.SelectUserRefresh;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.LookupHost;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLActionHandler;

public class UserAction extends CustomAction {
	
	static String path = ApplicationConfig.getInstance().getLogDir();
	/**
	 * Anchor component for every PopupView notice, taken from CAMTaskPane.i when this action
	 * object is created rather than on each call.
	 */
	Component source = CAMTaskPane.i;
	
	protected void execute(ActionEvent evt) throws Exception {
		
		// Taken before branching, so every branch that uses this list works on the same snapshot
		// of the selection.
		List selectedUserList = UIUtils.getSelectionUsers();
		
		if("DetailUser".equals(evt.getActionCommand())) {
			
																showUserDetailDialog();						//ユーザの詳細情報を表示
																return;
			
		} else if("SelectedSameGroup".equals(evt.getActionCommand())){				//選択ユーザと同じグループのユーザを選択状態にする
			
				// Collects the user ids of each group that any selected user belongs to; two
				// selected users from one group add that group's ids twice, and the list is passed
				// on as it is.
				List ret = new ArrayList();
				Iterator itr = selectedUserList.iterator();
				while(itr.hasNext()){
					
					User user = (User) itr.next();
					ret.addAll(UserManager.findUseridList(user.getGroup()));
				}
				
				UIUtils.selectUsers((String[])ret.toArray(new String[ret.size()]), true);
																return;
				
		} else if("SelectedUserCreateGroup".equals(evt.getActionCommand())){					//選択されたユーザから新規チャットグループを作成する
			
			// Each selected user is copied into a new User before being added, so the new group
			// node holds its own User objects, not the tree's.
			MsgrGroupNode node = new MsgrGroupNode();
			
			Iterator iter = selectedUserList.iterator();
			while (iter.hasNext()) {

				User user = (User) iter.next();
				
				User newUser = new User();
				newUser.copy(user);
				node.add(newUser);
			}
            
            CreateNewMsgrGroupDialog dialog = new CreateNewMsgrGroupDialog();
            dialog.setNode(node);
            dialog.setTitle(getActionName());
            dialog.setActionName(getActionName());
            dialog.setDesc(getShortDescription());
            
            // initialize runs only after the node, title, action name and description have been
            // set.
            dialog.initialize();
            dialog.setVisible(true);
            return;
            
        } else if("Telephone".equals(evt.getActionCommand()) ||
        		"Videophone".equals(evt.getActionCommand()) ||
        		
        		"AudioConference".equals(evt.getActionCommand()) ||
        		"VideoConference".equals(evt.getActionCommand())){
        	
        	// In server mode all four call commands are refused with a notice before any call is
        	// attempted.
        	if(RuntimeUtil.isRunningServerMode()){
        		
        		MsgDialog.showInfoMessage("CAMServerはこの機能を利用できません。");
        		return;
        	}
        	
        	// The raw command string is passed on, so Call.execute receives which of the four
        	// kinds was chosen.
        	Call.execute(selectedUserList, evt.getActionCommand());
        	return;
        	
        } else if("Unicast".equals(evt.getActionCommand())){
        	
                //スレッドを起ち上げて、処理が終わるまで、「処理中・・・」を表示しておく
        	
            selectedRefResh(source, selectedUserList);
            return;
            
        } else if("SearchLogWithUser".equals(evt.getActionCommand())){
			
        	PopupView.processing(source, "検索");
        	new Thread(){
				public void run(){
					
					SearchLogDialog dialog = new SearchLogDialog();
					dialog.setTitle("ログ検索");
                    dialog.initialize();
                    
                    DefaultListModel listModel = (DefaultListModel)dialog.getUserList().getModel(); 
                    listModel.clear();
                    // The selection is read again inside the thread, so it reflects the tree when
                    // the thread runs, not when the action fired.
                    List list = UIUtils.getSelectionUsers();
                    
		            Iterator itr = list.iterator();
		            while (itr.hasNext()) {
		                User user = (User)itr.next();
		                listModel.addElement(user);
		            }
		            
					// executeButtonPerformed is invoked with a null event before setVisible, so
					// the execute step runs for the listed users before the dialog appears.
					dialog.executeButtonPerformed(null);
					dialog.setVisible(true);
					
				}
			}.start();						
			return;
					
        } else if("TimeScheduleMonitor".equals(evt.getActionCommand())) {		//リアルタイムスケジュール閲覧
        	
        	// When this check returns false, nothing further happens in this method.
        	if(!RuntimeUtil.isScheduleReservationLimit(selectedUserList)){
        		
        		return;
        	}
        	
        	doTimeScheduleAction(selectedUserList);
        	return;
        	
        } else if("ScheduleMonitor".equals(evt.getActionCommand())) {
           
        	PopupView.processing(source, "取得");
    	
        	new Thread(){
				public void run(){
					
						// Only the lead tree selection is used here, not the whole
						// selectedUserList; nothing happens if it is not a User.
						User user = selectedUser();
						if(user == null){
							return;
						}
						if(user.isUserChatAndMessenger() && user.isAboveVersion("2.38.02")){
							
							// An offline user is served only when the server is available at
							// 2.38.07 and the user is at least 2.38.07; for an online user the
							// first operand is false and the whole check is skipped.
							if(user.isOffline() && (!RuntimeUtil.isServerAvailable("2.38.07") || !user.isAboveVersion("2.38.07"))){	//オンラインユーザの場合ここは通らない
								MsgDialog.showInfoMessage("オンラインユーザのスケジュール閲覧は、\nCAMServerが導入された環境でv2.38.07以降の場合可能です。");
								return;
							}
							
							// Arguments are comma-separated key=value pairs. For an offline user
							// with a server available, the request goes to the server instead and
							// names the target, e.g. YYYYMMDD=<today>,REQUEST_USER_ID=<id>.
							String args = "YYYYMMDD=" + DateUtil.getStrToday8();
							User connectUser = user;
							if(user.isOffline() && UserManager.isServerAvailable()){
								
								connectUser = UserManager.getServer();
								args += (",REQUEST_USER_ID=" + user.getUserId());
							}
							
							String calpath = "";
							try {
									calpath = (String)XMLActionHandler.receiveAndPerform("SCHEDULE_MONITOR", args, connectUser);
							} catch (Exception e) {
									
									// A failure for a user now found offline gives a notice
									// instead of the error; the retry hint appears only when a
									// server is available and the user is at least 2.38.07.
									if(UIUtils.isUserOffline(user)){
										
										if(UserManager.isServerAvailable() && user.isAboveVersion("2.38.07")){
											
											MsgDialog.showInfoMessage(user.getUserName() + "さんは現在オフラインでした。\nもう一度再実行してみてください。");
										} else {
										
											MsgDialog.showInfoMessage(user.getUserName() + "さんは現在オフラインでした。");
										}
										return;
									}
									
									MsgDialog.showErrorMessage(e);
									
									return;
							}
							
							JDialog dialog = new JDialog();
							// Window.setIconImage exists only from Java 6, hence the version
							// guard.
							if(RuntimeUtils.isJava16Above()){
								
								dialog.setIconImage(ImageRegistry.getImage("schedule_monitor.png"));
							}
							
							dialog.setTitle(user.getUserName() + " さんのスケジュール");
							
					    	// The calendar pane is obtained by reflection from class and method
					    	// names, so renaming either breaks this only at run time. The path
					    	// returned above is passed as the second argument.
					    	JPanel pane = (JPanel)BeanUtil.invokeStatic("jp.brisalor.cam.ui.swing.calendar.CalendarUtil", "getUserCalendarPane", new Object[]{user, calpath});
							dialog.getContentPane().add(pane);

							ComponentUtil.setEscapeCanselAction(dialog);
															
	                		// Placed 155 px right of and 18 px below the task pane's screen
	                		// origin; a pane at (100, 200) puts the dialog at (255, 218).
	                		Point p = CAMTaskPane.i.getLocationOnScreen();
	                		p.setLocation(p.getX() + 155, p.getY() + 18);	                		
							dialog.setLocation(p);
							dialog.setSize(new Dimension(600, 500));
							dialog.setVisible(true);													
							
					} else {
						
						MsgDialog.showInfoMessage("スケジュール閲覧が可能なユーザは、\nChat&Messenger v2.38.02以上のユーザです。");
					}
				}
			}.start();
			return;
        } else if("ScheduleReservation".equals(evt.getActionCommand())) { //スケジュール予約
        	
        	BeanUtil.invokeStatic("jp.brisalor.cam.ui.swing.calendar.CalendarUtil", "doScheduleReservation", new Object[]{selectedUserList});
        	return;
        	
        } else if("ToDo".equals(evt.getActionCommand())){
        	
        	BeanUtil.invokeStatic("jp.brisalor.cam.ui.swing.calendar.CalendarUtil", "doTodo", new Object[]{selectedUserList});
        	return;
        	
        } else if("DeleteOfflineUser".equals(evt.getActionCommand()) ){
			
			// No return follows, so after deletion control falls through to the shared re-sort,
			// refresh and delayed save at the end of execute.
			deleteUser();
		}
        
        if("OnlineForce".equals(evt.getActionCommand())){
			
			// Clears the offline flag on the selected object and on the UserManager entry with the
			// same id, since the two are looked up separately; a missing manager entry is skipped.
			Iterator itr = selectedUserList.iterator();
			while (itr.hasNext()) {
				User user = (User)itr.next();
				user.setOffline(false);
				
				user = UserManager.get(user.getUserId());
				if(user != null){
				
					user.setOffline(false);
				}
			}
		}
        
        if("Ping".equals(evt.getActionCommand())){
        	
        	// At most five users are checked at once; six or more are refused before any thread
        	// starts.
        	if(selectedUserList.size() > 5){
        		
        		MsgDialog.showErrorMessage("5人まで選択できます。");
        		return;
        	}
        	
        	// The view is kept so results are shown only if this processing popup is still active
        	// when all checks finish.
        	final PopupView view = PopupView.processing(source, "確認");
        	new Thread(){
        		public void run(){
        			
		        	// Users are checked one after another; for each, three probes run in parallel
		        	// and all are joined before the next user starts.
		        	StringBuffer buff = new StringBuffer("");
		        	Iterator itr = selectedUserList.iterator();
					while (itr.hasNext()) {
						
						ArrayList ts = new ArrayList( );
			        	final User user = (User) itr.next();
	                	
			        	try {
			        		
				        	// All three probes append OK/NG lines to this StringBuffer, whose
				        	// methods are synchronized; line order follows whichever probe
				        	// finishes first.
				        	final StringBuffer ret = new StringBuffer("");
				        	Thread t1 = new Thread(){
		                		
		                		public void run(){
		                			
		                			try {
				                			String[] temps = NetworkUtil.ping(InetAddress.getByName(user.getIpAddress()).getHostAddress());
			                				
			                				// Only the third result element equal to "0" gives OK;
			                				// any other value gives NG, and an exception adds no
			                				// line at all.
			                				if("0".equals(temps[2])){
			                		
			                					ret.append("    ping ： OK\n");
			                				} else {
			                	
			                					ret.append("    ping ： NG\n");
			                				}
		                			} catch(Exception e){
		                			}
		                		}
		                	};
		                	t1.start();
		                	ts.add(t1);
		                	
		                	Thread t2 = new Thread(){
		                		
		                		public void run(){
		                			
		                			try {
				                			String hostAddress = InetAddress.getByName(user.getIpAddress()).getHostAddress();
				                			// Runs LookupHost in a separate process through a
				                			// batch script, passing the resolved address; the
				                			// third result element equal to "0" counts as OK.
				                			String[] temps = ProcessUtil.readCommand("sys/lib/javawork.bat " + LookupHost.class.getName() + " " + hostAddress);
		                			
				                			if("0".equals(temps[2])){
			                			
				                				ret.append("    DNS名前解決 ： OK\n");
			                				} else {
			                			
			                					ret.append("    DNS名前解決 ： NG\n");
			                				}
		                			} catch(Exception e){
		                			}
		                		}
		                	};
		                	t2.start();
		                	ts.add(t2);
		                	
		                	Thread t3 = new Thread(){
		                		public void run(){
		                			
		                			InetSocketAddress[] address = {new InetSocketAddress(user.getIpAddress(), IPMessenger.port)};
		                			
		                			//地下の1ユーザだけに送信される。
		                			//つまりこの時に地下のユーザが誰か新しく上がっていきていれば、そこから応答が返ってくるので、
		                			//このユーザのＰＣ起動が確認出来たということになる。
			                		user.setOffline(true);
			                		UDPServer.sendPacket(address, 1L);
			                		
			                		// Polls once a second for up to five seconds; the first poll
			                		// that finds the flag cleared records OK and ends the thread,
			                		// otherwise NG is added after the loop.
			                		for (int i = 0; i < 5; i++) {
                            	
			                			RuntimeUtils.sleepSec(1);
			                			if(!user.isOffline()){
	                                	
			                				//成功
			                				
			                				ret.append("    応答パケット受信：OK\n");
			                				return;
                                	}
			                		}
			                		
			                		if(user.isOffline()){
			                			
			                			ret.append("    応答パケット受信：NG\n");
			                		}                        	
		                		}
		                	};
		                	t3.start();
		                	ts.add(t3);
		                	
		                	Iterator iter = ts.iterator();
		                	while (iter.hasNext()) {
								
								Thread element = (Thread) iter.next();
								element.join();
							}
		                	// A user counts as running when any probe wrote OK; ping NG, DNS OK
		                	// and reply NG still gives the running verdict.
		                	buff.append("[" + user.getUserName() + "] - " + (ret.toString().indexOf("OK") != -1 ? "起動中" : "停止中または確認できない") + "\n" + ret.toString() + "\n");						
			                	
					        } catch (Exception e) {
					        	
					            // An exception, such as an interrupted join, is printed and that
					            // user's block is left out of the result.
					            e.printStackTrace();
					        }
					}
					if(ComponentUtil.isActive(view)){
						
						PopupView.show(source, "●PC起動の確認結果\n" + buff, 80, 50);
					}
        		}
        	}.start();
        	return;
        }
        
        // The last character of any command containing SortMember is the new level; a command
        // ending in 3 sets level 3.
        if(evt.getActionCommand().indexOf("SortMember") != -1){
				
				TreePath[] path = CAMTaskPane.jTreeMsgr.getSelectionPaths();
				if (path == null) {
					return;
				}
				
				boolean nonIndicationOpe = false;
				for (int i = 0; i < path.length; i++) {
				
						if (path[i].getLastPathComponent() instanceof User) {
					
								final User user = (User) path[i].getLastPathComponent();
								
								String command = evt.getActionCommand();
				                
								String level = command.substring(command.length() - 1);
									
								// Level 0 hides the user, so it is refused for oneself, the server
								// and users linked into a messenger group; each refused user is
								// skipped with a notice while the rest proceed.
								if("0".equals(level)){
									
									if(user.isOneself()){
	            		 
	                					MsgDialog.showInfoMessage("自分自身を非表示にできません。");
	                					continue;
									}
									
									if(user.isServer()){
	            		 
	                					MsgDialog.showInfoMessage("CAMServerを非表示にできません。");
	                					continue;
	                				}
									
									if(UIItemMgr.isLinkNode(user)){
										
										MsgDialog.showInfoMessage("メッセンジャーグループに参加しているユーザを\n非表示設定にできません。");
			        		 			continue;
									}
									
									// Remembers that at least one user was hidden, so the restore
									// notice appears once after the loop.
									nonIndicationOpe = true;
								}
								
								// The level must be a single digit; any other last character makes
								// parseInt throw NumberFormatException.
								user.setSortLevel(Integer.parseInt(level));
								
								// The level is stored against the user id and written out by the
								// delayed save at the end of execute.
								UserSortProperties.setProperty(user.getUserId(), level + "");
								
								// Reselection is queued with invokeLater, so it runs on the event
								// thread after the current task rather than inside this loop.
								EventQueue.invokeLater(new Runnable(){
									
		                          		public void run(){
		            
		                    					UIUtils.selectUser(user.getUserId(), true);
		                          		}
								});						
			            }	           	
				}
				if(nonIndicationOpe){
					
					MsgDialog.showInfoMessage("非表示にしたユーザを再度表示するには、ユーザの優先順位設定を利用してください。");
				}
		}
		
		//ツリーを並べ替えて再描画する
		JTreeMsgr.msgrNode.sortChildrenRemove();
		JTreeMsgr.doRefreshNode();
		JTreeMsgr.expandedMsgGroupNode();
		
		// The chat tree is re-sorted only when the saved layout includes chat.
		if(SaveWindow.getLocation().isAddChat()){
			
			JTreeChat.commonChatNode.sortChildrenRemove();
			JTreeChat.doRefreshNode();
		}
		
		// Saving is delayed two seconds on its own thread, storing UI items, users and sort
		// properties in that order.
		new Thread(){
			public void run(){
			    
				RuntimeUtils.sleepSec(2);

				UIItemMgr.storeUIItems();
				
				UserManager.save();
				UserSortProperties.storeConfig();
			}
		}.start();
	}
	
	/**
	 * If no calendars come back for today, only the processing popup is closed and no dialog is
	 * shown; otherwise the date is set before initialize and the popup closes just before the
	 * dialog appears.
	 */
	private void doTimeScheduleAction(final List selectedUserList){
		
		final PopupView view = PopupView.processing(source, "取得");
		
		new Thread(){
			public void run(){
				
				TimeScheduleDialog dialog = new TimeScheduleDialog();
				
				String yyyyMMdd = DateUtil.getStrToday8();
				dialog.userCals = dialog.doTimeScheduleAction(source, selectedUserList, yyyyMMdd);
				if(dialog.userCals.isEmpty()){
					
					view.dispose();
					return;
				}
				
				dialog.yyyyMMdd = yyyyMMdd;
				
				if(RuntimeUtils.isJava16Above()){
					
					dialog.setIconImage(ImageRegistry.getImage("time_schedule_monitor.png"));
				}
				
				dialog.initialize();
				
				view.dispose();
				dialog.setVisible(true);
			}
		}.start();		
	}
	
	/**
	 * Addresses are built before each user is flagged offline, and reload is set before the one
	 * packet goes to all of them. After half a second the refreshed names appear in an
	 * auto-closing popup.
	 */
	public static void selectedRefResh(Component source, final List selectedUserList){
		final PopupView view = PopupView.processing(source, "最新表示");
		
		new Thread(){
			public void run(){
				
				InetSocketAddress[] address = UDPServer.convAddress(selectedUserList);

				StringBuffer buff = new StringBuffer("●次のユーザを最新表示にしました\n");
				Iterator itr = selectedUserList.iterator();
				while (itr.hasNext()) {
					
					User user = (User)itr.next();
					user.setOffline(true);
					
					buff.append("・" + user.getUserName() + "\n");
				}
				
				SelectUserRefresh.reload = true;
				UDPServer.sendPacket(address, 1L);
				RuntimeUtils.sleep(500);
				
				PopupView.showAutoDispose(view, buff.toString());
				view.dispose();
			}
		}.start();
	}
	
	/**
	 * Removes only selected users that are offline; online ones are skipped. Model and node
	 * changes happen while holding SwingUIListener.mutex, and the trees are redrawn once after the
	 * lock is released.
	 */
	public static void deleteUser(){
		
		TreePath[] path = CAMTaskPane.jTreeMsgr.getSelectionPaths();
		if (path == null) {
			return;
		}
		
		User user = null;
		
		final Object mutex = SwingUIListener.mutex;
		synchronized (mutex) {
			
			for (int i = 0; i < path.length; i++) {
				
				if (path[i].getLastPathComponent() instanceof User) {
					
					user = (User) path[i].getLastPathComponent();
					if(user.isOffline()){
						
						//ユーザーマネージャは一番先に削除
						UserManager.delete(user.getUserId());
						
						GroupNode userNode = null;
						// The node holding the user depends on layout: the user's group node when
						// shown by group, otherwise the root messenger node.
						if(SaveWindow.getLocation().isDisplayGroupUnit()){
							
							userNode = CAMTaskPane.getGroupUnitNode(user);
						} else {
							
							userNode = JTreeMsgr.msgrNode;
						}
						
						userNode.removeUser(user.getUserId());
					
						if(SaveWindow.getLocation().isAddChat()){
							
							JTreeChat.commonChatNode.removeUser(user.getUserId());
						}
						
						//チャットグループの削除処理
						if(path[i].getParentPath().getLastPathComponent() instanceof MsgrGroupNode){
					
							// A user selected inside a messenger group is also removed from that
							// group node.
							MsgrGroupNode groupNode = (MsgrGroupNode)path[i].getParentPath().getLastPathComponent();
							groupNode.removeUser(user.getUserId());
						}
					}
				}
			}
		}
		
		//最後に１回画面更新を行う。
		JTreeMsgr.doRefreshNode();
		JTreeMsgr.expandedMsgGroupNode();
		
		JTreeChat.doRefreshNode();
	}
	
	/**
	 * Returns null when nothing is selected or the lead selection is a group or other non-User
	 * node.
	 */
	private static User selectedUser(){
		
		TreePath path = CAMTaskPane.jTreeMsgr.getSelectionPath();
		if (path == null) {
			return null;
		}
		if (!(path.getLastPathComponent() instanceof User)) {

			return null;
		}
		
		User user = (User)path.getLastPathComponent();

		return user;
	}
	
	/**
	 * Does nothing without a selected user; users at 2.50.05 or above are queried through
	 * UserInfoGet, older ones get a popup of user.showInfo().
	 */
	public static void showUserDetailDialog(){
		
		User user = selectedUser();
		if(user == null){
			return;
		}
		
		if(user.isAboveVersion("2.50.05")){
			
			UserInfoGet.getUserInfo(user);
		} else {

			PopupView.show(CAMTaskPane.i, user.showInfo(), 80, 20, 280);			
		}
	}
}
