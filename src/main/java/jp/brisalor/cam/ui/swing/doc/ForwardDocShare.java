/*
 * Sends a DocShareMessage to the server and reports the outcome in a dialog, and also holds the
 * server-side command that receives it. For update operations, forwardServer checks size and
 * folders, picks a reply timeout and grants the server access to the attachments before forwarding
 * through UDPForwardUtilZ. DocShareUpdate decodes the object with the same key and returns a code
 * string, which forwardServer turns into a message.
 */
package jp.brisalor.cam.ui.swing.doc;

import app.common.ErrorHandler;
import app.util.RuntimeUtils;

import java.util.Iterator;
import java.util.Properties;

import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.TCPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.UDPForwardUtilZ;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.doc.server.DocShareDelegate;
import jp.brisalor.cam.util.RuntimeUtil;

public class ForwardDocShare {

	public static boolean forwardServer(DocShareMessage doc) {


		if(!RuntimeUtil.isServerAvailable("2.50.45")){
			MsgDialog.showInfoMessage("文書管理を利用するには、CAMServer v2.50.45以降のバージョンが必要です。");
			return false;
		}
		// Example: attachments totalling 50,000,000 bytes pass the 100,000,000-byte limit but
		// exceed 10,000,000, so the timeout becomes 60. Debug mode replaces either value with 500.
		int timeoutseq = 20;
		if (doc.isUpdateOpe()) {
			if (doc.sumAttachment() > 1000L * 1000L * 100L) {
				MsgDialog.showInfoMessage("合計サイズが 100MB を超えるファイルを一度に文書管理へ添付できません。\n"
						+ "複数回に分けて添付してください。");
				return false;
			}
			if (!doc.isFileOnly()) {
				MsgDialog.showInfoMessage("フォルダは文書管理へ添付できません。");
				return false;
			}
			if (doc.sumAttachment() > 1000L * 1000L * 10L) {
				timeoutseq = 60;
				MsgDialog.showInfoMessageStop(null, "",
						"文書管理へファイルを添付します。\n" + "サイズが大きいためしばらく時間が掛かる場合があります。");
			}

			if (doc.hasAttachment()) {
				// The packet ID is set first because addPermission registers the attachments under
				// that ID for the server's user.
				doc.setPacketID(RuntimeUtils.currentTimeMillis());
				TCPServer.addPermission(doc.getPacketID(), doc.getAttachments(), UserManager.getServer()
						.getUserId());
			}
		}
		if (RuntimeUtil.isDebugMode()) {
			timeoutseq = 500; // デバッグ時
		}
		
		doc.getChilds().clear();
		if(doc.getUpdateOperation() == 2 || doc.getUpdateOperation() == 4){
			Properties props = doc.getGeneralPurposes();
			// Keys are removed through the iterator rather than the properties, so the loop does
			// not fail with a ConcurrentModificationException.
			for(Iterator iter = props.keySet().iterator();iter.hasNext();){
				String key = (String) iter.next();
				if(key.startsWith("ATTACH_OUTLINE_PROPERTY_") ){
					iter.remove();
				}
			}
		}
		String ret = UDPForwardUtilZ.forwardObj(UserManager.getServer().getAddress(), new DocShareUpdate().getCommandName(),
				doc, 2, timeoutseq, DocShareConst.docKeyByte);
		// For operation 1 the reply is ignored, and success is returned with no dialog.
		if(doc.getUpdateOperation() == 1){
				return true;
			}
		// Each reply code maps to one dialog. An empty reply is read as a timeout, and any other
		// unlisted code, including the 9 returned after an exception, gets the generic failure
		// message.
		if ("1".equals(ret)) {
			if(doc.isDeleted()){
			MsgDialog.showInfoMessage("削除処理が完了しました。");
			} else {
				MsgDialog.showInfoMessage(doc.getOperationString() + "処理が完了しました。");				
			}
			return true;
		} else if ("2".equals(ret)) {
			MsgDialog.showErrorMessage("CAMServerは " + doc.getUserName() + "さんを認識していないため、\n"
					+ "このメッセージは登録できません。");
			return false;
		} else if ("3".equals(ret)) {
			MsgDialog.showErrorMessage("添付ファイルの登録処理に失敗しました。\n"
					+ "しばらくたって再実行するか、添付ファイルを取り消してください。");
			return false;
		} else if ("4".equals(ret)) {
			MsgDialog.showErrorMessage("フォローを登録できません。\n" + "親の文書が削除されている可能性があります。");
			return false;
		} else if ("5".equals(ret)) {
			MsgDialog.showErrorMessage("予期せぬエラーが発生しました。\n"+"最新表示後、再度操作し直してみてください。");
			return false;
		} else if ("6".equals(ret)) {
			MsgDialog.showErrorMessage("権限がないため削除できません。");
			return false;
		} else if ("".equals(ret)) {
			MsgDialog.showErrorMessage("タイムアウトにより登録に失敗した可能性があります。\n" +
				"最新表示を行い、文書が登録されていない場合は、再実行をお願いします。");
			return false;			
		} else {
			MsgDialog.showErrorMessage("メッセージ登録に失敗しました。");
			return false;
		}
	}

	public static class DocShareUpdate extends AbstractUDPCommand {

		public DocShareUpdate() {
		}

		/**
		 * Outside server mode, or for an uncertified sender, this throws, and the catch turns the
		 * exception into code 9. An unknown user gives 2; otherwise the delegate's result is
		 * returned unchanged.
		 */
		public String execute(Packet pack) {
			try {
				if (!RuntimeUtil.isRunningServerMode()) {
					throw new Exception();
				}

				if (!CertfyPassword.certifiedUser(pack.getUserId())) {
					throw new IllegalStateException();
				}

				User user = UserManager.get(pack.getUserId());
				if (user == null) {
					return "2"; // ユーザが不正
				}
				DocShareMessage msg = (DocShareMessage) UDPForwardUtilZ.recvObj(pack, DocShareConst.docKeyByte);
				
				return DocShareDelegate.updDocShare(msg);
			} catch (Exception e) {
				ErrorHandler.dispose(e);
			}
			return "9"; // 例外エラー
		}
	}

}
