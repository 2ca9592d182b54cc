package jp.brisalor.cam.config;

import java.util.LinkedHashMap;

/**
 *  ホストリスト:再帰的にユーザーデータを取得（グループ化されていないもの。グループ化されているものも含む。）<br>
 * ユーザー(HostData)のMap<br>
 * ※ユーザーIDがキーとなってます。<br>
 */
public class UserMap extends LinkedHashMap {

}
