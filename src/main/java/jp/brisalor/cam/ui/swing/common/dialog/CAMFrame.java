/*
 * Frame that calls CAMString.translate on itself each time it is shown, excluding components
 * registered through addDisableAutoTranslateComponents; unlike CAMDialog it checks neither the
 * language nor an enable switch.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import java.awt.GraphicsConfiguration;
import java.util.HashSet;

import javax.swing.JFrame;

import jp.brisalor.cam.config.CAMString;

public class CAMFrame extends JFrame {

	 public CAMFrame()
	    {
	        super();
	    }

	    public CAMFrame(GraphicsConfiguration gc)    {
	        super( gc );
	    }
	    
	    public void setVisible(boolean visible) {
	    	if( visible) {
	    		CAMString.translate(this, disableAutoTranslateComponents, new HashSet<Object>());
	    	}
	    	super.setVisible(visible);
	    }
	    /**
	     * Null until the first add creates it.
	     */
	    private HashSet disableAutoTranslateComponents;

		protected void addDisableAutoTranslateComponents(Object o) {
			if (disableAutoTranslateComponents == null) {
				disableAutoTranslateComponents = new HashSet();
			}
			disableAutoTranslateComponents.add(o);
		}
	    
}
