package jp.brisalor.cam.ipmsg;

/**
 * CAM弟独自のパケットをCAM利用者以外へ送信しようとした場合にスローされます。
 */
public class ExCmdNonCAMUserException extends RuntimeException {

}
