/*
 * Starts a client on a new home and checks the menu bar built at startup: the seven top menus in
 * order, more than three items in the first menu, and ApplicationConfig.xml written under the
 * home.
 */
package jp.brisalor.cam.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.ui.swing.Main;

/** The client starts through Bootstrap on a new home and shows the menus of actions.xml. */
class ClientStartTest {

	@Test
	void clientStartsWithItsMenus() throws Exception {
		Main main = TestClient.start();
		JMenuBar bar = main.getJJMenuBar();
		assertNotNull(bar);
		StringBuilder names = new StringBuilder();
		// Each menu name is followed by a space, so the expected string ends with one.
		for (int i = 0; i < bar.getMenuCount(); i++) names.append(bar.getMenu(i).getText()).append(' ');
		assertEquals("ファイル(F) 編集(E) 検索(S) 表示(V) 設定(P) 拡張機能(X) ヘルプ(H) ", names.toString());
		assertTrue(bar.getMenu(0).getItemCount() > 3);
		assertTrue(new File(TestClient.home, "ChatAndMessenger/config/ApplicationConfig.xml").exists());
	}
}
