/*
 * Shows the delivery status of a chat message in a popup and serves that status to peers. get
 * reads the status of the local user's own sent messages straight from MessageStatusMgr, and
 * otherwise asks connectUser for it with the message id under MSGID_, decoding the reply in the
 * listener. createSendObject, on the answering side, returns the encoded status only to a
 * requester whose id is among the status's user statuses, and an empty string otherwise.
 */
package jp.brisalor.cam.xmlaction;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.awt.Component;
import java.awt.Point;
import java.util.Properties;

import javax.swing.event.HyperlinkEvent;

import jp.brisalor.cam.config.msgstatus.MessageStatus;
import jp.brisalor.cam.config.msgstatus.MessageStatusMgr;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;

/**
 * 対象チャットメッセージの配信状態を調べる。
 *
 */
public class GetChatSendInfo extends	XMLAction {
	public	static	final	String	AvailableVersion	=	"3.01.01";

	public static boolean isAboveVersion(String userID)  {
		User	u	=	UserManager.get(userID);
		if ( (u != null) && (u.isAboveVersion(AvailableVersion)) )
			return true;

		return false;
	}

	/**
	 * 引数に渡されたメッセージの配信状態をポップアップ表示する。
	 */
	public	static	void	get(final User connectUser, final Message msg, final HyperlinkEvent	e, final Point p)	{

		// A null user, or one not above AvailableVersion, gets no popup.
		if ( (connectUser == null) || !connectUser.isAboveVersion(AvailableVersion) )	{
			return;
		}

		if ( connectUser.isOneself() &&	msg.isSend()) {
			StringBuffer	buffer	=	new StringBuffer();
			int	width  =  MessageStatusMgr.getStatusInfo(msg, buffer);

			// The popup sits 350 px left of and 15 px below p, with the width getStatusInfo
			// returns.
			PopupView.show((Component)	e.getSource(), buffer.toString(), (int) p.getX() - 350, (int) p.getY() + 15, width);

			return;
		}

		if (	connectUser.isOffline() )	{
			return;
		}

		final String	msgID	=	msg.getMsgID();

		Properties	args	=	new Properties();
		args.setProperty("MSGID_", msgID);

		new GetChatSendInfo().perform(connectUser, args, new CompleteListener()	{

			public	void	onComplete(Object ret)	{
				// A null reply shows nothing; a decode failure goes to ErrorHandler.
				if ( ret == null )	{
					return;
				}
				try	{
					MessageStatus	statsu	=	(MessageStatus)	BeanUtil.decoderObj(ret.toString(), true, CertfyPassword.PASSWORD.getBytes());

					StringBuffer	buffer	=	new StringBuffer();
					int	w	=	MessageStatusMgr.getStatusInfo(msgID, statsu, buffer, "");

					PopupView.show((Component)	e.getSource(), buffer.toString(), (int) p.getX() - 350, (int) p.getY() + 15, w);
				}	catch (Exception e1)	{
					ErrorHandler.dispose(e1);
				}

			}	// onComplete()

			public	void	onError(Exception e)	{
				ErrorHandler.dispose(e);
			}

		});	// new CompleteListener()

	}

	@Override
	public Object createSendObject() {
		User	u	=	this.getRequestUser();
		if ( u == null )	{
			return	"";
		}

		String	msgId	=	(String) args.getProperty("MSGID_");

		MessageStatus	statsu	=	MessageStatusMgr.getStatus(msgId);
		if (	!statsu.getUserStatuses().keySet().contains(u.getUserId()) )	{
			return	"";
		}

		try	{
			return	BeanUtil.encodeObj(statsu, true, CertfyPassword.PASSWORD.getBytes());
		}	catch (Exception e)	{
			// Any encoding failure also yields an empty string.
			return	"";
		}

	}

}	// class GetChatSendInfo
