/*
 * Unit checks of two static helpers of the schedule dialog, run without opening any window:
 * isTimeRange compares a start and an end time, and toTime normalizes typed times to HH:mm.
 */
package jp.brisalor.cam.ui.swing.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** スケジュール登録ダイアログ: 時刻の範囲チェックと入力の正規化 */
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
		// A three-digit entry is read as H then mm, so 930 becomes 09:30.
		assertEquals("09:30", AddScheduleDialog.toTime("930"));
		assertEquals("", AddScheduleDialog.toTime(""));
		// Hour 24 and minute 75 are each out of range, so both give null, as does text that is not
		// a number.
		assertNull(AddScheduleDialog.toTime("2400"));
		assertNull(AddScheduleDialog.toTime("10:75"));
		assertNull(AddScheduleDialog.toTime("abc"));
	}
}
