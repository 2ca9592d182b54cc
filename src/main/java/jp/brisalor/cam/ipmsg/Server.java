/*
 * Base for background server threads that subclasses open and close, with a shared helper that
 * tells the user when a socket failure looks like security software blocking traffic.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.net.SocketException;

import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public abstract class Server extends Thread {

	public Server(){
		setName(BeanUtil.getShortClassName(this));
	}

	public abstract void open() throws SocketException;
	public abstract void close();

	protected final static String blockError = "ご利用のセキュリティソフトがChat&Messengerの通信をブロック\nしたため、通信に失敗しました。\n\nChat&Messenger は、TCP/UDPを使用しLAN内のメンバーと通信を行います。\nセキュリティソフトでChat&Messengerの通信を許可しなければ\nメッセンジャーでメンバーと通信する事ができません。\n\n※許可する方法が不明な場合、Chat&Messengerのインストール場所を変更してください。\n　再度通信を許可するかどうか問い合わせがあります。\n※関連情報は次のURLをご覧ください。\n　http://support.example/blog-entry-82.html";
	protected static void handleSocketBlock(SocketException e) {
		String msg = ErrorHandler.convertToString(e).toLowerCase();
		// The match ignores case, and only a "permission denied" message shows the dialog; other
		// socket errors are silently ignored here.
		if(msg.indexOf("permission denied") != -1){
			MsgDialog.showInfoMessage(blockError);
		}
	}

}
