/*
 * Manually runs capture-device detection: sets up logging and the system look and feel, turns on
 * cam.isDebugMode, then runs PlayerUtil's debug search and VFW auto-detection for index 0.
 */
package jp.brisalor.cam.jmf.rtp.test;

import app.util.logging.LoggerMan;

import com.sun.media.protocol.vfw.VFWSourceStream;

import javax.swing.UIManager;

import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;

public class ZZZCameraAutoDitectTest {

  public static void main(String[] args) {
    try {

      // ロガーの設定
      LoggerMan.defaultConfiguration();

      // look&feel
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      // debug
      System.setProperty("cam.isDebugMode", "true");

      // 一時的な画像検索機能
      PlayerUtil.debugSearchCaptureDevice();
      VFWSourceStream.autoDetect(0);

    } catch (final Exception e) {
      // A failure in any step skips the steps after it and is only printed.
      e.printStackTrace(); //デバッグ用
    }
  } // main()

} // class
