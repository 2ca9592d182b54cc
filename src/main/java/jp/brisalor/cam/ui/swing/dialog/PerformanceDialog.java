/*
 * Modal dialog with four check boxes that turn feature flags in FunctionDef.functionMap on or off.
 * Each check box is built lazily by its own getter. It starts from the flag's current value as
 * read through FunctionDef, and sits at a fixed position in a null-layout center panel. On
 * execute, each box's state is written back as "1" or "0" under its key and the dialog is
 * disposed. FunctionDef then recalculates, the map is saved through XMLPersistence, and the member
 * display is refreshed.
 */
package jp.brisalor.cam.ui.swing.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.actions.view.LatestMemberDisplayAction;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;

public class PerformanceDialog extends CommonDialog {

  private JPanel centerPanel = null;

  private JCheckBox tryMemoryCollectCheckBox = null;

  private JCheckBox fileCacheCheckBox = null;

  private JCheckBox autoVerUpCheckBox = null;

  private JCheckBox aqireCheckBox = null;

  public PerformanceDialog() {
    // The owner is CAMConst.commonFrame and the flag passed here is false, but initialize sets the
    // dialog modal, so after initialize runs this flag no longer decides modality.
    super(CAMConst.commonFrame, false);
  }

  public PerformanceDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  @Override
  public void initialize() {
    // Overrides the modal flag given to either constructor.
    this.setModal(true);
    super.initialize();
    // The preferred size must be set before pack, because pack sizes the window from it. Passing
    // null to setLocationRelativeTo centers the dialog on the screen.
    this.setPreferredSize(new Dimension(472, 425));
    this.setLocationRelativeTo(null);
    pack();
  }

  protected String helpURL() {
    return "http://help.example/blog-entry-98.html#CAMServer";
  }

  protected void executeButtonPerformed(ActionEvent e) {
    // Each box writes the key whose getter seeded it: tryMemoryCollectCheckBox writes
    // FORWARD_MSGLOG, fileCacheCheckBox AVAILABLE_BROWSER, autoVerUpCheckBox AUTO_VERUP, and
    // aqireCheckBox ACQUIRE_OUTSIDE_USERS.
    String val = tryMemoryCollectCheckBox.isSelected() ? "1" : "0";
    FunctionDef.functionMap.put("FORWARD_MSGLOG", val);
    val = fileCacheCheckBox.isSelected() ? "1" : "0";
    FunctionDef.functionMap.put("AVAILABLE_BROWSER", val);
    val = autoVerUpCheckBox.isSelected() ? "1" : "0";
    FunctionDef.functionMap.put("AUTO_VERUP", val);
    val = aqireCheckBox.isSelected() ? "1" : "0";
    FunctionDef.functionMap.put("ACQUIRE_OUTSIDE_USERS", val);
    // The window is gone before the follow-up steps run. calucu runs before store and
    // latestDisplay, so saving and refreshing both happen after the recalculation.
    this.dispose();

    // 計算
    FunctionDef.calucu();

    // Xml保存

    XMLPersistence.store(FunctionDef.functionMap);

    // 最新状態を反映
    LatestMemberDisplayAction.latestDisplay();

  }

  protected JPanel getCenterPanel() {
    if (centerPanel == null) {

      String s = "パフォーマンス設定を行います。";
      TitledBorder titledBorder = BorderFactory
          .createTitledBorder(null, s, TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", Font.PLAIN, 12),
              new Color(0, 70, 213));
      titledBorder.setBorder(null);

      centerPanel = new JPanel();
      // With a null layout, each check box depends on its own setBounds. The four rows sit at y =
      // 30, 55, 80 and 105, 25 px apart, all at x = 25.
      centerPanel.setLayout(null);
      centerPanel.setSize(new java.awt.Dimension(448, 300));
      centerPanel.setBorder(titledBorder);
      centerPanel.add(getTryMemoryCollectCheckBox(), null);
      centerPanel.add(getFileCacheCheckBox(), null);
      centerPanel.add(getAutoVerUpCheckBox(), null);
      centerPanel.add(getAqireCheckBox(), null);

    }
    return centerPanel;
  }

  private JCheckBox getTryMemoryCollectCheckBox() {
    if (tryMemoryCollectCheckBox == null) {
      tryMemoryCollectCheckBox = new JCheckBox();
      tryMemoryCollectCheckBox.setBounds(new Rectangle(25, 30, 311, 17));
      // The initial state comes from FunctionDef.forwardLog(), and FORWARD_MSGLOG is the key this
      // box writes back on execute.
      tryMemoryCollectCheckBox.setSelected(FunctionDef.forwardLog());
      tryMemoryCollectCheckBox.setText("タスクトレイに格納する時メモリを開放する");
    }
    return tryMemoryCollectCheckBox;
  }

  private JCheckBox getFileCacheCheckBox() {
    if (fileCacheCheckBox == null) {
      fileCacheCheckBox = new JCheckBox();
      fileCacheCheckBox.setBounds(new Rectangle(25, 55, 311, 19));
      fileCacheCheckBox.setText("システムファイルのアイコン情報を起動時キャッシュする");
      // Seeded from availableBrowser(), which matches the AVAILABLE_BROWSER key written on
      // execute.
      fileCacheCheckBox.setSelected(FunctionDef.availableBrowser());
    }
    return fileCacheCheckBox;
  }

  private JCheckBox getAutoVerUpCheckBox() {
    if (autoVerUpCheckBox == null) {
      autoVerUpCheckBox = new JCheckBox();
      // Seeded from availableAutoVerup(), which pairs with the AUTO_VERUP key.
      autoVerUpCheckBox.setSelected(FunctionDef.availableAutoVerup());
      autoVerUpCheckBox.setBounds(new Rectangle(25, 80, 311, 19));
      autoVerUpCheckBox.setText("付箋を起動時にロードする");
    }
    return autoVerUpCheckBox;
  }

  private JCheckBox getAqireCheckBox() {
    if (aqireCheckBox == null) {
      aqireCheckBox = new JCheckBox();
      aqireCheckBox.setBounds(new Rectangle(25, 105, 310, 21));
      aqireCheckBox.setSelected(FunctionDef.availableAcquireOutsideUsers());
      // The label is looked up from FunctionDef by the same key the box writes, while the other
      // three boxes use fixed label strings.
      aqireCheckBox.setText(FunctionDef.getfunctionName("ACQUIRE_OUTSIDE_USERS"));
    }
    return aqireCheckBox;
  }
}
