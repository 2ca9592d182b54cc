/*
 * A Swing tree node that carries a display name and tooltip and whose children are User entries,
 * either directly or inside GroupUnitNode children. The membership helpers (id list, membership
 * test, replace, remove, offline marking) all read the user children through extractChildrens,
 * which builds its list while holding the lock on the children vector. sortChildrenRemove drops
 * users whose sort level is 0 while holding SwingUIListener.mutex, then calls sortChildren.
 * sortChildren reorders the children in place, by unit or by user depending on the display
 * setting.
 */
package jp.brisalor.cam.ui.swing.tree;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.usercomp.UserComparator;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.SwingUIListener;

/**
 * ツリー用のノードベースクラス。
 * 主にユーザを格納する目的で使用する。
 */
public class GroupNode extends DefaultMutableTreeNode {

	/** 名称（ここではグループ名） */
	protected String name;
	
	
	/** コンポーネントに表示するツールチップ。 */
	protected String toolTipText;

	/**
	 * ツールチップを取得します。
	 * @return ツールチップ。
	 */
	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * ツールチップを設定します。
	 * @param toolTipText ツールチップ。
	 */
	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	/**
	 * コンストラクタ。
	 */
	public GroupNode() {
	}

	/**
	 * コンストラクタ。
	 * ノードの名称を指定する。
	 * @param name 名称。
	 */
	public GroupNode(String name) {
		//ここのnameはUserのgetName()とは異なる。
		//内部表現において便宜上名称としているものである。
		this.name = name;
	}

	/**
	 * ノードの名称を取得します。
	 * @return 名称。
	 */
	public String getName() {
		return name;
	}

	/**
	 * ノードの名称を設定します。
	 * @param name 名称。
	 */
	public void setName(String name) {
		this.name = name;
	}

	// クラスの名称表現用に使用されることを前提とし、オーバライドしている。
	public String toString() {
		// The tree renderer and the pane selection in JTreeChat use this text, so it is null for a
		// node built with the no-argument constructor until setName is called.
		return name;
	}

	/**
	 * このグループに属するユーザ一覧、ユーザIDのリストを取得する。
	 * @return ユーザIDのリスト。
	 */
	public List getUserIdList() {
		// Ids come back in the order of the children list; each element is cast to User, so
		// extractChildrens must return only User entries.
		List list = new ArrayList();
		for( Iterator itr = extractChildrens().iterator(); itr.hasNext(); ){
			User item = (User)itr.next();
			list.add( item.getUserId() );
		}
		return list;
	}

	/**
	 * このグループに属する全ユーザをオフライン状態にする。
	 *
	 */
	public void offlineUser() {
		for( Iterator itr = extractChildrens().iterator(); itr.hasNext(); ){
			User item = (User)itr.next();
			item.setOffline( true );
		}
	}

	/**
	 * 指定したユーザIDのユーザをノードから削除します。
	 * @param userid 削除対象のユーザID。
	 */
	public void removeUser(String userid) {
		for( Iterator itr = extractChildrens().iterator(); itr.hasNext(); ){
			User user = (User)itr.next();
			// Only the first user whose id matches is removed; if no id matches, the node is left
			// unchanged.
			if( user.getUserId().equals(userid) ){
				remove( user );
				return;
			}
		}
	}
	
	/**
	 * ノード内の既存ユーザをオブジェクトの内容で上書きします。
	 * @param user 上書き対象のユーザ。
	 * @return 既存のユーザをオブジェクトの内容で上書きした場合、<code>true</code>を返す。<br>
	 * 　　　該当するユーザがいない場合<code>false</code>を返す。
	 */
	public boolean replace(User user) {
		if( user == null )
			return false;
		for( Iterator itr = extractChildrens().iterator(); itr.hasNext(); ){
			User item = (User)itr.next();
			// Matching uses User.equals, and copy overwrites the existing child object, so its
			// place and parent in the tree stay the same.
			if( item.equals(user) ){
				item.copy(user);
				return true;
			}
		}
		return false;
	}

	/**
	 * ユーザがこのノードのメンバーかチェックする。
	 * @param member ユーザ。
	 * @return このノードのメンバーの場合<code>true</code>を返す。
	 */
	public boolean hasMember(User member) {
		// DefaultMutableTreeNode creates its children vector only when the first child is added,
		// so a node with no children has a null vector. Membership compares user ids, not
		// User.equals.
		if( (member == null) || (children == null) )
			return false;
		List list = getUserIdList();
		return list.contains(member.getUserId());
	}
	public boolean hasMember(String userId) {
		if( children == null )
			return false;
		List list = getUserIdList();
		return list.contains(userId);
	}
	
	/**
	 * ツリー配下のノードとユーザを並べ替える。
	 * 
	 */
	public void sortChildren() {
		try{
			// Sorting works on a list copied from the enumeration; the live vector changes only at
			// the clear and addAll at the end.
			List list = Collections.list(children());
			
			// In unit view, the users inside each unit are sorted first and then the units are
			// ordered. Otherwise the direct children are sorted as users.
			if( SaveWindow.getLocation().isDisplayGroupUnit() ){
				for( Iterator itr = list.iterator(); itr.hasNext(); ){
					Object obj = itr.next();
					if( obj instanceof GroupUnitNode ){
						GroupUnitNode unit = (GroupUnitNode)obj;
						List sublist = Collections.list(unit.children());
						Collections.sort(sublist,UserComparator.comparator);
						if( unit.children != null ){
							unit.children.clear();
							unit.children.addAll(sublist);
						}
					}
				}
				Collections.sort(list,GroupUnitComparator.comparator);
			}
			else{
				Collections.sort(list,UserComparator.comparator);
			}
			
			// The vector is rewritten directly, so no tree model event fires; the new order
			// appears only after the model is reloaded, as JTreeChat does.
			if( this.children != null ){
				this.children.clear();
				this.children.addAll(list);
			}
		}
		catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}

	/**
	 * ソートレベルが0のユーザをツリーから除外する。
	 * 
	 */
	public void sortChildrenRemove() {
		synchronized(SwingUIListener.mutex){
			// Filtering works on copies; users removed from the copies leave the tree only when
			// the vectors are rewritten below.
			List list = Collections.list(children());
			for( Iterator itr = list.iterator(); itr.hasNext(); ){
				Object obj = itr.next();
				if( obj instanceof User ){
					User user = (User)obj;
					if( user.getSortLevel() == 0 ){
						itr.remove();
					}
				}
				else if( obj instanceof GroupUnitNode ){
					GroupUnitNode unit = (GroupUnitNode)obj;
					List sublist = Collections.list(unit.children());
					for( Iterator itr2 = sublist.iterator(); itr2.hasNext(); ){
						Object obj2 = itr2.next();
						if( obj2 instanceof User ){
							User user2 = (User)obj2;
							if( user2.getSortLevel() == 0 ){
								itr2.remove();
							}
						}
					}
					if( unit.children != null ){
						unit.children.clear();
						unit.children.addAll(sublist);
					}
				}
			}
			if( this.children != null ){
				this.children.clear();
				this.children.addAll(list);
			}
		}
		// Sorting runs after the mutex is released.
		sortChildren();
	}

	/**
	 * 管理下の全ユーザをリストにして取得します。
	 * @return このグループが管理下に持つユーザのリスト。
	 */
	public List extractChildrens(){
		// An empty new list lets callers iterate without a null check when the node has no
		// children.
		if( children == null )
			return new ArrayList();
		List list = null;
		synchronized(children){
			list = CollectionsUtil.extract( children, User.class );
		}
		return list;
	}

}
