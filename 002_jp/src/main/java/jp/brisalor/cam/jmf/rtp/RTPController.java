package jp.brisalor.cam.jmf.rtp;

import app.util.LinkedMap;

import java.net.InetAddress;
import java.util.logging.Level;

import jp.brisalor.cam.ipmsg.UDPSecureSend;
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
     * callIDs is keyed by user id and addrs by address, and both point to the same RTPUser.
     * Removing a user must update both.
     */
    LinkedMap callIDs = new LinkedMap();
    LinkedMap addrs = new LinkedMap();
    LinkedMap callUDPPushs = new LinkedMap();
    boolean close = false;
    MediaAudio audioConnector;
    MediaVideo videoConnector;
    InetAddress localAddr = UserManager.currentUserAddress();
    int videoSize = 320;

    /**
     * The frame is created and shown before the user enters the maps.
     */
    public void addUser( String userid , String userName , String addr) {
        RTPUser user = new RTPUser();
        user.userid = userid;
        user.userName = userName;
        user.addr = addr;
        user.frame = new PlayerFrame( userid , userName );
        user.frame.initialize();
        callIDs.put( userid , user );
        addrs.put( addr , user );
        if ( logger.isLoggable( Level.CONFIG ) ) {
            logger.config( "callIDs.put - " + userid +" " + user );
        }
    }

    public void addCallUDPPushs( String userid , UDPSecureSend secureSend ) {
        callUDPPushs.put( userid , secureSend );
    }
    
    /**
     * Assumes the user was added and createAudio has run. The video target is removed only when
     * video was created.
     */
    public void cancelCall( String userid ) {
        RTPUser user = (RTPUser)callIDs.get(userid);
        if ( logger.isLoggable( Level.CONFIG ) ) {
            logger.config( "userid - " + userid +" " + user );
        }
        user.frame.close();
        callIDs.remove( userid );
        addrs.remove( user.addr );
        audioConnector.removeTarget( userid );
        if ( videoConnector != null ){
            videoConnector.removeTarget( userid );
        }
    }
    
    public MediaConnector createAudio() {
        audioConnector = new MediaAudio( this );
        return audioConnector;
    }
    
    public MediaVideo createVideo() {
        videoConnector = new MediaVideo( this );
        return videoConnector;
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
        java.util.Iterator iter = callIDs.values().iterator();
        while (iter.hasNext() ) {
            RTPUser element = (RTPUser)iter.next();
            PlayerFrame f = element.frame;
            if (f != null ) {
                f.close();
            }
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
            RTPUser user = (RTPUser)callIDs.getFirstValue();
            return InetAddress.getByName( user.addr ).isMulticastAddress();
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
