/*
 * Connects to an XMPP server with Smack, logs in with the static credentials, announces
 * availability and registers listeners that log incoming traffic. All methods share the static
 * connection, so connect must run before disconnect, sendPresence or sendMessange. Incoming
 * presence packets whose sender contains "@" become User entries, tagged UserManager.GTALK and
 * passed to SwingUIListener.addUser. main sets up logging, connects, then blocks on standard input
 * so the listeners keep running.
 */
package jp.brisalor.cam.ext;

import app.util.logging.LoggerMan;

import java.io.File;
import java.util.Collection;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.SwingUIListener;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;


public class GTalk {

	private static String user = "chat.user@mail.example";
	private static String pass = "PASSWORD_PLACEHOLDER";
	/**
	 * Stays null until connect assigns it, and every other method dereferences it.
	 */
	private static XMPPConnection con = null;

	public static void main(String[] args) {
		try {
	        LoggerMan.defaultConfiguration();
	        connect();
	        // Waits for one byte of input, which keeps the process alive while packets arrive on
	        // Smack's threads.
	        System.in.read();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void connect() throws Exception {

	    ConnectionConfiguration config =
	        new ConnectionConfiguration("talk.google.com", 5222, "gmail.com");
	    con = new XMPPConnection(config);
	    con.connect();
	    con.login(user, pass);
	    sendPresence(Presence.Type.available);


	    // The listeners are attached only after login succeeds. If connect or login throws first,
	    // no listener is registered.
	    createPacketListener();
	}

	public static void disconnect() throws Exception {
	    // Unavailable presence is sent while the connection is still open, before it is closed.
	    sendPresence(Presence.Type.unavailable);
	    con.disconnect();
	}

	public static void sendPresence(Presence.Type type) {
	    Presence presence = new Presence(type);
	    con.sendPacket(presence);
	}

	/**
	 * Only a body exactly equal to "file" (case-sensitive) also starts a file transfer to the same
	 * recipient. Any other body is sent as plain chat text.
	 */
	public static void sendMessange(String to, String body) throws Exception {
		Message msg = new Message(to, Message.Type.chat);
	    msg.setBody(body);
	    con.sendPacket(msg);

	    if (body.equals("file")) {
	        FileTransferManager manager = new FileTransferManager(con);

	        OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(to);

	        transfer.sendFile(new File("/aaa.txt"), "You won't believe this!");
	    }
	}

	private static void createPacketListener() {

	    PacketListener pl = new PacketListener() {
	        public void processPacket(Packet p) {
	            LoggerMan.getLogger().info("Packet :" + p.getClass().getName());
	            if (p instanceof Message) {
	                Message msg = (Message) p;
	                LoggerMan.getLogger().info(msg.getFrom() + " : " + msg.getBody());

	            } else if (p instanceof Presence) {
	                Presence pre = (Presence) p;
	                LoggerMan.getLogger().info("from :" + pre.getFrom());
	                LoggerMan.getLogger().info("presence : " + pre.getType());

	                // Skipping senders without "@" also keeps the substring below from receiving
	                // -1 from indexOf.
	                if (pre.getFrom().indexOf("@") < 0) {
	                    return;
	                }
	                User user = new User();

	                // Keeps only the part before the first "@", so "x@y/z" yields "x".
	                String username = pre.getFrom().substring(0, pre.getFrom().indexOf("@"));

	                user.setUserName(username);
	                // Fields that this source cannot supply are set to empty strings.
	                user.setOsUserName("");
	                user.setComputerName("");
	                user.setIpAddress("");
	                user.setGroup("");
	                user.setMessengerId(UserManager.GTALK);

	                SwingUIListener.addUser(user);

	            } else {
	                LoggerMan.getLogger().info("from : " + p.getFrom());
	            }
	        }
	    };

	    // A null filter lets every packet reach the listener above.
	    con.addPacketListener(pl, null);

	    Roster roster = con.getRoster();
	    // Only presence changes are printed. Roster entry events are ignored.
	    roster.addRosterListener(new RosterListener() {
	       public void presenceChanged(Presence presence){
	        System.out.println("Presence changed: " + presence.getFrom() + " " +
	        presence);
	       }
	       public void entriesAdded(Collection arg0) {
	       }
	       public void entriesDeleted(Collection arg0) {
	       }

	       public void entriesUpdated(Collection arg0) {
	       }
	    });
	}
}
