/*
 * Header strip over a message pane, with a date label on the left and, on the right, a search
 * field, a log-search icon, a previous-day import icon and a property icon. currentTime and
 * importedCal both start at construction time. setCurrentHeaderStr rewrites the date text, while
 * each successful previous-day import moves importedCal to the day it loaded. The Enter key in the
 * search field and the search icon both run SearchAction, which opens SearchLogDialog with the
 * field's text.
 */
package jp.brisalor.cam.ui.swing;

import app.swing.component.ClickableLabel;
import app.swing.component.RoundTextField;
import app.swing.util.ComponentUtil;
import app.util.DateCalculate;
import app.util.DateUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.config.CAMIniFile;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;
import jp.brisalor.cam.ui.swing.common.table.TableInnerDialog;
import jp.brisalor.cam.ui.swing.dialog.SearchLogDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class MessagePanelHeader extends JPanel {
  /**
   * Last day imported into the pane; it starts on the construction day and is the base for the
   * next previous-day import.
   */
  public Calendar importedCal;

  private ClickableLabel prevDayIcon;
  private ClickableLabel searchLogIcon;
  private ClickableLabel propertyIcon;


  private JTextField searchTextField;

  private JLabel nowDay;
  //日にちを切り替えるときは必ずこのセッターを経由すること
  private long currentTime;








  /**
   * This is the default constructor
   */
  public MessagePanelHeader() {
    super();
    initialize();

  }


  /**
   * This method initializes this
   *
   */
  private void initialize() {
    this.setBackground(Color.white);
    this.setPreferredSize(new Dimension(400, 24));
    this.setLayout(new BorderLayout());
    nowDay = new JLabel();
    nowDay.setPreferredSize(new Dimension(200, 24));
    nowDay.setFont(new Font(ApplicationConfig.getInstance()
        .getDefaultFontName(), Font.BOLD, ApplicationConfig.getInstance()
        .getDefaultFontSize()));
    // Must run after nowDay exists, because setCurrentHeaderStr writes into it; importedCal is
    // then taken from the same currentTime.
    setCurrentHeaderStr(System.currentTimeMillis());
    importedCal = DateUtil.toCalendar(currentTime);

    add(nowDay, BorderLayout.WEST);
    add(new JLabel("    "), BorderLayout.CENTER);
    JPanel rightPanel = getRightPanel();
    add(rightPanel, BorderLayout.EAST);
    // Hides the label even though setCurrentHeaderStr just showed it; any later call to
    // setCurrentHeaderStr shows it again.
    nowDay.setVisible(false);

  }


/**
 * Text is " <medium local date> <short weekday> <suffix>", where the suffix is "Today",
 * "Yesterday" or empty, so an older day ends with a trailing space.
 */
public void setCurrentHeaderStr(long currentTime) {
  this.currentTime = currentTime;
  String todayOrYesterday = "";
  if (DateUtil.isToday(currentTime)) {
    todayOrYesterday = "Today";
  } else
    if (DateUtil.isYesterday(currentTime)) {
      todayOrYesterday = "Yesterday";
  }
  String nowDayStr = String.format(" %s %s %s", DateUtil.getLocalMediumDate(new Date(currentTime)), 
      DateUtil.getDayOfTheWeekShort(DateUtil.toCalendar(currentTime)), todayOrYesterday);
  nowDay.setVisible(true);
  nowDay.setText(nowDayStr);

}


private JPanel getRightPanel() {
  JPanel rightPanel = new JPanel();
  rightPanel.setBackground(Color.white);
  FlowLayout flowLayout = new FlowLayout();
  flowLayout.setAlignment(FlowLayout.LEFT);
  flowLayout.setHgap(10);
  flowLayout.setVgap(0);
  rightPanel.setLayout(flowLayout);
  rightPanel.add(getSearchTextField());
  rightPanel.add(getSearchLogIcon());
  rightPanel.add(getPrevDayIcon());
  rightPanel.add(getPropertyIcon());
  return rightPanel;
}

public JTextField getSearchTextField() {
  if (searchTextField == null) {
    searchTextField = new RoundTextField();

    // The ini key defaults to true, which gives kanji IME input; false switches the field to
    // alphanumeric IME.
    if (CAMIniFile.getBoolean(TableInnerDialog.SEARCH_ENABLE_INPUT_IME_KEY, true)) {
      ComponentUtil.enableIME_KANJI(searchTextField, true, false);
    } else {
      ComponentUtil.enableIME_EISU(searchTextField);
    }

    searchTextField.setPreferredSize(new Dimension(150, 20));
    // Enter opens the log search with the entered text
    searchTextField.addKeyListener(new KeyAdapter() {

      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          // SearchAction reads the field before the next line clears it, so the dialog gets the
          // typed text.
          new SearchAction().actionPerformed(null);
          searchTextField.setText("");
        }
      }
    });

    searchTextField.setToolTipText(ComponentUtil
        .getCtrlToowlTip("フォーカス %s+ F"));

  }
  return searchTextField;

}

private ClickableLabel getPrevDayIcon() {
  if (prevDayIcon == null) {
    ImageIcon icon = ImageRegistry
        .getImageIcon("message_previous_day.png");
    prevDayIcon = new ClickableLabel(icon);
    prevDayIcon.setToolTipText(CAMString.get("過去ログ取り込み"));

    prevDayIcon.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Without a save folder the click only shows a popup and imports nothing.
        if (!new File(Main.getInstance().getSavePanePath()).exists()) {
          PopupView.showAutoDispose(prevDayIcon, "過去1週間までに取り込み可能なメッセージはありませんでした");
          return;
        }
        // The isAvailablePremiumFunc check is skipped when the short weekday matches "金" or "Fri".
        // On other days a failed check ends the click.
        if (!DateUtil.getDayOfTheWeekShort().matches("金|Fri")) {
          if (!RuntimeUtil
              .isAvailablePremiumFunc(Main.getInstance(), CAMString
                  .get("過去ログの取り込みはプレミアムエディションが必要です。\n"
                      + "※毎週金曜日は確認のためフリー版でもお試し可能"))) {
            return;
          }
        }

        // The icon stays disabled, showing the loading image, until the runnable restores it,
        // whether or not a day was loaded.
        prevDayIcon.setEnabled(false);
        prevDayIcon.setIcon(ImageRegistry.getImageIcon(ImageRegistry.LOADING_NAME));
        RuntimeUtils.updateUI(new Runnable() {

          // Stays false unless one laodPane call succeeds; it decides whether the closing popup
          // appears.
          boolean ret;

          @Override
          public void run() {
            MessagePanel panel = UIUtils.getActiveRightTabPane();
            // Up to 30 attempts, each loading the yyyyMMdd folder of the day before importedCal
            // under the save-pane path. The loop stops at the first success and stores that day as
            // importedCal.
            for (int i = 0; i < 30; i++) {
              Calendar cal = DateCalculate.addDate(importedCal, -1);
              String importedDay = DateUtil.toStringDate(cal, "yyyyMMdd");
              ret = UIUtils.laodPane(panel, Main.getInstance().getSavePanePath() + importedDay + File.separator);
              if (ret) {
                importedCal = cal;
                break;
              }
            }
            if (!ret) {
              PopupView.showAutoDispose(panel, "直近1ヶ月までに取り込み可能なメッセージはありませんでした");
            }

            prevDayIcon.setEnabled(true);
            prevDayIcon.setIcon(icon);
          }
        }, 10);

      }
    });
  }
  return prevDayIcon;
}

private ClickableLabel getSearchLogIcon() {
  if (searchLogIcon == null) {
    ImageIcon icon = ImageRegistry.getImageIcon("message_search.png");

    searchLogIcon = new ClickableLabel(icon);
    searchLogIcon.setToolTipText(CAMString.get(ComponentUtil.getCtrlToowlTip("ログ検索 %s + L")));
    searchLogIcon.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        new SearchAction().actionPerformed(null);
      }
    });
  }
  return searchLogIcon;
}

private ClickableLabel getPropertyIcon() {
  if (propertyIcon == null) {
    ImageIcon icon = ImageRegistry.getImageIcon("message_property.png");
    propertyIcon = new ClickableLabel(icon);
    propertyIcon.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Opens the active pane's main message popup at this mouse event.
        MessagePanel panel = UIUtils.getActiveRightTabPane();
        panel.showMainMessagePopup(e);
      }
    });
  }
  return propertyIcon;
}


/**
 * Builds a fresh SearchLogDialog on each run. initialize must come before its fields are used, and
 * executeButtonPerformed runs before the search text is set. The text is then put into the
 * dialog's field and searched with serchActionPerformed before the dialog is shown.
 */
final class SearchAction implements ActionListener {

  public void actionPerformed(ActionEvent e) {
    String search = searchTextField.getText();

    SearchLogDialog dialog = new SearchLogDialog();
    dialog.initialize();
    dialog.executeButtonPerformed(null);

    dialog.getSerchTextField().setText(search);
    dialog.serchActionPerformed(search, null);
    dialog.setVisible(true);

  }

}

}
