package jp.brisalor.cam.ui.swing.actions.panel;

import app.util.IOUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/*
 * メッセージの内容をテキストファイルに書き出してから、
 * 適切なアプリケーションで開く
 */
public class OpenTextMsg extends CustomAction {

	@Override
	protected void execute(ActionEvent ev) throws Exception {

		if(MessagePanel.linkedMessage == null) return;

		//テンポラリファイルを作成
		String message = MessagePanel.linkedMessage.getMessage();
		//テンポラリファイルのポインタを取得
		File f = new File(
				Main.getInstance().getWorkPath() +File.separator+ System.currentTimeMillis() + ".txt");
		// Each call writes a new file named by the current time, removed when the JVM exits.
		f.deleteOnExit();

		try{
			// getBytes uses the platform default charset. A failed write is reported and the file
			// is not opened.
			IOUtil.writeFileByte(f.getAbsolutePath(), message.getBytes() );
		}catch(IOException e){
			JOptionPane.showMessageDialog(null, e.toString());
			return;
		}
		UIUtils.openFile( f );

	}

}
