package jp.brisalor.cam.jmf.rtp;

import app.common.ErrorHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 相手のデスクトップ画面上のマウス・キーボード操作を RemoteDesktopProtocol の文字列にして、
 * アクセストークンを付けて相手へ UDP で送る（受け付けは RTPController.enableRemoteControl）。
 */
public class RemoteDesktopMouseKeyboardListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	/** 操作の送信先ポート（RTP 22224-22229 の次） */
	static final int PORT = 22230;
	static final String ACCESS_TOKEN = "AccessToken";

	private final String accessToken;
	private final UserFrame frame;
	private Component view;
	private DatagramSocket socket;

	public RemoteDesktopMouseKeyboardListener(String accessToken, UserFrame frame) {
		this.accessToken = accessToken;
		this.frame = frame;
	}

	/** デスクトップ画面で操作を受け付け始める */
	public void grantedRemoteControl() {
		view = frame.desktopPanel;
		if (view == null) {
			return;
		}
		try {
			socket = new DatagramSocket();
		} catch (Exception e) {
			ErrorHandler.recovered(e);
			return;
		}
		view.addMouseListener(this);
		view.addMouseMotionListener(this);
		view.addMouseWheelListener(this);
		view.addKeyListener(this);
		view.setFocusable(true);
		view.requestFocusInWindow();
	}

	/** 操作の受け付けをやめる */
	public void revokedRemoteControl() {
		if (view != null) {
			view.removeMouseListener(this);
			view.removeMouseMotionListener(this);
			view.removeMouseWheelListener(this);
			view.removeKeyListener(this);
		}
		if (socket != null) {
			socket.close();
		}
	}

	private void send(String event) {
		try {
			byte[] data = (ACCESS_TOKEN + "=" + accessToken + ";" + event).getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(frame.user.getIpAddress()), PORT));
		} catch (Exception e) {
			ErrorHandler.recovered(e);
		}
	}

	/** 表示上の座標を相手の画面（映像の元サイズ）の座標にする */
	private void sendMouseMoved(MouseEvent e) {
		Dimension remote = frame.videoFormatDim != null ? frame.videoFormatDim : view.getSize();
		int x = e.getX() * remote.width / Math.max(view.getWidth(), 1);
		int y = e.getY() * remote.height / Math.max(view.getHeight(), 1);
		send(RemoteDesktopProtocol.getMouseMoved(x, y));
	}

	public void mouseMoved(MouseEvent e) {
		sendMouseMoved(e);
	}

	public void mouseDragged(MouseEvent e) {
		sendMouseMoved(e);
	}

	public void mousePressed(MouseEvent e) {
		view.requestFocusInWindow();
		send(RemoteDesktopProtocol.getMouseAction(e.getID(), InputEvent.getMaskForButton(e.getButton())));
	}

	public void mouseReleased(MouseEvent e) {
		send(RemoteDesktopProtocol.getMouseAction(e.getID(), InputEvent.getMaskForButton(e.getButton())));
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		send(RemoteDesktopProtocol.getMouseWheel(e.getWheelRotation()));
	}

	public void keyPressed(KeyEvent e) {
		send(RemoteDesktopProtocol.getKeyboardEvent(e.getID(), e.getKeyCode()));
	}

	public void keyReleased(KeyEvent e) {
		send(RemoteDesktopProtocol.getKeyboardEvent(e.getID(), e.getKeyCode()));
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
