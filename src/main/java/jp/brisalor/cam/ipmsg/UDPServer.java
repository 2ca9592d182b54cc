package jp.brisalor.cam.ipmsg;

import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.NetInterfaceUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;
import app.util.logging.LoggerMan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.brisalor.cam.ShutdownHook;
import jp.brisalor.cam.SleepWatchThread;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommandExecutor;
import jp.brisalor.cam.server.dialog.AdminUserDialog;
import jp.brisalor.cam.ui.swing.SwingUIListener;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.dialog.TracePacketDialog;
import jp.brisalor.cam.ui.swing.dialog.UserPhotoAction;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

public class UDPServer extends Server {
    public static boolean DEBUG = false;

    static Hashtable<String, IPMCipher> publicKeys =
            new Hashtable<String, IPMCipher>();
    private static Hashtable waitPackets = new Hashtable();
    private static boolean isAlive;

    public static String LOCAL_BROADCAST_ADDRESS = "255.255.255.255";
    
    public static final HashSet fromServerUserMarks = new HashSet();
    /** 異なるネットワークから返信が無いまま登録した外部ユーザのマーク */
    public static final HashSet outsideUserMarks = new HashSet();

    private static final Logger logger = Logger.getLogger(UDPServer.class.getName());

    ///////////////////////////////////////////////////////////////////
    // private fields
    ///////////////////////////////////////////////////////////////////
    private static final int MAX_DUPLIST = 200;
    private static final int MAX_MESSAGE_LENGTH = 65516;
    private static DatagramSocket socket = null;
    private static final ApplicationConfig config = ApplicationConfig.getInstance();
    private LinkedList duplicationList = new LinkedList();
    private static boolean confirmSocketBlock;

    ///////////////////////////////////////////////////////////////////
    // UDP
    ///////////////////////////////////////////////////////////////////
    @Override
    public void open() throws SocketException {
        open(IPMessenger.port);
    }

    public void open(int port) throws SocketException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(IPMessenger.bindAddress, port));
        isAlive = true;
        LoggerMan.getLogger().info("UDP: Open " + IPMessenger.bindAddress);
    }

    public static boolean getAlive() {
        return isAlive;
    }

    static void addSendWaitList(Packet packet, SendMessage send) {
        addSendWaitList(Long.toString(packet.id), send);
    }

    static void addSendWaitList(String key, SendMessage send) {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("SendMessage\uff08" + key + "\uff09\u30a4\u30f3\u30b9\u30bf\u30f3\u30b9\u3092\u9001\u4fe1\u5f85\u3061\u30ea\u30b9\u30c8\u306b\u8ffd\u52a0\u3057\u307e\u3059\u3002");
        }
        waitPackets.put(key, send);
    }

    static void removeSendWaitList(Packet packet) {
        removeSendThread(Long.toString(packet.id));
    }

    static void removeSendThread(String key) {
        waitPackets.remove(key);
    }

    public synchronized static void send(byte[] data, InetSocketAddress addr) {
        try {
            DatagramPacket packet = new DatagramPacket(data, data.length, addr);
            if(logger.isLoggable(Level.CONFIG)) {
                String str = new String(packet.getData());
                str = str.replace('\u0000', ' ');
                if(DEBUG)
                    logger.config("\u3010\u9001\u4fe1\u3011: " + addr + " '" + str + "'");
            }
            socket.send(packet);
            if (RuntimeUtil.isPacketTrace) {
                TracePacketDialog.sendLog(packet, addr.getAddress().getHostAddress());
            }
        } catch (IllegalArgumentException e) {
            logger.warning("UDPServer.send() " + e.toString() + " " + addr);
        }catch (NoRouteToHostException e) {
            logger.warning("UDPServer.send() " + e.toString());
        }catch (SocketException e) {
            if(!ShutdownHook.startShutdown){
                ErrorHandler.dispose(e);
                if ("Socket is closed".equals(e.getMessage())) {
                    IPMessenger.udp.reConnect();
                } else if (!confirmSocketBlock) {
                    confirmSocketBlock = true;
                    handleSocketBlock(e);
                }
            }
        } catch (Exception e) {
            logger.warning("error addr =" + addr.toString());
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Receive loop.
     */
    @Override
    public void run() {
        try {
            while (isAlive) {
                try {
                    byte[] buffer = new byte[MAX_MESSAGE_LENGTH];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] buffer2 = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, buffer2, 0, buffer2.length);
                    Packet pack = new Packet(buffer2,
                            new InetSocketAddress(packet.getAddress(), packet.getPort()));
                    if (RuntimeUtil.isPacketTrace) {
                        TracePacketDialog.recvLog(packet, packet.getAddress().getHostAddress());
                    }
                    if(DEBUG) {
                        String str = new String(buffer2);
                        str = str.replace('\u0000', ' ');
                        logger.config("\u3010\u53d7\u4fe1\u3011: '" + str + "'");
                        logger.config("\u3000\u2514 " + IPMSGConst.getCommandName(pack.getPacketClass()) + "-" + pack.getPacketClass()
                                + " [userId=" + pack.getUserId() + "] from=" + pack.getAddress());
                    }
                    receivePacket(pack);
                } catch (ExCmdNonCAMUserException excepton) {
                    // ignore
                } catch (SocketTimeoutException stoe) {
                    // ignore
                } catch (IllegalPacketException e) {
                	logger.warning("IllegalPacketException");
                } catch (SocketException soe) {
                    if (isAlive) {
                        ErrorHandler.dispose(soe);
                        reConnect();
                    } else {
                        return;
                    }
                } catch (Throwable e) {
                    MsgDialog.showCriticalMsg(e);
                }
            }
        } finally {
            isAlive = false;
            socket.close();
        }
    }

    private void reConnect() {
        try {
        	closeOnly();
            open();
        } catch (Exception e) {
            if (SleepWatchThread.detectResume) {
                AppLogger.warn(e.toString());
            } else {
                ErrorHandler.dispose(e);
            }
        }
    }
    
    /**
     * Dispatches the packet by its command.
     * 
     * @param pack
     *            Packet
     * @throws Exception
     */
    public void receivePacket(Packet pack) throws Exception {
        final String key = pack.getUserId();
        final int command = (int) pack.getPacketClass();
        // A packet addressed to another user id is discarded.
        String chkUserId = pack.getParam("CHK_USREID");
    	if (StringUtil.isExist(chkUserId)) {
        	if (!RuntimeUtil.getUserId().equals(chkUserId)) {
        		logger.info("\u3000\u3000\u5b9b\u5148\u9055\u3044\u306e\u305f\u3081\u7834\u68c4 "+ Long.toString(pack.getId()) + " chkUserId=" +chkUserId+" "+ RuntimeUtil.getUserId());
        		throw new IllegalPacketException();
        	}
        }
        if (isDuplicationPacket(pack)) {
            if (DEBUG)
                logger.config("\u3000\u3000\u2191\u30d1\u30b1\u30c3\u30c8\u91cd\u8907 " + Long.toString(pack.getId())+pack.getUserId());
            if (command == 153L) {
                // 重複を無視する指定（通話依頼）は最初の実行が応答する
                if (!"1".equals(pack.getParam("IGNORE_DUPLICATION")))
                CAMCommandExecutor.sendReturn(pack, "1");
                return;
            } else if (command == 32L) {
                if ((pack.command & 0x100L) != 0) {
                    Packet checkPacket = new Packet();
                    checkPacket.command = 33L;
                    checkPacket.data = Long.toString(pack.id);
                    checkPacket.setPacketNumber();
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.config("\u3000\u2514\u30d1\u30b1\u30c3\u30c8\u5230\u9054\u901a\u77e5 " + pack.id);
                    }
                    send(checkPacket.getBytes(), pack.address);
                }
                return;
            } else if (command == 114L) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("\u3000\u3000\u2191\u2191GETPUBKEY \u306f\u30d1\u30b1\u30c3\u30c8\u304c\u91cd\u8907\u3057\u3066\u3044\u308b\u5834\u5408\u3067\u3082\u3082\u3046\u4e00\u5ea6\u9001\u308b"
                            + Long.toString(pack.getId()) + pack.getUserId());
                }
            } else if (command == 48L) {
                return;
            }
        }

        switch (command) {
            case 2: {
                publicKeys.remove(pack.getUserId());
                final String v = pack.getParam("EXIT_COMPLETE");
                final boolean ret = "1".equals(v);
                SwingUIListener.deleteUser(key, ret);
                break;
            }
            case 18: {
                break;
            }
            case 1:{
                try {
                    final User u = pack.toUser();
                    final String userId = pack.getUserId();
                    if (userId.equals(RuntimeUtil.getUserId())) {
                        setMyIPAddress(pack, u);
                    }
                    SwingUIListener.addUser(u);
                    UserPhotoAction.getUserPhotoIfPriorityMiddle(u);
                } catch (final Exception e) {
                    ErrorHandler.dispose(e);
                }
                sendReply(pack);
                break;
            }
            case 65:
            	break;
            case 3: {
                final User u = pack.toUser();
                SwingUIListener.addUser(u);
                UserPhotoAction.getUserPhotoIfPriorityMiddle(u);
                break;
            }
            case 4: {
                final User userEntry = pack.toUser();
                SwingUIListener.addUser(userEntry);
                break;
            }
            case 19: {
                receiveANSLIST(pack);
                break;
            }
            case 80: {
                receiveGetABSENCEINFO(pack);
                break;
            }
            case 81: {
                logger.config(" Const.SENDABSENCEINFO \u4e0d\u5728\u901a\u77e5\u6587\u306e\u53d7\u4fe1");
                break;
            }
            case 97: {
                receiveRELEASEFILES(pack);
                break;
            }
            case 32: {
                receiveSendMSG(key, pack);
                break;
            }
            case 33:
            case 50: {
                SendMessage send = (SendMessage) waitPackets.get(pack.data);
                if (send != null) {
                    send.notification();
                }
                break;
            }
            case 48: {
                receiveReadMSG(key, pack);
                break;
            }
            case 64: {
                receiveGETINFO(pack);
                break;
            }
            case 114: {
                receiveGetPUBKEY(pack);
                break;
            }
            case 115: {
                receiveANSPUBKEY(pack);
                break;
            }
            case 153: {
                CAMCommandExecutor.execute(pack);
                break;
            }
            default: {
                logger.config("\u672a\u30b5\u30dd\u30fc\u30c8\u30b3\u30de\u30f3\u30c9" + pack.getPacketClass());
            }
        }
    }

	/**
     * close
     */
    @Override
    public void close() {
        isAlive = false;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
                ErrorHandler.dispose(e);
            }
        }
    }

    public void closeOnly() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
                ErrorHandler.dispose(e);
            }
        }
    }

    /**
     * Handles a HOSTLIST received from the exchange server and registers the listed users.
     *
     * @param pack
     *            Packet
     * @throws IOException
     */
    private void receiveANSLIST(Packet pack) throws IOException {
        if (RuntimeUtil.isRunningServerMode()) return;
        try {
            logger.info("EXCHANGE SERVER\u304b\u3089HOSTLIST\u3092\u53d7\u4fe1 "+pack.getAddress().getAddress().getHostAddress());
            String[] elements = CAMUtil.split(pack.data, "\u0007");
            if(logger.isLoggable(Level.CONFIG)){
                logger.config("pack.data="+pack.data);
                logger.config("elements="+StringUtil.convString(elements));
            }
            if (elements.length < 9 || (elements.length - 2) % 7 != 1) {
                System.err.println("\u8981\u7d20\u6570\u304c\u8db3\u308a\u306a\u3044" + elements.length);
                return;
            }

            int count, next;
            try {
                next = Integer.parseInt(elements[0].trim());
                logger.config("next=" + next);
                count = Integer.parseInt(elements[1].trim());
                logger.config("count=" + count);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            if (count != (elements.length - 2) / 7) {
                System.err.println("count: " + count);
                return;
            }

            User cu = UserManager.currentUser();
            if (cu == null) return;
            String currentUserIP = cu.getIpAddress();
            for (int i = 0; i < count; i++) {
                Packet member = new Packet();
                member.loginName = elements[2 + i * 7];
                member.hostName = elements[2 + i * 7 + 1];
                String ipaddress = elements[2 + i * 7 + 3];
                if(logger.isLoggable(Level.CONFIG)) {
                	logger.config("Packet - loginName="+member.loginName);
                	logger.config("Packet - hostName="+member.hostName);
                    logger.config("Packet - ipaddress="+ipaddress);
                    logger.config("currentUserIP ="+currentUserIP);
                }
                if (currentUserIP.equals(ipaddress)) {
                    logger.config(ipaddress + "\u81ea\u5206\u306f\u9664\u5916\u3057\u307e\u3059\u3002");
                    continue;
                }
                String userid = (member.loginName + "@" + member.hostName).toUpperCase();
                User preUser = UserManager.get(userid);
                if (preUser != null && preUser.isUserChatAndMessenger()) {
                    preUser.setOffline(false);
                    preUser.setIpAddress(ipaddress);
                    SwingUIListener.addUser(preUser, 300);
                } else {
                    int membersPort;
                    try {
                        member.command = Long.parseLong(elements[2 + i * 7 + 2]);
                        membersPort = Integer.parseInt(elements[2 + i * 7 + 4]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    membersPort = CAMUtil.exchangeEndian(membersPort);
                    member.address = new InetSocketAddress(ipaddress, membersPort);
                    if (!pack.address.getAddress().getHostAddress().equals(ipaddress) || pack.address.getPort() != membersPort) {
                        member.data = elements[2 + i * 7 + 5];
                        if (!elements[2 + i * 7 + 6].equals("\010"))
                            member.extension = elements[2 + i * 7 + 6];
                        if (preUser != null && IPMessenger.containsNonSupportCipher(preUser.getUserId())) {
                            IPMessenger.sendNonSupportCipher(preUser.getUserId());
                        }
                        SwingUIListener.addUser(member.toUser());
                    }
                }
            }
            if (next > 0) {
                Packet nextPack = new Packet();
                nextPack.command = 18L;
                nextPack.data = Integer.toString(next);
                nextPack.setPacketNumber();
                send(nextPack.getBytes(), pack.address);
            }
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Receives and keeps a public key.
     *
     * @param pack
     *            Packet
     * @throws Exception
     */
    private void receiveANSPUBKEY(Packet pack) throws Exception {
        logger.config(" Const.ANSPUBKEY \u516c\u958b\u9375\u306e\u53d7\u4fe1");
        IPMCipher cipher = new IPMCipher(pack.data);
        publicKeys.put(pack.getUserId(), cipher);
        String id = pack.getUserId();
        SendMessage sender = (SendMessage) waitPackets.get(id);
        if (sender != null) {
            logger.config("id=" + id + "\u306e\u516c\u958b\u9375\u3092\u53d7\u4fe1\u3067\u304d\u307e\u3057\u305f\u3002"
                    + "\u5f85\u6a5f\u4e2d\u306e\u30b9\u30ec\u30c3\u30c9\u3092\u8d77\u3053\u3057\u307e\u3059\u3002");
            sender.setPublicKey(cipher);
        } else {
            logger.config("id=" + id
                    + "\u306b\u5bfe\u3059\u308bSendMessage\u30a4\u30f3\u30b9\u30bf\u30f3\u30b9\u304c\u3042\u308a\u307e\u305b\u3093\u3002");
        }
    }

    /**
     * Answers an absence info request with the absence message.
     * @param pack Packet
     * @throws IOException
     */
    private void receiveGetABSENCEINFO(Packet pack) throws IOException {
        Packet info = new Packet();
        info.command = 81L;
        info.setPacketNumber();
        if (RuntimeUtil.isAbsence()) {
            info.data = RuntimeUtil.getAbsenceMsg();
        } else {
            info.data = "I'm here.";
        }
        send(info.getBytes(), pack.address);
    }

    /**
     * Answers an info request with the product name.
     * @param pack Packet
     * @throws IOException
     */
    private void receiveGETINFO(Packet pack) throws IOException {
        Packet info = new Packet();
        info.command = 65L;
        info.data = "Chat&Messenger";
        info.setPacketNumber();
        send(info.getBytes(), pack.address);
    }

    /**
     * Answers a public key request with the own public key.
     * @param pack Packet
     */
    private void receiveGetPUBKEY(Packet pack) {
        logger.config("\u3000\u2514Const.GETPUBKEY \u516c\u958b\u9375\u306e\u9001\u4fe1\u8981\u6c42");
        Packet info = new Packet();
        info.command = 115L;
        info.setPacketNumber();
        try {
            StringBuffer sb = new StringBuffer();
            long cap = IPMCipher.getCipherCapability();
            if (IPMessenger.containsNonSupportCipher(pack.getUserId())) {
                cap = 0;
            }
            sb.append(Long.toString(cap, 16).toUpperCase());
            sb.append(':');
            sb.append(IPMCipher.makeRSAPublicKeyString((RSAPublicKey) IPMessenger.publicKey));
            info.data = sb.toString();
            Thread.sleep(100);
            send(info.getBytes(), pack.address);
        } catch (Exception e) {
            ErrorHandler.dispose(e);
        }
    }

    /**
     * Receives a read notice.
	 * @param key String
     */
    private void receiveReadMSG(final String key, final Packet pack) {
    	final Message msg = pack.toMessage();
    	final User user = UserManager.get(pack.getUserId());
    	if (user != null)
    		msg.userName = user.getUserName();
    	else
    		msg.userName = pack.getHostName();
    	final String fromUserid = msg.getGeneralPurposes().getProperty("FORWARD_FROM_USERID");
    	if(StringUtil.isExist(fromUserid)){
    		String toUserid = msg.getGeneralPurposes().getProperty("FORWARD_TO_USERID");
    		User forwardFromUser = UserManager.get(fromUserid);
    		if(RuntimeUtil.isRunningServerMode()){
    			if (forwardFromUser == null) return;
    			Packet readPacket = new Packet();
    			readPacket.setCommand(48L);
    			readPacket.setData(msg.getMessage());
    			readPacket.setPacketNumber();
    			readPacket.addParam("FORWARD_FROM_USERID", fromUserid);
    			readPacket.addParam("FORWARD_TO_USERID", toUserid);

    			final InetSocketAddress address = new InetSocketAddress(forwardFromUser.getIpAddress(), IPMessenger.port);
    			send(readPacket.getBytes(), address);
    			RuntimeUtils.sleepSec(1);
    			send(readPacket.getBytes(), address);

    			return;
    		}
    		User toUser = UserManager.get(toUserid);
    		if (toUser != null)
    			msg.setUserName(toUser.getUserName());
    		else
    			msg.setUserName(toUserid);
    	}
    	SwingUIListener.openMessage(msg);
    }


    /**
     * Releases the file permission for the packet id in the data.
     *
     * @param pack
     *            Packet
     */
    private void receiveRELEASEFILES(Packet pack) {
        logger.config(" Const.RELEASEFILES");
        long id = 0;
        try {
            id = Long.parseLong(pack.data);
        } catch (final NumberFormatException e) {
            return;
        }
        TCPServer.removePermission(id);
    }

    /**
     * Handles a normal message and sends the receipt and read notices.
     *
     * @param key
     *            String
     * @param pack
     *            Packet
     * @throws IOException
     */
    private void receiveSendMSG(String key, Packet pack) throws IOException {
        if ((pack.command & 0x100L) != 0) {
            Packet checkPacket = new Packet();
            checkPacket.command = 33L;
            checkPacket.data = Long.toString(pack.id);
            checkPacket.setPacketNumber();
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("\u3000\u2514\u30d1\u30b1\u30c3\u30c8\u5230\u9054\u901a\u77e5 " + pack.id);
            }
            send(checkPacket.getBytes(), pack.address);
        }
        User user = UserManager.get(pack.getUserId());
        if (user == null) {
            try {
                user = pack.toUser();
                user.setUserName(pack.getLoginName());
                SwingUIListener.addUser(user);
                final String ip = user.getIpAddress();
                new Thread(){// an unknown user gets an entry packet
                     @Override
                     public void run(){
                          sendPacket(ip, 1L);
                     }
                }.start();
            } catch (final Exception e) {
                ErrorHandler.dispose(e);
            }
        }
        Message msg = pack.toMessage();
        msg.userName = user != null ? user.getUserName() : pack.getLoginName();

        String forwardFromUserid = msg.getGeneralPurposes().getProperty("FORWARD_FROM_USERID");
        User forwardFromUser = UserManager.get(forwardFromUserid);
        if (forwardFromUser != null) {
            msg.setUserId(forwardFromUserid);
            msg.setUserName(forwardFromUser.getUserName());
        }

        SwingUIListener.receiveMessage(msg);

        if (msg.isReadMessage) {
            Packet readPacket = new Packet();
            readPacket.command = 48L;
            readPacket.data = Long.toString(pack.id);
            logger.config("\u958b\u5c01\u901a\u77e5\u3092\u9001\u4fe1\u3057\u307e\u3059\u3002pack.id="+pack.id);
            readPacket.setPacketNumber();
            send(readPacket.getBytes(), pack.address);
            RuntimeUtils.sleepSec(1);
            send(readPacket.getBytes(), pack.address);
        }
        if (RuntimeUtil.isAbsence() && user != null && !user.isOneself()) {
            if (!UIItemMgr.isMessenger(msg.getPanelName())) return;
            if (RuntimeUtil.isAbsence() && user.isAbsence()) return;
            Packet absenceMessage = new Packet();
            absenceMessage.setPacketNumber();
            absenceMessage.setUserGroupName();
            absenceMessage.command = 8224L;
            absenceMessage.data = RuntimeUtil.getAbsenceMsg();
            send(absenceMessage.getBytes(), pack.address);
            return;
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Presence broadcast
    ///////////////////////////////////////////////////////////////////
    /**
     * Returns the broadcast destinations, with the local broadcast address first.
     *
     * @return InetSocketAddress[]
     */
    public InetSocketAddress[] getBroadcastAddresses() {
        ArrayList<String> sendList = new ArrayList<String>();

        for (final Iterator it = config.getBroadcastAddressSet().iterator(); it.hasNext(); ) {
            String ipaddr = (String) it.next();
            String[] array = ipaddr.split("\\.");
            if (array.length >= 4 && array[3].indexOf("-") != -1) {
                try {
                    String[] ss = array[3].split("-");
                    int start = Integer.parseInt(ss[0].trim());
                    int end = Integer.parseInt(ss[1].trim());
                    if (end > 254) end = 254;
                    for (int i = start; i <= end; i++) {
                        String ip = array[0] + "." + array[1] + "." + array[2] + "." + i;
                        sendList.add(ip);
                    }
                } catch (Exception e) {
                    ErrorHandler.dispose(e);
                    it.remove();
                }

            } else if (ipaddr.endsWith(".*")) {
                ipaddr = StringUtil.replace(ipaddr, "*", "");
                for (int i = 1; i <= 254; i++) {
                    String ip = ipaddr + i;
                    sendList.add(ip);
                }
            } else {
                sendList.add(ipaddr);
            }
        }
        // add the dial-up users
        List dialup = UserManager.getDialUpUsers();
        if (!dialup.isEmpty()) {
            for (final Iterator itr = dialup.iterator(); itr.hasNext(); ) {
                final User user = (User) itr.next();
                sendList.add(user.getIpAddress());
            }
        }
        // remove duplicates
        ArrayList newList = new ArrayList();
        for (final Iterator itr = sendList.iterator(); itr.hasNext(); ) {
            String ip = (String) itr.next();
            if (!newList.contains(ip))
                newList.add(ip);
        }
        // the broadcast address goes first
        newList.remove(LOCAL_BROADCAST_ADDRESS);
        newList.add(0, LOCAL_BROADCAST_ADDRESS);
        // convert to an array
        String[] strings = (String[]) (String[]) newList.toArray(new String[0]);

        InetSocketAddress[] result = new InetSocketAddress[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = new InetSocketAddress(strings[i], IPMessenger.port);
        }
        return result;
    }

    private static InetSocketAddress[] getExceptLocalUsersAddresses(long command) {
        logger.config("\u30ed\u30fc\u30ab\u30eb\u4ee5\u5916\u306e\uff23\uff06\uff2d\u30e6\u30fc\u30b6\u3078\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u53c2\u52a0\u3092\u901a\u77e5\u3057\u307e\u3059\u3002");
        final HashSet sendSet = new HashSet();
        List exceptLocalUsers = UserManager.getExceptLocalUsers();
        if (!exceptLocalUsers.isEmpty()) {
        	for (Iterator itr = exceptLocalUsers.iterator(); itr.hasNext(); ) {
        		User user = (User) itr.next();
                // offline users are skipped for commands 2 and 4
                if (command == 2L || command == 4L) {
                    if (user.isOffline())
                        continue;
                }
                sendSet.add(user.getIpAddress());
            }
        }

        String[] strings = (String[]) (String[]) sendSet.toArray(new String[0]);
        InetSocketAddress[] result = new InetSocketAddress[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = new InetSocketAddress(strings[i], IPMessenger.port);
        }
        return result;
    }

    public static InetSocketAddress[] convAddress(List users) {
        InetSocketAddress[] result = new InetSocketAddress[users.size()];
        User[] ss = (User[]) (User[]) users.toArray(new User[0]);
        for (int i = 0; i < users.size(); i++) {
            result[i] = new InetSocketAddress(ss[i].getIpAddress(), IPMessenger.port);
        }
        return result;
    }

    /**
     * Duplicate packet check
     *
     * @return boolean
     */
    private boolean isDuplicationPacket(Packet pack) {
        final String id = Long.toString(pack.id)+pack.getUserId();
        synchronized (duplicationList) {
            if (duplicationList.contains(id)) return true;
            duplicationList.addLast(id);
            if (duplicationList.size() > MAX_DUPLIST) {
                duplicationList.removeFirst();
            }
            return false;
        }
    }

    /**
     * Broadcasts an IP_MSG packet.
     *
     * @param command
     * @param sendBrExcept
     */
    void sendBroadcastPacket(long command, boolean sendBrExcept) {
        InetSocketAddress[] addrs = getBroadcastAddresses();
        Packet pack = new Packet();
        pack.setUserGroupName();
        pack.setOrganizationCommand(command);
        pack.setPacketNumber();
        final byte[] rawData = pack.getBytes();
        for (int i = 0; i < addrs.length; i++) {
            waitIfContinuous(i);
            send(rawData, addrs[i]);
        }
        RuntimeUtils.sleepSec(1);
        for (int i = 0; i < addrs.length; i++) {
            waitIfContinuous(i);
            send(rawData, addrs[i]);
        }
        if (RuntimeUtil.isRunningServerMode()) {
            addrs = getExceptLocalUsersAddresses(command);
            for (int i = 0; i < addrs.length; i++) {
                waitIfContinuous(i);
                send(rawData, addrs[i]);
            }
            return;
        }
        if(!StringUtil.isExist(config.getServerAddress())) return;
        sendServer(pack, command);

        if (sendBrExcept) {
            addrs = getExceptLocalUsersAddresses(command);
            for (int i = 0; i < addrs.length; i++) {
                waitIfContinuous(i);
                send(rawData, addrs[i]);
            }
        }
    }

    public void sendServer(final Packet pack, long command) {
        pack.setPacketNumber();
        final byte[] b = pack.getBytes();
        final InetSocketAddress address = new InetSocketAddress(
                config.getServerAddress(), IPMessenger.port);
        for (int i = 0; i < 2; i++) {
            UDPServer.logger.fine("1.CAMServer\u3078\u9001\u4fe1\u3057\u307e\u3059\u3002");
            send(b, address);
            RuntimeUtils.sleep(500);
        }
        if (command == 1L) {
            new Thread() {
                @Override
                public void run() {
                    RuntimeUtils.sleepSec(5);
                    if (UserManager.isServerAvailable())
                        return;
                    logger.fine("2.CAMServer\u3078\u9001\u4fe1\u3057\u307e\u3059\u3002");
                    pack.setPacketNumber();
                    UDPServer.send(pack.getBytes(), address);
                    RuntimeUtils.sleepSec(5);
                    if (UserManager.isServerAvailable())
                        return;
                    logger.fine("3.CAMServer\u3078\u9001\u4fe1\u3057\u307e\u3059\u3002");
                    pack.setPacketNumber();
                    UDPServer.send(pack.getBytes(), address);
                }
            }.start();
        }
    }

    ///////////////////////////////////////////////////////////////////
    // IPMSG packet sending
    ///////////////////////////////////////////////////////////////////
    /**
     * Sends an IPMSG entry packet.
     *
     * @param addrs
     *            IP address
     * @param command
     *            command object
     */
    public static void sendPacket(String addrs, long command) {
        final InetSocketAddress[] address = new InetSocketAddress[] { new InetSocketAddress(addrs, IPMessenger.port) };
        sendPacket(address, 1L, null);
    }

    /**
     * Sends an IPMSG packet.
     *
     * @param addrs
     *            IP address
     * @param command
     *            command object
     */
    public static void sendPacket(InetSocketAddress[] addrs, long command) {
        sendPacket(addrs, command, null);
    }

    /**
     * Sends an IPMSG packet.
     *
     * @param addrs
     *            IP address
     * @param command
     *            command object
     * @param args
     *            parameter list
     */
    public static void sendPacket(InetSocketAddress[] addrs, long command, HashMap args) {
        Packet pack = new Packet();
        pack.setUserGroupName();
        pack.setOrganizationCommand(command);
        pack.setPacketNumber();
        if (args != null) {
            Iterator itr = args.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String value = (String) args.get(key);
                pack.addParam(key, value);
            }
        }
        final byte[] rawData = pack.getBytes();
        for (int i = 0; i < addrs.length; i++) {
            send(rawData, addrs[i]);
            waitIfContinuous(i);
        }
    }

    public static void sendDeleteCompleteExceptLocalUsers() {
        final InetSocketAddress[] addrs = UDPServer.getExceptLocalUsersAddresses(2L);
        sendDeleteComplete(addrs);
    }

    public static void sendDeleteComplete(String addrs) {
        final InetSocketAddress[] address = new InetSocketAddress[] { new InetSocketAddress(addrs, IPMessenger.port) };
        sendDeleteComplete(address);
    }

    public static void sendDeleteComplete(InetSocketAddress[] addrs) {
        Packet pack = new Packet();
        pack.setUserGroupName();
        pack.setOrganizationCommand(2L);
        pack.setPacketNumber();
        pack.addParam("EXIT_COMPLETE", "1");
        final byte[] rawData = pack.getBytes();
        for (int i = 0; i < addrs.length; i++) {
            send(rawData, addrs[i]);
            waitIfContinuous(i);
        }
    }

    /**
     * Sends the answer packet to an entry packet.
     *
     * @param pack
     *            Packet
     * @throws IOException
     */
    private void sendReply(Packet pack) throws IOException {
        Packet data = new Packet();
        data.setOrganizationCommand(3L);
        Vector vec = IPMessenger.nonSupportCipherP.getVector("userid");
        String id = pack.getUserId();
        if (CollectionsUtil.isExist(vec) && vec.contains(id)) {
            long command = data.getCommand() - 4194304L;
            data.setCommand(command);
        }
        data.setUserGroupName();
        data.setPacketNumber();
        if (RuntimeUtil.isRunningServerMode() && AdminUserDialog.adminUserList.contains(pack.getUserId())) {
            data.addParam("ADMINUSER", "1");
        }
        final byte[] rawData = data.getBytes();
        send(rawData, pack.address);
    }

    ///////////////////////////////////////////////////////////////////
    // wait
    ///////////////////////////////////////////////////////////////////
    public static void entrySleep() {
        RuntimeUtils.sleepSec(5);
    }

    public static void clearPublicKeys() {
        publicKeys.clear();
    }

    public static void waitIfContinuous() {
        RuntimeUtils.sleep(50);
    }

    public static void waitIfContinuousSlow() {
        RuntimeUtils.sleep(200);
    }

    public static void waitIfContinuous(int i) {
        if (i > 0)
            RuntimeUtils.sleep(50);
    }

    /**
     * Sets the IP address of the own entry, preferring the address that comes
     * earlier in the list of enabled local addresses.
     * @param pack
     *            Packet
     * @param adduser
     *            User
     */
    private void setMyIPAddress(Packet pack, User adduser) {
        try {
            String fromIP = pack.getAddress().getAddress().getHostAddress();
            User currentUser = UserManager.currentUser();
            if (currentUser == null){
                adduser.setIpAddress(fromIP);
                return;
            }
        	
        	// a notice from the bind address uses that address
        	String bindAdder = ApplicationConfig.getInstance().getBindAddress();
        	if(StringUtil.isExist(bindAdder) && bindAdder.equals(fromIP)){
                adduser.setIpAddress(fromIP);
                return;
        	}        
            // current own IP address
            String myIP = currentUser.getIpAddress();
            // enabled IP addresses of this system
            ArrayList<String> allIPAddresses = new ArrayList<String>(NetInterfaceUtil.getEnableIPAddresses().keySet());
            int indexNow = allIPAddresses.indexOf(fromIP);
            int indexMy = allIPAddresses.indexOf(myIP);

            if(indexMy == -1){
                adduser.setIpAddress(fromIP);
                return;
            }
            // the sending address is used if it comes no later than the current one
            if (indexNow >= 0 && indexNow <= indexMy) {
                adduser.setIpAddress(fromIP);
            } else {
                // otherwise the current address is kept
                adduser.setIpAddress(myIP);
            }
        } catch (Exception e) {
        	logger.warning(e.toString());
        }
    }

}
