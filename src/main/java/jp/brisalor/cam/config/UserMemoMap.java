package jp.brisalor.cam.config;

import java.util.HashMap;

/**
 * ユーザーのメモ用clientAddr-userMemo<br>
 * ★メモの保存は、ホストリストランダムによってホストリストがコピーされても、コピーされないようにする。<br>
 * ★DBにきちんと保存して、もしない場合は、clientAddr-userMemoに読み込んで利用する。それにより、ユーザーIDが変更されていた場合にも対応できるようにする。変更されていない場合も、UserMapに入っていない時はここより取得して利用
 */
public class UserMemoMap extends HashMap {

}
