package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.ExtendedProperties;
import app.util.LinkedMap;

import java.awt.Robot;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import jp.brisalor.cam.ipmsg.UDPSecureSend;
import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;

/**
 * RTP通話の管理用クラス
 * 
 * 
 */
public class RTPController {
    private static final java.util.logging.Logger logger = java.util.logging.Logger
		.getLogger( RTPController.class.getName() );
    
    /**
     * callIDs is keyed by user id and addrs by address, and both point to the same UserFrame.
     * Removing a user must update both.
     */
    LinkedHashMap<String, UserFrame> callIDs = new LinkedHashMap<String, UserFrame>();
    LinkedHashMap<String, UserFrame> addrs = new LinkedHashMap<String, UserFrame>();
    LinkedHashMap<String, UDPSecureSend> callUDPPushs = new LinkedHashMap<String, UDPSecureSend>();
    boolean close = false;
    MediaAudio audioConnector;
    MediaVideo videoConnector;
    MediaDesktop desktopConnector;
    InetAddress localAddr = UserManager.currentUserAddress();
    int videoSize = 320;
    /** 通話種別 (Call.CommandTelephone など) */
    String command;
    /** 通話を依頼したユーザ（発呼者）のID */
    String requestUserID;
    /** リモート操作の受付 */
    private DatagramSocket remoteControlSocket;

    /**
     * userid（ログイン名@PC名）・名前・アドレスから User を作り addUser(User) で加える。
     */
    public void addUser( String userid , String userName , String addr) {
        RTPUser user = new RTPUser();
        user.userid = userid;
        user.userName = userName;
        user.addr = addr;
        User u = new User();
        String[] id = userid.split( "@" , 2 );
        u.setOsUserName( id[0] );
        u.setComputerName( id.length > 1 ? id[1] : "" );
        u.setUserName( userName );
        u.setIpAddress( addr );
        addUser( u );
    }

    /**
     * The frame is created and shown before the user enters the maps. Returns false when the
     * user is already in the call.
     */
    public boolean addUser( User u ) {
        String userid = u.getUserId();
        if ( callIDs.get( userid ) != null ) {
            return false;
        }
        UserFrame frame = new UserFrame( u );
        frame.initialize();
        callIDs.put( userid , frame );
        addrs.put( u.getIpAddress() , frame );
        if ( logger.isLoggable( Level.CONFIG ) ) {
            logger.config( "callIDs.put - " + userid +" " + frame );
        }
        return true;
    }

    /**
     * 選択ユーザを追加し、確認表示用のユーザ名一覧を返す。
     */
    public StringBuffer addCallUserAndCreateUserIDS( List<User> users ) {
        StringBuffer buff = new StringBuffer();
        for ( User user : users ) {
            addUser( user );
            if ( buff.length() > 0 ) {
                buff.append( ", " );
            }
            buff.append( user.getUserName() );
        }
        return buff;
    }

    /**
     * 発呼者と通話相手全員のユーザID（';' 区切り）。受信側は自分以外を通話相手にする。
     */
    public String getAllUserIDsString() {
        List<String> ids = new ArrayList<String>();
        ids.add( requestUserID );
        for ( UserFrame frame : callIDs.values() ) {
            if ( !ids.contains( frame.user.getUserId() ) ) {
                ids.add( frame.user.getUserId() );
            }
        }
        return CollectionsUtil.entryList( ids, ";" );
    }

    public UserFrame getUserFrame( String userid ) {
        return callIDs.get( userid );
    }

    public void addCallUDPPushs( String userid , UDPSecureSend secureSend ) {
        callUDPPushs.put( userid , secureSend );
    }
    
    /**
     * Assumes the user was added. Each target is removed only when that connector was created.
     */
    public void cancelCall( String userid ) {
        UserFrame frame = callIDs.get(userid);
        if ( logger.isLoggable( Level.CONFIG ) ) {
            logger.config( "userid - " + userid +" " + frame );
        }
        frame.close();
        callIDs.remove( userid );
        addrs.remove( frame.user.getIpAddress() );
        if ( audioConnector != null ){
            audioConnector.removeTarget( userid );
        }
        if ( videoConnector != null ){
            videoConnector.removeTarget( userid );
        }
        if ( desktopConnector != null ){
            desktopConnector.removeTarget( userid );
        }
    }
    
    public MediaConnector createAudio() {
        audioConnector = new MediaAudio( this );
        return audioConnector;
    }
    
    public MediaVideo createVideo() {
        videoConnector = new MediaVideo( this );
        videoConnector.setRequestSize( videoSize );
        return videoConnector;
    }

    public MediaAudio getAudio() {
        if ( audioConnector == null ) {
            createAudio();
        }
        return audioConnector;
    }
    
    public MediaVideo getVideo() {
        if ( videoConnector == null ) {
            createVideo();
        }
        return videoConnector;
    }

    public MediaDesktop getDesktop() {
        if ( desktopConnector == null ) {
            desktopConnector = new MediaDesktop( this );
        }
        return desktopConnector;
    }

    /**
     * 画面共有中の相手にリモート操作を許可する。相手から届く操作（RemoteDesktopProtocol）を
     * アクセストークンで確認してこの PC で再現し、トークンを CallChange で相手に通知する。
     */
    public void enableRemoteControl( final User user ) throws Exception {
        final String accessToken = Long.toHexString( new SecureRandom().nextLong() );
        final Robot robot = new Robot();
        final DatagramSocket socket = new DatagramSocket( RemoteDesktopMouseKeyboardListener.PORT );
        remoteControlSocket = socket;
        new Thread( "RemoteControl" ) {
            public void run() {
                byte[] buf = new byte[1024];
                while ( !socket.isClosed() ) {
                    try {
                        DatagramPacket packet = new DatagramPacket( buf, buf.length );
                        socket.receive( packet );
                        if ( !packet.getAddress().getHostAddress().equals( user.getIpAddress() ) ) {
                            continue;
                        }
                        ExtendedProperties p = new ExtendedProperties();
                        for ( String kv : new String( packet.getData(), 0, packet.getLength(), "UTF-8" ).split( ";" ) ) {
                            int i = kv.indexOf( '=' );
                            if ( i > 0 ) {
                                p.setProperty( kv.substring( 0, i ), kv.substring( i + 1 ) );
                            }
                        }
                        if ( accessToken.equals( p.getProperty( RemoteDesktopMouseKeyboardListener.ACCESS_TOKEN ) ) ) {
                            dispatch( robot, RemoteDesktopProtocol.parse( p ) );
                        }
                    } catch ( Exception e ) {
                        if ( !socket.isClosed() ) {
                            ErrorHandler.recovered( e );
                        }
                    }
                }
            }
        }.start();
        Properties params = new Properties();
        params.setProperty( CallChange.ParamParamAccessToken, accessToken );
        CallChange.sendCallChange( CallChange.ChangeTypeAddRemoteDesktop, params );
    }

    /** 受け取った操作をマウス・キーボードで再現 */
    private static void dispatch( Robot robot, ComponentEvent e ) {
        if ( e instanceof MouseWheelEvent ) {
            robot.mouseWheel( ((MouseWheelEvent) e).getWheelRotation() );
        } else if ( e instanceof MouseEvent ) {
            MouseEvent m = (MouseEvent) e;
            if ( m.getID() == MouseEvent.MOUSE_MOVED ) {
                robot.mouseMove( m.getX(), m.getY() );
            } else if ( m.getID() == MouseEvent.MOUSE_PRESSED ) {
                robot.mousePress( m.getModifiersEx() );
            } else if ( m.getID() == MouseEvent.MOUSE_RELEASED ) {
                robot.mouseRelease( m.getModifiersEx() );
            }
        } else if ( e instanceof KeyEvent ) {
            KeyEvent k = (KeyEvent) e;
            if ( k.getID() == KeyEvent.KEY_PRESSED ) {
                robot.keyPress( k.getKeyCode() );
            } else if ( k.getID() == KeyEvent.KEY_RELEASED ) {
                robot.keyRelease( k.getKeyCode() );
            }
        }
    }

    /**
     * Stop failures are swallowed so every frame still gets closed. The maps are left intact;
     * mapClear empties them.
     */
    public void close() {
        if ( audioConnector != null ) {
            try {
                audioConnector.stopPlayer();
            } catch (Exception e) {
            }
        }
        if ( videoConnector != null ) {
            try {
                videoConnector.stopPlayer();
            } catch (Exception e) {
            }
        }
        if ( desktopConnector != null ) {
            try {
                desktopConnector.stopPlayer();
            } catch (Exception e) {
            }
        }
        if ( remoteControlSocket != null ) {
            remoteControlSocket.close();
        }
        for ( UserFrame f : callIDs.values() ) {
            f.removeMouseKeyboardListener();
            f.close();
        }
    }
    

    public boolean isMultiUser(){
        return isMulticast() || isMultiUnicast();
    }
    /**
     * Only the first user's address is checked. An empty map or an unresolvable address gives
     * false.
     */
    public boolean isMulticast() {
        try {
            UserFrame frame = callIDs.values().iterator().next();
            return InetAddress.getByName( frame.user.getIpAddress() ).isMulticastAddress();
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * True for two or more users.
     */
    public boolean isMultiUnicast(){
        return callIDs.size() > 1;
    }

    public void mapClear() {
        callIDs.clear();
        addrs.clear();
        callUDPPushs.clear();
    }
}
