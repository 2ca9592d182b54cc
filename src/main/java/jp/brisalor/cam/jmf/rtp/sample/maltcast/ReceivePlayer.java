/*
 * Joins an RTP session and shows each incoming stream in one window. initialize makes an
 * RTPManager with this object as both session and receive-stream listener. It binds and targets
 * the same address and port with TTL 1. On failure it disposes the manager and returns false. When
 * a NewReceiveStreamEvent arrives, a realized Player is built from the stream's DataSource. Its
 * visual component is added to the frame, the frame is shown and playback starts, so the window
 * stays hidden until the first stream.
 */
package jp.brisalor.cam.jmf.rtp.sample.maltcast;

import java.awt.Component;
import java.awt.FlowLayout;
import java.net.InetAddress;

import javax.media.Manager;
import javax.media.Player;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.swing.JFrame;

public class ReceivePlayer extends JFrame implements SessionListener, ReceiveStreamListener{

    /** player instance */
    Player player = null;
    String[] sessions = null;

    RTPManager mgrs = null;
    String url;
    String host;
    /**
     * Holds the visual component of the most recently added stream.
     */
    Component canvas;
    Component panel;


    boolean initialize(String session_ip, int port) {
        // A TTL of 1 keeps multicast packets on the local network segment.
        int ttl = 1;

        try
	    {
          SessionAddress localAddr= new SessionAddress();
          System.err.println
              ("    -  Open  RTP  session  for:  "
               +"addr:  "
               +    session_ip
               +" port: "
               +    port
               +    " ttl: "
               +    ttl);
          mgrs = (RTPManager)RTPManager.newInstance();

          // Listeners are registered before initialize so that events raised once the session
          // starts reach this object.
          mgrs.addSessionListener(this);
          mgrs.addReceiveStreamListener(this);

          InetAddress ipAddr = InetAddress.getByName(session_ip);
          localAddr = new SessionAddress(ipAddr, port, ttl);
          
          // Local and destination addresses are identical, e.g. the group address and port 1000
          // that Conf sends to.
          SessionAddress destAddr = new SessionAddress(ipAddr, port, ttl);
          
          mgrs.initialize(localAddr);
          mgrs.addTarget(destAddr);

          
          return true;
        } catch (Exception e) {
          // The manager is disposed and nulled so a failed call leaves no half-open session
          // behind.
          if (mgrs != null) {
              mgrs.dispose();
              mgrs = null;
          }
          return false;
        }
    }
    //////////////////////////////////////
    //
    // Methods
    //
    //////////////////////////////////////
    
    /**
     * SessionListener.
     */
    public synchronized void update(
            SessionEvent evt) {
        // Session events are only logged, and because both update methods are synchronized on this
        // object, event handling never interleaves.
        System.out.println(evt.toString());
    }


    /**
     * ReceiveStreamListener
     */
    public synchronized void update(
            ReceiveStreamEvent evt) {
        
          ReceiveStream stream = evt.getReceiveStream();

          if(evt instanceof NewReceiveStreamEvent)
              {
                System.out.println("newstream");
                Player p = null;
                try
                  {
                    stream=((NewReceiveStreamEvent)evt).getReceiveStream();
                    DataSource ds=stream.getDataSource();
                    // Creation blocks until the player is realized and may throw, which the catch
                    // below handles.
                    p =Manager.createRealizedPlayer(ds);

                    // An audio-only stream has no visual component, so adding null throws and the
                    // player is closed below.
                    canvas=  p.getVisualComponent();
                    // The content pane starts with BorderLayout, where each add would replace the
                    // centre component, so FlowLayout is set once to keep streams side by side.
                    if (!(getContentPane().getLayout() instanceof FlowLayout)) {
                        getContentPane().setLayout(new FlowLayout());
                    }
                    getContentPane().add(canvas);
                    // pack resizes the window to fit every component added so far.
                    this.pack();
                    this.setVisible(true);

                    p.start();

                    }
                catch(Exception e)
                    {
                        // 再生できないストリームは無視する
                        if (p != null) {
                            // p is still null if player creation failed, so only a created player
                            // is closed.
                            p.close();
                        }
                    }
            }
        else if( evt instanceof StreamMappedEvent || evt instanceof ByeEvent)
            {
            }
    }
}
