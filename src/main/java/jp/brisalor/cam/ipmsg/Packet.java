package jp.brisalor.cam.ipmsg;

import app.base.AppLevelException;
import app.common.AppLogger;
import app.common.ErrorHandler;
import app.util.CollectionsUtil;
import app.util.EncryptUtil;
import app.util.HTMLUtil;
import app.util.NetInterfaceUtil;
import app.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommandCst;
import jp.brisalor.cam.server.CertfyPassword;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.util.CAMUtil;
import jp.brisalor.cam.util.RuntimeUtil;

public class Packet implements Serializable, CAMCommandCst, MessageConst {

	private static final Logger logger = Logger.getLogger(Packet.class.getName());

	// ---------------------------------------------------------------------------------------------------- variable
	private static ApplicationConfig config = ApplicationConfig.getInstance();

	protected int version = 1;

	protected long id;

	protected String loginName;

	protected String hostName;

	// 下位8bitがPacketClass、上位がオプション
	protected long command;

	protected String data;

	protected String extension = "";

	protected String param = ""; // パラメータ格納フィールド

	protected InetSocketAddress address;

	// ---------------------------------------------------------------------------------------------------- constructor

	public Packet() {
	}

	public Packet(Message msg) {
		this.version = 1;
		this.loginName = msg.loginName;
		this.hostName = msg.hostName;
		this.data = msg.message;

		// メッセンジャーのユーザタブはメッセンジャーとして送る
		String panelName = msg.panelName;
		if (UIItemMgr.isMessengerUserTab(panelName))
			panelName = "メッセンジャー";
		this.addParam("panelName", panelName);

		if (msg.getId() != 0L) {
			this.addParam("thisMsgId", msg.getIdStr());
		}
	}

	public Packet(byte[] buffer, InetSocketAddress address) {
		this.address = address;
		unpack(buffer);
	}

	// ---------------------------------------------------------------------------------------------------- method

	/**
	 * ユーザ名、グループ名、メッセンジャー識別子、バージョンを設定する。
	 */
	public void setUserGroupName() {
		this.data = ApplicationConfig.getInstance().getUserName(); // "ユーザ表示名"
		this.extension = ApplicationConfig.getInstance().getGroupName(); // "グループ名
		this.addParam("messengerId", "Chat&Messenger");
		this.addParam("version", ApplicationConfig.version);
	}

	public void setRecvUserId(String recvUserId) {
		this.addParam("CHK_USREID", recvUserId);
	}

	public void addCAMCmdName(String commandName) {
		this.addParam("CAM_COMMAND", commandName);
	}

	// key=value を ':' 区切りで追加する（値中の ':' はエスケープ）
	public void addParam(String key, String value) {
		if (value.indexOf(':') != -1) {
			value = StringUtil.replace(value, ":", "\\_");
		}
		if (StringUtil.isExist(this.param))
			this.param = this.param.concat(":" + key + "=" + value);
		else
			this.param = this.param.concat(key + "=" + value);
	}

	public String getParam(String key) {
		String value = CAMUtil.getValue(key, this.param);
		value = replaceToColon(value);
		return value;
	}

	/** 値が無い場合は defaultValue を返す */
	public String getParam(String key, String defaultValue) {
		String value = CAMUtil.getValue(key, this.param);
		return StringUtil.isExist(value) ? replaceToColon(value) : defaultValue;
	}

	private String replaceToColon(String value) {
		if (value.indexOf("\\_") != -1) {
			value = StringUtil.replace(value, "\\_", ":");
		}
		return value;
	}

	public void setPacketNumber() {
		this.id = getPacketNumber();
	}

	public void setPacketNumber(long id) {
		this.id = id;
	}

	/**
	 * パケット番号（前回と重複しないように、微妙にずらしてある）
	 */
	public static synchronized long getPacketNumber() {
		long number = System.currentTimeMillis();
		number /= 1000L;
		number += IPMessenger.count++;
		while (config.getCurrentNumber() == number) {
			number += IPMessenger.count++;
		}
		config.setCurrentNumber(number);
		return number;
	}

	public void setOrganizationCommand(long command) {
		this.command = command;
		if (RuntimeUtil.isAbsence()) {
			this.command |= 0x100L;
		}
		this.command |= 0x200000L;
		this.command |= 0x8000000L;
		if (RuntimeUtil.isEncryptopt()) {
			this.command |= 0x400000L; // 暗号化オプション
		}

		if(config.isDialUp()) {
			this.command |= 0x10000L;
		}

		setUTF8Command();

		if (RuntimeUtil.isRunningServerMode()) {
			this.addParam("IS_SERVER", "1");
			this.addParam("PARAM_FUNCTION", FunctionDef.FUNCTION_VALUE + "");
			if(FunctionDef.isLimitFileTrans()) {
				this.addParam("LIMIT_FILETRANS_NAME", FunctionDef.ENC_LIMIT_FILETRANS_USERS);
			}
		}

		String availablePhone = "0";
		if(config.isAudioEnabled())
			availablePhone = "1";
		if(config.isAudioEnabled() && config.isVideoEnabled())
			availablePhone = "2";
		this.addParam("AVAILABLE_PHONE", availablePhone);

		String email = config.getEmail();
		if(StringUtil.isExist(email)) {
			this.addParam("EMAIL", email);
		}

		String hash = config.getUserPhotoHash();
		if(StringUtil.isExist(hash)) {
			this.addParam("PARAM_PHASH", hash);
		}
	}

	// UTF8対応をする
	public void setUTF8Command() {
		if (config.isEnableUTF8())
			this.command |= 0x800000L;
	}

	public void setSendMsgCommand(Message msg, User user) {
		this.command = 288L;
		this.extension = extensionToString(msg, user);

		if (msg.isMulticast)
			this.command |= 0x800L;

		if (msg.hasAttachment()) {
			this.command |= 0x200000L;
		}

		if (!msg.isOpened()) {
			this.command |= 0x100200L;

			// 封書のパスワード必要指定
			if(msg.isPasswordRequired)
				this.command |= 0x8000L;
		}


		if(config.isEnableUTF8() || user.isUTF8OPT() || msg.isUTF8OPT())
			this.command |= 0x800000L;

		if(!msg.isSanitizeTag() && user.isUserChatAndMessenger()) {
			this.addParam("tag", "1");
			this.data = msg.tagMessage;
		}

		// マルチキャストの場合に相手先ユーザID一覧
		if (msg.isMulticast && user.isUserChatAndMessenger() && "メッセンジャー".equals(msg.getPanelName())) {
			if(user.isAboveVersion("2.35.05")) {
				addParam("MULTICAST_USERLIST", msg.getMulticastUserIdList());
			} else {
				// 旧バージョンには従来形式の一覧を送る
				addParam("MULTICAST_USERLIST", msg.getMulticastUserlist());
			}
		}

		// 付箋である場合
		if(msg.isFusenSend() && user.isUserChatAndMessenger()) {
			if(user.isAboveVersion("2.36.02")) {
				addParam("fusen", "1");
			}
		}

		// スケジュール予約
		if(StringUtil.isExist(msg.getScheduleReserveAction()) && user.isUserChatAndMessenger()) {
			if(user.isAboveVersion("2.38.02")) {
				addParam("schedule", msg.getScheduleReserveAction());
			}
		}

		// サイレントである場合
		if(msg.isSilent()) {
			if(user.isAboveVersion("2.50.16")) {
				addParam("IS_SILENT", "1");
			}
		}

		// ログ残し不要
		if(msg.isNolog()) {
			command |= 0x20000L;
		}
	}

	public void addGeneralPurposes(Message msg) {
		Properties props = msg.getGeneralPurposes();
		if (!CollectionsUtil.isExist(props))
			return;
		Iterator iter = props.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = props.getProperty(key);
			this.addParam(key, value);
		}
	}

	// ---------------------------------------------------------------------------------------------------- inner method

	/**
	 * Organization間でやり取りするパケットかどうかを返す
	 *
	 */
	private boolean isOrganizationCommand() {
		long c = getPacketClass();
		if (c != 153L && (c & 0x07L) != 0L) {
			// 153 は特別に除外する
			return true;
		} else {
			return false;
		}
	}

	long getPacketClass() {
		return (command & 0xffL);
	}

	long getOption() {
		return (command & 0xffffff00L);
	}

	public String getEncoding() {
		if (enableUtf8()) {
			return "UTF-8";
		} else
			return "Windows-31J";
	}

	// UTF8対応時に
	String convIfUTF8(String str) {
		if (enableUtf8()) {
			try {
				return new String(str.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	boolean enableUtf8() {
		return (command & 0x800000L) != 0L;
	}

	/**
	 * ユーザログイン、応答をユーザ情報に変換する。
	 *
	 * @return ユーザ情報
	 */
	public User toUser() {
		User user = new User();

		{
			// dataが空ならログイン名をユーザ名とする
			if (data != null && data.length() != 0) {
				user.setUserName(data);
			} else {
				user.setUserName(loginName);
			}
		}

		user.setOsUserName(loginName);
		user.setComputerName(hostName);
		user.setIpAddress(address.getAddress().getHostAddress());
		user.setGroup(extension);

		if ((getOption() & 0x100L) != 0L) {
			user.setAbsence(true);
		}

		if ((getOption() & 0x400000L) != 0L) {
			user.setEncryptopt(true);
		}

		if ((getCommand() & 0x10000L) != 0L) {
			user.setDialup(true);
		}

		if ((getCommand() & 0x8000000L) != 0L) {
			user.setEnableClipboardoptForIPMsg(true);
		}

		if (enableUtf8()) {
			user.setUTF8OPT(true);
		}

		// 暗号化対応していないユーザーＩＤにあればOFFに
		if(IPMessenger.containsNonSupportCipher(user.getUserId())) {
			user.setEncryptopt(false);
		}

		String msgid = getParam("messengerId");
		if ("Chat&Messenger".equals(msgid)) {
			user.setMessengerId("1");
		} else {
			user.setMessengerId("2");
		}

		String v = getParam("version");
		user.setVersion(v);

		v = getParam("AVAILABLE_PHONE");
		if("1".equals(v))
			user.setAvailablePhone(v);
		else if("2".equals(v))
			user.setAvailablePhone(v);

		String email = getParam("EMAIL");
		if(StringUtil.isExist(email)) {
			if(email.contains("@")) {
				// 平文のメールアドレスは暗号化する
				email = EncryptUtil.encryptStr(email, CertfyPassword.PASSWORD);
			}
			user.setEmail(email);
		}

		String photoHash = getParam("PARAM_PHASH");
		if(StringUtil.isExist(photoHash)) {
			user.setPhotoHash(photoHash);
		}

		// サーバかどうか判断
		v = getParam("IS_SERVER");
		boolean ret = "1".equals(v);
		user.setServer(ret);
		// 機能と管理者の設定は、設定したサーバ（未設定なら見つかったサーバ）からのものだけ受け取る
		String serverAddress = ApplicationConfig.getInstance().getServerAddress();
		if(ret && !RuntimeUtil.isRunningServerMode()
				&& (!StringUtil.isExist(serverAddress) || isServerAddress(serverAddress, address.getAddress()))) {
			v = getParam("PARAM_FUNCTION");
			if(StringUtil.isNumber(v)) {
				FunctionDef.FUNCTION_VALUE = Integer.parseInt(v);
			}

			// ファイル転送制限ユーザーがあれば詰める
			if(FunctionDef.isLimitFileTrans()) {
				v = getParam("LIMIT_FILETRANS_NAME");
				FunctionDef.ENC_LIMIT_FILETRANS_USERS = v;
			}

			// 管理者フラグONの場合、クライアントにも管理者権限をつけてあげる
			v = getParam("ADMINUSER");
	        if("1".equals(v)) {
	        	RuntimeUtil.isAdminUser = true;
	        }

		}

		// ローカルユーザーかどうか判断する
		calculateSubnetMask(user);

		return user;
	}

	/** address が設定したサーバのアドレス（ホスト名ならその名前のアドレス）か */
	private static boolean isServerAddress(String serverAddress, InetAddress address) {
		try {
			return Arrays.asList(InetAddress.getAllByName(serverAddress)).contains(address);
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * ローカルユーザの判断をする
	 *
	 * 同じサブネット、及びサーバ経由発言マーク無いユーザー
	 *
	 * @param user
	 */
	private void calculateSubnetMask(User user) {
		try {

			boolean ret = NetInterfaceUtil.isSameNetworkUser(user.getAddress().getAddress());
			user.setLocalUser(ret);
			if(ret && !RuntimeUtil.isRunningServerMode()) {
				// ローカルでもサーバ経由発言マークがあるので同じネットワーク内だがWebユーザ扱い
				boolean fromServer = UDPServer.fromServerUserMarks.contains(user.getUserId());
				if(fromServer) {
					user.setLocalUser(false);
				} else {
					user.setLocalUser(true);
				}
			}
		} catch (Exception e) {
			ErrorHandler.dispose(e);
		}
	}


	/**
	 * メッセージをマッピングする。
	 *
	 * @return
	 */
	public Message toMessage() {
		Message msg = new Message();

		if ((getPacketClass() & 0x30L) == 0x20L) {
			msg.messageType = 1;
			if ((getOption() & 0x200000L) != 0L) {
				msg.setAttachments(unpackAttachmentInfo(extension));
			}

		} else if ((getPacketClass() & 0x30L) != 0L) {
			msg.messageType = 2;
		} else {
			throw new IllegalStateException();
		}

		// キーと値をポンポン登録する
		Properties props = CAMUtil.getParamMap(this.param);
		Iterator iter = props.keySet().iterator();
		while(iter.hasNext()) {
			String key = (String) iter.next();
			String value = props.getProperty(key);
			value = replaceToColon(value);
			msg.addGeneralPurposes(key, value);
		}

		msg.panelName = props.getProperty("panelName");

		// パネル名がなければメッセンジャー扱い
		if(!StringUtil.isExist(msg.panelName)) {
			msg.panelName = "メッセンジャー";
		}

		String thisId = props.getProperty("thisMsgId");
		if (StringUtil.isLong(thisId)) {

			// 自分から自分へのメッセンジャーは新しいIDを振る
			if(UIItemMgr.isMessenger(msg.panelName) && UserManager.currentUserId().equals(this.getUserId())) {
				msg.createSendID();
			} else {
				msg.setId(Long.parseLong(thisId));
			}
		} else {
			// IDが無い場合は新規採番
			msg.createSendID();
		}

		msg.setPacketID(this.id);
		msg.setCurrentTime();

		msg.hostName = this.hostName;
		msg.ipAddress = this.address.getAddress().getHostAddress();
		msg.loginName = this.loginName;
		msg.port = this.address.getPort();
		msg.userName = this.loginName;

		// 送信者のユーザ名をuserManagerから参照
		User u = UserManager.get(this.getUserId());
		if(u != null) {
			msg.userName = u.getUserName();
		}

		// create message
		long option = this.getOption();
		if ((option & 0x400000L) != 0L) {
			// 複合
			try {
				msg.message = IPMCipher.decryptMessage(this.data, IPMessenger.privateKey, getEncoding());
			} catch (Exception e) {
				AppLogger.warn(Packet.class, this.data);
				ErrorHandler.dispose(e);

				// 複合に失敗したユーザをnon対応として追加
				String id = this.getUserId();
				User user = UserManager.get(id);
				if(user != null) {
					AppLogger.warn(Packet.class, "複合に失敗 id=" + id + ", user=" + user.showInfo());
				}

				// 既にnon対応として登録済みなら例外をそのまま投げる
				if(user != null && IPMessenger.containsNonSupportCipher(id)) {
					throw new RuntimeException(e);
				} else {
					IPMessenger.addNonSupportCipher(id);
					String s = "メッセージの復号に失敗しました。\n\n" + this.hostName + "さんは対応できない暗号化を使用しています。" + "\n\n次回以降、" + this.hostName + " さんとは暗号化無しで送受信を行います。" + "\n今回は再送を依頼してください。";
					throw new AppLevelException(s);
				}

			}
			// 暗号方式を判定する
			long cap = IPMCipher.getCapability(this.data);
			if((cap & 0x60000L) == 0L) {
				msg.encryptMethod = "RC2/CBC/PKCS5Padding";
			} else {
				msg.encryptMethod = "Blowfish/CBC/PKCS5Padding";
			}
		} else {
			msg.message = this.data;
		}

		// 封書かどうか
		if ((option & 0x200L) != 0L) {
			msg.initialSealed();
			if ((option & 0x8000L) != 0L) {
				msg.isPasswordRequired = true;
			}
		}else {
			msg.initialOpened();
		}
		msg.setUserId(getUserId());

		// マルチキャスト（ブロードキャストオプションでもＯＫ）
		if ((option & 0x800L) != 0L || (option & 0x400L) != 0L) {
			msg.isMulticast = true;

			// マルチキャストの場合に相手先ユーザID一覧
			String ret = props.getProperty("MULTICAST_USERLIST");
			msg.setMulticastUserIdList(ret);
		}

		// タグチェック
		String ret = props.getProperty("tag");
		if(StringUtil.isExist(ret)) {
			if(ret.equals("1") || ret.equals("true")) {
				msg.setSanitizeTag(false);
				msg.tagMessage = msg.message;
				msg.message = HTMLUtil.removeHTMLTag(msg.message);
			}
		}

		// 付箋か否か
		ret = props.getProperty("fusen");
		if("1".equals(ret)) {
			msg.setFusenSend(true);
		}

		// スケジュール
		ret = props.getProperty("schedule");
		if(StringUtil.isExist(ret)) {
			msg.setScheduleReserveAction(ret);
		}

		// ログ残し不要
		if((option & 0x20000L) != 0L) {
			msg.setNolog(true);
		}

		// サイレント指定
		ret = props.getProperty("IS_SILENT");
		if("1".equals(ret)) {
			msg.setSilent(true);
		}

		// 暗号化ファイルの鍵を復号
		if (msg.hasEncriptFile()) {
			try {
				String key = msg.getGeneralProperty("PARAM_ATT_KEY");
				key = IPMCipher.decryptMessage(key, IPMessenger.privateKey, getEncoding());
				msg.addGeneralPurposes("PARAM_ATT_KEY", key);
			} catch (Exception e) {
				// 暗号化エラー
				e.printStackTrace();

				String detailMsg = "暗号化ファイルの複号処理失敗しました。\n"
						+ "この環境ではご利用できませんでした。\n\n"
						+ "すいませんが、暗号化なしで再送を依頼してください。";
				throw new AppLevelException(detailMsg);
			}
		}

		return msg;
	}

	public String getUserId() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.loginName).append("@").append(this.hostName);
		return sb.toString().toUpperCase();
	}

	public byte[] getBytes() {

		StringBuffer sb = new StringBuffer();
		sb.append(this.version).append(':');
		sb.append(this.id).append(':');
		sb.append(RuntimeUtil.getLoginName()).append(':');
		sb.append(RuntimeUtil.getHostName()).append(':');
		sb.append(this.command).append(':');
		sb.append(this.data);

		// コマンド 96, 98 以外は、区切り文字を入れる。
		if (command != 96L && command != 98L) {
			sb.append('\0');
		}
		sb.append(extension).append('\0');
		if(StringUtil.isExist(param)) {
			sb.append(param).append('\0');
		}

		// 改行コードをLFに統一する
		if (command != 96L && command != 98L) {
			CAMUtil.replaceAll(sb, "\r\n", "\n");
			CAMUtil.replaceAll(sb, "\r", "\n");
		}

		try {
			return sb.toString().getBytes(getEncoding());

		} catch (UnsupportedEncodingException e) {
			System.err.println(e.toString());
			return sb.toString().getBytes();
		}
	}

	private void unpack(byte[] buffer) {

		String str = "";
		try {
			// エンコーディング判定のため先にコマンドを取得する
			this.command = getCommand(buffer);
			str = new String(buffer, getEncoding());

			String[] ss = str.split("\0");
			for (int i = 0; i < ss.length; i++) {
				String element = ss[i];
				switch (i) {
					case 0:
						String[] elements = CAMUtil.split(element, ":", 6);
						if (elements.length < 6) {
							throw new IllegalPacketException("データの要素数が足りない。" + str);
						}
						/** ver:packet_no:user:host:command:data */
						this.version = Integer.parseInt(elements[0]);
						this.id = Long.parseLong(elements[1]);
						this.command = Long.parseLong(elements[4]);
						this.loginName = elements[2];
						this.hostName = elements[3];
						this.data = elements[5];

						// dataが空の場合は、エラーにならないようにログイン名を入れておく。
						if (isOrganizationCommand() && (data == null || data.length() == 0)) {
							data = loginName;
						}

						break;

					case 1:
						this.extension = element;
						break;

					case 2:
						this.param = element;
						break;

					default:
						break;
				}
			}
		}catch(

		Exception e)
		{
			try {
				if(buffer != null) {

					String dump = StringUtil.byteToStringHex(buffer);
					if (dump.startsWith("313A")) { // 先頭が "1:"
						logger.warning(str);
						logger.warning(dump);
						logger.warning(ErrorHandler.toString(e));
					} else {
						logger.warning("invalid packet "+dump);
					}
				}
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * 4番目と5番目の ':' の間にあるコマンド部を取り出す
	 *
	 * @return
	 */
	static long getCommand(byte[] sequence) {
		int start = 0;
		int end = 0;
		int cnt = 0;
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == (byte) ':') {
				cnt++;
				if (cnt == 4)
					start = i;
				if (cnt == 5) {
					end = i;
					break;
				}
			}
		}
		return Long.parseLong(new String(sequence, start + 1, end - start - 1));
	}

	/**
	 * 添付ファイル情報をオブジェクトに復元する。 Extension部の文字列を AttachedFileオブジェクトのリストに復元する。
	 *
	 * @param info
	 *            添附ファイル情報
	 * @return 添附ファイルリスト
	 */
	private ArrayList unpackAttachmentInfo(String info) {
		if (info == null)
			return null;
		ArrayList list = new ArrayList();
		for (int i = 0; i < info.length(); i++) {
			if (info.charAt(i) == ':')
				i++;
			AttachedFile att = new AttachedFile();
			String[] elements = new String[5];
			for (int element = 0; element < 5; element++) {
				StringBuffer sb = new StringBuffer();
				for (; i < info.length(); i++) {
					char c = info.charAt(i);
					if (c == ':') {
						if (element == 1) {
							// ファイル名中の "::" は ':' に戻す
							if (i + 1 < info.length() && info.charAt(i + 1) == ':') {
								i++;
								sb.append(':');
								continue;
							}
						}
						i++;
						break;
					}
					if (c == (char) 0x07) { /* ファイル属性値(hex)の次の区切り文字 */
						i++;
						break;
					}
					sb.append(c);
				}
				elements[element] = sb.toString();

				// 終端文字を飛ばす
				if (element == (5 - 1)) {
					for (; i < info.length(); i++) {
						char c = info.charAt(i);
						if (c == (char) 0x07) {
							break;
						}
					}
				}
			}
			att.name = elements[1];
			att.validateName();

			// 文字列をパースする。
			long attr = 0L;
			try {
				att.id = Integer.parseInt(elements[0], 10);
				att.size = Long.parseLong(elements[2], 16);
				att.lastModified = Long.parseLong(elements[3], 16);
				attr = Long.parseLong(elements[4], 16);
			} catch (NumberFormatException e) {
				// 数値でなければ添付なしとする
				return null;
			}

			// マスク演算する
			if ((attr & 0x01L) != 0L || (attr & 0x20L) != 0L) {
				att.type = 0;
			} else if ((attr & 0x02L) != 0L) {
				att.type = 1;
			} else {
				att.type = -1;
			}

			if ((attr & 0x100L) != 0L) {
				att.isReadOnly = true;
			}

			if ((attr & 0x1000L) != 0L) {
				att.isHidden = true;
			}

			if ((attr & 0x10000L) != 0L) {
				att.isFileView = true;
			}

			if ((attr & 0x20L) != 0L) {
				att.isFileView = true;
			}

			if ((attr & 0x20000L) != 0L) {
				att.setEncript(true);
			}

			list.add(att);
		}
		return list;
	}

	/**
	 * 添付ファイル情報をExtension部が示す文字列に変換する。
	 *
	 * @return Extension部が示す添付ファイル文字列
	 */
	private String extensionToString(Message msg, User user) {
		List attachments = msg.getAttachments();
		if (attachments == null || attachments.isEmpty())
			return "";

		StringBuffer sb = new StringBuffer("");
		for (Iterator itr = attachments.iterator(); itr.hasNext();) {
			AttachedFile att = (AttachedFile) itr.next();
			att.getFileInfo(); // 追加されたファイル情報を元にファイルサイズを算出

			sb.append(att.id).append(":");
			StringBuffer fileName = new StringBuffer(new File(att.localPath).getName());
			CAMUtil.replaceAll(fileName, ":", "::");
			sb.append(fileName).append(":");
			sb.append(Long.toHexString(att.size)).append(":");
			sb.append(Long.toHexString(att.lastModified)).append(":");

			long attribute = 0L;
			if (att.type == 0) {
				attribute |= 0x01L;
			} else if (att.type == 1) {
				attribute |= 0x02L;
			}
			if (att.isFileView) {
				if (user.isUserChatAndMessenger()) {
					attribute |= 0x10000L;
				} else {
					if (user.isEnableClipboardoptForIPMsg()) {
						// png画像はクリップボード属性として送る
						if (att.name.toLowerCase().endsWith(".png")) {
							attribute = 0x20L;
						}
					}
				}
			}
			if (att.isReadOnly) {
				attribute |= 0x100L;
			}
			if (att.isHidden) {
				attribute |= 0x1000L;
			}
			if (att.isEncript()) {
				attribute |= 0x20000L;
			}
			sb.append(Long.toHexString(attribute));

			// クリップボード属性の場合は拡張情報を付ける
			if ((attribute & 0x20L) != 0L) {
				int line = msg.getMessage().length() * 2; // 2はおまじない
				sb.append(":" + 0x0008 + "=" + Long.toHexString(line));
			}


			sb.append(':');
			sb.append('\u0007'); // extend attr
			if (itr.hasNext()) {
				sb.append(":");
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("version: ").append(version);
		sb.append(", id: ").append(id);
		sb.append(", loginName: ").append(loginName);
		sb.append(", hostName: ").append(hostName);
		sb.append(", command(PacketClass): ").append(Long.toString(getPacketClass(), 16)); // 16進数で表示
		sb.append(", command(Option): ").append(Long.toString(getOption(), 16));
		sb.append(", data: ").append(data);
		sb.append(", group: ").append(extension);
		return sb.toString();
	}

	public InetSocketAddress getAddress() {
		return this.address;
	}

	public void setAddress(InetSocketAddress address) {
		this.address = address;
	}

	public long getCommand() {
		return this.command;
	}

	public void setCommand(long command) {
		this.command = command;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getExtension() {
		return this.extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLoginName() {
		return this.loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
