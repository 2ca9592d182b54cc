/*
 * Turns the CamPaint editor into an area picker for an avatar image. The tool panel is hidden, and
 * the only tool is a dashed rectangle whose release cuts a square from the original image. The
 * south panel is replaced by complete, redo and cancel buttons. Complete and cancel dispose the
 * window and pass the square to the CompleteListener, or getImage() when there is no selection, or
 * null on cancel.
 */
package jp.brisalor.cam.ui.swing.capture;

import app.swing.util.ComponentUtil;
import app.swing.util.ImageUtil;
import app.util.logging.LoggerMan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.UIManager;

import jp.brisalor.cam.ui.swing.capture.tool.RectTool;
import jp.brisalor.cam.ui.swing.capture.ui.PaintCanvas;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;

public class PhotoCapture  extends CamPaint{

	/**
	 * Standalone run on 1.png with no listener, so the chosen image is not handed anywhere.
	 */
	public static void main(String[] args) throws Exception{
		LoggerMan.defaultConfiguration();
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		PhotoCapture paint = new PhotoCapture("1.png", null);
		paint.pack();
		paint.setVisible(true);
		paint.setLocationRelativeTo(null);
		ComponentUtil.setLocation(paint);
	}
	
	public interface CompleteListener {
		/** 完了 **/
		public void onComplete(BufferedImage image);
	}
	

	CompleteListener completeListener;
	
	@Override
	public void setTitle(String title) {
		// Appends the current rectangle size; for example, a drag from (10, 20) to (310, 220) adds
		// " SelectSize:300, 200".
		int w = Math.abs(toolRect.startX - toolRect.endX);
		int h = Math.abs(toolRect.startY - toolRect.endY);
		title = title + String.format(" SelectSize:%d, %d", w, h);
		super.setTitle(title);
	}
	
	
	public PhotoCapture(String imagePath, CompleteListener completeListener) {
		super(imagePath);
		this.completeListener = completeListener;
		toolPanel.setVisible(false);
		float dash1[] = {10.0f,3.0f};
		BasicStroke dsahStroke = new BasicStroke(1.5f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,3,dash1,0.0f);
		toolRect = new RectTool() {
			@Override
			public void onMouseReleaseed(MouseEvent mevt, PaintCanvas theCanvas) {
				super.onMouseReleaseed(mevt, theCanvas);
				int w = Math.abs(startX - endX);
				int h = Math.abs(startY - endY);
				// Cuts a square of side min(w, h) from the top-left corner of the selection. For example, a 300x200
				// drag gives 200x200.
				int x = Math.min(startX, endX);
				int y = Math.min(startY, endY);
				int side = Math.min(w, h);
				// A drag with zero width or height leaves selectedImage null, so complete falls
				// back to getImage().
				selectedImage = side > 0 ? ImageUtil.getCopy(backupImage).getSubimage(x, y, side, side) : null;
				
				// reSelectButton is assigned later in the constructor; this code runs only on a
				// mouse release, after it is set.
				reSelectButton.setVisible(true);
			}
		};
		
		int w = canvas.main_image.getWidth();
		int h = canvas.main_image.getHeight();
		// The drag prompt appears only when the image is wider or taller than 400 px.
		if (w > 400 || h > 400) {
			// 400x400
			MsgDialog.showInfoMessage(this, "メッセージ送受信用に自身のアバターとして\n指定する範囲をマウスでドラッグしてください。\n\n※ ここでの画像は縮小して利用されるため、\n大きすぎないよう調整してください\n※ おおよそ正方形になるように選択してください");
		}
		JButton button = new JButton("完了");
		button.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if (selectedImage == null) {
					selectedImage = getImage();
				}
				int w = selectedImage.getWidth();
				int h = selectedImage.getHeight();
				// An image over 600 px in either direction needs confirmation; any answer other
				// than the first option calls CamPaint.i.UndoAction and returns, which leaves the
				// window open.
				if (w > 600 || h > 600) {
					int ret = MsgDialog.showOptionDialog(PhotoCapture.this, "画像サイズが大きいかもしれませんが、よろしいですか？");
					if (ret != 0) {
						CamPaint.i.UndoAction(e);
						return;
					}
				}
				dispose();
				if (completeListener != null) {
					completeListener.onComplete(selectedImage);
				}
			}
		});
		
		toolRect.setLineStroke(dsahStroke);
		currentTool = toolRect;
		canvas.line_color = Color.black;
		southPanel.removeAll();
		southPanel.add(button);
		
		reSelectButton = new JButton("やり直し");
		reSelectButton.setVisible(false);
		reSelectButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Calls CamPaint.i.UndoAction and clears the selection, so complete falls back to
				// getImage() until there is a new drag.
				CamPaint.i.UndoAction(e);
				selectedImage = null;
			}
		});
		southPanel.add(reSelectButton);
		
		button = new JButton("キャンセル");
		button.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Cancel passes null to the listener, which lets it tell a cancel apart from a
				// result.
				dispose();
				if (completeListener != null) {
					completeListener.onComplete(null);
				}
			}
		});
		southPanel.add(button);
	}
	
	BufferedImage selectedImage;
	JButton reSelectButton;
	
}
