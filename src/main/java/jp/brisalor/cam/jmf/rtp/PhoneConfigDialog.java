/*
 * Provides a settings dialog where the user tests the microphone or camera through a Java Media
 * Framework player and publishes whether voice and video calls are available. Each constructor
 * first makes sure a JMF properties file exists in the workspace, and initialize() then builds the
 * lazily created panels and adds the test and stop buttons. A test button sets testVideo and calls
 * startPlayer(), which releases any earlier player with close() and starts a SaveAndShow thread.
 * That thread opens the device, realizes a player and puts its visual component into cameraPanel.
 * close() releases the player and restores the buttons, and it runs on Stop, on failure and when
 * the window closes.
 */
package jp.brisalor.cam.jmf.rtp;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.swing.component.ClickableLinkLabel;
import app.swing.util.ComponentUtil;
import app.util.IOUtil;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Processor;
import javax.media.protocol.DataSource;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ipmsg.IPMessenger;
import jp.brisalor.cam.jmf.media.protocol.civil.CaptureDevicePlugger;
import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.tree.JTreeCommon;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * Every panel, button and check box is created on first use by its getter, so later code reaches
 * them through those getters or through fields the getters have already filled.
 */
public class PhoneConfigDialog extends CommonDialog {
    private static final Logger logger=Logger.getLogger(PhoneConfigDialog.class.getName());    
    /**
     * Shared application settings; the save button writes the two check boxes into it, and the
     * window-closed handler reads it back.
     */
    private ApplicationConfig config = ApplicationConfig.getInstance();
    private JPanel centerPanel = null;
    private JPanel cameraPanel = null;
    private JPanel statusPanel = null;
    private JPanel cameraSettingPanel = null;
    private JPanel cameraSelectPanel = null;
    private JLabel mainLabel = null;
    /**
     * The test player that SaveAndShow creates; close() releases it and sets it back to null, so a
     * null value means no test is running.
     */
    private Player player = null;
    /**
     * Released in close() alongside the player, using the same close-then-deallocate order.
     */
    private Processor processor = null;
    private JButton stopBtn = null;
    private JPanel optionPanel = null;
    private JButton saveButton = null;
    private JCheckBox audioCheckBox = null;
    private JCheckBox videoCheckBox = null;
    private JLabel headsetPRLabel = null;
    private JButton videoButton = null;
    private JLabel commentLabel = null;
    /**
     * Chooses the device for the next SaveAndShow run: true opens the camera, false the
     * microphone. Each button sets it just before calling startPlayer().
     */
    private boolean testVideo = false;
    private JCheckBox newCameraLibCheckBox = null;
    
    public PhoneConfigDialog() {
        super();
        // The path is resolved under the current workspace, and the copy happens only when the
        // file is absent, so an existing file is never overwritten.
        String jmfPath = Main.getInstance().getWorkSpacePath()+ File.separator + "sys/lib/jmf/jmf.properties";
        File jmfFile = new File(jmfPath).getAbsoluteFile();
        if (jmfFile.exists() == false) {
            // JMF configure file copy to workspace.
            try {
                AppLogger.info(jmfFile.getParent());
                // The parent directories must exist before writeFileByte creates the file; the
                // source is the jmf.properties resource stored beside this class.
                IOUtil.mkdirs(jmfFile.getParent());
                InputStream in=PhoneConfigDialog.class.getResourceAsStream("jmf.properties");
                IOUtil.writeFileByte(jmfPath, IOUtil.readStreamByte(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs the same workspace setup as the no-argument constructor, but passes the owner frame and
     * modality to the base dialog.
     */
    public PhoneConfigDialog(Frame rootFrame, boolean modal) {
        super(rootFrame, modal);
        String jmfPath = Main.getInstance().getWorkSpacePath()+ File.separator + "sys/lib/jmf/jmf.properties";
        File jmfFile = new File(jmfPath).getAbsoluteFile();
        if (jmfFile.exists() == false) {
            // JMF configure file copy to workspace.
            try {
                AppLogger.info(jmfFile.getParent());
                IOUtil.mkdirs(jmfFile.getParent());
                InputStream in=PhoneConfigDialog.class.getResourceAsStream("jmf.properties");
                IOUtil.writeFileByte(jmfPath, IOUtil.readStreamByte(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        DesktopPlayerMgr.isCallingNow=true;
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                DesktopPlayerMgr.isCallingNow=false;
                // Closing the window releases any running test player and then disposes the
                // capture system, so the camera is not left open after the dialog is gone.
                close();
                CaptureDevicePlugger.diposeCaptureSystem();
                // Menu : modify Audio and Video when audio is disable or enable.
                JPopupMenu addonMenu=BarFactory.createPopupMenu("addon-menu");
                JMenuItem item=UIUtils.serchMenuItem(addonMenu, "AddPhone");
               item.setSelected(config.isAudioEnabled());
            }
        });
        // Forced to non-modal even when the constructor asked for modal, so the rest of the
        // application stays usable while a test runs.
        setModal(false);
        executePanel.add(getVideoButton());
        executePanel.add(getStopBtn());
        // Setting the preferred size before pack() makes pack() lay the dialog out around a 760 by
        // 370 center area.
        getCenterPanel().setPreferredSize(new Dimension(760,370));
        this.pack();
    }
      

    /**
     * The inherited execute button becomes the microphone test, which clears testVideo so that
     * SaveAndShow opens the audio locator.
     */
    protected JButton getExecuteButton() {
        if (executeButton == null) {
            executeButton = new JButton();
            executeButton.setText("マイクのテスト");
            executeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    testVideo = false;
                    startPlayer();
                }
            });
        }
        return executeButton;
    }
    
    /**
     * Camera test button; it sets testVideo before startPlayer(), so SaveAndShow takes the video
     * branch.
     */
    private JButton getVideoButton() {
        if (videoButton == null) {
            videoButton = new JButton();
            videoButton.setText("カメラのテスト");
            videoButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    testVideo = true;
                    startPlayer();
                }
            });
        }
        return videoButton;
    }
    
    
    /**
     * When the call window is visible, a test would compete with the live call for the device, so
     * the dialog shows a notice and disposes itself instead.
     */
    public void startPlayer() {
        if (DesktopPlayerMgr.mainFrame.isVisible()) {
             MsgDialog.showInfoMessage("只今電話中のためテストを実施できません。");
             this.dispose();
             return;
        }
        // close() first releases any previous player and empties cameraPanel; the waiting icon and
        // text are then added back as the only content until the thread replaces them.
        close();
        mainLabel.setIcon(ImageRegistry.getImageIcon("calling.png"));
        mainLabel.setText("待機中．．．");
        mainLabel.setPreferredSize(new Dimension(320, 200));
        cameraPanel.add(mainLabel);
        cameraPanel.remove(headsetPRLabel);
        cameraPanel.revalidate();
        cameraPanel.repaint();

       // Opening a device and realizing the player can block, so that work runs on its own thread
       // rather than on the calling (usually event) thread.
       new SaveAndShow().start();
    }


    @Override
    protected String getCancelButtonText() {
        return "終了";
    }
    
    private JPanel getOptionPanel() {
        if (this.optionPanel == null) {
            this.optionPanel = new JPanel();
            // The nested getOptionPanel() call returns the panel assigned on the line above, so
            // BoxLayout receives the same container it lays out.
            optionPanel.setLayout(new BoxLayout(this.getOptionPanel(), BoxLayout.Y_AXIS));
            optionPanel.setPreferredSize(new Dimension(280, 100));
            optionPanel.add(getStatusPanel(), null);
            optionPanel.add(getCameraSettingPanel(), null);
            optionPanel.add(Box.createVerticalStrut(30));
            optionPanel.add(getSaveButton(), null);
        }
        return optionPanel;
    }

    private JButton getSaveButton() {
        if (saveButton == null) {
            saveButton = new JButton();
            saveButton.setPreferredSize(new Dimension(200,40));
            saveButton.setText("設定を保存");
            // Copies both check boxes into the config on the event thread, and only then starts
            // the background save, so the thread saves these new values.
            saveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    config.setAudioEnabled(audioCheckBox.isSelected());
                    config.setVideoEnabled(videoCheckBox.isSelected());
                    // config save.
                    new Thread() {
                        @Override
                        public void run() {
                            // The save to disk, announcing the entry to others and clearing the
                            // cached user popup menu all run off the event thread; clearing the
                            // menu lets it be rebuilt from the new settings.
                            config.save();
                            IPMessenger.brEntryAll();
                            BarFactory.clearPopupMenu(JTreeCommon.USER_POPUP_NAME);    // clear user popup menu.
                        }
                    }.start();
                    // The message is built from the values just set. With audio and video checked
                    // it names both call types, with audio alone it names voice calls, and with
                    // audio off it only confirms the save.
                    if (config.isAudioEnabled()) {
                        String msg="";
                        if (config.isAudioEnabled() && config.isVideoEnabled()) {
                            msg += "音声通話・ビデオ通話";
                        } else if (config.isAudioEnabled()){
                            msg += "音声通話";
                        }
                        msg += "が利用可能である事を\nメンバーへ公開しました。";
                        PopupView.showAutoDispose(saveButton, msg);
                    } else {
                         PopupView.showAutoDispose(saveButton, "設定を保存しました。");
                    }
                }
            });
        }
        return saveButton;
    }
    
    /**
     * Each check box starts from the saved config value, so the dialog opens showing the state
     * that was last published.
     */
    private JCheckBox getHedsetCheckBox() {
        if (audioCheckBox == null) {
            audioCheckBox = new JCheckBox();
            audioCheckBox.setSelected(config.isAudioEnabled());
            audioCheckBox.setText("音声通話が利用できることを公開");
            audioCheckBox.addItemListener(new ItemListener() {
               public void itemStateChanged(ItemEvent e) {
                    // Video calls depend on audio: unchecking audio also unchecks video and
                    // disables it, and checking audio enables video again without checking it.
                    if (e.getStateChange() != ItemEvent.SELECTED) videoCheckBox.setSelected(false);
                    videoCheckBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);  // video call requires audio call
               }
            });
        }
        return audioCheckBox;
    }
    
    private JCheckBox getWebcamCheckBox() {
        if (videoCheckBox == null) {
            videoCheckBox = new JCheckBox();
            videoCheckBox.setText("ビデオ通話が利用できることを公開");
            videoCheckBox.setSelected(config.isVideoEnabled());
            videoCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                     // Mirrors the video state onto audio, so checking video also checks audio;
                     // that in turn fires the audio listener, which re-enables the video box.
                     audioCheckBox.setSelected(e.getStateChange()==ItemEvent.SELECTED);
                }
            });
        }
        return videoCheckBox;
    }
    


    protected String helpURL() {
        return "http://chat-app.example/blog-entry-118.html";
    }
    
    protected JPanel getCenterPanel() {
        if (centerPanel == null) {
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setHgap(5);
            centerPanel = new JPanel();
            centerPanel.setLayout(borderLayout);
            centerPanel.setBorder(CAMConst.emptyBorder7);
            centerPanel.add(getCameraPanel(), BorderLayout.CENTER);
            centerPanel.add(getOptionPanel(), BorderLayout.EAST);
        }
        return centerPanel;
    }
    
    

    /**
     * Builds the white preview area. mainLabel holds the status icon and text, and headsetPRLabel
     * is a clickable link that opens a recommended-camera page in the browser.
     */
    private JPanel getCameraPanel() {
        if (cameraPanel == null) {
            cameraPanel = new JPanel();
            cameraPanel.setLayout(new BorderLayout());
            cameraPanel.setPreferredSize(new Dimension(320,300));
            cameraPanel.setBackground(Color.WHITE);
            cameraPanel.setBorder(BorderFactory.createEmptyBorder(30, 50, 35, 50));
            mainLabel = new JLabel();
            mainLabel.setText("");
            mainLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            mainLabel.setHorizontalAlignment(SwingConstants.CENTER);
            mainLabel.setBackground(Color.white);
            // The font family is named explicitly, with plain style at size 15, rather than taken
            // from a shared constant as the other labels do.
            mainLabel.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 15));
            mainLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            headsetPRLabel = new ClickableLinkLabel();
            headsetPRLabel.setPreferredSize(new Dimension(300, 250));
            headsetPRLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            headsetPRLabel.setVerticalAlignment(SwingConstants.CENTER);
            headsetPRLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            headsetPRLabel.setHorizontalAlignment(SwingConstants.CENTER);
            headsetPRLabel.setText("<html><a href=''>推奨するカメラはこちら</a>");
            cameraPanel.add(mainLabel, BorderLayout.NORTH);
            cameraPanel.add(headsetPRLabel, BorderLayout.CENTER);
            headsetPRLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    UIUtils.openBrowser("http://chat-app.example//blog-entry-120.html");
                }
            });
        }
        return cameraPanel;
    }

    
    private JPanel getStatusPanel() {
        if (statusPanel == null) {
            commentLabel = new JLabel();
            commentLabel.setText("<html>※メンバーと通話するには<br>　公開設定を行い、設定を保存して<br>　ください。");
            commentLabel.setPreferredSize(new Dimension(230, 70));
            commentLabel.setOpaque(true);
            commentLabel.setHorizontalAlignment(SwingConstants.CENTER);
            commentLabel.setBackground(CAMConst.fusenColor);
            commentLabel.setFont(CAMConst.defaultFont12);
            // With the Meiryo default font the 12 point font is swapped for the 11 point one,
            // which keeps the three-line note inside its 230 by 70 label.
            if (RuntimeUtil.isDefaultFontMeirio()) {	// smaller font when the default font is Meiryo.
            	commentLabel.setFont(CAMConst.defaultFont11);
            }

            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.LEFT);
            statusPanel = new JPanel();
            statusPanel.setLayout(flowLayout);
            statusPanel.setBorder(UIUtils.createTitledBorder("公開設定"));
            statusPanel.setPreferredSize(new Dimension(230, 180));
            statusPanel.add(getHedsetCheckBox(), null);
            statusPanel.add(getWebcamCheckBox(), null);
            statusPanel.add(Box.createVerticalStrut(30));
            statusPanel.add(commentLabel, null);
        }
        return statusPanel;
    }
    
    private JPanel getCameraSettingPanel() {
        if (cameraSettingPanel == null) {
             cameraSettingPanel = new JPanel();
             FlowLayout flowLayout = new FlowLayout();
             flowLayout.setAlignment(FlowLayout.LEFT);
             cameraSettingPanel.setLayout(flowLayout);
             cameraSettingPanel.setBorder(UIUtils.createTitledBorder("カメラ設定"));
             cameraSettingPanel.setPreferredSize(new Dimension(260, 90));
             cameraSettingPanel.add(getNewCameraLibCheckBox(), null);
             cameraSettingPanel.add(
                     new HelpIconLabel(
                             "・Chat&Messenger 2.56.00以降、新しくカメラライブラリを更新し接続性を向上しています\n"+
                             "・チェックをオフにすると従来のライブラリも利用できます\n"+
                             "  ※もし新しいライブラリが不安定な場合は、オフにして従来のライブラリをご利用ください\n"
                     ));
            // The camera selector is added only when the newer capture library is enabled as the
            // panel is built, so cameraSelectPanel stays null otherwise, and the toggle listener
            // checks for that.
            if (MediaVideo.enableCIVIL()) {
                this.cameraSelectPanel = new JPanel();
                cameraSelectPanel.setPreferredSize(new Dimension(260, 30));
                cameraSelectPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                JComboBox cameraComboBox = CaptureDevicePlugger.getCameraSelectCombo();
                JLabel cameraLabel = new JLabel("Camera : ");
                cameraSelectPanel.add(cameraLabel);
                cameraSelectPanel.add(cameraComboBox);
                cameraSettingPanel.add(cameraSelectPanel, null);
            }
        }
        return cameraSettingPanel;
    }
    
    /**
     * The box starts from the current library setting. Changing it first checks that the library
     * classes can be loaded; if they cannot, it asks for a restart and unchecks the box without
     * saving anything.
     */
    private JCheckBox getNewCameraLibCheckBox() {
        if (this.newCameraLibCheckBox == null) {
            this.newCameraLibCheckBox = new JCheckBox();
            newCameraLibCheckBox.setSelected(MediaVideo.enableCIVIL());
            newCameraLibCheckBox.setText("新しいカメラライブラリを利用");
            newCameraLibCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    try {
                        Class.forName("com.lti.civil.VideoFormat");
                    } catch (ClassNotFoundException e1) {
                       MsgDialog.showInfoMessage(newCameraLibCheckBox,
                               "新しいカメラライブラリを利用を利用するためには、\n一度 Chat&Messenger を再起動してください。");
                       newCameraLibCheckBox.setSelected(false);
                       return;
                    }
                    
                    // change setting
                    CAMIniFile.save("cam.camera.civil", new Boolean(e.getStateChange() == ItemEvent.SELECTED).toString());
                    MediaVideo.setCameraLib();
                    if (cameraSelectPanel != null) {
                        cameraSelectPanel.setVisible(e.getStateChange() == ItemEvent.SELECTED);
                    }
                }
            });
        }
        return newCameraLibCheckBox;
    }

    
    /**
     * Starts disabled; SaveAndShow enables it only after a player has started, and close()
     * disables it again.
     */
    private JButton getStopBtn() {
        if (stopBtn == null) {
            stopBtn = new JButton();
            stopBtn.setEnabled(false);
            stopBtn.setText("停止");
            stopBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });
        }
        return stopBtn;
    }

    /**
     * Shared teardown for Stop, the window-closed handler, startPlayer and every failure path in
     * SaveAndShow. It releases the player and processor, restores the buttons and leaves
     * cameraPanel empty with mainLabel blank. It relies on the buttons and cameraPanel already
     * existing, which initialize() ensures.
     */
    private void close() {
        logger.config("close");
        if (player != null) {
            player.close();
            player.deallocate();
            player = null;
        }
        if (processor != null) {
            processor.close();
            processor.deallocate();
            processor = null;
        }
        stopBtn.setEnabled(false);
        videoButton.setEnabled(true);
        executeButton.setEnabled(true);
        cameraPanel.remove(mainLabel);
        cameraPanel.add(mainLabel, BorderLayout.CENTER);
        
        // After this the panel holds nothing, which is why startPlayer() adds mainLabel back
        // before showing the waiting state.
        cameraPanel.removeAll();
        mainLabel.setIcon(null);
        mainLabel.setText("");
        cameraPanel.revalidate();
        cameraPanel.repaint();
        logger.config("end");
        // Repacking lets the dialog shrink back once the video component and control panel are
        // gone.
        this.pack();
    }
    
    //---------------------------------------------------------
    // Start Test Player
    //---------------------------------------------------------
    private final class SaveAndShow extends Thread {

        @Override
        public void run() {
            DataSource ds = null;
            try {
                // Both test buttons stay disabled until close() re-enables them, so a second test
                // cannot start while this one is still opening the device.
                videoButton.setEnabled(false);
                executeButton.setEnabled(false);
                if (testVideo) {
                    try {
                        // CIVIL 以外は libjitsi の選択中のカメラ
                        MediaLocator locator = MediaVideo.enableCIVIL() ? new MediaLocator(MediaVideo.videoURL) : jp.brisalor.cam.jmf.rtp.PlayerUtil.getVideoLocator();
                        ds=Manager.createDataSource(locator);
                        // The data source is asked for the 320 format from MediaVideo before the
                        // player is built from it.
                        PlayerUtil.setDefaultVideoFormat(ds, MediaVideo.formatStr320);
                    } catch (Exception e) {
                        ErrorHandler.dispose(e);
                        String msg="・USBカメラの場合接続が正しいか確認してください。\n";
                        msg +="・デバイスマネージャ -> イメージングデバイスでカメラが有効か確認してください。\n";
                        // The hint about switching camera libraries is added only while the newer
                        // library is off, because otherwise it is already in use.
                        if (MediaVideo.enableCIVIL() == false) {
                            msg +="・新しいカメラライブラリを利用する事で解消出来るケースもあります。";
                        }
                        MsgDialog.showInfoMessage(cameraPanel, 
                                "カメラを認識できません",msg);
                        close();
                        return;
                    }
                } else {
                    try {
                        MediaLocator aLocator = jp.brisalor.cam.jmf.rtp.PlayerUtil.getAudioLocator();
                        ds = Manager.createDataSource(aLocator);
                    } catch (Exception e) {
                        ErrorHandler.dispose(e);
                        MsgDialog.showInfoMessage(cameraPanel, "マイクを認識できません。マイクを正しく接続しているか確認してください。\n※マイクが内蔵していないカメラの場合はマイク付きイヤホンを装着する必要があります");
                        close();
                        return;
                    }
                }
                // This blocks until the player is realized, and the dialog may be closed in the
                // meantime, which the check below handles.
                player = Manager.createRealizedPlayer(ds);
                // The dialog was closed while the player was realized: its close() found no player.
                // Only the player is closed, as deallocate() after close() waits forever on a
                // player that was never started.
                if (!isVisible()) {
                    player.close();
                    player = null;
                    return;
                }

                jp.brisalor.cam.jmf.rtp.PlayerUtil.debugPlayer(ds);
                player.start();
                // An audio-only player has no visual component. In that case mainLabel is put back
                // with the call icon and empty text in place of the waiting text.
                Component videoPanel=player.getVisualComponent();
                cameraPanel.remove(mainLabel);
                if (videoPanel != null) {
                    cameraPanel.add(videoPanel, BorderLayout.CENTER);
                } else {
                    mainLabel.setIcon(ImageRegistry.getImageIcon("call.png"));
                    cameraPanel.add(mainLabel);
                    mainLabel.setText("");
                }

                // The control panel goes in the south slot, below the video or the icon, and is
                // skipped when the player offers none.
                Component controlPanel = player.getControlPanelComponent();
                if (controlPanel != null) {
                    cameraPanel.add(controlPanel, BorderLayout.SOUTH);
                }
                stopBtn.setEnabled(true);
                PhoneConfigDialog.this.pack();
            } catch (Exception e) {
                // Any failure after the data source is created ends up here, including a failure
                // while realizing or starting the player.
                MsgDialog.showCriticalMsg(e);
                // Gives the test buttons back and releases the device, so the test can be retried.
                close();
                if (ds != null) {
                    // The data source is disconnected only if it was created, since an exception
                    // before that leaves ds null.
                    ds.disconnect();
                }
            }
        }
    }


    /**
     * Launches the dialog on its own for manual testing, with CONFIG-level logging and the system
     * look and feel; initialize() must run before setVisible so that the panels and buttons exist.
     */
    public static void main(String args[]) {
        System.setProperty("java.util.logging.Level", "CONFIG");
        ComponentUtil.setSystemLookAndFeel();
        LoggerMan.defaultConfiguration();
        PhoneConfigDialog cameraDialog = new PhoneConfigDialog(JOptionPane.getRootFrame(), false);
        cameraDialog.initialize();
        cameraDialog.setVisible(true);
    }
}
