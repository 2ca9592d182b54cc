package jp.brisalor.cam.config;

import java.util.LinkedHashMap;

/**
 * 送信待ちのメッセージをログに保存するためのリスト
 * <br>プライベートの場合は送信しても、グループに送った場合は送信しない。
 */
public class SaveMsgSendWaitMap extends LinkedHashMap {

}
