/*
 * Lets the user edit the quick message list, which ApplicationConfig stores as one comma-separated
 * string, by showing it one entry per line in a scrolling text area with a help label underneath.
 * The constructor builds the layout, and that lazily creates the text area and loads the stored
 * list into it. save reverses the conversion and writes the config, so it needs the text area that
 * the constructor has already created.
 */
package jp.brisalor.cam.ui.swing.actions.quickmsg;

import app.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ui.swing.common.CustomTextArea;
import jp.brisalor.cam.ui.swing.common.HelpIconLabel;

/**
 * クイックメッセージ編集のパネル。
 */
public class QuickMessageEditPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JTextArea jTextArea = null;
	private JScrollPane jScrollPane = null;
    private JLabel commentLabel = null;

	/**
	 * This is the default constructor
	 */
	public QuickMessageEditPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        // The help label sits in the south region, under the editable list in the center.
        commentLabel = new HelpIconLabel("※好みのクイックメッセージを各行に入力します。\n※クイックメッセージは返信・引用・Ctl+Qでポップアップメニューが表示されます。\n※各行単位でポップアップメニューの項目へ表示されます。\n※全て消すと初期状態に戻ります。");
        commentLabel.setVerticalAlignment(JLabel.TOP);
        commentLabel.setHorizontalAlignment(JLabel.RIGHT);
        commentLabel.setPreferredSize(new Dimension(80, 22));
        
		this.setLayout(new BorderLayout());
		this.add(getJScrollPane(), BorderLayout.CENTER);
        this.add(commentLabel, BorderLayout.SOUTH);
	}

	/**
	 * This method initializes jTextArea	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getJTextArea() {
		// The area is created and filled only on the first call, so reloading the text means
		// replacing this field.
		if (jTextArea == null) {
			jTextArea = new CustomTextArea();
			// Stored commas become line breaks so each entry gets its own line, the inverse of the
			// mapping in save.
			String text = StringUtil.replace(ApplicationConfig.getInstance().getQuickMessage(), ",", "\n");
			jTextArea.setText(text);
		}
		return jTextArea;
	}

    /**
     * jTextArea must already exist, which the constructor ensures through getJScrollPane.
     */
    public void save(){
        String msg = jTextArea.getText();
        // When the text is judged empty, seven default messages are used instead, so clearing
        // everything restores the initial list.
        if(!StringUtil.isExist(msg)) {
            msg = "了解です。,了解しました。,よろしくお願いします。,お疲れ様です。,ありがとうございます。,今お時間よろしいでしょうか？,おはようございます。";
        }
        // Each line break becomes a comma, so two lines "a" and "b" are stored as "a,b". A comma
        // typed inside one line is stored as a separator and splits that line into two entries on
        // the next load.
        ApplicationConfig.getInstance().setQuickMessage(msg.replace('\n', ','));
    	// Runs after the setter so the saved configuration contains the new list.
    	ApplicationConfig.getInstance().save();
    }

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            jScrollPane.setPreferredSize(new Dimension(400, 260));
			jScrollPane.setViewportView(getJTextArea());
		}
		return jScrollPane;
	}

}
