/*
 * Shows a small non-modal dialog in the top-right corner of the screen with instructions for
 * choosing a capture area, and pairs it with a CaptureFrame through setFrame. The close box and
 * the stored Esc action both run finish(). finish() shows the main window again if
 * Capture.isBeforeVisible is set, cleans up the paired frame and disposes the dialog. Moving the
 * pointer over the instruction text brings the capture frame to the front.
 */
package jp.brisalor.cam.ui.swing.capture;

import app.swing.util.TextPaneUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.edit.Capture;
import jp.brisalor.cam.ui.swing.common.CAMTextPane;
import jp.brisalor.cam.ui.swing.common.dialog.CommonDialog;

/**
 * 画面キャプチャユーティリティ画面
 */
public class CaptureDialog extends CommonDialog{

    // 全体的なLookAndFeel
    static{
        // Runs once when the class loads and changes the look and feel for every Swing component
        // created afterwards, not only this dialog; any failure is printed and ignored.
        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
        }catch(Throwable e){ e.printStackTrace(); }
    }
    private CaptureDialog dialog = null;
    private CaptureFrame frame = null;
    private JPanel mainPanel = null;
    private JPanel southPanel = null;
	public CaptureDialog() {
		// Owned by the shared root frame and non-modal (false), so the capture frame keeps getting
		// mouse input while the dialog is open.
		super( JOptionPane.getRootFrame(),false);
		dialog = this;
	}
	// 画面初期化
    @Override
    public void initialize() {
        super.initialize();
        setSize(220,150);
        setIconImage(ImageRegistry.getImage("light.gif"));
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e) {
                finish(); 
            }
        });
        centerPanel.add(getMainPanel());
        notDisplayNorthPanel();
        // Puts the dialog against the right edge at the top of its screen: for a screen at x 0
        // that is 1920 wide, x = 0 + 1920 - 220 = 1700.
        Rectangle sc = getGraphicsConfiguration().getBounds();
        int x = (int)(sc.x + sc.width - this.getSize().width);
        this.setLocation(x, 0);
        
        // esc
        String ESC_ACTION_KEY = "ESC_ACTION_KEY";
        // Stores finish() under ESC_ACTION_KEY in the root pane's action map, so any input binding
        // that uses this key closes the dialog the same way as the close box.
        this.getRootPane().getActionMap().put(ESC_ACTION_KEY, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				finish();
			}});
        // The check guards setAlwaysOnTop, which exists only from Java 1.5 on.
        if (RuntimeUtils.isJava15Above()) {
        	dialog.setAlwaysOnTop(true);
        }
    }
    @Override
    protected String helpURL() {
    	return "http://help.example/blog-entry-27.html ";
    }
    private JPanel getMainPanel()
    {
    	if(mainPanel == null)
    	{
    		mainPanel = new JPanel();
    		mainPanel.setLayout(new BorderLayout());
    		mainPanel.setSize(new Dimension(289, 111));
    		mainPanel.setBackground(SystemColor.textInactiveText);
    		mainPanel.add(getCaptureScrollPane(), BorderLayout.CENTER);
    	}
    	return mainPanel;
    }
    @Override
    protected JPanel getSouthPanel()
    {
    	// Overrides the CommonDialog south panel with one that holds only the help label; it is
    	// built on the first call and reused after that.
    	if(southPanel == null)
    	{
    		southPanel = new JPanel();
    		southPanel.setLayout(new FlowLayout());
    		southPanel.add(getHelpLabel(), null);
    	}
    	return southPanel;
    }
    /**
     * キャプチャフレーム管理用
     * @param frame
     */
    public void setFrame(CaptureFrame frame) {
		this.frame = frame;
	}
    /** 終了処理 */
	void finish() {
		// The main window is shown again before the capture frame is cleaned and the dialog
		// disposed. Setting frame to null means a second call skips the frame cleanup.
		Main m = Main.getInstance();
		if(Capture.isBeforeVisible){
			m.setVisible(true);
		}
    	if(frame != null){
    		frame.clean();
    		frame = null;
    	}
    	if(dialog != null){
			dialog.setVisible(false);
			dialog.dispose();
		}
	}
	private JTextPane captureVirePane = null;
    
    private JEditorPane getCaptureVirePane()
    {
    	if(captureVirePane == null)
    	{
    		captureVirePane = new CAMTextPane();
    		captureVirePane.setEditorKit(new HTMLEditorKit());
    		captureVirePane.setDocument(TextPaneUtil.getHTMLDocument(CAMConst.defaultFontName, 13));
    		captureVirePane.setText("<table width='100%'><tr><td align='center'><font size='3' color='#FFFF00'><b>バックに表示されている<br>画面イメージから、<br>キャプチャする範囲を<br>マウスで選択してください。</b></font></td></tr></table>");
    		captureVirePane.setBackground(CAMConst.desktopColor);
    		captureVirePane.setEditable(false);
    		captureVirePane.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					// frame is null before setFrame is called and after finish(), so hovering does
					// nothing at those times.
					if(frame != null){
						frame.toFront();
					}
				}});
    	}
    	return captureVirePane;
    }
    private JScrollPane captureScrollPane = null;
    
    private JScrollPane getCaptureScrollPane()
    {
    	if(captureScrollPane == null)
    	{
    		captureScrollPane = new JScrollPane();
    		captureScrollPane.setViewportView(getCaptureVirePane());
    	}
    	return captureScrollPane;
    }
}
