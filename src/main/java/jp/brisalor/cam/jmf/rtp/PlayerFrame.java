/*
 * Shows one call partner in an internal frame and changes it as the call moves on. initialize()
 * sizes the frame and builds, once, a white panel with a centred label that shows the partner's
 * photo (or a default icon) and a calling or waiting text, chosen by DesktopPlayerMgr.isCaller.
 * audioConnect() then switches the icon, title and text to the in-call state, and videoStart()
 * takes the label out of the panel. close() hides the frame, calls remove(this) on
 * DesktopPlayerMgr.mgr and releases whichever audio and video players were set.
 */
package jp.brisalor.cam.jmf.rtp;

import app.swing.component.IconButton;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.media.Player;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

/**
 * プレーヤ表示用のインターナルフレーム
 *
 */
public class PlayerFrame extends JInternalFrame {
    private static final Logger logger = Logger.getLogger(PlayerFrame.class.getName());
    JPanel jContentPane = null;
    JLabel mainLabel = null;
    String userName = "";
    String userId = "";
    RTPController controller;

    Player aPlayer;
    Player vPlayer;
    
    /**
     * One button is shared by every frame; the static block configures it once, when the class
     * loads.
     */
    static IconButton helpBtn = new IconButton();
    static {
        helpBtn.setPreferredSize(new Dimension(80, 25));
        helpBtn.setText("<html><a href=''>ヘルプ</a>");
        helpBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The owner dialog is read from DesktopPlayerMgr.mainFrame at click time, and the
                // help image URI is passed inside the message string.
                MsgDialog.showInfoMessage( DesktopPlayerMgr.mainFrame , "ヘルプ" , "\0#" + ImageRegistry.getImageUri( "audiohelp.jpg") + "\n" );
            }
        });
    }
    
    public PlayerFrame(String userid, String userName) {
        this.userId = userid;
        this.userName = userName;
    }

    /**
     * Fixed at 338x310. initialize() reads it through this method, so a subclass in the package
     * can return another size.
     */
    Dimension getDimension() {
        return new Dimension(338, 310);
    }

    /**
     * The constructor only stores the ids, so this must run before audioConnect() or videoStart(),
     * which use the label and panel built here. If any step throws, the stack trace is printed and
     * the remaining steps are skipped.
     */
    public void initialize() {
        try {
            Dimension dim = getDimension();
            this.setSize(dim);
            this.setPreferredSize(dim);
            this.setContentPane(getJContentPane());
            setResizable(true);
            setMaximizable(true);
            setIconifiable(true);
            // setSelected can throw PropertyVetoException. When it does, the title, icon and
            // visibility are not set.
            setSelected(true);
            setTitle(userName + " さんへ発信中．．．");
            setFrameIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
            setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lazily built: the first call creates mainLabel and the panel, and later calls return the
     * same panel.
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            mainLabel = new JLabel();
            ImageIcon icon = ImageRegistry.getImageIcon("calling.png");
            String path = Main.getInstance().getUserPhotoPath(userId);
            if (new java.io.File(path).exists()) {
                // Uses the stored photo at 128x128 when the file exists, and the default icon
                // otherwise.
                icon = ImageRegistry.getImageIconFromPath(path, 128, 128, false);
            }
            if (DesktopPlayerMgr.isCaller) {
                mainLabel.setText("発信中．．．");
            } else {
                mainLabel.setText("待機中．．．");
            }
            mainLabel.setIcon(icon);
            mainLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            mainLabel.setHorizontalAlignment(SwingConstants.CENTER);
            mainLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.setBackground(java.awt.Color.white);
            jContentPane.add(mainLabel, BorderLayout.CENTER);
        }
        return jContentPane;
    }

    void audioConnect() {
        ImageIcon icon = ImageRegistry.getImageIcon("call.png");
        String path = Main.getInstance().getUserPhotoPath(userId);
        if (new java.io.File(path).exists()) {
            icon = ImageRegistry.getImageIconFromPath(path, 128, 128, true);
        }
        mainLabel.setIcon(icon);
        setTitle(userName + " さんと通話中");
        setFrameIcon(ImageRegistry.getImageIcon("telephone.png"));
        if ( DesktopPlayerMgr.videoEnabled) {
            // HTML text so that a second line, saying video is awaited, can appear under the
            // in-call text.
            mainLabel.setText("<html><center>通話中<br>映像を待機中．．．</center>");
        }else{
            mainLabel.setText( "通話中" );
        }
    }

    void videoStart() {
        jContentPane.remove(mainLabel);
    }

    /**
     * Synchronized so that two concurrent closes do not release the same player twice. Each field
     * is nulled after release, so a repeated call skips that player.
     */
    synchronized void close() {
        this.setVisible(false);
        DesktopPlayerMgr.mgr.remove(this);

        if (vPlayer != null) {
            vPlayer.close();
            vPlayer.deallocate();
            vPlayer = null;
            logger.config("player.close()");
        }
        if (aPlayer != null) {
            aPlayer.close();
            aPlayer.deallocate();
            aPlayer = null;
            logger.config("player.close()");
        }
    }

}
