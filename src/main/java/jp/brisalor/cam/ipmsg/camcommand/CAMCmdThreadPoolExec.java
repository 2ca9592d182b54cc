package jp.brisalor.cam.ipmsg.camcommand;

/**
 * 実装したコマンドはスケジュール実行で処理されます。
 */
public interface CAMCmdThreadPoolExec {
}
