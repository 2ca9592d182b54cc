package jp.brisalor.cam.ui.swing.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.brisalor.cam.ipmsg.User;
import jp.brisalor.cam.ipmsg.UserManager;
import jp.brisalor.cam.ui.swing.Main;

/** スケジュール登録ダイアログ: 時刻の範囲チェック、登録→月データへの保存・再読込 */
class AddScheduleDialogTest {

	@Test
	void endBeforeStartIsRefused() {
		assertFalse(AddScheduleDialog.isTimeRange("10:00", "09:30"));
		assertTrue(AddScheduleDialog.isTimeRange("09:30", "10:00"));
		assertTrue(AddScheduleDialog.isTimeRange("09:30", "09:30"));
		// 終了時刻の未入力は可
		assertTrue(AddScheduleDialog.isTimeRange("09:30", ""));
	}

	@Test
	void timeInputIsNormalized() {
		assertEquals("15:00", AddScheduleDialog.toTime("1500"));
		assertEquals("09:30", AddScheduleDialog.toTime("9:30"));
		assertEquals("09:30", AddScheduleDialog.toTime("930"));
		assertEquals("", AddScheduleDialog.toTime(""));
		assertNull(AddScheduleDialog.toTime("2400"));
		assertNull(AddScheduleDialog.toTime("10:75"));
		assertNull(AddScheduleDialog.toTime("abc"));
	}

	/**
	 * 登録ボタンの保存処理（NotifyScheduleDelegate.addSchedule）で登録し、月のカレンダーファイルから読み直す。
	 * ダイアログ自体の表示は起動済みのメイン画面（UIUtils）が必要なため、保存処理から確認する。
	 */
	@Test
	void addedScheduleSurvivesSaveAndLoad(@TempDir File dir) {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Main.getInstance().workSpacePath = dir.getAbsolutePath();
		User me = new User();
		me.setOsUserName("tester");
		me.setComputerName("pc1");
		UserManager.currentUser = me;

		CalendarBean bean = new CalendarBean();
		bean.setDate("20240311");
		bean.setTitle("定例会議");
		bean.setTimeFrom(AddScheduleDialog.toTime("1000"));
		bean.setTimeTo(AddScheduleDialog.toTime("11:30"));
		bean.setPlace("第1会議室");
		bean.setAlarm(false);
		bean.createID();
		NotifyScheduleDelegate.addSchedule(bean);

		File file = new File(CalendarUtil.getContainerPath("202403"));
		assertTrue(file.isFile(), file.getPath());
		ArrayList list = CalendarUtil.getContainer("20240311").get("20240311");
		assertNotNull(list);
		CalendarBean saved = null;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			CalendarBean b = (CalendarBean) iter.next();
			if ("定例会議".equals(b.getTitle())) {
				saved = b;
			}
		}
		assertNotNull(saved);
		assertEquals("10:00", saved.getTimeFrom());
		assertEquals("11:30", saved.getTimeTo());
		assertEquals("第1会議室", saved.getPlace());
		assertTrue(saved.getID().startsWith("20240311_TESTER@PC1_"));
	}
}
