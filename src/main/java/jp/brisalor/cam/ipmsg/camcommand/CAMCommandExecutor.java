/*
 * Dispatches each received CAM packet to a command object chosen by its CAM_COMMAND parameter, and
 * runs it on a new thread. A static table, filled once when the class loads, maps each command
 * name either to a class-name string resolved by reflection or to a Class object registered
 * through addCommand. execute looks up and instantiates the command, checks the sender unless the
 * command implements NonCheckCAMUser, runs it, and passes the result to sendReturn, which replies
 * only to secure-send packets.
 */
package jp.brisalor.cam.ipmsg.camcommand;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import jp.brisalor.cam.AttacheContextMenu;
import jp.brisalor.cam.boot.CallURLScheme;
import jp.brisalor.cam.config.msgstatus.NoticeDownloaded;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.UDPServer;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.server.remoteaction.DispatchableEmailRegistRemoteAction;
import jp.brisalor.cam.ui.swing.doc.ForwardDocShare;
import jp.brisalor.cam.ui.swing.doc.NoticeBallon;
import jp.brisalor.cam.xmlaction.AcquireUDPCommand;

/**
 * コマンドを実行します。
 * 
 */
public class CAMCommandExecutor implements CAMCommandCst {
	private static final Logger logger = Logger.getLogger(CAMCommandExecutor.class.getName());

	static HashMap commandMap = new HashMap();

	static {
		// チャットルームの作成を行います。
		commandMap.put("CMD_CREATE_CHAT_ROOM", "jp.brisalor.cam.ipmsg.camcommand.CmdCreateChatRoom");

		// チャットルームに参加する際に呼び出されます。
		commandMap.put("CMD_ENTRY_CHAT_ROOM", "jp.brisalor.cam.ipmsg.camcommand.CmdEntryChatRoom");

		// チャットルームから退室する際に呼び出されます。
		commandMap.put("CMD_LEAVING_CHAT_ROOM", "jp.brisalor.cam.ipmsg.camcommand.CmdLeavingChatRoom");

		// チャットルームの削除を行います。
		commandMap.put("CMD_DELETE_CHAT_ROOM", "jp.brisalor.cam.ipmsg.camcommand.CmdDeleteChatRoom");

		// チャットルームをリストアップします。
		commandMap.put("CMD_GET_CHAT_ROOM", "jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom$CmdGetChatRoom");

		// チャットルームをリストアップします。
		commandMap.put("CMD_ANS_CHAT_ROOM_LIST", "jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom$CmdAnsChatRoomList");

		// チャットルームから強制的に退室させます。
		commandMap.put("CMD_LEAVING_CHAT_ROOM_FORCE", "jp.brisalor.cam.ipmsg.camcommand.CmdLavingChatRoomForce");

		// 開封通知を送信します。
		commandMap.put("CMD_GET_OPEN_CONFIRM", "jp.brisalor.cam.ipmsg.camcommand.CmdGetOpenConfirm");

		// 開封通知のレスポンスを送信します。
		commandMap.put("CMD_ANS_OPEN_CONFIRM", "jp.brisalor.cam.ipmsg.camcommand.CmdAnsOpenConfirm");

		// The name comes from the class literal, but getName still yields a String, so this entry
		// is resolved with Class.forName like the ones above.
		commandMap.put("CMD_UDP_SECURE_SEND", UDPSecureSend.class.getName());
		commandMap.put("CMD_FORWARD_MESSAGE", "jp.brisalor.cam.server.ForwardMessage");
		commandMap.put("CMD_FORWARD_LOG",     "jp.brisalor.cam.server.ForwardLogUDP");

		commandMap.put("CMD_TELEPHONE", "jp.brisalor.cam.jmf.rtp.Call");
		commandMap.put("CMD_TELEPHONE_CANCEL", "jp.brisalor.cam.jmf.rtp.CallCancel");
		commandMap.put("CMD_TELEPHONE_CHANGE", "jp.brisalor.cam.jmf.rtp.CallChange");

		commandMap.put("CMD_USERINFOGET", "jp.brisalor.cam.ui.swing.dialog.UserInfoGet$UserInfoGetRecv");
		commandMap.put("CMD_USERINFOSENED", "jp.brisalor.cam.ui.swing.dialog.UserInfoGet$UserInfoSendRecv");

		commandMap.put("CMD_CONFERENCE_ROOM_RESERVESENDUDP", "jp.brisalor.cam.ui.swing.calendar.ConferenceRoomReserveSendUDP");
		commandMap.put("CMD_SYNC_CHATROOM", "jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom$SyncChatRoomRecv");
		commandMap.put("CMD_SYNC_CHATROOM_SEND", "jp.brisalor.cam.ipmsg.camcommand.SyncChatRoom$SyncChatRoomSendRecv");

		// Each instance made here is used only to read its command name; execute creates a fresh
		// one per packet through BeanUtil.newInstance.
		addCommand(new CertfyPassword.CertfyServerConfirm());
		addCommand(new CertfyPassword.CertfyClientNotice());

		addCommand(new ForwardDocShare.DocShareUpdate());		
		addCommand(new NoticeBallon());		
		commandMap.put("CMD_CONFERENCE_ROOM_MASTER_REGISTER_SEND", "jp.brisalor.cam.server.remoteaction.ConferenceRoomRegistRemoteAction$RemoteRoomRegister");

		addCommand(new DispatchableEmailRegistRemoteAction.RemoteEmailConfigRegister());
		addCommand(new DispatchableEmailRegistRemoteAction.RemoteDispatchableEmailRegister());
		addCommand(new DispatchableEmailRegistRemoteAction.RemoteDispatchableEmailTest());

		addCommand(new AttacheContextMenu());
		addCommand(new CallURLScheme());

		addCommand(new AcquireUDPCommand());
		addCommand(new AcquireUDPCommand.UserInfoMore());
		addCommand(new NoticeDownloaded());

		addCommand(new CAMShutdown());
		addCommand(new CmdShowWindow());

	}

	/**
	 * The command type supplies its own key, and a name already in the table is replaced.
	 */
	private static void addCommand(AbstractUDPCommand command) {
		commandMap.put(command.getCommandName(), command.getClass());
	}
	/**
	 * コマンドを実行します。
	 * 
	 * @param pack
	 * @throws Exception
	 */
	public static void execute(final Packet pack) throws Exception {
		// Each packet gets its own thread, so commands may run at the same time as each other.
		new Thread() {
			public void run() {
				CAMCommand command = null;
				Packet _pack = pack;
				try {
					String v = _pack.getParam("CAM_COMMAND");
					// A name missing from the table gives null, so obj.toString() throws and the
					// catch logs the name and drops the packet with no reply.
					Object obj = commandMap.get(v);
					Class clazz = null;
					if (obj instanceof Class) {
						clazz = (Class) obj;
					} else {
						clazz = Class.forName(obj.toString());
					}
					command = (CAMCommand) BeanUtil.newInstance(clazz);

					if (!(command instanceof NonCheckCAMUser)) {
						// ユーザモデルチェック(未対応UDPのフィルタリング要)
						// ユーザのCAMモードをチェック。(非CAMユーザからの、未対応UDP要求は破棄する)
						User user = UserManager.get(pack.getUserId());
						// An unknown sender is only registered from the packet's fields and the
						// command is skipped; a later command from that user can then run.
						if (user == null) {
							logger.warning("from user null. COMMAND=" + v);

							// 未登録のユーザは登録のみ行い、コマンドは実行しない。
							user = pack.toUser();
							UserManager.add(user);
							return;
						}
						// A known sender that is not in chat-and-messenger mode goes to the catch,
						// which logs and returns without running the command or replying.
						if (!user.isUserChatAndMessenger()) {
							logger.warning("from user = " + user);
							throw new IllegalStateException();
						}

					}
				} catch (Exception e) {
					ErrorHandler.dispose(e);
					logger.warning("EX_CAM_COMMAND_NAME = " + _pack.getParam("CAM_COMMAND"));
					logger.warning(_pack.getData());
					logger.warning(e.toString());
					return;
				}
				// Nothing below is caught, so an exception from the command ends this thread
				// before sendReturn.
				logger.config(command.getClass().getName() +" を実行");
				String ret = command.execute(pack);
				sendReturn(pack, ret);
				// パケットの送信要求者へコマンドの実行結果をレスポンスとして送信する。
			}
		}.start();
	}

	/**
	 * Replies only when the 0x1000000 bit is set in the packet's command. The reply carries
	 * CMD_UDP_SECURE_SEND, the original packet id as data and the result under CMD_RETURN, and
	 * goes back to the sender's address; for example, id 42 with result "1" gives data "42" and
	 * CMD_RETURN=1.
	 */
	public static void sendReturn(Packet pack, String ret) {
		// セキュア送信オプション付きのパケットの場合は、
		// 　実行結果を応答パケットで返信する。
		if ((pack.getCommand() & 0x1000000L) != 0) {
			logger.config("EX_CAM_OPT_SECUREのため応答を返信します。");
			Packet checkPacket = new Packet();
			checkPacket.setCommand(153L);
			checkPacket.addCAMCmdName("CMD_UDP_SECURE_SEND");
			checkPacket.setData(Long.toString(pack.getId()));
			checkPacket.addParam("CMD_RETURN", ret);
			checkPacket.setPacketNumber();
			UDPServer.send(checkPacket.getBytes(), pack.getAddress());
		}

	}
}
