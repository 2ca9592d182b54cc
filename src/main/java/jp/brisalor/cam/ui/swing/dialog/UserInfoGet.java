/*
 * Fetches another user's information into UserInfoDialog and answers such requests from peers.
 * getUserInfo() opens a dialog held in the static field dialog; for an online user it sends a
 * CMD_USERINFOGET packet, for an offline one a background thread loads the locally saved photo.
 * The peer's UserInfoGetRecv replies with a CMD_USERINFOSENED object carrying extra info and
 * either a photo hash or encoded photo bytes, picked by the requester's version, and
 * UserInfoSendRecv fills the open dialog from that reply. Only one dialog is tracked at a time, so
 * replies are matched to it by user id.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.DateUtil;
import app.util.Debug;
import app.util.IOUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.UserMemoMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.config.bean.UserMemoBean;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.ipmsg.camcommand.UDPForwardUtil;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;
import jp.brisalor.cam.xmlaction.XMLAction;

public class UserInfoGet
{
	/**
	 * Encoded copies of this client's photo file, built by the first request that needs each
	 * format and reused afterwards without rereading the file.
	 */
	public static String myPhotoPathOld = null;
	public static String myPhotoPathMostOld = null;

	/**
	 * The most recently opened dialog; UserInfoSendRecv reads it from the command thread and the
	 * event thread to deliver replies.
	 */
	static UserInfoDialog dialog;

	/**
	 * Accepts a name only if it is non-empty, not . or .., and has no directory part: abc passes,
	 * but a/b fails because File("a/b").getName() is b.
	 */
	private static boolean isSingleFileName(String name)
	{
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	public static void getUserInfo(final User user)
	{
		try
		{
			dialog = new UserInfoDialog();
			dialog.user = user;
			// Runs in the background because dialog.setVisible(true) below blocks on the modal
			// dialog.
			new Thread()
			{
				@Override
				public void run()
				{
					if(user.isOnline())
					{
						Packet p = new Packet();
						p.setPacketNumber();
						p.addCAMCmdName("CMD_USERINFOGET");
						UDPSecureSend s = new UDPSecureSend();
						s.sendSurely(p, new InetSocketAddress(user.getIpAddress(), IPMessenger.port), 1, 10);
					}
					else
					{
						// Polls every 500 ms until the dialog is showing; the i > 7 check gives up
						// after nine sleeps, about 4.5 seconds.
						int i = 0;
						while(!dialog.isVisible())
						{
							RuntimeUtils.sleep(500);
							if(i > 7)
								return;
							i++;
						}
						// Uses the photo saved from an earlier reply if present, otherwise marks
						// the dialog as having no image.
						if(Main.getInstance().getUserPhotoFile(user.getUserId()).exists())
						{
							try
							{
								dialog.photLabel.setIcon(ImageRegistry.getImageIconFromPath(Main.getInstance().getUserPhotoPath(user.getUserId())));
								dialog.photLabel.setText("");
							}
							catch (Exception e)
							{
								ErrorHandler.dispose(e);
							}
						}
						else
						{
							dialog.photLabel.setText("画像なし");
						}
					}
				}
			}.start();
			// メモ取得
			UserMemoMap memomap = (UserMemoMap) XMLPersistence.load(UserMemoMap.class, true);
			// The memo is loaded before initialize() because the memo editor copies memoStr only
			// when it is first built.
			UserMemoBean bean = (UserMemoBean) memomap.get(user.getUserId());
			if (bean != null)
			{
				dialog.memoStr = bean.getMemo();
				dialog.aliasName = bean.getAliasName();
			}
			dialog.initialize();
			dialog.setVisible(true);

			// Reached only after the modal dialog has been closed.
			if (AppLogger.isDebugEnabled())
			{
				Debug.outputProperty(user);
			}

		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Answers a peer's info request with the configured extra info, replaced by a timestamped
	 * server environment dump in server mode, plus photo data suited to the requester's version;
	 * an IOException while reading the photo is reported and the reply is still sent without a
	 * photo.
	 */
	public static class UserInfoGetRecv implements CAMCommand
	{
		@Override
		public String execute(Packet pack)
		{
			HashMap map = new HashMap();
			map.put("additionInfo", ApplicationConfig.getInstance().getUserAdditionInfo());

			if (RuntimeUtil.isRunningServerMode())
				map.put("additionInfo", DateUtil.getStrToday("yyyy/MM/dd HH:mm:ss") + " : CAMServer 情報\n" + RuntimeUtil.getEnv());
			try
			{
				// Newer clients get only the photo hash; clients passing the 2.60.07 check get the
				// whole file as a hex string; older ones get a dash-separated byte string.
				if (UserManager.get(pack.getUserId()).isAboveVersion("3.00.00"))
				{
					map.put("PARAM_PHASH", ApplicationConfig.getInstance().getUserPhotoHash());
				}
				else if (UserManager.get(pack.getUserId()).isAboveVersion("2.60.07"))
				{
					if (new File(Main.getInstance().getMyPhotoPathOld()).exists())
					{
						if (myPhotoPathOld == null)
							myPhotoPathOld = StringUtil.byteToStringHex(IOUtil.readFileByte(Main.getInstance().getMyPhotoPathOld()));
						map.put("photo", myPhotoPathOld);
					}
				}
				else
				{
					if (new File(Main.getInstance().getMyPhotoPathOld()).exists())
					{
						if (myPhotoPathMostOld == null)
							myPhotoPathMostOld = StringUtil.byteToString(IOUtil.readFileByte(Main.getInstance().getMyPhotoPathOld()), "-");
						map.put("photo", myPhotoPathMostOld);
					}
				}
			}
			catch (IOException e)
			{
				ErrorHandler.dispose(e);
			}
			UDPForwardUtil.forwardObj(pack.getAddress(), "CMD_USERINFOSENED", map, 1);
			return "1";
		}
	}

	public static class UserInfoSendRecv implements CAMCommand
	{
		private static final Logger logger = Logger.getLogger(UserInfoSendRecv.class.getName());

		@Override
		public String execute(final Packet pack)
		{
			// Waits in one-second steps while a dialog exists but is not yet visible, returning 9
			// after nine sleeps; with no dialog at all the loop is skipped.
			int i = 0;
			while(dialog != null && !dialog.isVisible())
			{
				RuntimeUtils.sleepSec(1);
				if(i > 7)
				{
					logger.config("!dialog.isVisible() end");
					return "9";
				}
				i++;
			}
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a dialog opened for the sender is updated; a reply from another user
					// leaves this null, yet its legacy photo is still decoded and saved.
					final UserInfoDialog dialog = (UserInfoGet.dialog != null && UserInfoGet.dialog.user != null
							&& pack.getUserId().equals(UserInfoGet.dialog.user.getUserId())) ? UserInfoGet.dialog : null;
					byte[] photoBytes = null;
					String photpath = null;
					try
					{
						HashMap map = (HashMap) UDPForwardUtil.recvObj(pack);
						String additionInfo = (String) map.get("additionInfo");

						if (StringUtil.isExist(additionInfo))
						{
							if (dialog != null)
							{
								dialog.additionInfoArea.setText(additionInfo);
								// Collapses the selection at offset 0 so the caret sits at the
								// start of the text.
								dialog.additionInfoArea.setSelectionStart(0);
								dialog.additionInfoArea.setSelectionEnd(0);
							}
						}
						else
						{
							if (dialog != null)
								dialog.additionInfoArea.setText("なし");
						}

						// ユーザからのイメージ取得
						final User connectUser = UserManager.get(pack.getUserId());
						// For these clients the image is fetched by hash through UserPhotoAction,
						// whose listener sets the icon or shows no image.
						if (connectUser.isAboveVersion("2.64.00"))
						{
							// 写真ハッシュ文字列
							String photoHash = (String) map.get("PARAM_PHASH");
							if (dialog != null)
								dialog.photLabel.setText("");
							UserPhotoAction.getUserPhoto(pack.getUserId(), photoHash, new XMLAction.CompleteListener()
							{
								@Override
								public void onComplete(Object ret)
								{
									if (dialog == null)
										return;
									if (ret == null)
									{
										dialog.photLabel.setText("画像なし");
									}
									else
									{
										dialog.photLabel.setIcon(ImageRegistry.getImageIconFromPath(ret.toString()));
									}
								}

								@Override
								public void onError(Exception e)
								{
									// Errors are reported to the user only when the peer turns out
									// to be offline.
									if (UIUtils.isUserOffline(connectUser))
									{
										MsgDialog.showInfoMessage(connectUser.getUserName() + "は現在オフラインのため接続できません");
									}
								}
							});
						}
						else
						{
							// 写真（文字列化したバイト列）
							String s = (String) map.get("photo");
							if (s == null)
							{
								if (dialog != null)
									dialog.photLabel.setText("画像なし");
							}
							else
							{
								// A dash means the dash-separated format, otherwise the string is
								// hex, matching the two encodings UserInfoGetRecv produces.
								if (s.contains("-"))
								{
									photoBytes = (byte[]) StringUtil.stringToByte(s, "-");
								}
								else
								{
									photoBytes = (byte[]) StringUtil.stringToByteHex(s);
								}
								if (dialog != null)
									dialog.photLabel.setIcon(new ImageIcon(photoBytes));
								if (dialog != null)
									dialog.photLabel.setText("");
								// The bytes are written to this user's photo path, the file the
								// offline branch of getUserInfo reads, only when the user id is a
								// plain file name.
								if (isSingleFileName(pack.getUserId()))
								{
									// ファイル保存
									photpath = Main.getInstance().getUserPhotoPath(pack.getUserId());
									IOUtil.writeFileByte(photpath, photoBytes);
									// サムネイル作成
									UIUtils.makeUserThumbnail(pack.getUserId());
								}
							}
						}
					}
					catch (Exception e)
					{
						ErrorHandler.dispose(e);
					}
				}

			});

			return "1";
		}
	}
}
