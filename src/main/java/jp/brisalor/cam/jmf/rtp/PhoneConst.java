/*
 * Holds the camera sizes the calls support, as a width-to-height table, and the resolution choices
 * offered as strings.
 */
package jp.brisalor.cam.jmf.rtp;

import java.util.HashMap;
import java.util.Map;

/**
 * 通話・ビデオの定数
 */
public class PhoneConst {

	/** 対応するカメラの解像度（幅 → 高さ） */
	public static final Map<Integer, Integer> CameraAspectRates = new HashMap<Integer, Integer>();

	static {
		// PlayerUtil.setRequestVideoSizeForLibJit looks up the requested width here and sets the
		// LibJitsi video settings to that size, so 1280 gives 1280x720; a width not listed leaves
		// the settings unchanged.
		CameraAspectRates.put(176, 144);
		CameraAspectRates.put(240, 176);
		CameraAspectRates.put(320, 240);
		CameraAspectRates.put(640, 480);
		CameraAspectRates.put(1280, 720);
		CameraAspectRates.put(1920, 1080);
	}

	// 解像度の選択肢。"x" の前が要求幅、"x" が無ければ最高解像度、"FullScreen" を含めば全画面表示。
	public static final String s320 = "320x240";
	public static final String s640 = "640x480";
	public static final String s640f = "640x480 FullScreen";
	public static final String sHighestFull = "Highest FullScreen";

	/** 最高解像度のフォーマット文字列（どのサイズにも一致し、幅の大きい順に選ぶ） */
	public static final String formatStrHighestResolution = "";
}
