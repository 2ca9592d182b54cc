/*
 * Defines the protocol's numeric codes. The low byte of a command word names the command and the
 * higher bits carry options; MASK_COMMAND and MASK_OPTION split them apart. For example,
 * EX_CAM_COMMAND_SECURE (0x01000099) is command 0x99 with option bit 0x01000000. Several constants
 * share one value: ABSENCEOPT and SENDCHECKOPT are both 0x100, and BLOWFISH_128 reuses the 0x20000
 * of DIALUPOPT and NOLOGOPT, so what a bit means depends on which field it is read from. A reverse
 * map from value to name is built only when CONFIG logging is on, to give readable log output.
 */
package jp.brisalor.cam.ipmsg;

import app.common.ErrorHandler;
import app.util.BeanUtil;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IP Messengerの定数。
 * 
 */
public class IPMSGConst {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(IPMSGConst.class.getName());

	/** コマンド名前マップ */
	private static TreeMap map = new TreeMap();

	/** コマンドのマスク、下位１バイト。 */
	public static final long MASK_COMMAND = 0x000000FFL;

	/** オプションのマスク。 */
	public static final long MASK_OPTION = 0xFFFFFF00L;

	/** コマンドの種類：ブロードキャストエントリー */
	public static final long BR_ENTRY = 0x00000001L;

	/** コマンドの種類：離脱 */
	public static final long BR_EXIT = 0x00000002L;

	/** コマンドの種類：エントリー応答。 */
	public static final long ANSENTRY = 0x00000003L;

	/** コマンドの種類：不在 */
	public static final long BR_ABSENCE = 0x00000004L;

	/** 組織コマンドのマスク */
	public static final long MASK_ORGANIZATION = 0x00000007L;

	/** コマンドの種類：ユーザーリスト取得開始 */
	public static final long OKGETLIST = 0x00000011L;

	/** コマンドの種類：ユーザーリスト取得要求 */
	public static final long GETLIST = 0x00000012L;

	/** コマンドの種類：ユーザーリスト回答 */
	public static final long ANSLIST = 0x00000013L;

	/** コマンドの種類：ユーザーリスト取得可否確認 */
	public static final long BR_ISGETLIST2 = 0x00000018L;

	/** コマンドの種類：メッセージ送信 */
	public static final long SENDMSG = 0x00000020L;

	/** コマンドの種類 受信確認 */
	public static final long RECVMSG = 0x00000021L;

	/** コマンドの種類 読み出し確認 */
	public static final long READMSG = 0x00000030L;

	/** コマンドの種類 読み出し確認応答 */
	public static final long ANSREADMSG = 0x00000032L;

	/** コマンド種類-情報取得 */
	public static final long GETINFO = 0x00000040L;

	/** コマンド種類-情報送信 */
	public static final long SENDINFO = 0x00000041L;

	/** コマンド種類-不在情報取得 */
	public static final long GETABSENCEINFO = 0x00000050L;

	/** コマンド種類-不在情報送信 */
	public static final long SENDABSENCEINFO = 0x00000051L;

	/** コマンド種類-ファイルデータ取得 */
	public static final long GETFILEDATA = 0x00000060L;

	/** コマンド種類-ファイル解放 */
	public static final long RELEASEFILES = 0x00000061L;

	/** コマンド種類-ディレクトリファイル取得 */
	public static final long GETDIRFILES = 0x00000062L;

	/** コマンド種類-XML送信 */
	public static final long EX_SENDXML = 0x00000068L;

	/** コマンド種類-XML要求 */
	public static final long EX_GETXML = 0x00000069L;

	/** コマンド種類 公開鍵の要求 */
	public static final long GETPUBKEY = 0x00000072L;

	/** コマンド種類 公開鍵文字列の回答 */
	public static final long ANSPUBKEY = 0x00000073L;

	/** コマンド種類チャットルーム取得コード */
	public static final long EX_GET_CHAT_ROOM = 0x00000085;

	/** コマンド種類CAM拡張命令 */
	public static final long EX_CAM_COMMAND = 0x00000099;

	/** コマンド種類暗号化のビット */
	public static final long EX_CAM_OPT_SECURE = 0x01000000;

	/** コマンド種類CAM拡張命令 */
	public static final long EX_CAM_COMMAND_SECURE = EX_CAM_COMMAND | EX_CAM_OPT_SECURE;

	/** オプション 不在 */
	public static final long ABSENCEOPT = 0x00000100L;

	/** オプション ダイアルアップ */
	public static final long DIALUPOPT = 0x00010000L;

	/** オプション ファイル添付 */
	public static final long FILEATTACHOPT = 0x00200000L;

	/** オプション クリップボードイメージ */
	public static final long CLIPBOARDOPT = 0x08000000L;

	/** オプション 暗号化 */
	public static final long ENCRYPTOPT = 0x00400000L;

	/** オプション 送信確認 */
	public static final long SENDCHECKOPT = 0x00000100L;

	/** オプション 秘密 */
	public static final long SECRETOPT = 0x00000200L;

	/** オプション 読み取り確認 */
	public static final long READCHECKOPT = 0x00100000L;

	/** オプション ブロードキャスト */
	public static final long BROADCASTOPT = 0x00000400L;

	/** オプションマルチキャスト */
	public static final long MULTICASTOPT = 0x00000800L;

	/** オプションNOPOPUP */
	public static final long NOPOPUPOPT = 0x00001000L;

	/** オプションAUTORET */
	public static final long AUTORETOPT = 0x00002000L;

	/** オプション再送信 */
	public static final long RETRYOPT = 0x00004000L;

	/** オプションパスワード */
	public static final long PASSWORDOPT = 0x00008000L;

	/** オプションNOLOG */
	public static final long NOLOGOPT = 0x00020000L;

	/** オプションNEWMUTI */
	public static final long NEWMUTIOPT = 0x00040000L;

	/** 暗号 Blowfish 128ビット */
	public static final long BLOWFISH_128 = 0x00020000L;

	/** 暗号 Blowfish 256ビット */
	public static final long BLOWFISH_256 = 0x00040000L;

	/** UTF-8 */
	public static final long UTF8OPT = 0x00800000L;

	/** 受信バッファ最大値 */
	public static final int BUFF_SIZE = 8 * 1024;

	static {
		// Checked only once, when the class loads, so turning CONFIG on later leaves the map
		// empty.
		if (logger.isLoggable(Level.CONFIG)) {
			try {
				// BeanUtil reads values through an object, so an instance is created just to read
				// the static values.
				IPMSGConst cst = new IPMSGConst();
				TreeSet tree = BeanUtil.getAllFields(cst);
				for (Iterator itr = tree.iterator(); itr.hasNext();) {
					String fieldName = (String) itr.next();

					// The name "class" is skipped because it is not one of the constants.
					if ("class".equals(fieldName)) {
						continue;
					}

					Object value = BeanUtil.getField(cst, fieldName);
					// Only Long values enter the map, so the int BUFF_SIZE is left out. When
					// several names share a value, the name put last replaces the earlier ones, so
					// each value maps to exactly one name.
					if (value instanceof Long) {
						map.put(value, fieldName);
					}
				}
			} catch (Exception e) {
				// A reflection failure is reported, and the map keeps whatever entries were added
				// before it.
				ErrorHandler.dispose(e);
			}
		}
	}

	/**
	 * テストメインメソッド
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints the name stored for 0xFF, which is null unless CONFIG logging was on when the
		// class loaded.
		System.out.println(getCommandName(MASK_COMMAND));
	}

	/**
	 * コマンドコードから、コマンド名を取得する。
	 * ログレベルCONFIGが無効な場合は、常にnullを返す。 
	 * @param code コマンドコード
	 * @return コマンド名
	 */
	public static String getCommandName(long code) {
		// Boxes the code to a Long to match the map keys. An unknown code returns null; a shared
		// value returns whichever name was put last for it.
		return (String) map.get(new Long(code));
	}

}
