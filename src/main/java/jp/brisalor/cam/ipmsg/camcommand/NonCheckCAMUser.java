package jp.brisalor.cam.ipmsg.camcommand;

/**
 * <p>C.A.M.ユーザの判定を行わないコマンド用のマーカーインタフェース</p>
 */
public interface NonCheckCAMUser {

}
