/*
 * Holds one tab or tree entry of the UI: its name, a type code from UIItemMgr, a sort weight, the
 * GroupNode and MessagePanel it shows, and a message-thread flag. The images for each kind of
 * entry are loaded once into static fields. Each instance wraps the normal images in its own
 * ImageIcon objects. The three image getters pick by type: MESSENGER and MESSENGER_USER_TAB have
 * fixed images, and every other type takes the public or private image from its ChatRoomNode.
 */
package jp.brisalor.cam.ui.swing;

import images.ImageRegistry;

import java.awt.Image;

import javax.swing.ImageIcon;

import jp.brisalor.cam.ui.swing.tree.ChatRoomNode;
import jp.brisalor.cam.ui.swing.tree.GroupNode;

public class UIItem {
	/**
	 * メッセンジャー用アイコン
	 */
	public static Image messenger_image;
	public static Image messenger_user_image;
	/**
	 * 共有チャット用アイコン（パブリック）
	 */
	public static Image public_image;
	/**
	 * 共有チャット用アイコン（プライベート）
	 */
	public static Image private_image;

	static{
		messenger_image = ImageRegistry.getImage("messenger.gif");
		messenger_user_image = ImageRegistry.getImage("user_cam.png");
		public_image = ImageRegistry.getImage("public.gif");
		private_image = ImageRegistry.getImage("private.gif");
	}
	/**
	 * メッセンジャー用アイコン
	 */
	public static Image messenger_blink;
	public static Image messenger_user_blink;

	/**
	 * 共有チャット用アイコン（パブリック）
	 */
	public static Image public_blink;
	/**
	 * 共有チャット用アイコン（プライベート）
	 */
	public static Image private_blink;

	static{
		messenger_blink = ImageRegistry.getImage("msg_blink.gif");
		messenger_user_blink = ImageRegistry.getImage("user_cam_blink.gif");
		public_blink = ImageRegistry.getImage("public_blink.gif");
		private_blink = ImageRegistry.getImage("private_blink.gif");
	}

	/**
	 * These field initializers run per instance, after the static blocks above, so the images they
	 * wrap are already loaded.
	 */
	ImageIcon messenger_icon = new ImageIcon(messenger_image);
	ImageIcon messenger_user_icon = new ImageIcon(messenger_user_image);
	ImageIcon public_icon = new ImageIcon(public_image);
	ImageIcon private_icon = new ImageIcon(private_image);
	
	
	
	private String name;
	
	private int type;
	
	/**
	 * UIItemMgr's comparator reads this weight, and a larger value sorts earlier; items start at
	 * 2, and the common chat is given 1.
	 */
	private int sort = 2;
	
	private GroupNode node;
	
	private MessagePanel panel;
	
	private boolean enableMessageThread = true;
	
	/**
	 * The name is both the display text and the key under which UIItemMgr stores the item.
	 */
	public String toString(){
		return name;
	}
	
	public int getSort() {
		return sort;
	}
	
	public void setSort(int sort) {
		this.sort = sort;
	}
		
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public GroupNode getNode() {
		return node;
	}
	public void setNode(GroupNode node) {
		this.node = node;
	}
	public MessagePanel getPanel() {
		return panel;
	}
	public void setPanel(MessagePanel panel) {
		this.panel = panel;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public ImageIcon getIcon(){
		if(type == UIItemMgr.MESSENGER){
			return messenger_icon;
		}
		if(type == UIItemMgr.MESSENGER_USER_TAB){
			return messenger_user_icon;
		}

		// Any type other than the two messenger ones needs node to be a ChatRoomNode; a null or
		// different node makes this cast or the isPublic call throw.
		ChatRoomNode room = (ChatRoomNode)node;
		if(room.isPublic()){
			return public_icon;
		}else{
			return private_icon;
		}
		
	}

	public Image getBlinkImage(){
		if(type == UIItemMgr.MESSENGER){
			return messenger_blink;
		}
		if(type == UIItemMgr.MESSENGER_USER_TAB){
			return messenger_user_blink;
		}
		
		ChatRoomNode room = (ChatRoomNode)node;
		if(room.isPublic()){
			return public_blink;
		}else{
			return private_blink;
		}
	}

	public Image getDefaultImage(){
		if(type == UIItemMgr.MESSENGER){
			return messenger_image;
		}
		if(type == UIItemMgr.MESSENGER_USER_TAB){
			return messenger_user_image;
		}
		ChatRoomNode room = (ChatRoomNode)node;
		if(room.isPublic()){
			return public_image;
		}else{
			return private_image;
		}
	}

	public boolean isEnableMessageThread() {
		return enableMessageThread;
	}

	public void setEnableMessageThread(boolean enableMessageThread) {
		this.enableMessageThread = enableMessageThread;
	}
	
	
}
