package jp.brisalor.cam.config;

import java.util.HashSet;

/**
 * 送信待ちユーザーセット<br>
 * IPアドレスでの送信待ちユーザーリスト<br>
 *
 */
public class SendWaitUserSet extends HashSet {

}
