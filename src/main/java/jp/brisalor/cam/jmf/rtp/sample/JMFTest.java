/*
 * Adds a local library directory to the runtime classpath, sets up default logging, then runs
 * PlayerUtil's capture-device debug search.
 */
package jp.brisalor.cam.jmf.rtp.sample;

import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import java.io.File;

import jp.brisalor.cam.jmf.rtp.custom.PlayerUtil;

public class JMFTest {
  public static void main(String[] args) {
    RuntimeUtils.addJar(new File("C:/apps/fmj-20070928-0938/lib"));
    LoggerMan.defaultConfiguration();
    
    PlayerUtil.debugSearchCaptureDevice();
  }
}
