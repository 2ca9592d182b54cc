/*
 * Builds the font settings dialog on top of CommonDialog, with four sections. The first is one tab
 * per UI item panel for message-pane font and color. The second is an input-area font row backed
 * by InputFontConfig, and the third is a default-font row stored in ApplicationConfig. The last is
 * an anti-aliasing checkbox kept through CAMIniFile. Each section is built lazily by a getter that
 * caches it in a field, and getCenterPanel and getExecutePanel assemble the layout from those
 * getters. The complete button saves every section and re-applies fonts to the message panels,
 * while the reset button restores defaults and re-applies them the same way.
 */
package jp.brisalor.cam.ui.swing.dialog;

import app.util.RuntimeUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.FontSelectedHistories;
import jp.brisalor.cam.config.InputFontConfig;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.MessagePanel;
import jp.brisalor.cam.ui.swing.UIItem;
import jp.brisalor.cam.ui.swing.UIItemMgr;
import jp.brisalor.cam.ui.swing.common.HintIconLabel;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

/**
 * フォント設定ダイアログ
 */
@SuppressWarnings("serial")
public class FontSettingDialog extends CommonDialog  {
  protected JPanel centerPanel = null;
  protected JPanel executePanel = null; 
  private JPanel panelTop = null;
  private JPanel panelBottom = null;
  private FontSettingPanel inputFontPanel = null;
  private JTabbedPane jTabbedPane = null;
  /**
   * Loaded once when the dialog is constructed; the complete action writes the input panel's
   * choices into this same instance and stores it.
   */
  private InputFontConfig iconfg = (InputFontConfig)XMLPersistence.load(InputFontConfig.class, true);
  private JButton executeBtn = null;
  private JButton initButton = null;

  public static final String helpURL = "http://help-blog.example/blog-entry-29.html";
  
  /**
   * Adds a tab for each item from UIItemMgr.sortedIterator that has a panel, titled with the
   * panel's name and showing that panel's own font setting panel; items without a panel get no
   * tab.
   */
  private JTabbedPane getJTabbedPane() {
    if (jTabbedPane == null) {
      jTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
      jTabbedPane.setBorder(CAMConst.emptyBorder10);
      jTabbedPane.setPreferredSize(new Dimension(400, 90));
      
      Iterator itr = UIItemMgr.sortedIterator();
      while (itr.hasNext()) {
        UIItem item = (UIItem)itr.next();
        if (item.getPanel() != null) {
          jTabbedPane.add(item.getPanel().getName(), item.getPanel().getFontSettingPanel());
        }
      }
    }
    return jTabbedPane;
  }

  private JButton getExecuteBtn() {
    if (executeBtn == null) {
      executeBtn = new JButton();
      executeBtn.setText("完了");
      executeBtn.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Only NO_OPTION cancels; any other return value from the confirmation carries on with
          // the save.
          int ret = MsgDialog.showOptionDialog("設定を変更するとメッセージペイン上のデータが\nリセットされますがよろしいですか？");
          if (ret == JOptionPane.NO_OPTION) {
            return;
          }
          // 入力テキストエリア
          iconfg.setSelectedFontName(inputFontPanel.getSelectedFontName());
          iconfg.setSelectedFontSize(inputFontPanel.getSelectedFontSize());
          XMLPersistence.store(iconfg);
          // Runs after the store, so the input panel is refreshed once the new font settings have
          // been saved.
          Main.getInstance().getInputPanel().doAfter();
          // 各エリアのフォント設定
          Iterator itr = UIItemMgr.getUIItems().values().iterator();
          while (itr.hasNext()) {
            UIItem item = (UIItem)itr.next();
            if (item.getPanel() != null) {
              MessagePanel mp = item.getPanel();
              mp.settingFont();
            }
          }
          UIItemMgr.storeUIItems();
          // dispose only closes the window; the listener keeps running and the combo boxes and
          // checkbox below still hold their selections.
          dispose();
          
          // デフォルトのフォント変更
          try {
            // Any exception while reading or setting the name is swallowed, leaving the previous
            // default name and letting the size and anti-alias steps still run.
            ApplicationConfig.getInstance().setDefaultFontName(etcFontNameComboBox.getSelectedItem().toString());
          } catch (Exception e2) {
          }
          // The size box only holds strings such as "12", so parseInt turns that into 12.
          ApplicationConfig.getInstance().setDefaultFontSize(Integer.parseInt(etcFontSizComboBox.getSelectedItem().toString()));
          ApplicationConfig.getInstance().save();
          
          // システムアンチエイリアスの設定
          if (useSystemAAFontCheckBox.isSelected()) {
            CAMIniFile.save("awt.useSystemAAFontSettings", "on");
          } else {
            CAMIniFile.remove("awt.useSystemAAFontSettings");
          }

        }
      });
    }
    return executeBtn;
  }

  private JButton getInitButton() {
    if (initButton == null) {
      initButton = new JButton();
      initButton.setText("初期値に戻す");
      initButton.addActionListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Resets the default font and stores a new InputFontConfig, so the input area returns to
          // whatever that class's constructor holds.
          ApplicationConfig.getInstance().initDefaultFont();
          ApplicationConfig.getInstance().save();
          XMLPersistence.store(new InputFontConfig());
          Main.getInstance().getInputPanel().doAfter();
          Iterator itr = UIItemMgr.getUIItems().values().iterator();
          while (itr.hasNext()) {
            UIItem item = (UIItem)itr.next();
            if (item.getPanel() != null) {
              MessagePanel mp = item.getPanel();
              // Each panel falls back to its default font before the items are stored.
              mp.settingDefaultFont();
            }
          }
          UIItemMgr.storeUIItems();
          dispose();
          // The anti-alias key is removed only on the platform where the checkbox can be enabled.
          if (RuntimeUtils.isWindowsXP() && RuntimeUtils.isJava16Above()) {
            CAMIniFile.remove("awt.useSystemAAFontSettings");
          }
        }
      });
    }
    return initButton;
  }

  private JPanel getEtcPanel() {
    if (etcPanel == null) {
      FlowLayout flowLayout3 = new FlowLayout();
      flowLayout3.setAlignment(FlowLayout.LEFT);
      flowLayout3.setVgap(3);
      flowLayout3.setHgap(30);
      // hintLabel must exist before getEtc2Panel is called, because that getter adds it to its
      // panel; reversing the order would hand add a null component.
      hintLabel = new HintIconLabel("ユーザリスト、メニュー、ボタンなどのフォントを設定します。\n変更を反映するには再起動が必要です。");
      etcPanel = new JPanel();
      etcPanel.setLayout(flowLayout3);
      etcPanel.setBorder(UIUtils.createTitledBorder("その他のフォント"));
      etcPanel.setPreferredSize(new Dimension(227, 30));
      etcPanel.add(getEtc2Panel(), null);
    }
    return etcPanel;
  }

  
  private JComboBox getEtcFontNameComboBox() {
    if (etcFontNameComboBox == null) {
      // Lists font names merged with the selection history from FontSelectedHistories.
      Object [] familyNames = FontSelectedHistories.getFontNamesWithHistory();
      etcFontNameComboBox = new JComboBox(familyNames);
      etcFontNameComboBox.setPreferredSize(new Dimension(180, 20));
      // The combo box is not editable, so a saved name missing from the list is ignored and the
      // first entry stays selected.
      etcFontNameComboBox.setSelectedItem(ApplicationConfig.getInstance().getDefaultFontName());
      etcFontNameComboBox.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Records the pick in the history, then swaps in a fresh model built from the updated
          // list and reselects the same name, so the history is reflected right away.
          String selectedFontName = etcFontNameComboBox.getSelectedItem().toString();
          FontSelectedHistories.addFontItem(selectedFontName);
          DefaultComboBoxModel model = (DefaultComboBoxModel)etcFontNameComboBox.getModel();
          model.removeAllElements();
          Object [] familyNames = FontSelectedHistories.getFontNamesWithHistory();
          model = new DefaultComboBoxModel(familyNames);
          etcFontNameComboBox.setModel(model);
          etcFontNameComboBox.setSelectedItem(selectedFontName);
        }
      });
    }
    return etcFontNameComboBox;
  }

  
  private JComboBox getEtcFontSizComboBox() {
    if (etcFontSizComboBox == null) {
      etcFontSizComboBox = new JComboBox(new String[]{"10", "11", "12", "13", "14", "15", "16"});
      etcFontSizComboBox.setPreferredSize(new Dimension(50, 20));
      // Sizes outside 10–16 are not in the list, so for example a saved 18 leaves "10" selected,
      // and that is what gets saved on completion.
      etcFontSizComboBox.setSelectedItem(Integer.toString(ApplicationConfig.getInstance().getDefaultFontSize()));
    }
    return etcFontSizComboBox;
  }

  
  private JPanel getUseSystemAAFontPanel() {
    if (useSystemAAFontPanel == null) {
      FlowLayout flowLayout4 = new FlowLayout();
      flowLayout4.setAlignment(FlowLayout.LEFT);
      flowLayout4.setVgap(3);
      flowLayout4.setHgap(33);
      hintSystemAAFontLabel = new HintIconLabel("アンチエイリアスを設定するとフォントが滑らかになります。\n\n※WindowsのClearTypeの設定でフォントが滑らかになる場合、\n　この設定は不要です。（例えばメイリオフォントを利用する場合は不要）\n※この設定はWindwsXPでJRE1.6のみ有効。\n※設定を反映するにはソフト再起動が必要。");
      useSystemAAFontPanel = new JPanel();
      useSystemAAFontPanel.setLayout(flowLayout4);
      useSystemAAFontPanel.setPreferredSize(new Dimension(193, 30));
      useSystemAAFontPanel.add(getUseSystemAAFontCheckBox(), null);
      useSystemAAFontPanel.setBorder(UIUtils.createTitledBorder("アンチエイリアス"));
      useSystemAAFontPanel.add(hintSystemAAFontLabel, null);
    }
    return useSystemAAFontPanel;
  }

  
  private JCheckBox getUseSystemAAFontCheckBox() {
    if (useSystemAAFontCheckBox == null) {
      useSystemAAFontCheckBox = new JCheckBox();
      // Reflects the running JVM's property; the box starts checked only when the value is exactly
      // "on".
      String on = System.getProperty("awt.useSystemAAFontSettings");
      useSystemAAFontCheckBox.setSelected("on".equals(on));
      // Enabled only on Windows XP with Java 1.6 or later.
      useSystemAAFontCheckBox.setEnabled(RuntimeUtils.isWindowsXP() && RuntimeUtils.isJava16Above());
      useSystemAAFontCheckBox.setText("フォントにアンチエイリアスを設定");
    }
    return useSystemAAFontCheckBox;
  }

  
  private JPanel getEtc2Panel() {
    if (etc2Panel == null) {
      FlowLayout flowLayout5 = new FlowLayout();
      flowLayout5.setAlignment(FlowLayout.LEFT);
      etc2Panel = new JPanel();
      etc2Panel.setLayout(flowLayout5);
      etc2Panel.setPreferredSize(new Dimension(400, 25));
      etc2Panel.add(getEtcFontNameComboBox(), null);
      etc2Panel.add(getEtcFontSizComboBox(), null);
      etc2Panel.add(hintLabel, null);
    }
    return etc2Panel;
  }

  /**
   * 動作確認用のmain <br>
   * 
   * @param args
   */
  public static void main(String[] args) {
    FontSettingDialog dialog = new FontSettingDialog();
    dialog.initialize();
    dialog.setVisible(true);
  }

  public void initialize() {
    super.initialize();
    // The superclass builds the dialog first, and then the size is fixed at 500×580.
    this.setSize(500, 580);
  }

  /**
   * Unlike the other getters this creates a new panel on each call, but the child sections are
   * cached, so repeated calls reuse the same components. Sections stack vertically with 5-pixel
   * gaps.
   */
  protected JPanel getCenterPanel() {
    centerPanel = new JPanel();
    centerPanel.setPreferredSize(new Dimension(500, 500));
    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
    centerPanel.setBorder(CAMConst.emptyBorder10);
    centerPanel.add(getPanelTop(),null);
    centerPanel.add(Box.createVerticalStrut(5));
    centerPanel.add(getPanelBottom(), null);
    centerPanel.add(Box.createVerticalStrut(5));
    centerPanel.add(getEtcPanel(), null);
    centerPanel.add(Box.createVerticalStrut(5));
    centerPanel.add(getUseSystemAAFontPanel(), null);
    return centerPanel;
  }

  /**
   * Holds the complete and reset buttons side by side.
   */
  protected JPanel getExecutePanel() {
    if (executePanel == null) {
      executePanel = new JPanel();
      executePanel.setLayout(new FlowLayout()); 
      executePanel.setSize(new Dimension(500, 36));
      executePanel.add(getExecuteBtn(),null);
      executePanel.add(getInitButton(), null);
    }

    return executePanel;
  }

  private JPanel getPanelTop() {
    if (panelTop == null) {
      FlowLayout flowLayout1 = new FlowLayout();
      flowLayout1.setAlignment(FlowLayout.LEFT);
      flowLayout1.setHgap(22);
      flowLayout1.setVgap(1);
      panelTop = new JPanel();
      panelTop.setLayout(flowLayout1); 
      panelTop.setBorder(UIUtils.createTitledBorder("メッセージペインの色とフォント設定"));
      panelTop.setPreferredSize(new Dimension(500, 60));
      // The tabbed pane is wrapped in a left-aligned flow panel under a titled border.
      panelTop.add(getJTabbedPane(), null);
    }
    return panelTop;
  }

  private JPanel getPanelBottom() {
    if (panelBottom == null) {
      FlowLayout flowLayout2 = new FlowLayout();
      flowLayout2.setAlignment(FlowLayout.LEFT);
      flowLayout2.setVgap(3);
      flowLayout2.setHgap(30);
      panelBottom = new JPanel();
      panelBottom.setLayout(flowLayout2);
      panelBottom.setBorder(UIUtils.createTitledBorder("入力テキストエリアのフォント設定"));
      panelBottom.setPreferredSize(new Dimension(500, 30));
      panelBottom.add(getInputFontPanel(), null);
    }
    return panelBottom;
  }

  private FontSettingPanel getInputFontPanel() {
    if (inputFontPanel == null) {
      FlowLayout flowLayout = new FlowLayout();
      flowLayout.setHgap(5);
      flowLayout.setAlignment(FlowLayout.LEFT);
      flowLayout.setVgap(1);
      inputFontPanel = new FontSettingPanel();
      inputFontPanel.setPreferredSize(new Dimension(350, 30));
      inputFontPanel.setLayout(flowLayout);
      // Name and size must be set before initialize, because the combo boxes read those fields
      // when they are first created.
      inputFontPanel.setSelectedFontName(iconfg.getSelectedFontName());
      inputFontPanel.setSelectedFontSize(iconfg.getSelectedFontSize());
      inputFontPanel.initialize();
      // Removing the color button leaves only name and size for the input area.
      inputFontPanel.removeColorButton();
    }
    return inputFontPanel;
  }
  
  private JPanel etcPanel = null;
  private JComboBox etcFontNameComboBox = null;
  private JComboBox etcFontSizComboBox = null;
  private JLabel hintLabel = null;
  private JPanel useSystemAAFontPanel = null;
  private JCheckBox useSystemAAFontCheckBox = null;
  private JLabel hintSystemAAFontLabel = null;
  private JPanel etc2Panel = null;

  
  /**
   * Returns the static help address constant for CommonDialog to use.
   */
  protected String helpURL() {
    return helpURL;
  }
  


}
