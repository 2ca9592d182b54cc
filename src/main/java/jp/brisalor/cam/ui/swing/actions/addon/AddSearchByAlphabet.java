/*
 * Persists the add-on menu item's checked state and, when it is checked, loads a library jar and
 * restarts the application. Unchecking only records the choice. Enabling runs the download later,
 * behind a progress popup; any failure is reported and the application keeps running.
 */
package jp.brisalor.cam.ui.swing.actions.addon;

import app.common.ErrorHandler;
import app.util.HttpClient;
import app.util.IOUtil;
import app.util.RunLaterExec;
import app.util.RuntimeUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.brisalor.cam.config.BarFactory;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.WindowLocation;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.SaveWindow;
import jp.brisalor.cam.ui.swing.common.action.CustomAction;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class AddSearchByAlphabet extends CustomAction {

  @Override
  protected void execute(ActionEvent evt) throws Exception {

    final JPopupMenu viewMenu = BarFactory.createPopupMenu("addon-menu");
    // The item is looked up by this class's simple name.
    final JMenuItem item = UIUtils.serchMenuItem(viewMenu, this.getClass().getSimpleName());
    WindowLocation l = SaveWindow.getLocation();
    l.setAddSearchByAlphabet(item.isSelected());
    SaveWindow.saveWindowLocation();

    // Disabling ends here, after the unchecked state has already been saved.
    if (item.isSelected() == false) {
      return;
    }

    final PopupView view = PopupView.show("ライブラリ更新中...");

    RuntimeUtils.runLater(new RunLaterExec() {

      public void execue() throws Throwable {
        try {
          download();
          view.dispose();
          MsgDialog.showInfoMessageStop("ユーザ名アルファベット検索を有効にするため\n再起動します。");
          RuntimeUtil.restartCAM();
        } catch (Throwable e) {
          ErrorHandler.recovered(e);
          view.dispose();
          MsgDialog.showInfoMessage("ライブラリーをダウンロード出来ないためこの環境では利用できません。");
        }
      }
    });
  }

  protected void download() throws Exception, IOException, FileNotFoundException {
    File zipFile = new File(Main.getInstance().getSysLibPath(), "kuromoji.zip");
    File jarFile = new File(Main.getInstance().getSysLibPath(), "kuromoji.jar");
    // An existing jar is added again without downloading or checking its hash.
    if (jarFile.exists()) {
      RuntimeUtils.addJar(jarFile);
      return;
    }

    HttpURLConnection con = HttpClient.getHttpURLConnection(CAMConst.syslibDir + "kuromoji.zip", CAMConst.TCP_DOWNLOAD_TIMEOUT);
    InputStream is = con.getInputStream();
    // The download goes to a separate zip name, so an incomplete file never sits at the jar path.
    IOUtil.copyStream(is, new FileOutputStream(zipFile));
    con.disconnect();

    // A file that does not match the fixed hash is deleted and an exception is thrown.
    if (RuntimeUtil.getHash(zipFile).equals("07d365bfb33f221d5e77d4c074afc28c") == false) {
      zipFile.delete();
      throw new IllegalStateException("invlid hash");
    }

    // Renaming only after the check means the jar path only ever receives a file that passed it.
    if (zipFile.renameTo(jarFile) == false) {
      zipFile.delete();
      throw new IllegalStateException("can not rename");
    }
    RuntimeUtils.addJar(jarFile);

  }

}
