/*
 * Places and answers audio, video and remote-desktop calls over the messenger's packet channel. On
 * the caller side, call() sets the shared static DesktopPlayerMgr flags, builds an RTPController,
 * opens receive players and may ask for confirmation. It then has callSelectUsers send one call
 * packet per user on background tasks and turns each reply code into either a cancel notice or,
 * through CallRespons, the start of transmission. On the callee side, execute(Packet) reads the
 * parameters that createCallPacket writes, answers "802" while isCallingNow is set, rebuilds the
 * controller and participant list, and shows a 90-second answer dialog. It returns the status
 * string that the caller's reply dispatch reads. Both sides keep the call's state in
 * DesktopPlayerMgr's static fields, so each new call replaces the previous controller.
 */
package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;
import app.swing.util.ComponentUtil;
import app.util.CollectionsUtil;
import app.util.DateUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import jp.brisalor.cam.StartupMessage;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.config.PhoneWindowSize;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;
import jp.brisalor.cam.ui.swing.RecvMessage;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.util.RuntimeUtil;

public class Call implements CAMCommand {

  /**
   * Command names drive the media flags in call(): every command except RemoteDesktop enables
   * audio, and names starting with "Video" enable video. For example, "VideoConference" gives
   * audio and video, while "RemoteDesktop" gives neither.
   */
  public static final String CommandTelephone = "Telephone";
  public static final String CommandVideophone = "Videophone";
  public static final String CommandRemoteDesktop = "RemoteDesktop";
  public static final String CommandAudioConference = "AudioConference";
  public static final String CommandVideoConference = "VideoConference";

  /**
   * Packet parameter keys written by createCallPacket and read back by execute(Packet); a key
   * renamed on one side must also be renamed on the other.
   */
  static String PARAM_CommandName = "CommandName";
  static String PARAM_Videophone = "Videophone";
  static String PARAM_RemoteDesktop = "RemoteDesktop";
  static String CALL_SESSION_ID = "CallSessionID";
  static String USERID_LIST = "USERID_LIST";
  static String VIDEO_SIZE = "VIDEO_SIZE";
  static String VIDEO_ENC = "VIDEO_ENC";
  static String IS_CONFIRM = "isConfirm";
  static String IS_FULLSCREEN = "isFullScreen";

  static ApplicationConfig config = ApplicationConfig.getInstance();
  static final java.util.logging.Logger logger = Logger.getLogger(Call.class.getName());

  /**
   * Owner frame of the callee's answer dialog, shared with the timeout task so that task can
   * dispose the frame and end the dialog; being static, it holds only the latest incoming call.
   */
  static Frame ctrlFrame;

  /** ユーザ操作（通話・会議）から確認付きで発信する */
  public static void execute(List<User> selectedUserList, String command) throws Exception {
    call(selectedUserList, command, true, true);
  }

  /**
   * Caller entry point: isConfirm controls the local confirmation dialog, while isCallerConfirm
   * travels in the packet as isConfirm and can let a debug-mode callee skip its own dialog.
   */
  public static void call(List<User> selectedUserList, String command, boolean isConfirm, boolean isCallerConfirm) throws Exception {
    StringBuffer userstr = null;

    RTPController controller = null;
    try {
      // 音声接続？
      DesktopPlayerMgr.audioEnabled = !command.equals(CommandRemoteDesktop);
      // ビデオ接続？
      DesktopPlayerMgr.videoEnabled = command.startsWith("Video");

      // 接続ユーザーチェック
      if (!CallCheck.checkUser(selectedUserList)) return;

      // Set only after the user check passes; the session ID is the current time in milliseconds
      // as text and is sent to every callee in CallSessionID.
      DesktopPlayerMgr.isCaller = true;
      DesktopPlayerMgr.isCallingNow = true;
      DesktopPlayerMgr.CallSessionID = Long.toString(System.currentTimeMillis());

      controller = new RTPController();
      controller.command = command;
      controller.requestUserID = UserManager.currentUserId();
      DesktopPlayerMgr.controller = controller;
      // Registers the callees with the controller and returns their display string, which the
      // confirmation message shows after "To".
      userstr = controller.addCallUserAndCreateUserIDS(selectedUserList);

      // 発呼者のオーディオ受信ポートとオーディオ送信先アドレスを取得
      if (DesktopPlayerMgr.audioEnabled) {
        // 音声の待ち受け開始
        MediaConnector audio = controller.getAudio();
        // The audio receive player opens before any callee answers, so incoming audio can play as
        // soon as a callee starts sending.
        audio.initialize(); // 接続あて先は被呼者が決まってから。
        audio.createRcvPlayer();
      } else if (command.equals(CommandRemoteDesktop)) {
        // リモートデスクトップの場合
        DesktopPlayerMgr.isFullScreen = true;

        // Remote desktop forces full screen and only creates a receive player, because the callee
        // is the side that transmits (see startForCalled).
        MediaConnector desktop = controller.getDesktop();
        desktop.createRcvPlayer();
      }
    } catch (MediaConnector.NoDataSourceException ne) {
      // Both catch blocks show the audio-device error and abort before any packet is sent, even
      // when the Throwable has another cause.
      ne.printStackTrace();
      // "音声入力デバイスがありません
      PlayerUtil.showAudioError();
      return;

    } catch (Throwable e1) {
      ErrorHandler.dispose(e1);
      // "音声入力デバイスがありません
      PlayerUtil.showAudioError();
      return;
    }

    // The confirmation must come before callSelectUsers, because the panel's resolution combo sets
    // controller.videoSize and isFullScreen, which createCallPacket reads. Any answer other than
    // index 0 (No, or -1 when the dialog is closed) closes the call without sending anything.
    if (isConfirm) {
      String title = getCallTitle(command);
      String message = CAMString.getWithTranslated("[%s] を行いますか？", title);
      // 被呼者を追加
      message += "\n To " + userstr;

      JPanel panel = getCallConfirmPanel(message);
      int r =
          JOptionPane.showOptionDialog(Application.getMainWindow(), panel, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, ImageRegistry
              .getImageIcon("phone_confirm.png"), MsgDialog.YES_NO, MsgDialog.YES);

      if (r != 0) {
        DesktopPlayerMgr.close();
        return;
      }
    }
    DesktopPlayerMgr.showWindow();

    if (DesktopPlayerMgr.videoEnabled) {
      // 動画の待ち受け開始.
      MediaConnector video = controller.getVideo();
      // Video receive setup runs asynchronously after the window is shown, unlike audio, which was
      // set up synchronously above.
      video.initializeAndRcvPlayerASync();
    }

    // The callback runs on the per-user background task only when the reply is not one of the
    // cancel codes handled in callSelectUsers.
    callSelectUsers(selectedUserList, isCallerConfirm, new CallRespons() {
      @Override
      public void onConnect(String userID) {
        try {
          // The controller may already be null when a reply arrives; in that case the reply is
          // ignored.
          if (DesktopPlayerMgr.controller == null) {
            return;
          }

          // Drops the sender that callSelectUsers registered for this user before it sent the
          // packet.
          DesktopPlayerMgr.controller.callUDPPushs.remove(userID);

          UserFrame frame = DesktopPlayerMgr.controller.getUserFrame(userID);
          if (frame == null) {
            return;
          }
          frame.setResponseOK();
          // 音声の送信を開始
          if (DesktopPlayerMgr.audioEnabled) {
            DesktopPlayerMgr.controller.getAudio().startTransmittingCaller(userID);
          }
          // 動画の送信を開始
          if (DesktopPlayerMgr.videoEnabled) {
            DesktopPlayerMgr.controller.getVideo().startTransmittingCaller(userID);
          }
        } catch (Exception e) {
          PlayerUtil.showFatalErroMessage(e);
        }
      }
    });
  }

  /**
   * Starts one background task per selected user. Each task builds a packet carrying the full
   * user-ID list, registers its sender, waits for the reply from sendSurely and dispatches on the
   * reply code. Nothing is sent when the controller is null.
   */
  public static void callSelectUsers(List<User> selectedUserList, final boolean isCallerConfirm, final CallRespons okCalled) {
    if (DesktopPlayerMgr.controller == null) return; // MediaPlayerの初期化失敗

    // The same ID string goes to every callee, so each callee can build the full participant list
    // in addUserForCalled.
    String userIDs = DesktopPlayerMgr.controller.getAllUserIDsString();
    logger.info("Start callSelectUsers video:" + DesktopPlayerMgr.videoEnabled + " userIDs:" + userIDs);

    final Iterator iter = selectedUserList.iterator();
    final ArrayList<String> cancelUsers = new ArrayList<String>();
    while (iter.hasNext()) {
      final User user = (User) iter.next();
      RuntimeUtils.runLater(new Runnable() {
        @Override
        public void run() {
          Packet p = createCallPacket(userIDs, isCallerConfirm);

          // 送信
          UDPSecureSend secureSend = new UDPSecureSend();
          // Registered before sending so that onConnect can later remove it by user ID.
          DesktopPlayerMgr.controller.addCallUDPPushs(user.getUserId(), secureSend);

          String ret = secureSend.sendSurely(p, new InetSocketAddress(user.getIpAddress(), IPMessenger.port), 10, 10);
          // 正常終了
          if ("8".equals(ret)) {
            return;
          }

          // returnのチェックが終わったあとに未接続の場合はキャンセル
          if (!StringUtil.isExist(ret) && DesktopPlayerMgr.controller != null) {
            // ユーザーの画面
            UserFrame rtpUser = DesktopPlayerMgr.controller.getUserFrame(user.getUserId());
            // ユーザーがいない or まだ写らない
            if ((rtpUser == null) || (rtpUser.aPlayer == null)) {
              // An empty reply counts as no answer only when the user's frame or its audio player
              // does not exist yet; otherwise it falls past the code checks and reaches onConnect.
              String msg = CAMString.getWithTranslated("%s は応答しませんでした。", user.getUserName());
              cansel(user.getUserId(), msg);
              return;
            }
          }

          // 被呼者が応答しなかった場合
          if ("807".equals(ret)) {
            // These codes match confirmForCalled's results: "807" for the 90-second timeout, "801"
            // for rejected or closed, and "804" for call back later.
            String msg = CAMString.getWithTranslated("%s は応答しませんでした。", user.getUserName());
            cansel(user.getUserId(), msg);
            return;
          }

          if ("801".equals(ret)) {
            String msg = CAMString.getWithTranslated("%s は通話を拒否しました。", user.getUserName());
            cansel(user.getUserId(), msg);
            return;
          }
          if ("804".equals(ret)) {
            String msg = CAMString.getWithTranslated("%s は後で通話をかけ直すようです。", user.getUserName());
            cansel(user.getUserId(), msg);
            return;
          }
          if ("803".equals(ret)) {
            cansel(user
                .getUserId(),
                CAMString
                    .getWithTranslated(
                        "%s は「ヘッドセット、カメラの設定」が未実施です。\n設定が完了した相手のみ通話可能です。\n\n尚、" + user.getUserName()
                            + " へは設定するように案内しました。",
                        user.getUserName(), user.getUserName()));
            return;
          }
          // 通話中の場合
          if ("802".equals(ret)) {
            String calling = CAMString.getWithTranslated("%s は只今通話中です", user.getUserName());
            cansel(user.getUserId(), calling);
            // Busy users gather in the list shared by all tasks. In a multi-user call, a delayed
            // task sends a remove-user change to the others, joining every busy ID collected so
            // far with ";".
            cancelUsers.add(user.getUserId());
            if (DesktopPlayerMgr.controller != null && DesktopPlayerMgr.controller.isMultiUser()) {
              RuntimeUtils.runLater(new RunLaterExec() {
                @Override
                public void execue() throws Throwable {
                  Properties props = new Properties();
                  props.setProperty("ParamRemoveUserIDs", CollectionsUtil.entryList(cancelUsers, ";"));
                  CallChange.sendCallChange("ChangeTypeRemoveUser", props);
                }
              }, 3);
            }
            return;
          }

          // Every other reply, including the callee's "1" for an accepted call, starts
          // transmission. For example, the callee presses the answer button, execute returns "1",
          // and onConnect starts audio (and video) toward that user.
          okCalled.onConnect(user.getUserId());
        }
      });
    }
  }

  /** 通話依頼パケット（CMD_TELEPHONE）。受信側は execute(Packet) で読む */
  static Packet createCallPacket(String userIDs, boolean isCallerConfirm) {
          // The packet number comes from System.nanoTime(), and IGNORE_DUPLICATION is always set
          // to "1"; all media settings are read from the current DesktopPlayerMgr state.
          Packet p = new Packet();
          p.setPacketNumber(System.nanoTime());
          p.addCAMCmdName("CMD_TELEPHONE");
          p.addParam(PARAM_CommandName, DesktopPlayerMgr.controller.command);
          p.addParam(PARAM_Videophone, Boolean.toString(DesktopPlayerMgr.videoEnabled));
          p.addParam(PARAM_RemoteDesktop, Boolean.toString(DesktopPlayerMgr.controller.command.equals(CommandRemoteDesktop)));
          p.addParam(CALL_SESSION_ID, DesktopPlayerMgr.CallSessionID);
          // 接続予定のユーザーIDリスト
          p.addParam(USERID_LIST, userIDs);

          // 動画サイズや種類
          if (DesktopPlayerMgr.controller.videoSize != 320) {
            // VIDEO_SIZE is sent only when the size differs from 320. For example, choosing
            // "640x480" sends "640"; with 320 the callee keeps its controller's default.
            String size = Integer.toString(DesktopPlayerMgr.controller.videoSize);
            p.addParam(VIDEO_SIZE, size);
          }

          // 確認メッセージのチェック
          boolean _isCallerConfirm = isCallerConfirm;
          // In debug mode, one fixed user ID always asks the callee to skip confirmation, whatever
          // the caller passed.
          if (RuntimeUtil.isDebugMode() && UserManager.currentUserId().equals("USER1@DEVHOST")) {
            _isCallerConfirm = false;
          }

          p.addParam(IS_CONFIRM, Boolean.toString(_isCallerConfirm));
          p.addParam(IS_FULLSCREEN, Boolean.toString(DesktopPlayerMgr.isFullScreen));
          p.addParam("IGNORE_DUPLICATION", "1"); // 重複を無視する。
          return p;
  }

  /**
   * Any command not matched below, including Telephone, gets the audio-call title.
   */
  private static String getCallTitle(String command) {
    // 通話種別を取得
    // #NOTRANSLATE
    String title = CAMString.get("音声通話");
    if (CommandVideophone.equals(command)) {
      title = CAMString.get("ビデオ通話");
    } else if (CommandRemoteDesktop.equals(command)) {
      title = CAMString.get("リモートデスクトップ");
    } else if (CommandAudioConference.equals(command)) {
      title = CAMString.get("音声会議");
    } else if (CommandVideoConference.equals(command)) {
      title = CAMString.get("テレビ会議");
    }
    return title;
  }

  /**
   * Ends the call for one callee. In a multi-user call, only that user is cancelled and a
   * self-closing notice appears. With one callee, a blocking dialog is shown and the whole call is
   * closed, but only when msg is not empty. Exceptions are printed and swallowed because this runs
   * on background tasks.
   */
  private static void cansel(String userid, String msg) {
    logger.info(userid + " : " + msg);
    try {
      if ((DesktopPlayerMgr.controller != null) && DesktopPlayerMgr.controller.isMultiUser()) {
        // 一人だけ、不応答による終了
        DesktopPlayerMgr.controller.cancelCall(userid);
        PlayerUtil.showAttentionAutoDispose(msg);
      } else {
        // 二人の時≒相手が一人
        if (StringUtil.isExist(msg)) {
          Frame frame = ComponentUtil.getDummyFrameOnTop();
          if (RuntimeUtil.isNetcorpCustomize()) {
            // カスタマイズ時は画面位置固定。
            frame.setLocation(PhoneWindowSize.getDialogLocation());
          }
          MsgDialog.showInfoMessageStop(frame, "", msg);
          frame.dispose();
          DesktopPlayerMgr.close();
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private static JPanel getCallConfirmPanel(String desc) {
    JPanel panel = new JPanel();
    // The taller size (140) leaves room for the camera and resolution rows that are added only for
    // video.
    panel.setPreferredSize(new Dimension(350, DesktopPlayerMgr.videoEnabled ? 140 : 100));
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setHgap(4);
    flowLayout.setAlignment(FlowLayout.LEFT);
    panel.setLayout(flowLayout);

    JTextPane textPane = MsgDialog.getHTMLEditor(desc);
    textPane.setPreferredSize(new Dimension(330, 60));
    panel.add(textPane);

    if (DesktopPlayerMgr.videoEnabled) {
      // カメラ選択コンボボックス。複数カメラどれでも認識するように。
      JComboBox cameraComboBox = PlayerUtil.getSelectCameraCombo();
      // The camera choice appears only when more than one camera is listed.
      if (cameraComboBox.getItemCount() > 1) {
        panel.add(new JLabel("　カメラの選択 : "));
        panel.add(cameraComboBox);
      }

      // 動画サイズ設定。
      JLabel resolutionLabel = new JLabel("　解像度の選択 : ");
      panel.add(resolutionLabel);
      Vector<String> vec = new Vector<String>();
      // 320 は常に選択可能。
      vec.add(PhoneConst.s320);
      // 320 is always offered, 640 only while callIDs holds two entries or fewer, and the two
      // full-size options only when the call is not multi-user.
      if (DesktopPlayerMgr.controller.callIDs.size() <= 2) {
        vec.add(PhoneConst.s640);
      }
      // 1対1 のときのみ高解像度を選択可能。
      if (!DesktopPlayerMgr.controller.isMultiUser()) {
        vec.add(PhoneConst.s640f);
        vec.add(PhoneConst.sHighestFull);
      }

      JComboBox jComboBox = new JComboBox(vec);
      jComboBox.setPreferredSize(new Dimension(150, 20));
      jComboBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            String val = e.getItem().toString();
            // The choice is saved to the ini file and applied at once; full screen is on exactly
            // when the label contains "FullScreen".
            CAMIniFile.save("cam.cameraSize", val);
            DesktopPlayerMgr.controller.videoSize = getSize(val);
            DesktopPlayerMgr.isFullScreen = val.contains("FullScreen");
          }
        }
      });
      panel.add(jComboBox);
      String select = CAMIniFile.getString("cam.cameraSize", PhoneConst.s320);
      // 今のバージョンにない値か？（古くて）の場合は320固定
      if (!vec.contains(select)) {
        select = "320x240";
      }
      jComboBox.setSelectedItem(select);
      // 初期選択値を反映
      DesktopPlayerMgr.controller.videoSize = getSize(select);
      DesktopPlayerMgr.isFullScreen = select.contains("FullScreen");
    }
    // #NOTRANSLATE
    CAMString.translate(panel);

    return panel;
  }

  /**
   * Returns the number before the first "x": "640x480" gives 640. A label without "x" gives 99999,
   * and a non-numeric prefix such as "HDx720" throws, is logged, and gives 320.
   */
  static int getSize(String val) {
    try {
      int x = val.indexOf("x");
      if (x == -1) {
        return 99999;
      }
      val = val.substring(0, x);
      int size = Integer.parseInt(val);
      return size;
    } catch (Exception ex) {
      logger.config(ex.toString());
      return 320;
    }
  }

  @Override
  public String execute(final Packet pack) {

    try {
      // Touching DesktopPlayerMgr first lets a NoClassDefFoundError surface here. In that case a
      // background task re-downloads the library and restarts, and the caller receives "801",
      // which it treats as a rejection.
      DesktopPlayerMgr.isCallerCancel = false;
    } catch (NoClassDefFoundError e) {
      RuntimeUtils.runLater(new RunLaterExec() {
        @Override
        public void execue() throws Throwable {
          ErrorHandler.dispose(e);
          // ライブラリが間違っている場合は、強制DL
          RuntimeUtil.downloadLib(true);

          // CAM再起動
          RuntimeUtil.restartCAM(false);
        }
      });
      return "801";
    }

    // A packet that comes from this user itself gets "-" and starts nothing.
    final User requestUser = UserManager.get(pack.getUserId());
    // 自分はOK
    if (requestUser.isOneself()) return "-";

    // Only one call at a time: a request during an active call gets "802", which the caller shows
    // as busy.
    if (DesktopPlayerMgr.isCallingNow) {
      noticeMsg(requestUser.getUserName() + " から通話依頼がありましたが、通話中のためキャンセルしました。");
      return "802";
    }
    // Audio is always on unless the caller asked for remote desktop, which turns audio off and
    // desktop transmission on.
    DesktopPlayerMgr.audioEnabled = true; // 受信側は必ず音声あり
    DesktopPlayerMgr.videoEnabled = "true".equals(pack.getParam(PARAM_Videophone));

    if ("true".equals(pack.getParam(PARAM_RemoteDesktop))) {
      DesktopPlayerMgr.audioEnabled = false;
      DesktopPlayerMgr.desktopEnabled = true;
    }

    // The new controller replaces any previous one, and isCallingNow is set before the dialog so
    // requests arriving meanwhile get "802".
    DesktopPlayerMgr.controller = new RTPController();
    DesktopPlayerMgr.controller.command = pack.getParam(PARAM_CommandName);
    DesktopPlayerMgr.isCallingNow = true;
    DesktopPlayerMgr.CallSessionID = pack.getParam(CALL_SESSION_ID);

    noticeMsg(requestUser.getUserName() + " から通話です。");

    // 接続ユーザーリストを作成
    addUserForCalled(pack);

    if (DesktopPlayerMgr.audioEnabled) {
      MediaConnector audio = DesktopPlayerMgr.controller.getAudio();
      // Audio receive starts right away on a background task; sending waits until startForCalled.
      audio.initializeAndRcvPlayerASync();
    }

    if (DesktopPlayerMgr.videoEnabled) {
      String size = pack.getParam(VIDEO_SIZE);
      if (StringUtil.isExist(size)) {
        // The caller sends the size only when it is not 320, so without the parameter the
        // controller keeps its default.
        DesktopPlayerMgr.controller.videoSize = Integer.parseInt(size);
        LoggerMan.getLogger().config("■ videoSize =" + DesktopPlayerMgr.controller.videoSize);
      }
    }
    // エンコード指定。
    if (config.isVideoEnabled()) {
      String enc = pack.getParam(VIDEO_ENC);
      if (StringUtil.isExist(enc)) {
        // The caller's encoding is applied only when video is enabled in the configuration, and it
        // sets a static value that later calls also use.
        MediaVideo.codecEncoding = enc;
      }
    }

    DesktopPlayerMgr.isFullScreen = "true".equals(pack.getParam(IS_FULLSCREEN));

    // The dialog is skipped only when both this side runs in debug mode and the caller sent
    // isConfirm "false"; in that case the call starts and "1" is returned.
    boolean notConfirm = RuntimeUtil.isDebugMode() && "false".equals(pack.getParam(IS_CONFIRM));
    if (notConfirm) {
      startForCalled(requestUser);
      return "1";

    } else {
      String ret = confirmForCalled(requestUser);
      if ("1".equals(ret)) startForCalled(requestUser);
      return ret;
    }
  }

  /**
   * Runs on a background task after a 300 ms pause. For remote desktop, it transmits the screen,
   * waits one second, enables remote control for the caller and opens no window. Otherwise it
   * shows the window, sends audio, then opens the video receive player before sending video. Video
   * errors are reported only when video is enabled in the configuration.
   */
  private void startForCalled(final User requestUser) {
    RuntimeUtils.runLater(new RunLaterExec() {
      @Override
      public void execue() throws Throwable {
        RuntimeUtils.sleep(300);

        // リモートデスクトップ
        if (DesktopPlayerMgr.desktopEnabled) {
          try {
            MediaConnector desktop = DesktopPlayerMgr.controller.getDesktop();
            if (desktop.initialize()) {
              desktop.startTransmitting();
            }
            RuntimeUtils.sleepSec(1);
            DesktopPlayerMgr.controller.enableRemoteControl(requestUser);

          } catch (Throwable e) {
            ErrorHandler.recovered(e);
            PlayerUtil.showConnectError(false);
          }
          return;
        }

        // 通常受信
        DesktopPlayerMgr.showWindow();

        // 音声
        DesktopPlayerMgr.controller.audioConnector.startTransmitting();
        if (DesktopPlayerMgr.videoEnabled) {
          // 動画の送信開始
          MediaConnector video = DesktopPlayerMgr.controller.getVideo();
          video.createRcvPlayer();
          try {
            if (video.initialize()) {
              video.startTransmitting();
            }
          } catch (Throwable e) {
            if (ApplicationConfig.getInstance().isVideoEnabled()) {
              ErrorHandler.recovered(e);
              PlayerUtil.showConnectError(false);
            }
          }
        }
      }
    });
  }

  /**
   * Blocks until the answer dialog closes. Button index 0 is answer, 1 is call back later, 2 is
   * reject, and -1 (dialog closed) also counts as reject. Callers older than the required version
   * are refused with "801" before any ringing starts.
   */
  private String confirmForCalled(User requestUser) {
    // 強制バージョンアップメッセージ
    if (!requestUser.isAboveVersion("3.04.00")) {
      StartupMessage
          .showNoticeMessage("v3.04.00 以降通話・映像品質改良により、\nv3.04.00以上のユーザとしか通話できないためキャンセルしました。\n" + requestUser.getUserName()
              + " にバージョンアップするよう依頼してください。");
      DesktopPlayerMgr.closeAndNoticeUsers();
      return "801";
    }

    // 音を流す
    PhoneSound.startSound();
    String title = DateUtil.getStrToday("HH:mm");
    String msg = CAMString.get("%s から 音声通話 です。", requestUser.getUserName());
    if (DesktopPlayerMgr.videoEnabled) {
      msg = CAMString.get("%s から テレビ通話 です。", requestUser.getUserName());
    }
    ctrlFrame = ComponentUtil.getDummyFrameOnTop();
    if (RuntimeUtil.isNetcorpCustomize()) {
      // カスタマイズ時は画面位置固定。
      ctrlFrame.setLocation(PhoneWindowSize.getDialogLocation());
    }

    // Shared outcome flag: empty while pending, "yes" once the timeout task has fired, and "no"
    // once the dialog returned first.
    final StringBuffer timeout = new StringBuffer();
    waitIfTimeoutForCalled(timeout);

    // 許可を待つ
    int ret =
        JOptionPane.showOptionDialog(ctrlFrame, msg, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, ImageRegistry
            .getImageIcon("phone_confirm.png"), CAMString.array(new String[] {"応答する", "後でかけ直す", "拒否する"}), "");

    PhoneSound.stopSound();
    // timeout したなら無反応で
    ctrlFrame.dispose();

    // When the timeout disposed the frame, the dialog returns and "807" is sent back to the
    // caller. Otherwise "no" is appended, so a later timeout run only logs success.
    if (timeout.toString().equals("yes")) {
      noticeMsg(CAMString.get("%s は応答しませんでした。", requestUser.getUserName()));
      DesktopPlayerMgr.closeAndNoticeUsers();
      return "807";

    } else {
      timeout.append("no");
      synchronized (timeout) {
        timeout.notify();
      }
    }

    // The caller's cancel flag, reset at the start of execute, is checked before the button
    // result, so a cancelled call returns "805" whichever button was pressed.
    if (DesktopPlayerMgr.isCallerCancel) {
      noticeMsg(requestUser.getUserName() + " さんは通話をキャンセルしました。");
      DesktopPlayerMgr.close();
      return "805"; // ユーザがキャンセルした
    }

    // 以後後でかけなおす
    if (ret == 1) {
      DesktopPlayerMgr.closeAndNoticeUsers();
      return "804"; // 後でかけなおす
    }

    // 以後拒否する
    if ((ret == 2) || (ret == -1)) {
      // Closing the dialog (-1) is answered the same as the reject button.
      DesktopPlayerMgr.closeAndNoticeUsers();
      return "801"; // 呼び出しを拒否した
    }
    // 応答するボタンが押された場合
    // 音声の受信開始
    return "1";
  }

  /**
   * Builds the callee's participant list from USERID_LIST. IDs unknown to UserManager and this
   * user's own ID are skipped; the sender is recorded as the requesting user.
   */
  private void addUserForCalled(final Packet pack) {

    String useridListstr = pack.getParam(USERID_LIST);

    // ユーザーIDリストを確認する
    List useridList = new ArrayList();
    CollectionsUtil.addToken(useridList, useridListstr);

    DesktopPlayerMgr.controller.requestUserID = pack.getUserId();

    Iterator itr = useridList.iterator();
    while (itr.hasNext()) {
      String userid = (String) itr.next();
      User user = UserManager.get(userid);
      if ((user == null) || user.isOneself()) continue;

      DesktopPlayerMgr.controller.addUser(user);
    }
  }

  /**
   * Runs once after 90000 ms. Under the flag's lock, it either logs that an answer came or marks
   * "yes", stops the ring and disposes ctrlFrame to end the waiting dialog.
   */
  private void waitIfTimeoutForCalled(final StringBuffer timeout) {
    /** 90秒待つ */
    RuntimeUtils.runScheduled(new RunLaterExec() {
      @Override
      public void execue() throws Throwable {
        synchronized (timeout) {
          if (timeout.toString().equals("no")) {
            // 回答があった
            logger.config("タイムアウトなし。応答に成功。");
          } else {
            // タイムアウト
            logger.info("タイムアウトでキャンセルします。");
            timeout.append("yes");
            PhoneSound.stopSound();
            ctrlFrame.dispose();
          }
        }
      }
    }, 90000);
  }

  /**
   * Logs the text and hands it to RecvMessage.recv as an already-opened message from "System", so
   * notices about calls appear in the messenger panel.
   */
  private static void noticeMsg(String msg) {
    logger.info(msg);
    Message message = new Message();
    message.setPanelName("メッセンジャー");
    message.setCurrentTime();
    message.createID(2);
    message.setOpened(true);
    message.setUserName("System");
    message.setHostName("System");
    message.setMessageClass(2);
    message.setMessage(msg);
    RecvMessage.recv(message);
  }

  /**
   * Callback through which callSelectUsers reports a callee whose reply did not cancel the call.
   */
  public interface CallRespons {
    public void onConnect(String userID);
  }
}
