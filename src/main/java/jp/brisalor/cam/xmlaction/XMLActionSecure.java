/*
 * Adds encryption and pre-checks to XMLAction. The three-argument perform rejects a null, too-old
 * or offline user through listener.onError on the caller's thread. Otherwise it runs the remote
 * call later through RuntimeUtils and decodes the returned text with the shared password before
 * passing it on. createSendObject encodes whatever createSendSecureObject builds, using the same
 * password bytes.
 */
package jp.brisalor.cam.xmlaction;

import app.common.ErrorHandler;
import app.util.BeanUtil;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.util.Properties;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.util.CAMUtil;

/**
 * XMLActionを暗号化して送信する
 *
 */
public abstract class XMLActionSecure extends XMLAction {
	/**
	 * 接続先ユーザーが対応バージョン以上かつオンラインの場合のみ、非同期で実行する。
	 * 受信結果は復号してからリスナーに渡す
	 */
	public void perform(final User connectUser,Properties args,final CompleteListener listener) {
		// The user's version is checked against the subclass's getAvailableVersion. The inherited
		// two-argument perform does neither these checks nor the decoding.
		if (connectUser == null || connectUser.isAboveVersion(getAvailableVersion()) == false) {
			listener.onError(new Exception("user is invlid."));
			return;
		}
		if (connectUser.isOffline()) {
			listener.onError(new Exception("user is offline."));
			return;
		}


		this.args = args;
		RuntimeUtils.runLater(new Runnable() {
			public void run() {
				try {
					String argStr = "";
					if (XMLActionSecure.this.args != null) {
						argStr = CAMUtil.getParamStr(XMLActionSecure.this.args);
					}
					Object ret = XMLActionHandler.receiveAndPerform(getActionName(),argStr,connectUser);
					try {
						// A null ret throws here and lands in the inner catch, which reports it
						// through onError.
						Object obj = BeanUtil.decoderObj(ret.toString(), true, CertfyPassword.PASSWORD.getBytes());
						if (obj == null) {
							LoggerMan.getLogger().warning("decoderObj is null. ");
							listener.onError(new Exception("decoderObj is null."));
							return;
						}
						listener.onComplete(obj);
					} catch (Exception e) {
						LoggerMan.getLogger().warning("ret is invlid. "+e.toString());
						listener.onError(e);
						return;
					}
				} catch (Exception e) {			
					ErrorHandler.dispose(e);
					listener.onError(e);
				}
			}
		});
	}
	
	public Object createSendObject() throws Exception {
		try {
			return BeanUtil.encodeObj(createSendSecureObject(),true,CertfyPassword.PASSWORD.getBytes());
		} catch (Exception e) {
			ErrorHandler.dispose(e);
			// The exception is logged and then rethrown, so the caller still sees the failure.
			throw e;
		}
	}
	abstract public Object createSendSecureObject() throws Exception ;
	abstract public String getAvailableVersion();
	
	
	
}
