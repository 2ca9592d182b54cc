package jp.brisalor.cam.server.dialog;

import static jp.brisalor.cam.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.swing.util.ComponentUtil;
import jp.brisalor.cam.Startup;
import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.ipmsg.UserManager;

/** The user search dialog of the server menu, opened in a client. */
class MgrFindUserDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
		TestClient.waitFor(() -> Startup.isStartingCompleted, 40000);
	}

	static MgrFindUserDialog open() throws Exception {
		MgrFindUserDialog[] d = new MgrFindUserDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			d[0] = new MgrFindUserDialog();
			d[0].initialize();
		});
		SwingUtilities.invokeLater(() -> d[0].setVisible(true));
		TestClient.waitFor(d[0]::isShowing, 10000);
		return d[0];
	}

	/** Presses 通知 and waits until the search has ended (the button is usable again). */
	static void search(MgrFindUserDialog d, String answer) throws Exception {
		AbstractButton b = TestClient.find(d, AbstractButton.class, x -> String.valueOf(x.getText()).startsWith("通知"));
		SwingUtilities.invokeAndWait(b::doClick); // disables the button before it returns
		if (answer != null) TestClient.answer(answer, "OK");
		TestClient.waitFor(b::isEnabled, 5000);
		SwingUtilities.invokeAndWait(() -> { }); // the resize queued by the search
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void aSearchForAnOnlineUserAfterAFindingOneKeepsTheBaseSize() throws Exception {
		MgrFindUserDialog d = open();
		int base = d.getHeight();
		// as a search that found a user leaves it: one user listed, the dialog grown
		d.findAfterUserlist.add(UserManager.currentUser());
		ComponentUtil.reSize(d, d.addSize);
		((JTextField) field(d, "addressField")).setText(UserManager.currentUser().getIpAddress());
		search(d, "既に認識しています");
		search(d, "既に認識しています");
		assertEquals(base, d.getHeight());
		SwingUtilities.invokeAndWait(d::dispose);
	}

	@Test
	void aRangeSearchThatFailsLeavesTheButtonUsable() throws Exception {
		MgrFindUserDialog d = open();
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) field(d, "rangeCB")).setSelected(true);
				((JTextField) field(d, "addressField")).setText("192.168.1.");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		search(d, null);
		SwingUtilities.invokeAndWait(d::dispose);
	}
}
