package jp.brisalor.cam.ui.swing.common;

import app.common.ErrorHandler;

import java.awt.AWTEvent;
import java.awt.Dimension;

import javax.swing.JTextPane;

/**
 * JTextPane whose layout and event processing errors are passed to ErrorHandler
 * instead of being thrown.
 */
public class CAMTextPane extends JTextPane {
	@Override
	public Dimension getPreferredSize() {
		try{
			Dimension d = super.getPreferredSize();
			return d;
		}catch(Exception e){
			ErrorHandler.dispose(e);
			// If the calculation throws, this fixed 280x150 size lets layout continue.
			return new Dimension(280, 150);
		}
	}

	@Override
	public void validateTree() {
		try{
			super.validateTree();
		}catch(Exception e){
			ErrorHandler.dispose(e);
		}
	}

	@Override
	protected void processEvent(AWTEvent e) {
		try{
			// A failing event is reported and dropped. Only Exception is caught, so Errors still
			// propagate.
			super.processEvent(e);
		}catch(Exception ex){
			ErrorHandler.dispose(ex);
		}
	}

}
