/*
 * Sends a packet and blocks the caller until the peer's reply arrives or the retries run out.
 * sendSurely registers the instance in the static waitMap under the packet id, sends, and waits on
 * its own monitor. execute runs for an incoming reply: it finds the waiting instance by the id
 * carried in the reply's data, stores CMD_RETURN in RETURN, and notifies it. cancel ends a wait
 * early with a fixed value, and a finally block removes the registration once sendSurely finishes.
 */
package jp.brisalor.cam.ipmsg;

import app.util.CollectionsUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.brisalor.cam.AttacheContextMenu;
import jp.brisalor.cam.ipmsg.camcommand.AbstractUDPCommand;
import jp.brisalor.cam.ipmsg.camcommand.CAMCommand;

/**
 * UDPの送信をリトライや結果を取得・確認する機能クラスです。
 * 
 */
public class UDPSecureSend implements CAMCommand {

    private static final Logger logger = Logger.getLogger(UDPSecureSend.class.getName());

    /**
     * Shared by every instance and thread, so each access locks the map itself; an entry lives
     * only while its sendSurely call is inside the retry loop.
     */
    private static HashMap waitMap = new HashMap(); // チェック対象を保持(パケット番号をキーに保持)

    /** 送信者から返された結果を保持 */
    public String RETURN = ""; // 後ほど返された結果を通知

    /**
     * Set by sendSurely and read by cancel to find this instance's waitMap entry; empty until a
     * send starts.
     */
    private String packid = "";

    /**
     * 確実に送信するメソッドです。
     * 
     * 
     * @see UDPSecureSend#sendSurely(AbstractUDPCommand, String, int, int)
     * @param command 送信したい AbstractUDPCommandの実装クラス
     * @param addr IPアドレス
     * @return 結果値
     */
    public static String sendSurely(AbstractUDPCommand command,String addr){
        // Defaults to two tries of ten seconds each.
        return sendSurely(command, addr, 2, 10);
    }
    
    /**
     * 確実に送信するメソッドです。
     * 送信後に timeoutseq 秒待って結果が返らなかった場合、リトライします。<br>
     * 送信回数は limit で指定します。
     * 
     * @param command 送信したい AbstractUDPCommandの実装クラス
     * @param addr IPアドレス
     * @param limit 送信回数
     * @param timeoutseq タイムアウト秒数
     * @return 結果の値 （受信内容）
     */
    public static synchronized String sendSurely(AbstractUDPCommand command,String addr, int limit, int timeoutseq) {
        // Being static synchronized, this overload lets only one such send run at a time and holds
        // the class lock for the whole wait.
        Packet p = new Packet();
        if(command instanceof AttacheContextMenu){
            // AttacheContextMenu commands take System.nanoTime() as the packet number instead of
            // the default numbering.
            p.setPacketNumber(System.nanoTime());
        }else{
            p.setPacketNumber();
        }
        p.addCAMCmdName(command.getCommandName());
        if (CollectionsUtil.isExist(command.getProperties())) {
            Iterator iter = command.getProperties().keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                p.addParam(key, command.getProperties().getProperty(key));
            }
        }

        UDPSecureSend s = new UDPSecureSend();
        return s.sendSurely(p, new InetSocketAddress(addr, IPMessenger.port), limit, timeoutseq);

    }

    /**
     * 送信者の結果を待つ状態でパケットを確実に送信します。
     * 
     * @param pack 送信するデータ
     * @param addr 送信先アドレス
     * @param limit 送信回数
     * @param timeoutseq タイムアウト秒数
     * @return 送信者の返信内容。リトライや通信エラーによっては""の場合もある。
     */

    public String sendSurely(Packet pack, InetSocketAddress addr, int limit, int timeoutseq) {
        synchronized (this) {
            // Converts seconds to the milliseconds Object.wait expects: 6 becomes 6000.
            timeoutseq = timeoutseq * 1000;

            long command = pack.getCommand();
            // Keeps bits 8–31 of the command and ORs in 0x1000099; for the chat command 153 (0x99)
            // the result is 0x1000099.
            command = (command & 0xffffff00L) | 0x1000099L;
            pack.setCommand(command);

            // データとウエイトマップを登録
            packid = pack.getId() + "";
            try {
                synchronized (waitMap) {
                    // Registered before the first send so that even an immediate reply can find
                    // this instance.
                    waitMap.put(packid, this); // 待機付きMapに登録
                }

                // パケットをバイト変換
                byte[] data = pack.getBytes();
                for (int i = 0; i < limit; i++) { // 送信回数分ループ
                    // 送信
                    UDPServer.send(data, addr);
                    // A timeout passed as 0 reaches this point as 0 ms and is replaced by 10 ms,
                    // because wait(0) would block until notified. An interrupt is ignored and the
                    // loop moves on to the next try.
                    try {
                        // ウエイト
                        if (timeoutseq == 0)
                            timeoutseq = 10;

                        logger.config(timeoutseq + " wait...");

                        // wait releases this instance's monitor, which lets execute or cancel lock
                        // it and notify. Sending and waiting both happen under that same lock, so
                        // a reply cannot be notified before the wait begins.
                        wait(timeoutseq);
                    } catch (InterruptedException ex1) {
                        // 例外が発生しても処理は続ける
                    }

                    // 待機中にパケットを受信した場合
                    if (!"".equals(RETURN)) {
                        // Any non-empty RETURN ends the loop. After limit tries without one the
                        // empty string is returned, and a limit of 0 or less sends nothing.
                        return RETURN;
                    } else {
                        logger.config("Retry " + i + " (limit:" + limit + ")");
                    }
                }

                // リミット回数を超えたのでマップからレコードを削除して終了
                return RETURN;
            } finally {
                synchronized (waitMap) {
                    // Removal in finally means later replies or cancel calls for this id find
                    // nothing.
                    waitMap.remove(packid);
                }
            }
        }
    }

    @Override
    public String execute(Packet pack) {

        // 返信パケットのデータ部にあるパケット番号から対応するUDPSecureSendを取得する
        String pacid = pack.getData() + "";
        UDPSecureSend secureSend;
        synchronized (waitMap) {
            secureSend = (UDPSecureSend) waitMap.get(pacid);
        }
        // Replies for unknown or already finished sends are ignored.
        if (secureSend == null)
            return null;

        // 取得できたらRETURN（結果値）に処理結果をもたせ、sendSurely側のwaitを解除する
        synchronized (secureSend) {
            // Only a non-empty value makes sendSurely return on waking; an empty CMD_RETURN looks
            // like no reply and leads to another try.
            secureSend.RETURN = pack.getParam("CMD_RETURN");
            secureSend.notify();
            logger.config("UDPSecureSend.notify()を実行しました。RETURN = " + secureSend.RETURN);
        }

        return null; // 自身は結果を返さない。
    }

    /**
     * Takes effect only while a sendSurely call on this instance is waiting, from another thread;
     * that call then returns "8".
     */
    public void cancel() {

        // 自身のパケット番号から待機中のUDPSecureSendを取得する
        UDPSecureSend secureSend;
        synchronized (waitMap) {
            secureSend = (UDPSecureSend) waitMap.get(packid);
        }
        if (secureSend == null)
            return;

        // 取得できたらRETURN（結果値）にキャンセル値をもたせ、sendSurely側のwaitを解除する
        synchronized (secureSend) {
            secureSend.RETURN = "8";
            secureSend.notify();
            logger.config("UDPSecureSend.notify()をキャンセルしました。RETURN = " + secureSend.RETURN);
        }

    }
}
