/*
 * Shows a captured image in a frame with a tool panel on the left and a PaintCanvas on the right,
 * and lets the user draw on it before sending it on. Mouse events from the canvas's scroll pane
 * are turned from viewport coordinates into image pixels and handed to the current PaintTool. Each
 * action is recorded as a text label in per-layer undo and redo lists that run alongside the
 * canvas's own undo and redo. The buttons at the bottom attach the image to the main window's
 * input panel, show it through Fusen, restart the capture, or close the frame. Static fields hold
 * the current instance, colour, cursor and selected buttons so that code outside this class can
 * reach them.
 */
package jp.brisalor.cam.ui.swing.capture;

import app.swing.component.ClickableLabel;
import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.util.RuntimeUtils;
import app.util.logging.LoggerMan;

import images.ImageRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.MessageAttachPathMap;
import jp.brisalor.cam.ipmsg.Message;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.actions.edit.Capture;
import jp.brisalor.cam.ui.swing.capture.tool.ArrowTool;
import jp.brisalor.cam.ui.swing.capture.tool.EllipseTool;
import jp.brisalor.cam.ui.swing.capture.tool.LineTool;
import jp.brisalor.cam.ui.swing.capture.tool.PaintTool;
import jp.brisalor.cam.ui.swing.capture.tool.PencilTool;
import jp.brisalor.cam.ui.swing.capture.tool.RectTool;
import jp.brisalor.cam.ui.swing.capture.tool.RoundedRectTool;
import jp.brisalor.cam.ui.swing.capture.tool.TextTool;
import jp.brisalor.cam.ui.swing.capture.tool.ZoomTool;
import jp.brisalor.cam.ui.swing.capture.ui.LineButton;
import jp.brisalor.cam.ui.swing.capture.ui.MenuBar;
import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;
import jp.brisalor.cam.ui.swing.capture.ui.ToolPanel;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class CamPaint extends JFrame {
	private static final Logger logger = Logger.getLogger(CamPaint.class.getName());
	/**
	 * A crosshair cursor that the mouse handlers treat as the tool cursor; presses and releases
	 * reach the tool only while the canvas cursor has the same type as currentCursor, so a resize
	 * or default cursor blocks drawing.
	 */
	public static final Cursor defaultCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
	
	public static final  String  PREMIUM_STR = "※キャプチャ画像にペイントをする場合はプレミアムエディションが必要です。\n" 
									+ "フリー版はペイント無しで添付お願いします。";
	
	/**
	 * Set by every constructor, so it points at the CamPaint built most recently.
	 */
	public static CamPaint i;
	/**
	 * Reset to red by every constructor and used both as the canvas drawing colour and as the
	 * highlight on the selected line-width button.
	 */
	public static Color currentColor = Color.red;
	public static Cursor currentCursor = defaultCursor;
	/**
	 * mouseReleased compares this by identity with the toolPanel buttons to choose which undo
	 * label to record.
	 */
	public static JButton currentButton;
	public static JButton currentLine;
	public static JButton currentZoom;
	public PaintCanvas canvas;
	public MenuBar menuBar;
	public PaintTool currentTool;
	public RoundedRectTool toolRoundedRect;
	public RectTool toolRect;
	public EllipseTool toolEllipse;
	public ArrowTool toolArrow;
	public LineTool toolLine;
	public PencilTool toolPencil;
	public TextTool toolLetter;
	public ZoomTool toolZoom;
	public String imagePath;
	/**
	 * Holds one LinkedList of action labels per layer, indexed by canvas.currentLayer; the
	 * constructor creates only the list for index 0.
	 */
	LinkedList action_list = new LinkedList();
	/**
	 * Runs parallel to action_list: the redo labels for each layer, at the same index.
	 */
	LinkedList redo_list = new LinkedList();
	/**
	 * While true, drag events are not passed to the current tool.
	 */
	boolean resize = false;
	public ToolPanel toolPanel;
	public JPanel southPanel;
	LinkedList UndoListItems = new LinkedList();
	/**
	 * Becomes true on any press on the canvas scroll pane; it decides whether the premium check
	 * runs and which file getImageFile writes to.
	 */
	public boolean useTool;
	JButton addCaptureBtn;

	/**
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) throws Exception {
		// デフォルトのlogging設定を読み込む
		LoggerMan.defaultConfiguration();
		// The look and feel has to be set before any component is built, or the frame keeps the
		// default look.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		CamPaint paint = new CamPaint("/1.png");
		paint.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});
		paint.pack();
		paint.setVisible(true);
		paint.setLocationRelativeTo(null);	// 画面の中心に集める.
		ComponentUtil.setLocation(paint);
	}

	/**
	 * Building the frame in this order matters: toolPanel has to exist before initTools reads its
	 * buttons, and the image has to be loaded and the window sized before the canvas margins are
	 * worked out.
	 */
	public CamPaint(String imagePath) {
		i = this;
		this.imagePath = imagePath;
		currentColor = Color.red;
		setIconImage(ImageRegistry.getImage("picture.png"));
		menuBar = new MenuBar();
		setJMenuBar(menuBar);
		JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainPanel.setDividerLocation(60);
		mainPanel.setDividerSize(1);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		toolPanel = new ToolPanel();
		mainPanel.add(toolPanel);
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		mainPanel.add(leftPanel);
		ImageIcon image = ImageUtil.getBufferedImageAdjust(imagePath, this);
		// Sizes the window from the image, so the getPreferredSize calls below already reflect the
		// image.
		ImageUtil.calucWindowDimension(this, image);
		canvas = createCanvas(image);
		JPanel canvasPanel = new JPanel();
		canvasPanel.setBackground(new Color(0, 78, 152));
		// Centres the canvas horizontally and splits the spare height. Example: preferred 800x600
		// with a 600x450 image gives merginX 100 and merginY 50, so the border is 25 on top, 50 at
		// the bottom and 100 on each side.
		int merginX = (getPreferredSize().width - image.getIconWidth()) / 2;
		int merginY = (getPreferredSize().height - image.getIconHeight()) / 3;
		canvasPanel.setBorder(new EmptyBorder(merginY/2, merginX, merginY, merginX));
		canvasPanel.add(canvas);
		leftPanel.add(canvasPanel, BorderLayout.CENTER);
		southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout());
		southPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		southPanel.setPreferredSize(new Dimension(140, 50));
		southPanel.add(getAddCaptureBtn(), null);
		southPanel.add(getCreateFusenButton(), null);
		southPanel.add(getReCaptureBtn(), null);
		southPanel.add(getCanBtn(), null);
		southPanel.add(getHelpLabel(), null);
		leftPanel.add(southPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// When the frame loses focus, the colour panel window is disposed so that it does not
		// outlive its owner.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowDeactivated(WindowEvent e) {
				if (toolPanel.colorPanelWindow != null) {
					toolPanel.colorPanelWindow.dispose();
				}
			}
		});
		ComponentUtil.setEscapeCanselAction(this);
		// Seeds the undo and redo lists for layer 0; without these entries the mouse handlers'
		// action_list.get(canvas.currentLayer) would throw.
		action_list.add(new LinkedList());
		redo_list.add(new LinkedList());
		initTools();
	}

	public BufferedImage getImage() {
		return canvas.getBufferedImage();
	}
	
	/**
	 * After any tool use the image is written to a new capture file name and imagePath is updated
	 * to it. Otherwise the canvas pixels overwrite the file at the original imagePath. Both paths
	 * write a PNG.
	 */
	public File getImageFile() {
		if (useTool) {
			imagePath = CaptureFileUtil.getCaptureFileName();
			ImageUtil.writePng(canvas.getBufferedImage(), imagePath, false);
			return new File(imagePath);
		} else {
			ImageUtil.writePng(canvas.getBufferedImage(), imagePath, false);
			return new File(imagePath);
		}
	}

	/**
	 * キャンバスの作成
	 */
	public PaintCanvas createCanvas(ImageIcon icon) {
		canvas = new PaintCanvas(icon.getIconWidth(), icon.getIconHeight());
		canvas.setLeftColor(currentColor);
		// The cast requires the icon's image to be a BufferedImage; any other Image type throws
		// ClassCastException.
		canvas.setBufferedImage((BufferedImage)icon.getImage());
		canvas.setZoom(1.0);
		canvas.requestFocus();
		/** Canvasでマウスを押した時/放した時に行う処理 */
		canvas.pictureScrollPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// Set before the bounds check, so a press outside the image still counts as tool
				// use.
				useTool = true;
				int viewX= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getX();
				int viewY= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getY();
				int w = canvas.width;
				int h = canvas.height;
				double zoom = canvas.getZoom();
				LinkedList cur_action_list = (LinkedList) action_list.get(canvas.currentLayer);
				LinkedList cur_redo_list = (LinkedList) redo_list.get(canvas.currentLayer);
				// This maps viewport coordinates to image pixels. Example: view position (100,40),
				// event (50,20), zoom 2 give (75,30).
				int newX = (int) ((evt.getX()+viewX) / zoom);
				int newY = (int) ((evt.getY()+viewY) / zoom);
				// Only presses that land inside the image and happen while the tool cursor is
				// showing reach the tool.
				if (newX < w && newY < h && newX >= 0 && newY >= 0 && canvas.getCursor().getType() == CamPaint.currentCursor.getType()) {
					// A copy of the event carrying image-pixel coordinates, with popupTrigger
					// forced to false, is what the tool receives.
					MouseEvent newEvt = new MouseEvent((Component) evt.getSource(), evt.getID(), evt.getWhen(), evt.getModifiers(), newX, newY, evt.getClickCount(), false);
					logger.config("mousePressed " + currentTool.getClass().getSimpleName());
					currentTool.onMouseClicked(newEvt, canvas);

					/*
					 * Undoの内容を設定する
					 */
					if (currentTool == toolLetter) {
						if (toolLetter.ok_action) {
							// Starting a new action discards the whole redo history of the current
							// layer.
							int temp = cur_redo_list.size();
							for (int i = 0; i < temp; i++) {
								cur_redo_list.removeLast();
							}
							cur_action_list.add(new String("Writing text"));
							updateUndoList();
						}
					}
				}
			}
			@Override
			public void mouseReleased(MouseEvent evt) {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("java.awt.event.MouseEvent - start");
				}
				int viewX= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getX();
				int viewY= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getY();
				int w = canvas.width;
				int h = canvas.height;
				double zoom = canvas.getZoom();
				LinkedList cur_action_list = (LinkedList) action_list.get(canvas.currentLayer);
				LinkedList cur_redo_list = (LinkedList) redo_list.get(canvas.currentLayer);
				// Same mapping as on press, but without the zoom guard used in the motion
				// handlers.
				int newX = (int) ((evt.getX() + viewX) / zoom);
				int newY = (int) ((evt.getY() + viewY) / zoom);
				if (newX < w && newY < h && newX >= 0 && newY >= 0 && canvas.getCursor().getType() == CamPaint.currentCursor.getType()) {
					MouseEvent newEvt = new MouseEvent((Component) evt.getSource(), evt.getID(), evt.getWhen(), evt.getModifiers(), newX, newY, evt.getClickCount(), false);
					currentTool.onMouseReleaseed(newEvt, canvas);
					canvas.repaint();
					/*
					 * Undoの内容を設定する
					 */
					if (currentButton == toolPanel.pencil) {
						int temp = cur_redo_list.size();
						for (int i = 0; i < temp; i++) {
							cur_redo_list.removeLast();
						}
						cur_action_list.add(new String("Pencil"));
						updateUndoList();
					} else if (currentButton == toolPanel.line) {
						int temp = cur_redo_list.size();
						for (int i = 0; i < temp; i++) {
							cur_redo_list.removeLast();
						}
						cur_action_list.add(new String("Line"));
						updateUndoList();
					} else if (currentButton == toolPanel.roundedRect) {
						int temp = cur_redo_list.size();
						for (int i = 0; i < temp; i++) {
							cur_redo_list.removeLast();
						}
						cur_action_list.add(new String("Rounded rectangle"));
						updateUndoList();
					} else if (currentButton == toolPanel.arrow) {
						int temp = cur_redo_list.size();
						for (int i = 0; i < temp; i++) {
							cur_redo_list.removeLast();
						}
						cur_action_list.add(new String("Arrow"));
						updateUndoList();
					} else if (currentButton == toolPanel.rectangle) {
						int temp = cur_redo_list.size();
						for (int i = 0; i < temp; i++) {
							cur_redo_list.removeLast();
						}
						cur_action_list.add(new String("Square"));
						updateUndoList();
					} else if (currentButton == toolPanel.elipse) {
						int temp = cur_redo_list.size();
						for (int i = 0; i < temp; i++) {
							cur_redo_list.removeLast();
						}
						cur_action_list.add(new String("Ellipse"));
						updateUndoList();
					}
				}
			}
		});
		/** Canvasの範囲内でクリック/ドラッグしているかチェックする */
		canvas.pictureScrollPane.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent evt) {
				int viewX= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getX();
				int viewY= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getY();
				int w = canvas.width;
				int h = canvas.height;
				double zoom = canvas.getZoom();
				// A zoom of 0 is treated as 1, so the division below cannot produce infinity.
				if(zoom == 0){
					zoom = 1;
				}
				int newX = (int) ((evt.getX()+viewX)/zoom);
				int newY = (int) ((evt.getY()+viewY)/zoom);
				// The title updates only inside the image with the tool cursor showing, but the
				// drag is still passed to the tool below even when it falls outside the image.
				if (newX < w && newY < h && newX >= 0 && newY >= 0 && canvas.getCursor().getType() == CamPaint.currentCursor.getType()) {
					setTitleWithPos(w, h, newX, newY);
				}
				MouseEvent newEvt = new MouseEvent((Component) evt.getSource(), evt.getID(), evt.getWhen(), evt.getModifiers(), newX, newY, evt.getClickCount(), false);
				if (!resize) {
					currentTool.onMouseDraged(newEvt, canvas);
				}
			}
			@Override
			public void mouseMoved(MouseEvent evt) {
				int w = canvas.width;
				int h = canvas.height;
				double zoom = canvas.getZoom();
				int viewX= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getX();
				int viewY= (int) canvas.pictureScrollPane.getViewport().getViewPosition().getY();
				if(zoom == 0){
					zoom = 1;
				}
				int newX = (int) ((evt.getX()+viewX)/zoom);
				int newY = (int) ((evt.getY()+viewY)/zoom);
				if (newX < w && newY < h && newX >= 0 && newY >= 0) {
					setTitleWithPos(w, h, newX, newY);
				}
				/** リサイズ用のカーソルの形を変える */
				if (evt.getX() > w * zoom-3 && evt.getY() > h * zoom-3 && evt.getX() < w * zoom+3 && evt.getY() < h * zoom+3) {
					canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
				} else if (evt.getX() > w * zoom-3 && evt.getX() < w * zoom+3 && evt.getY() < h * zoom+3) {
					canvas.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
				} else if (evt.getY() > h * zoom-3 && evt.getY() < h * zoom+3 && evt.getX() < w * zoom+3) {
					canvas.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
				} else {
					// Inside both the viewport and the scaled image the tool cursor shows;
					// anywhere else the default cursor shows.
					if (evt.getX() < canvas.pictureScrollPane.getViewport().getWidth()
					&& evt.getY() < canvas.pictureScrollPane.getViewport().getHeight()
					&& evt.getX() > 0 && evt.getY() > 0
					&& evt.getX() <= w * zoom && evt.getY() <= h * zoom) {
						canvas.setCursor(CamPaint.currentCursor);
					} else {
						canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				}
			}
		});
		return canvas;
	}
	/**
	 * 座標をタイトルに設定する
	 */
	public void setTitleWithPos(int w, int h, int newX, int newY) {
		// Example: w=800, h=600, newX=10, newY=20 gives the title "Size:800,600  Position:10,20 ".
		String s = "Size:%d,%d  Position:%d,%d ";
		setTitle(String.format(s, w, h, newX, newY));
	}

	/**
	 * 線の太さ
	 */
	public void changeLineStrokeAction(int lineStroke, JButton currentLineButton) {
		// The same stroke goes to the six shape and pencil tools; the text and zoom tools are not
		// changed. The chosen button is then highlighted in currentColor.
		toolPanel.clearLine();
		toolArrow.setLineStroke(lineStroke);
		toolLine.setLineStroke(lineStroke);
		toolRoundedRect.setLineStroke(lineStroke);
		toolRect.setLineStroke(lineStroke);
		toolEllipse.setLineStroke(lineStroke);
		toolPencil.setLineStroke(lineStroke);
		currentLine = currentLineButton;
		currentLineButton.setBackground(currentColor);
	}

	/**
	 * Redo
	 */
	public void RedoAction(ActionEvent evt) {
		// If the canvas has nothing to redo, the label lists stay unchanged.
		if (!canvas.redo()) {
			return;
		}
		LinkedList cur_action_list = (LinkedList) action_list.get(canvas.currentLayer);
		LinkedList cur_redo_list = (LinkedList) redo_list.get(canvas.currentLayer);
		// Moves the newest redo label back onto the action list. Labels in the set below stand for
		// two canvas steps, so the canvas redoes a second time; for example "Writing text" calls
		// canvas.redo twice in all.
		cur_action_list.add(cur_redo_list.getLast());
		if (cur_action_list.getLast().equals("Region brightness change")
		|| cur_action_list.getLast().equals("Region blur")
		|| cur_action_list.getLast().equals("Region sharpen")
		|| cur_action_list.getLast().equals("Region edge detection")
		|| cur_action_list.getLast().equals("Region emboss")
		|| cur_action_list.getLast().equals("Cut")
		|| cur_action_list.getLast().equals("Move")
		|| cur_action_list.getLast().equals("Paste")
		|| cur_action_list.getLast().equals("Writing text")) {
			canvas.redo();
		}
		cur_redo_list.removeLast();
		updateUndoList();
		canvas.repaint();
	}

	/**
	 * Undo
	 */
	public void UndoAction(ActionEvent evt) {
		LinkedList cur_action_list = (LinkedList) action_list.get(canvas.currentLayer);
		LinkedList cur_redo_list = (LinkedList) redo_list.get(canvas.currentLayer);
		// With no recorded labels, nothing is undone, even if the canvas holds history.
		if (cur_action_list.size() > 0) {
			canvas.undo();
			// The same two-step labels as in RedoAction trigger a second canvas.undo, so the
			// canvas and the labels stay in step.
			if (cur_action_list.getLast().equals("Region brightness change")
			|| cur_action_list.getLast().equals("Region blur")
			|| cur_action_list.getLast().equals("Region sharpen")
			|| cur_action_list.getLast().equals("Region edge detection")
			|| cur_action_list.getLast().equals("Region emboss")
			|| cur_action_list.getLast().equals("Cut")
			|| cur_action_list.getLast().equals("Move")
			|| cur_action_list.getLast().equals("Paste")
			|| cur_action_list.getLast().equals("Writing text")) {
				canvas.undo();
			}
			// The label is moved rather than copied, so it can be redone later.
			cur_redo_list.add(cur_action_list.getLast());
			cur_action_list.removeLast();
			updateUndoList();
		}
	}

	/**
	 * Undo Listの更新
	 */
	public void updateUndoList() {
		// Keeps at most 20 labels per layer by dropping the oldest. Example: 23 labels means
		// cur_size is 23 and the loop removes the first 3. Only labels are trimmed; the canvas
		// history is left as it is.
		int max_undo_num = 20;
		LinkedList cur_action_list = (LinkedList) action_list.get(canvas.currentLayer);
		int cur_size = cur_action_list.size();
		if (cur_size > max_undo_num) {
			for (int j = 0; j < cur_size - max_undo_num; j++) {
				cur_action_list.removeFirst();
			}
		}
	}
	/**
	 * 初期化.
	 */
	public void initTools() {
		toolRoundedRect = new RoundedRectTool();
		toolRect = new RectTool();
		toolEllipse = new EllipseTool();
		toolArrow = new ArrowTool();
		toolLine = new LineTool();
		toolPencil = new PencilTool();
		// Only the text tool is given this frame.
		toolLetter = new TextTool(this);
		toolZoom = new ZoomTool();
		// The rounded rectangle tool and the medium line width are selected on start.
		currentTool = toolRoundedRect;
		currentZoom = toolPanel.zoom1;
		currentLine = toolPanel.lineMedium;
		// The cast requires toolPanel.lineMedium to be a LineButton; its lineWidth sets the first
		// stroke for every tool.
		changeLineStrokeAction(((LineButton) toolPanel.lineMedium).lineWidth, currentLine);
		currentLine.setBackground(currentColor);
	}
	/**
	 * 付箋ボタンの取得
	 * @return JButton
	 */
	private JButton getCreateFusenButton() {
		JButton createFusenButton = new JButton();
		ComponentUtil.setButtonInputMap(createFusenButton, "付箋", 'F', new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The premium check runs only after the image has been painted on; an unedited
				// capture skips it. A second confirmation follows, and either one can cancel the
				// action.
				if (useTool && !RuntimeUtil.isAvailablePremiumFunc(CAMConst.commonFrame, PREMIUM_STR)) {
					return;
				}
				if (!RuntimeUtil.confirmAndShowInfoJava15Above()) {
					return;
				}
				CamPaint.this.createFusen();
			}
		});
		return createFusenButton;
	}
	/**
	 * 添付ボタンの取得
	 * @return JButton
	 */
	private JButton getAddCaptureBtn() {
		addCaptureBtn = new JButton();
		addCaptureBtn.setToolTipText("送信用にファイルを添付します。");
		ComponentUtil.setButtonInputMap(addCaptureBtn, "添付", 'A', new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same premium rule as the Fusen button: an unedited image passes without the
				// check.
				if (useTool && !RuntimeUtil.isAvailablePremiumFunc(CAMConst.commonFrame, PREMIUM_STR)) {
					return;
				}
				try {
					Main m = Main.getInstance();
					Main.active();
					// getImageFile writes the PNG before the file is attached.
					m.getInputPanel().setAttachedFile(getImageFile());
					// If the browser panel is selected, the view switches to the messenger pane so
					// that the attachment can be seen.
					if (UIUtils.selectedBrowserPanel()) {
						UIUtils.selectPane("メッセンジャー");
					}
					
				} finally {
					// Inside finally, the frame closes even if attaching throws.
					CamPaint.this.finish();
				}
			}
		});
		return addCaptureBtn;
	}
	/**
	 * やりなおし
	 */
	private JButton getReCaptureBtn() {
		JButton reCaptureBtn = new JButton();
		reCaptureBtn.setToolTipText("キャプチャをやり直します。");
		ComponentUtil.setButtonInputMap(reCaptureBtn, "やり直し", 'Z', new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the main window and this frame before starting a new CreateFrame, so that
				// neither appears in the new capture.
				Main m = Main.getInstance();
				m.setVisible(false);
				CamPaint.this.setVisible(false);
				CamPaint.this.dispose();
				new CreateFrame().start();
			}
		});
		
		return reCaptureBtn;
	}
	private JButton getCanBtn() {
		JButton canBtn = new JButton();
		canBtn.setText("ｷｬﾝｾﾙ(Esc)");
		canBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel only closes the frame; no image file is written.
				CamPaint.this.finish();
			}
		});
		return canBtn;
	}
	
	private JLabel getHelpLabel() {
		ClickableLabel helpLabel = new ClickableLabel();
		// The FlowLayout of southPanel sets its own position and size for this label, so these
		// bounds do not decide where it is placed.
		helpLabel.setBounds(new Rectangle(341, 2, 120, 18));
		helpLabel.setIcon(ImageRegistry.getImageIcon("help.gif"));
		helpLabel.setForeground(new Color(0, 204, 204));
		helpLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		helpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		helpLabel.setText("詳しくはこちら");
		helpLabel.setFont(CAMConst.defaultFont12);
		helpLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// helpURL is protected, so a subclass can change where this click leads.
				UIUtils.openBrowser(helpURL());
			}
		});
		return helpLabel;
	}
	
	/**
	 * URL取得.
	 */
	protected String helpURL() {
		return "http://www.help.example/entry-27.html";
	}
	
	/**
	 * 現在の画面キャプチャ/編集内容のスクリーンショットを付箋表示
	 */
	private void createFusen() {
		// Builds a message with its ID created through createID(2), writes the current image to a
		// file, and stores that file's absolute path against the message ID. It then attaches the
		// file and shows the message at the top-left of CAMConst.commonFrame.
		Message message = new Message();
		message.createID(2);
		File imageFile = getImageFile();
		MessageAttachPathMap.savePath(message.getMsgID(), imageFile.getAbsolutePath());
		message.setMessage("\n");
		message.addAttachment(imageFile);
		Point p = CAMConst.commonFrame.getLocation();
		Fusen.show(message, (int) p.getX(), (int) p.getY(), false);
	}
	
	/**
	 * The main window is shown again only if Capture.isBeforeVisible is set. The frame is then
	 * hidden and disposed, and a forced garbage collection releases the image memory.
	 */
	private void finish() {
		Main m = Main.getInstance();
		if (Capture.isBeforeVisible) {
			m.setVisible(true);
		}
		setVisible(false);
		dispose();
		RuntimeUtils.doForceGC();
	}
}
