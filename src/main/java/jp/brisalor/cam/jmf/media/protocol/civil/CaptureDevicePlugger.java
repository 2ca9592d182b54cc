/*
 * Lets the user pick a capture device and records the choice by rewriting MediaVideo.videoURL. One
 * capture system is created and initialised lazily under the class lock and released by
 * diposeCaptureSystem; the next request after that creates a new one. The combo index doubles as
 * the number at the end of the URL, so combo order must match the device list order.
 */
package jp.brisalor.cam.jmf.media.protocol.civil;

import app.common.ErrorHandler;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureSystem;
import com.lti.civil.DefaultCaptureSystemFactorySingleton;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

import jp.brisalor.cam.jmf.rtp.MediaVideo;

/**
 * LTI-CIVIL のキャプチャデバイスを選択し、civil: ロケーター（civil:/番号）として使わせる。
 */
public class CaptureDevicePlugger {
	private static CaptureSystem system;

	private static synchronized CaptureSystem getCaptureSystem() throws CaptureException {
		if (system == null) {
			system = DefaultCaptureSystemFactorySingleton.instance().createCaptureSystem();
			system.init();
		}
		return system;
	}

	/**
	 * カメラ選択コンボ。選択すると MediaVideo.videoURL をそのデバイスにする。
	 */
	public static JComboBox getCameraSelectCombo() {
		Vector<String> names = new Vector<String>();
		List<?> infos = new ArrayList<Object>();
		try {
			infos = getCaptureSystem().getCaptureDeviceInfoList();
		} catch (Throwable e) {
			// If listing fails, the combo is built empty.
			ErrorHandler.recovered(e);
		}
		for (Object info : infos) {
			names.add(((CaptureDeviceInfo) info).getDescription());
		}
		final JComboBox combo = new JComboBox(names);
		combo.setPreferredSize(new Dimension(170, 20));
		// Pre-selects the device whose index is the text after the last slash, so ".../2" selects
		// the third device; a non-numeric tail or an index past the list keeps the default.
		String selected = MediaVideo.videoURL.substring(MediaVideo.videoURL.lastIndexOf('/') + 1);
		if (selected.matches("\\d+") && Integer.parseInt(selected) < names.size()) {
			combo.setSelectedIndex(Integer.parseInt(selected));
		}
		combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MediaVideo.videoURL = MediaVideo.CIVIL_PREFIX + "/" + combo.getSelectedIndex();
				}
			}
		});
		return combo;
	}

	/** キャプチャシステムを解放する */
	public static synchronized void diposeCaptureSystem() {
		if (system == null) {
			return;
		}
		try {
			system.dispose();
		} catch (Throwable e) {
			ErrorHandler.recovered(e);
		}
		system = null;
	}
}
