package jp.brisalor.cam.ipmsg.usercomp;

import java.util.ArrayList;

/**
 * このクラスを変更すると、ユーザ情報ソート環境の互換性が失われます。
 */
public class SortList extends ArrayList {
}
