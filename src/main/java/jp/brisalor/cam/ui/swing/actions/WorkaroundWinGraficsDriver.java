/*
 * Saves Java2D options that turn off Direct3D and DirectDraw to the ini file, then restarts the
 * application.
 */
package jp.brisalor.cam.ui.swing.actions;

import java.awt.event.ActionEvent;

import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.util.RuntimeUtil;

/**
 * グラフィックドライバの回避設定を保存して再起動する
 */
public class WorkaroundWinGraficsDriver extends CustomAction {

	
	public WorkaroundWinGraficsDriver() {
		super();
	}

	/**
	 * If any save throws, the exception leaves execute before the restart, and the earlier
	 * settings may already be written.
	 */
	protected void execute(ActionEvent evt) throws Exception {
		

		//  高速化オプションの保存
		CAMIniFile.save("sun.java2d.d3d", false);
		CAMIniFile.save("sun.java2d.ddoffscreen", false);
		CAMIniFile.save("sun.java2d.noddraw", true);

		//  再起動
		RuntimeUtil.restartCAM();
	}
}
