/*
 * Builds the vertical tool strip of the capture painter: a grid of drawing-tool buttons in the
 * centre, above a stacked panel of undo/redo, stroke-width, zoom and colour controls. Each tool
 * button's ToolAction first marks its button as selected and resets the cursor. It then stores its
 * PaintTool in CamPaint.i.currentTool and may set a tool-specific cursor. Selection state is kept
 * in CamPaint statics (currentButton, currentCursor, currentColor, currentLine), so these buttons
 * and the canvas read and write the same values. The colour label opens a ColorPanel, and the
 * colour chosen there is pushed into the canvas and into those statics.
 */
package jp.brisalor.cam.ui.swing.capture.ui;

import app.swing.component.ClickableLabel;
import app.swing.component.ColorPanel;
import app.util.RuntimeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.brisalor.cam.ui.swing.capture.CamPaint;
import jp.brisalor.cam.ui.swing.capture.tool.PaintTool;
import jp.brisalor.cam.ui.swing.util.UIUtils;

// ツールはここでコントロール
public class ToolPanel extends JPanel {
	public JPanel shapes;
	public JButton roundedRect,rectangle,arrow,line,elipse,zoom,pencil,text;
	public JPanel toolPropPanel;
	public JPanel undoPanel;
	public JPanel strokeWidthPanel;
	public JButton lineThin,lineMedium,lineThick;
	public JPanel zoomTool;
	public JButton zoom1,zoom15,zoom2;
	public JLabel colorButton;
	public ColorPanel colorPanelWindow;
	Toolkit tk = Toolkit.getDefaultToolkit();
	/**
	 * Loaded once when the panel is built and reused each time the pencil tool is picked;
	 * Toolkit.getImage may finish loading the pixels asynchronously.
	 */
	Image pencilImg = tk.getImage(getClass().getResource("/images/paint_pencil_cursor128.png"));

	public ToolPanel() {
		this.setPreferredSize(new Dimension(48, 10));
		this.setSize(new Dimension(48, 10));
		this.setLayout(new BorderLayout());
		this.setBackground(Color.lightGray);
		this.setOpaque(false);
		// 図形ツールボタン
		shapes = new JPanel();
		shapes.setPreferredSize(new Dimension(10,400));
		// FlowLayout with 2-pixel gaps wraps the buttons into as many rows as the 48-pixel-wide
		// strip needs.
		shapes.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));
		this.add(shapes, BorderLayout.CENTER);
		roundedRect = new ToolButton(shapes, "paint_rounded_rectangle.png", "Rectangle", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				// super runs first because it resets CamPaint.currentCursor to the default, so any
				// tool-specific cursor has to be set after this call, as the arrow, line and
				// pencil actions do.
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolRoundedRect);
			}
		});
		// selectedButton clears the border of CamPaint.currentButton before replacing it, so a
		// non-null previous button must already exist; seeding it with roundedRect makes the next
		// call simply give roundedRect the lowered border, so it starts as the selected tool.
		CamPaint.currentButton = roundedRect;
		this.selectedButton(roundedRect);
		rectangle = new ToolButton(shapes, "paint_rectangle.png", "Rectangle", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolRect);
			}
		});
		elipse = new ToolButton(shapes, "paint_ellipse.png", "Ellipse", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolEllipse);
			}
		});
		arrow = new ToolButton(shapes, "paint_arrow.png", "Arrow", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolArrow);
				// Resets all three stroke-width buttons to gray, then colours CamPaint.currentLine
				// with the drawing colour as its highlight.
				clearLine();
				CamPaint.currentLine.setBackground(CamPaint.currentColor);
				CamPaint.currentCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
			}
		});
		// 直線ボタン
		line = new ToolButton(shapes, "paint_line.png", "Line", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolLine);
				clearLine();
				CamPaint.currentLine.setBackground(CamPaint.currentColor);
				CamPaint.currentCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

			}
		});
		// テキスト
		text = new ToolButton(shapes, "paint_text.png", "Text", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolLetter);
				}
		});
		// 鉛筆
		pencil = new ToolButton(shapes, "paint_pencil.png", "Pencil", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolPencil);
				// The custom pencil cursor is built only on Windows; on other systems the default
				// cursor set by super stays. The hotspot (3, 28) is the point in the image that
				// counts as the pointer position.
				if (RuntimeUtils.isWindows()){
					Cursor pencilCursor = tk.createCustomCursor(pencilImg, new Point(3, 28), "Pencil Cursor");
					CamPaint.currentCursor = pencilCursor;
				}
			}
		});
		// 拡大ボタン
		zoom = new ToolButton(shapes,"paint_zoom.png", "Zoom", new ToolAction(){
			public void actionPerformed(ActionEvent evt){
				super.actionPerformed(evt);
				this.setCurrentTool(CamPaint.i.toolZoom);
				// The zoom panel is created hidden; picking the zoom tool is what reveals it.
				zoomTool.setVisible(true);
			}
		});
		// ツールパネル領域(線の太さパネルなど)
		toolPropPanel = new JPanel();
		toolPropPanel.setLayout(new BoxLayout(toolPropPanel,BoxLayout.Y_AXIS));
		// undoパネル
		undoPanel = new JPanel();
		undoPanel.setPreferredSize(new Dimension(46,90));
		undoPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,2));
		undoPanel.setBorder(UIUtils.createEmpt3TitledBorder("戻す"));
		toolPropPanel.add(undoPanel);
		// Undo and redo override actionPerformed without calling super, so pressing them leaves
		// the selected tool button, the current tool and the cursor unchanged; 46x22 fits them to
		// the strip width.
		new ToolButton(undoPanel, "paint_undo.png", "Undo", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				CamPaint.i.UndoAction(evt);
			}
		},46,22 );
		new ToolButton(undoPanel, "paint_redo.png", "Redo", new ToolAction() {
			public void actionPerformed(ActionEvent evt) {
				CamPaint.i.RedoAction(evt);
			}
		},46,22 );

		// 線の太さボタンパネル
		strokeWidthPanel = new JPanel();
		strokeWidthPanel.setPreferredSize(new Dimension(46,100));
		strokeWidthPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,2));
		strokeWidthPanel.setBorder(UIUtils.createEmpt3TitledBorder("線幅"));
		toolPropPanel.add(strokeWidthPanel);
		// clearLine needs all three of these fields assigned, since the arrow and line actions
		// call it.
		lineThin = new LineButton(strokeWidthPanel, "paint_line_thin.png", 2);
		lineMedium = new LineButton(strokeWidthPanel, "paint_line_medium.png", 5);
		lineThick = new LineButton(strokeWidthPanel, "paint_line_thick.png", 8);
	// ズームツール
	zoomTool = new JPanel();
	zoomTool.setVisible(false);
	zoomTool.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
	zoomTool.setPreferredSize(new Dimension(42,94));
	zoomTool.setBorder(UIUtils.createEmpt3TitledBorder("Zoom"));
	// Each ZoomButton carries its own factor: 1, 1.5 and 2 for the 100%, 150% and 200% labels.
	zoom1 = new ZoomButton(zoomTool,"100%",1);
	zoom15 = new ZoomButton(zoomTool,"150%",1.5);
	zoom2 = new ZoomButton(zoomTool,"200%",2);
	toolPropPanel.add(zoomTool);

	// カラーパネル領域

	colorButton = new ClickableLabel();
	colorButton.setBackground(Color.red);
	colorButton.setOpaque(true);
	colorButton.setPreferredSize(new Dimension(22,22));
	colorButton.addMouseListener(new MouseAdapter(){
		public void mouseClicked(MouseEvent evt){
			// A new ColorPanel is built on every click and kept in colorPanelWindow, which the
			// listener below reads back; 42 and -100 are passed to showColor together with
			// colorButton.
			colorPanelWindow = new ColorPanel();
			// 色選択後、ボタンの色を更新する
			colorPanelWindow.showColor(colorButton,42,-100,new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e){
					Color selectColor = colorPanelWindow.selectColor;
					// A null selection is ignored. Otherwise the one colour is pushed to four
					// places, so the label, the canvas's left colour, the shared drawing colour
					// and the stroke-width highlight all agree.
					if(colorPanelWindow.selectColor != null){
						colorButton.setBackground(selectColor);
						CamPaint.i.canvas.setLeftColor(selectColor);
						CamPaint.currentColor = selectColor;
						CamPaint.currentLine.setBackground(selectColor);
					}
				}
			});
		}
	});
	// 色選択パーツの表示エリア(クリックで色選択パネルを表示)
	JPanel panel = new JPanel();
	panel.setBorder(UIUtils.createEmpt3TitledBorder("Color"));
	panel.add(colorButton);
	toolPropPanel.add(panel);

	// ツールプロパティパネルを追加
	this.add(toolPropPanel, BorderLayout.SOUTH);
	}

	// 選択されたボタンだけを凹んだ枠で表示する
	public void selectedButton(JButton button){
		CamPaint.currentButton.setBorder(null);
		CamPaint.currentButton = button;
		CamPaint.currentButton.setBorder(BorderFactory.createLoweredBevelBorder());
	}
	/**
	 * Sets all three stroke-width buttons to light gray; callers then re-highlight
	 * CamPaint.currentLine.
	 */
	public void clearLine(){
	lineThin.setBackground(Color.lightGray);
		lineMedium.setBackground(Color.lightGray);
		lineThick.setBackground(Color.lightGray);
	}
	// ツールボタン共通の処理(ボタン選択とカーソルの初期化)
	class ToolAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			selectedButton((JButton) evt.getSource());
			CamPaint.currentCursor = CamPaint.defaultCursor;
		}
		void setCurrentTool(PaintTool tool) {
			CamPaint.i.currentTool = tool;
		}
	}
}
