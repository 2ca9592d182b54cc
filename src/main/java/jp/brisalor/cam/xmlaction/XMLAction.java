/*
 * Base for serializable actions that run on a remote terminal through XMLActionHandler and report
 * back through a CompleteListener. A caller sets the arguments and calls perform. On a new thread,
 * perform turns the Properties into a parameter string, sends it with the action name and the
 * connected user, and gives the result or exception to the listener. Subclasses supply
 * createSendObject for the sending side and may override receiveAndPerform, which by default
 * returns the received object unchanged.
 */
package jp.brisalor.cam.xmlaction;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.io.Serializable;
import java.util.Properties;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.util.CAMUtil;

/**
 * <ul>
 * <li>送信と受信
 * </ul>
 */
public abstract class XMLAction implements Serializable {
	
	protected final int SUCCESS = 0;
	protected final int ERROR = 1;
	
	/** 処理実行のリクエストを行った端末			 */
	protected User requestUser;
	protected Properties args;

	/**
	 * クライアントから本アクションクラスをリモート端末で実行しようとする場合に、
	 * サーバー上のXMLActionHanderに送信するためのアクション名を取得する。<br>
	 * サーバー及びXMLActionHandlerに、本メソッドの戻り値のアクションが<br>
	 * 登録されている必要がある<br>
	 * XMLActionクラスでは、クラス名の手前に「ACT_」を付与して戻り値に設定している。
	 */
	public String getActionName() {
		// The handler looks actions up by this name, so renaming a subclass changes the name it
		// must be registered under.
		return "ACT_"+BeanUtil.getShortClassName(this);
		
	}

	/**
	 * 呼び出しに必要な引数を表すpropertiesを直接セットして、本アクションを実行する
	 * @param connectUser
	 * @param args
	 * @param listener 処理結果を取得するためのリスナー
	 */
	public void perform(User connectUser,Properties args,CompleteListener listener) {
		// Arguments are kept on the instance, so if one action object is reused for concurrent
		// calls, a later call's arguments replace an earlier one's before its thread reads them.
		this.args = args;
		perform(connectUser,listener);
	}
	/**
	 * 処理結果を取得するためのリスナーを登録して処理を実行する
	 * 実際の通信処理は、別スレッドで非同期に実行される。<br>
	 * @param connectUser
	 * @param listener 処理結果を取得するためのリスナー
	 */
	public void perform(final User connectUser,final CompleteListener listener) {
		
		new Thread() {
			public void run() {
				try {
					// With no arguments an empty parameter string is sent, rather than the call
					// being skipped.
					String argStr = "";
					if (XMLAction.this.args != null) {
						argStr = CAMUtil.getParamStr(XMLAction.this.args);
					}
					Object ret = XMLActionHandler.receiveAndPerform(getActionName(),argStr,connectUser);
					// Both listener callbacks run on this background thread, not on the thread
					// that called perform.
					listener.onComplete(ret);
				} catch (Exception e) {			
					ErrorHandler.dispose(e);
					listener.onError(e);
				}
			}
		}.start();
	}
	
	

	/**
	 * このクラスのオブジェクトを、XMLとして送信する。<br>
	 * 戻り値はシリアライズ可能なオブジェクトである事
	 */
	abstract public Object createSendObject() throws Exception;
	
	/**
	 * 送信処理が正常終了したかを通知する。<br>
	 * createSendObject()を呼び出した後に呼び出される<br>
	 * @param status
	 */
	protected void sendResult(int status) {
		
	}

	/**
	 * 受信処理<br>
	 * 
	 * @param receiveObj
	 * @return 任意の結果オブジェクト
	 */
	public Object receiveAndPerform(Object receiveObj) throws Exception{
		return receiveObj;
	}
	
	public User getRequestUser() {
		return requestUser;
	}
	public void setRequestUser(User requestUser) {
		this.requestUser = requestUser;
	}

	public Properties getArgs() {
		return args;
	}
	public void setArgs(Properties args) {
		this.args = args;
	}

	// 静的メソッド---------------------------------------------------------------------
	/**
	 * key=val, というフォーマットのパラメータエントリーをbufに追加する。
	 * @param buf
	 * @param key
	 * @param val
	 */
	protected static void addParam(StringBuffer buf,String key,String val) {
		// Each entry ends with a comma, so adding A=1 and then B=2 gives "A=1,B=2," with a
		// trailing comma.
		buf.append(key).append("=").append(val).append(",");
	}
	
	
	/**
	 * 接続タイムアウトまでの時間（ミリ秒）
	 * 0の場合タイムアウトしない
	 * @return
	 */
	public int getConnectTimeout() {
		return CAMConst.TCP_TIMEOUT;	
	}
	/**
	 * XMLActionの処理結果が返ってきたことを通知するリスナー
	 */
	public interface CompleteListener {
		/**
		 * 処理完了時に呼び出される
		 * @param result
		 */
		public void onComplete(Object result);
		
		/**
		 * 処理中にエラーでた場合に呼び出される
		 * @param e
		 */
		public void onError(Exception e);
	}

}
