/*
 * Sends and handles the CMD_TELEPHONE_CHANGE command, which tells the other parties in a call that
 * the call has changed. sendCallChange schedules one packet for each UserFrame in
 * DesktopPlayerMgr.controller.callIDs. Each packet carries the change type, the local
 * CallSessionID and any extra properties, and goes to that user's IP address on IPMessenger.port.
 * On the receiving side, execute works on a scheduled task. It rejects a packet whose session ID
 * is present but differs from the local one. Otherwise it acts on the change type: it creates
 * receive players, adds or cancels users, or turns the sender's remote mouse and keyboard control
 * on or off. Frame changes are passed to RuntimeUtils.updateUI.
 */
package jp.brisalor.cam.jmf.rtp;

import app.util.CollectionsUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.ipmsg.Packet;
import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;

/**
 * The sender and the receiver share the ChangeType and Param key strings below, so both sides must
 * use the same values.
 */
public class CallChange implements CAMCommand {

    /**
     * Packet parameter key whose value is one of the ChangeType strings and selects the branch
     * taken in execute.
     */
    final static String ChangeType = "ChangeType";

    final static String ChangeTypeAddVideo = "ChangeTypeAddVideo";
    final static String ChangeTypeAddDesktop = "ChangeTypeAddDesktop";
    final static String ChangeTypeAddUser = "ChangeTypeAddUser";
    final static String ChangeTypeRemoveUser = "ChangeTypeRemoveUser";

    final static String ChangeTypeAddRemoteDesktop = "ChangeTypeAddRemoteDesktop";
    final static String ChangeTypeRemoveRemoteDesktop = "ChangeTypeRemoveRemoteDesktop";

    /**
     * Keys for the user ID lists and the remote-control access token. The ParamParamAccessToken
     * constant holds the key text "ParamAccessToken".
     */
    final static String ParamAddUserIDs = "ParamAddUserIDs";
    final static String ParamRemoveUserIDs = "ParamRemoveUserIDs";
    final static String ParamParamAccessToken = "ParamAccessToken";

    public static void sendCallChange(String type, Properties params) {
        // Holds the callIDs lock only while the sends are being scheduled. The packets themselves
        // are built and sent later in the scheduled tasks, which may run after the lock is
        // released.
        synchronized (DesktopPlayerMgr.controller.callIDs) {
            for (final UserFrame rtpUser : DesktopPlayerMgr.controller.callIDs.values()) {
                RuntimeUtils.runScheduled(new Runnable() {
                    public void run() {
                        LoggerMan.getLogger().info("CallChange " + type + " " + (params != null ? CollectionsUtil.entrySetDump(params) : "") + " to " + rtpUser.user.getUserName());
                        Packet p = new Packet();
                        // Each packet gets its own number, taken from System.nanoTime() at the
                        // moment the scheduled task runs.
                        p.setPacketNumber(System.nanoTime());
                        p.addCAMCmdName("CMD_TELEPHONE_CHANGE");
                        p.addParam(ChangeType, type);
                        // The receiver compares this session ID with its own and ignores changes
                        // that belong to another call session.
                        p.addParam(Call.CALL_SESSION_ID, DesktopPlayerMgr.CallSessionID);
                        if (params != null) {
                            // Every property is copied as its own packet parameter, so callers
                            // pass values such as ParamAddUserIDs through params.
                            for (Iterator it = params.keySet().iterator(); it.hasNext();) {
                                String key = (String) it.next();
                                p.addParam(key, params.getProperty(key));
                            }
                        }
                        UDPSecureSend s = new UDPSecureSend();
                        // The target is the user's stored IP address with the shared IPMessenger
                        // port.
                        s.sendSurely(p, new InetSocketAddress(rtpUser.user.getIpAddress(), IPMessenger.port), 3, 8);
                    }
                });
            }
        }
    }

    /**
     * Returns "1" straight away. The change itself runs later on a scheduled task, so the return
     * value does not report whether the change succeeded.
     */
    public String execute(final Packet pack) {
        RuntimeUtils.runScheduled(new RunLaterExec() {
            @Override
            public void execue() throws Throwable {
                String callSessionID = pack.getParam(Call.CALL_SESSION_ID);
                // A missing or empty session ID is accepted. Only a session ID that is present and
                // different from the local one is refused.
                if (StringUtil.isExist(callSessionID) && !DesktopPlayerMgr.CallSessionID.equals(callSessionID)) {
                    LoggerMan.getLogger().config("Can not change for invlid CallSessionID=" + callSessionID + " DesktopPlayer=" + DesktopPlayerMgr.CallSessionID);
                    return;
                }

                String type = pack.getParam(ChangeType);
                // A type that matches none of the branches falls through and does nothing.
                if (type.equals(ChangeTypeAddVideo)) {
                    MediaVideo video = DesktopPlayerMgr.controller.getVideo();
                    video.createRcvPlayer();
                } else if (type.equals(ChangeTypeAddDesktop)) {
                    MediaDesktop desktop = DesktopPlayerMgr.controller.getDesktop();
                    desktop.createRcvPlayer();
                    // The main frame is maximized in one UI update. arrangeFrame is queued from
                    // inside that update as a separate one, passed 100, so it is requested after
                    // the maximize call.
                    RuntimeUtils.updateUI(new Runnable() {
                        public void run() {
                            DesktopPlayerMgr.isFullScreen = true;
                            DesktopPlayerMgr.mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                            RuntimeUtils.updateUI(new Runnable() {
                                public void run() {
                                    DesktopPlayerMgr.arrangeFrame();
                                }
                            }, 100);
                        }
                    });
                }

                else if (type.equals(ChangeTypeAddUser)) {
                    String userIDs = pack.getParam(ParamAddUserIDs);
                    LoggerMan.getLogger().config(ParamAddUserIDs + " " + userIDs);
                    List<String> useridList = new ArrayList<String>();
                    // Splits the userIDs text into useridList with CollectionsUtil.addToken before
                    // the loop.
                    CollectionsUtil.addToken(useridList, userIDs);
                    for (String userID : useridList) {
                        User user = UserManager.get(userID);
                        // Unknown IDs and the local user's own ID are skipped.
                        if (user != null && !user.isOneself()) {
                            // Audio, video and desktop sending to a user start only when addUser
                            // returns true for that user. Video and desktop also depend on their
                            // enabled flags.
                            if (DesktopPlayerMgr.controller.addUser(user)) {
                                DesktopPlayerMgr.controller.getAudio().startTransmittingCaller(userID);
                                if (DesktopPlayerMgr.videoEnabled) {
                                    // Frame rate and quality are set on the stream before it
                                    // starts sending to the new caller.
                                    PlayerUtil.setVideoFrameRateAndQuality(DesktopPlayerMgr.controller.getVideo());
                                    DesktopPlayerMgr.controller.getVideo().startTransmittingCaller(userID);
                                }
                                if (DesktopPlayerMgr.desktopEnabled) {
                                    PlayerUtil.setVideoFrameRateAndQuality(DesktopPlayerMgr.controller.getDesktop());
                                    DesktopPlayerMgr.controller.getDesktop().startTransmittingCaller(userID);
                                }
                            }
                        }
                    }
                    // Runs once after the loop, even when no user was added.
                    RuntimeUtils.updateUI(new Runnable() {
                        public void run() {
                            DesktopPlayerMgr.addPlayerFrame();
                        }
                    });
                } else if (type.equals(ChangeTypeRemoveUser)) {
                    String userIDs = pack.getParam(ParamRemoveUserIDs);
                    LoggerMan.getLogger().config(ParamRemoveUserIDs + " " + userIDs);
                    List<String> useridList = new ArrayList<String>();
                    CollectionsUtil.addToken(useridList, userIDs);
                    for (String userID : useridList) {
                        User user = UserManager.get(userID);
                        if (user != null && !user.isOneself()) {
                            // Ends the call with each listed user except the local one.
                            DesktopPlayerMgr.controller.cancelCall(user.getUserId());
                        }
                    }
                }

                else if (type.equals(ChangeTypeAddRemoteDesktop)) {
                    // The sender is taken from the packet's own user ID, not from a parameter, so
                    // only the sender's frame is changed.
                    String fromUserID = pack.getUserId();
                    UserFrame userFrame = DesktopPlayerMgr.controller.getUserFrame(fromUserID);
                    if (userFrame != null) {
                        String accessToken = pack.getParam(ParamParamAccessToken);
                        // The access token sent in the packet is handed to the sender's frame
                        // along with the input listener.
                        userFrame.addMouseKeyboardListener(accessToken);
                        PlayerUtil.showAttentionAutoDispose(CAMString.getWithTranslated("%s はリモート操作を許可しました。", UserManager.get(pack.getUserId()).getUserName()));
                    }
                } else if (type.equals(ChangeTypeRemoveRemoteDesktop)) {
                    String fromUserID = pack.getUserId();
                    UserFrame userFrame = DesktopPlayerMgr.controller.getUserFrame(fromUserID);
                    if (userFrame != null) {
                        // Removes input forwarding from the sender's frame. The branch does
                        // nothing when the sender has no UserFrame.
                        userFrame.removeMouseKeyboardListener();
                        PlayerUtil.showAttentionAutoDispose(CAMString.getWithTranslated("%s はリモート操作の許可を取り消しました。", UserManager.get(pack.getUserId()).getUserName()));
                    }
                }
            }
        });
        // Same fixed reply for every packet, including those dropped for a session mismatch.
        return "1";
    }
}
