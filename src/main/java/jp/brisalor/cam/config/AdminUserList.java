package jp.brisalor.cam.config;

import java.util.ArrayList;

/**
 * CAMServer の管理者ユーザーIDの一覧（XMLPersistence で永続化）
 */
public class AdminUserList extends ArrayList<String> {
}
