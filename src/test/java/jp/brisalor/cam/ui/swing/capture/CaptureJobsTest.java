/*
 * Runs screen capture end to end in the client: a Robot drags over a magenta JWindow placed on
 * screen, and the result is checked in the paint window, clipboard, attachments, saved files,
 * notes and the image viewer. Setup also makes the user a trial user past its period, so painted
 * results are refused while unpainted captures go through. Each capture selects the same 200x150
 * region, so assertCaptured checks every path the same way. Windows opened by a test are disposed
 * after it, except the magenta window and the main window.
 */
package jp.brisalor.cam.ui.swing.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisalor.cam.TestClient;
import jp.brisalor.cam.config.ApplicationConfig;
import jp.brisalor.cam.ipmsg.AttachedFile;
import jp.brisalor.cam.ui.swing.Fusen;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.ImageViewer;
import jp.brisalor.cam.util.RuntimeUtil;

/** キャプチャ、ペイント、画像ビューワ */
class CaptureJobsTest {
	/**
	 * One RGB value shared by the on-screen window, the generated viewer image and every pixel
	 * check.
	 */
	static final int MAGENTA = new Color(200, 0, 200).getRGB();
	static Robot robot;
	static JWindow screen;

	@BeforeAll
	static void start() throws Exception {
		TestClient.start();
		// Robot moves the real pointer for the capture drags.
		robot = new Robot();
		// 90日前にインストールした、ライセンスの無い利用者 (試用期間は60日まで)
		ApplicationConfig.getInstance().setAgentNum((System.currentTimeMillis() - 90L * 24 * 3600 * 1000) + "0000");
		// The agent number set above starts with the time 90 days back: 90L * 24 * 3600 * 1000 is
		// 7,776,000,000 ms, past int range, hence the long literal.
		RuntimeUtil.setupForTrialUser();
		// 画面上の内容: キャプチャする範囲に色付きのウィンドウを置いておく
		SwingUtilities.invokeAndWait(() -> {
			screen = new JWindow();
			screen.getContentPane().setBackground(new Color(MAGENTA));
			// Covers screen pixels 100 to 499 by 100 to 399, which contains the selected 150 to
			// 349 by 150 to 299.
			screen.setBounds(100, 100, 400, 300);
			screen.setVisible(true);
		});
	}

	/** 開いたウィンドウ (ペイント、ビューワ、付箋、ダイアログ) を閉じる */
	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w != screen && w != Main.getInstance()) w.dispose();
		});
	}

	/** メニューからキャプチャを始め、範囲選択の画面を返す */
	static CaptureFrame openCapture(String actionId) throws Exception {
		// Posted with invokeLater; the test waits for the capture frame separately.
		SwingUtilities.invokeLater(TestClient.menuItem(actionId)::doClick);
		CaptureFrame frame = TestClient.waitShowing(CaptureFrame.class, x -> true);
		// Pauses 300 ms after the frame is showing before the drag begins.
		Thread.sleep(300);
		return frame;
	}

	/** メニューからキャプチャを始め、(150,150)-(349,299) をドラッグで選ぶ */
	static void capture(String actionId) throws Exception {
		CaptureFrame frame = openCapture(actionId);
		// The button goes down at (144,144), then the pointer moves to (150,150) before any drag
		// step.
		robot.mouseMove(144, 144);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(150, 150);
		Thread.sleep(300); // 最初のドラッグ位置が範囲の左上になる
		for (int i = 1; i <= 10; i++) {
			// Ten steps of 20 by 15 pixels end at (349,299): 149 + 20 * 10 = 349 and 149 + 15 * 10
			// = 299, so with the corner at (150,150) the region is 200x150.
			robot.mouseMove(149 + 20 * i, 149 + 15 * i);
			Thread.sleep(20);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Releasing ends the selection, and the frame must close within 5000 ms.
		TestClient.waitFor(() -> !frame.isShowing(), 5000);
	}

	static CamPaint capturePaint() throws Exception {
		capture("Capture");
		return TestClient.waitShowing(CamPaint.class, x -> true);
	}

	/** 200x150 で、選択枠の線 (外周 1px) の内側が全て選んだ範囲の色 */
	static void assertCaptured(Image image) {
		BufferedImage b = (BufferedImage) image;
		assertEquals(200, b.getWidth());
		assertEquals(150, b.getHeight());
		// Samples every 7th pixel from 1 to 148 and 1 to 198, skipping the outer 1px ring that
		// holds the selection line.
		for (int y = 1; y < 149; y += 7)
			for (int x = 1; x < 199; x += 7)
				assertEquals(MAGENTA, b.getRGB(x, y), x + "," + y);
	}

	static Image clipboardImage() throws Exception {
		// getData throws UnsupportedFlavorException if the clipboard holds no image.
		return (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
	}

	@Test
	void capturedRegionIsAttachedToTheInput() throws Exception {
		CamPaint paint = capturePaint();
		assertCaptured(paint.getImage());
		TestClient.press(paint, "添付");
		// Attaching closes the paint window, and the main window must be showing again.
		TestClient.waitFor(() -> !paint.isShowing() && Main.getInstance().isShowing(), 5000);
		List<?> att = Main.getInstance().getInputPanel().message.getAttachments();
		// The newest attachment is the last in the list.
		File f = ((AttachedFile) att.get(att.size() - 1)).getFile();
		assertTrue(f.getName().endsWith(".png"), f.getName());
		assertCaptured(ImageIO.read(f));
	}

	@Test
	void captureCopyPutsTheRegionOnTheClipboard() throws Exception {
		capture("CaptureCopy");
		TestClient.waitFor(() -> Main.getInstance().isShowing(), 5000);
		assertCaptured(clipboardImage());
	}

	/** 画像ビューワの「コピー」で入れた画像を、編集メニューの「クリップボードを添付」で PNG として添付する */
	@Test
	void imageCopiedInTheViewerIsAttachedFromTheClipboard() throws Exception {
		// A uniformly magenta 200x150 image, so assertCaptured applies unchanged to the attached
		// copy.
		File png = new File(TestClient.home, "viewed.png");
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++)
				image.setRGB(x, y, MAGENTA);
		ImageIO.write(image, "png", png);
		SwingUtilities.invokeLater(() -> ImageViewer.show(png.getAbsolutePath()));
		TestClient.press(TestClient.waitShowing(ImageViewer.class, x -> true), "コピー");
		List<?> att = Main.getInstance().getInputPanel().message.getAttachments();
		// The attachment list is read before the menu action and polled until it grows.
		int before = att.size();
		SwingUtilities.invokeLater(TestClient.menuItem("AttachedClippord")::doClick);
		TestClient.waitFor(() -> att.size() > before, 5000);
		File f = ((AttachedFile) att.get(att.size() - 1)).getFile();
		assertTrue(f.getName().endsWith(".png"), f.getName());
		assertCaptured(ImageIO.read(f));
	}

	@Test
	void unpaintedCaptureIsSavedAndCopiedFromItsMenu() throws Exception {
		CamPaint paint = capturePaint();
		// Menu 0 of the paint window's bar holds 保存; items are searched through the menu's popup.
		JMenuItem save = TestClient.find(paint.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, x -> "保存".equals(x.getText()));
		SwingUtilities.invokeLater(save::doClick);
		JFileChooser chooser = TestClient.waitShowing(JFileChooser.class, x -> true);
		File target = new File(TestClient.home, "saved.png");
		SwingUtilities.invokeLater(() -> {
			// Sets the file and approves from code instead of typing in the chooser.
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		// Waits for the completion message and closes it with OK before the file is read.
		TestClient.answer("保存が完了しました", "OK");
		assertCaptured(ImageIO.read(target));

		// Menu 1 holds the copy item, matched by its half-width katakana prefix.
		JMenuItem copy = TestClient.find(paint.getJMenuBar().getMenu(1).getPopupMenu(), JMenuItem.class, x -> x.getText().startsWith("ｸﾘｯﾌﾟﾎﾞｰﾄﾞ"));
		SwingUtilities.invokeAndWait(copy::doClick);
		assertCaptured(clipboardImage());
	}

	/** 描いた画像の添付・保存はプレミアム機能: ライセンスの無い利用者には案内だけが出る */
	@Test
	void paintingWorksButItsResultStaysClosedWithoutLicence() throws Exception {
		CamPaint paint = capturePaint();
		SwingUtilities.invokeAndWait(paint.toolPanel.rectangle::doClick);
		// キャンバスの (20,20)-(120,100) に四角を描く
		drag(paint, 20, 20, 120, 100);
		BufferedImage painted = paint.getImage();
		// The left edge at x = 20 is red while x = 60 inside keeps the captured magenta, so the
		// rectangle is outlined, not filled.
		assertEquals(Color.red.getRGB(), painted.getRGB(20, 50));
		assertEquals(MAGENTA, painted.getRGB(60, 50));

		int attached = Main.getInstance().getInputPanel().message.getAttachments().size();
		// With a painted image, attaching only shows the message; the paint window stays and the
		// attachment count does not change.
		TestClient.press(paint, "添付");
		TestClient.answer("ペイント無しで添付お願いします", "OK");
		assertTrue(paint.isShowing());
		assertEquals(attached, Main.getInstance().getInputPanel().message.getAttachments().size());

		JMenuItem save = TestClient.find(paint.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, x -> "保存".equals(x.getText()));
		SwingUtilities.invokeLater(save::doClick);
		TestClient.answer("ペイント無しで添付お願いします", "OK");
		// After the same message for 保存, no file chooser appears in the window list.
		assertFalse(TestClient.windows().toString().contains("JFileChooser"));
	}

	/** 描画エリアの (x1,y1) から (x2,y2) へマウスでドラッグする */
	static void drag(CamPaint paint, int x1, int y1, int x2, int y2) throws Exception {
		// Events go to the scroll pane in screen coordinates, before the canvas maps them through
		// the zoom.
		java.awt.Component area = paint.canvas.pictureScrollPane;
		SwingUtilities.invokeAndWait(() -> {
			area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, x1, y1, 0, false));
			area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
			// One drag event at the midpoint, then the release at the end point.
			area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, (x1 + x2) / 2, (y1 + y2) / 2, 0, false));
			area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** 150% 表示では画面上の点を拡大率で割った画素に描かれ、右下の 1/3 にも描け、リサイズのカーソルは画像の端に出る */
	@Test
	void paintingAt150PercentDrawsAtTheZoomMappedPixel() throws Exception {
		CamPaint paint = capturePaint();
		SwingUtilities.invokeAndWait(paint.toolPanel.rectangle::doClick);
		SwingUtilities.invokeAndWait(paint.toolPanel.zoom15::doClick);
		// 画面の (30,30)-(270,210) は画像の (20,20)-(180,140)
		drag(paint, 30, 30, 270, 210);
		BufferedImage painted = paint.getImage();
		// At zoom 1.5, screen x 30 and 270 map to image x 20 and 180 (30 / 1.5, 270 / 1.5), both
		// on the rectangle's edges, while x 100 lies inside.
		assertEquals(Color.red.getRGB(), painted.getRGB(20, 80));
		assertEquals(Color.red.getRGB(), painted.getRGB(180, 80));
		assertEquals(MAGENTA, painted.getRGB(100, 80));
		java.awt.Component area = paint.canvas.pictureScrollPane;
		// At zoom 1.5 the 200 px wide image ends at screen x 300, so the pointer there is on its
		// right edge.
		SwingUtilities.invokeAndWait(() -> area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, 300, 100, 0, false)));
		assertEquals(java.awt.Cursor.E_RESIZE_CURSOR, paint.canvas.getCursor().getType());
	}

	/** 範囲選択の画面をウィンドウの操作 (Alt+F4) で閉じても、その画面だけが閉じ、プログラムは動き続ける */
	@Test
	void closingTheCaptureFrameKeepsTheProgramRunning() throws Exception {
		CaptureFrame frame = openCapture("Capture");
		// Dispatches WINDOW_CLOSING directly instead of pressing keys.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// Not displayable means the frame was disposed, not only hidden.
		assertFalse(frame.isDisplayable());
		SwingUtilities.invokeAndWait(() -> Main.getInstance().setVisible(true));
		assertTrue(Main.getInstance().isShowing());
	}

	/** キャプチャから付箋を作り、付箋の画像をクリックすると画像ビューワで開く */
	@Test
	void captureNoteOpensItsImageInTheViewer() throws Exception {
		CamPaint paint = capturePaint();
		TestClient.press(paint, "付箋");
		Fusen note = TestClient.waitShowing(Fusen.class, x -> true);
		// The note's image label is the one whose text ends with .png.
		JLabel label = TestClient.find(note, JLabel.class, x -> x.getText() != null && x.getText().endsWith(".png"));
		SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
		ImageViewer viewer = TestClient.waitShowing(ImageViewer.class, x -> true);
		JLabel shown = TestClient.find(viewer, JLabel.class, x -> x.getIcon() != null);
		// The viewer shows the image at its full 200x150 size.
		assertEquals(200, shown.getIcon().getIconWidth());
		assertEquals(150, shown.getIcon().getIconHeight());
		TestClient.press(viewer, "ペイント加工");
		// ペイント加工 opens another paint window, so CamPaint.i must be a new, showing instance holding
		// the same image.
		TestClient.waitFor(() -> CamPaint.i != paint && CamPaint.i.isShowing(), 5000);
		assertCaptured(CamPaint.i.getImage());
	}
}
