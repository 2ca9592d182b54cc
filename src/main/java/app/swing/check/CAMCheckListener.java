/*
 * Base focus listener for input checks that holds a label, a default value, a required flag and an
 * extra component in noCheckComponent for subclasses. The label is looked up through CAMString.get
 * after removing full-width colons. showAlert moves focus back to the field, resetting a text
 * field to the default and selecting it, then shows an auto-closing popup with the message.
 */
package app.swing.check;

import app.util.RuntimeUtils;

import java.awt.Component;
import java.awt.event.FocusAdapter;

import javax.swing.JTextField;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.config.CAMString;
import jp.brisalor.cam.ui.swing.common.dialog.PopupView;

public abstract class CAMCheckListener extends FocusAdapter {
	protected String name;
	protected String defaultValue;
	protected boolean inputRequired;
	protected Component noCheckComponent;

	public CAMCheckListener(String name, String defaultValue) {
		// A label such as "名前：" is looked up as "名前".
		this.name = CAMString.get(name.replace("：", "")); //$NON-NLS-1$ //$NON-NLS-2$
		this.defaultValue = defaultValue;
	}

	public CAMCheckListener(String name, String defaultValue, boolean inputRequired) {
		this(name, defaultValue);
		this.inputRequired = inputRequired;
	}

	public CAMCheckListener(String name, String defaultValue, boolean inputRequired,
			Component noCheckComponent) {
		this(name, defaultValue, inputRequired);
		this.noCheckComponent = noCheckComponent;
	}

	protected void showAlert(Component component, String message) {
		// Focus is queued before the popup is shown.
		requestFocus(component);

		PopupView.showAutoDispose(component,
				"^^^" + message,//$NON-NLS-1$
				-20, 4, 300, 5, 13, CAMConst.fusenColor);
	}

	protected void requestFocus(final Component component) {
		// Runs through RuntimeUtils.updateUI; a text field gets the default value, fully selected
		// so typing replaces it.
		RuntimeUtils.updateUI(new Runnable() {
			public void run() {
				component.requestFocusInWindow();

				if (component instanceof JTextField) {
					JTextField field = (JTextField) component;
					field.setText(defaultValue);
					field.select(0, field.getDocument().getLength());
				}
			}
		});
	}

}
