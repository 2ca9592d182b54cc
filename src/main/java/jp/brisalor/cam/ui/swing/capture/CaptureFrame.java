/*
 * Covers the screen with a frozen screenshot taken when the frame is built and lets the user drag
 * a rectangle over it. On mouse release it grabs that region of the screen and writes it to a
 * temporary PNG. captureType then decides the result: open the image in CamPaint, copy it to the
 * clipboard, or attach it to a new Fusen note. createDialog shows a CaptureDialog and links it
 * back with setFrame, so either window can end the capture. A thread started in initialize ends
 * the capture after 60 seconds unless clean() has set isFinish.
 */
package jp.brisalor.cam.ui.swing.capture;

import app.common.ErrorHandler;
import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.util.RuntimeUtils;

import images.ImageRegistry;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.IllegalPathStateException;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MessageAttachPathMap;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.ImageSelection;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;

/**
 * CaptureFrame
 */
@SuppressWarnings("serial")
public class CaptureFrame extends JFrame
{

	/**
	 * Set to this in initialize and nulled by clean(); clean() and the timeout thread test it to
	 * see whether teardown has already happened.
	 */
	public CaptureFrame frame; 
    private Polygon polygon = new Polygon(); // キャプチャ枠描画

    private JPanel jContentPane = null;
    /**
     * Drag start point in frame coordinates; null means no selection is in progress.
     */
    private Point srcPoint = null;
    private CaptureDialog dialog = null;
    private JLabel imgLabel = null;
    // キャプチャ解除用
    private boolean isFinish = false;
    // 0:キャプチャモード 1:コピーモード 2:付箋モード 
    private int captureType = CAPTURE_NORMAL;
    public static final int CAPTURE_NORMAL = 0;
    public static final int CAPTURE_COPY = 1;
    public static final int CAPTURE_FUSEN = 2;
    
    /**
     * キャプチャダイアログ生成
     */
    public void createDialog(){
    	// The dialog is built after CreateFrame has shown this frame, and setFrame comes last so
    	// the dialog's finish() can clean this frame.
    	dialog = new CaptureDialog();
    	dialog.initialize();
    	dialog.setVisible(true);
    	dialog.toFront();
    	dialog.setFrame(this);
    }
    public CaptureFrame()
    {
        super();
        initialize();
    }
    /**
     * 画面初期化
     */
    private void initialize()
    {
    	try{
    		// ６０秒で強制終了
    		new Thread() {
    			@Override
				public void run() {
    				// After 60 s, if clean() never ran, the thread reports the timeout and shows
    				// the main window iconified, then cleans up whatever is still open. After a
    				// finished capture, clean() has set isFinish and nulled frame, and
    				// mouseReleased has nulled dialog, so the thread then does nothing.
    				RuntimeUtils.sleepSec(60);
    				if(!isFinish){
    					MsgDialog.showInfoMessageStop(frame ,"","一定時間操作が無かったためキャプチャを終了しました。");
    					Main.getInstance().setExtendedState(JFrame.ICONIFIED);
    					Main.getInstance().setVisible(true);
    				}
    				if(frame != null){
    					clean();
    				}
    				if(dialog != null){
    					dialog.dispose();
    				}
				}
    			
    		}.start();
    		// Assigned after the thread starts; the thread reads frame only after its 60 s sleep.
    		frame = this;
    		setResizable(false);
    		ComponentUtil.setEscapeCanselAction(this);
            this.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setIconImage(ImageRegistry.getImage("capture.gif"));
            setContentPane(getJContentPane());
            // Closing this frame through the window system disposes only this frame.
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setUndecorated(true); // メニュー無し
            setExtendedState(JFrame.MAXIMIZED_BOTH); // 最大化
            setTitle("キャプチャする範囲をマウスで選択してください。");
            
    		Robot robot = new Robot();
            // The frame and the screenshot share the bounds of the current screen, so a point in
            // the frame maps to the same screen point on the later grab. On Mac both start at y 10
            // instead.
            Rectangle bounds = getGraphicsConfiguration().getBounds();
    		if(RuntimeUtils.isMac()){
    			bounds.y = 10;
    		}
    		// スクリーンキャプチャ枠設定
            BufferedImage image = robot.createScreenCapture(bounds); 
            setBounds(bounds);
            imgLabel = new JLabel(new ImageIcon(image));
            getContentPane().add(imgLabel);
            addMouseMotionListener(new MotionAdap());
            addMouseListener(new MouseAdap());
            if(RuntimeUtils.isJava15Above()){
            	if(RuntimeUtils.isMac()){
                	// JAVA1.5以上の場合、一番上にフレームを設定する
            		frame.setAlwaysOnTop(true);
            	}
            }
    	}catch(AWTException ex)
        {
            // If Robot can't be created, the error goes to ErrorHandler and the frame is left with
            // no screenshot and no mouse listeners.
            ErrorHandler.dispose(ex);   
        }
        
    }
    /**
     * This method initializes jContentPane   
     *      
     * @return javax.swing.JPanel   
     */    
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
        }
        return jContentPane;
    }
    @Override
    public void paint(Graphics g) // 矩形描画 
    {
        super.paint(g);
        try {
        	// The outline is drawn only while a drag is active. After clean() srcPoint is null, so
        	// the nulled polygon is never reached.
        	if(srcPoint == null){ return; }
			Graphics2D g2d = (Graphics2D) g;
	        g2d.setColor( SystemColor.darkGray);
	        g2d.drawPolygon(polygon);
		} catch (IllegalPathStateException ex) {
		    // IllegalPathStateException を無視
		}
    }
    /** マウスドラッグ */ 
    private final class MotionAdap extends MouseMotionAdapter
    {
        @Override
        public void mouseDragged(MouseEvent e)
        {
            // The first drag event fixes the start point, so outside Vista the selection begins
            // where the drag was first seen rather than where the button went down.
            if( srcPoint == null ){ srcPoint = e.getPoint(); }
            Point destPoint = e.getPoint();
            // The four corners are rebuilt on every drag event, so a drag up or to the left still
            // draws an outline even though mouseReleased then rejects it.
            polygon.reset(); // クリア
            // ポインタ直線描画
            polygon.addPoint( srcPoint.x, srcPoint.y );
            polygon.addPoint( destPoint.x, srcPoint.y );
            polygon.addPoint( destPoint.x, destPoint.y );
            polygon.addPoint( srcPoint.x, destPoint.y );
            CaptureFrame.this.repaint();
            
        }
    }
    /** マウスクリック */
    private class MouseAdap extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
        	if( srcPoint == null && RuntimeUtils.isWindowsVist()){
        		srcPoint = e.getPoint(); // Vista用
        	}
        	dialog.toBack();
        	CaptureFrame.this.repaint(); // クリア
		}
        @Override
        public void mouseReleased(MouseEvent e)
        {
            try {
            	// Outside Vista, a click without a drag leaves srcPoint null and is ignored.
            	if(srcPoint == null){ return; }
            	// Width and height add 1 so that both corners are included: a drag from (100, 50)
            	// to (399, 249) gives x 100, y 50 and 300x200. On Mac y becomes 72 because of the
            	// +22 offset.
            	Rectangle bounds = null; // 範囲
            	if(RuntimeUtils.isMac()){
            		// mac用
            		polygon.reset();
			        // 範囲設定
			        bounds = new Rectangle( srcPoint.x,srcPoint.y + 22,
			                (e.getX() - srcPoint.x) + 1,
			                (e.getY() - srcPoint.y) + 1 );
            	}else{
			        // 範囲設定
			        bounds = new Rectangle( srcPoint.x,srcPoint.y,
			                (e.getX() - srcPoint.x) + 1,
			                (e.getY() - srcPoint.y) + 1 );
            	}
                // 選択範囲チェック
                if(bounds.width <= 0 || bounds.height <= 0){ 
                	// A drag that ends left of or above its start gives a width or height of 0 or
                	// less. Always-on-top is dropped so the message can appear above the frame,
                	// and the selection is reset for another try.
                	frame.setAlwaysOnTop(false);
                	MsgDialog.showInfoMessageStop("キャプチャする範囲は「左上から右下」へマウスをドラッグしてください。");
                	srcPoint =  null;
                	polygon.reset();
                	CaptureFrame.this.repaint();
                	return; 
                }
                // Grabbed while the frame still covers the screen with its frozen image. clean()
                // then hides and disposes the frame.
                // The frozen image is painted over the outline first, so the grab holds only the selection.
                jContentPane.paintImmediately(jContentPane.getBounds());
                // sync flushes the repaint to the display before Robot reads the screen pixels.
                Toolkit.getDefaultToolkit().sync();
                Robot robot = new Robot();
                BufferedImage captureImage = robot.createScreenCapture(bounds); 
                // clean() runs only after the grab, because it hides the frame and nulls the
                // fields used above.
                clean();
                // イメージファイルの一時出力
                File captureFile = new File(CaptureFileUtil.getCaptureFileName());
                // The PNG is written before the switch, so every capture type leaves a temporary
                // file, including the clipboard copy, which uses the image held in memory.
                ImageUtil.writePng(captureImage, captureFile.getAbsolutePath() ,false);
                // A captureType outside the three constants matches no case; the file is still
                // written and the dialog still disposed.
                switch (captureType) {
				case CAPTURE_NORMAL:
					Main.getInstance().setExtendedState(JFrame.ICONIFIED);
					Main.getInstance().setVisible(true);
	            	// フリーハンド開始
					CamPaint paint = new CamPaint(captureFile.getAbsolutePath());
					paint.setVisible(true);
		        	ComponentUtil.setLocation(paint);
		        	break;
				case CAPTURE_COPY:
					//　画像のコピー
	        	    ImageSelection is = new ImageSelection(captureImage);
	        		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(is, is);
	        		PopupView.showAutoDispose("クリップボードへコピーしました。");
					Main.getInstance().setExtendedState(JFrame.ICONIFIED);
					Main.getInstance().setVisible(true);
		        	break;
				case CAPTURE_FUSEN:
					// 付箋作成
					createFusen(captureFile);
					Main.getInstance().setExtendedState(JFrame.ICONIFIED);
					Main.getInstance().setVisible(true);
					break;
				}
                RuntimeUtils.doForceGC();
                dialog.dispose();
            	dialog = null;
            }
            catch(Exception ex) {
                ErrorHandler.dispose(ex);
            }
        
        }
    }
    /**
     * クリーン処理
     */
    public void clean(){
        // The frame guard keeps a second call from disposing again, and isFinish = true stops the
        // timeout message.
        if (frame != null) {
            frame.setVisible(false);
            try{
                frame.getContentPane().remove(imgLabel);
            }catch(Exception ex){ }
            frame.dispose();
        }
        imgLabel = null;
        polygon = null;
        jContentPane = null;
        srcPoint = null;
        frame = null;
        isFinish = true;
    }
    /**
     * Expects CAPTURE_NORMAL, CAPTURE_COPY or CAPTURE_FUSEN. mouseReleased reads it, so it must be
     * set before the mouse is released.
     */
    public void setCaptureType(int captureType) {
		this.captureType = captureType;
	}
    /**
     * 付箋作成
     */
    private void createFusen(File captureFile) {
    	// 付箋作成
		Message message = new Message();
		// The note's message ID is recorded against the file path before the file is attached, and
		// the note opens at the location of CAMConst.commonFrame.
		message.createID(2);
		// 付箋添付パス設定
		MessageAttachPathMap.savePath(message.getMsgID(), captureFile.getAbsolutePath());
		message.setMessage("\n");
		message.addAttachment(captureFile);
		Point p = CAMConst.commonFrame.getLocation();
		Fusen.show(message, (int)p.getX(), (int)p.getY(), false);
	}
}
