/*
 * Stand-in for org.bushe.swing.action.BasicAction (Swing Action Manager), which is not served by
 * any package registry. Written from the program's callers (CustomAction, ActionController, UIUtils,
 * JTreeChat, DaialogAction): only the members they use.
 */
package org.bushe.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Action whose properties come from actions.xml (see ActionManager). */
public abstract class BasicAction extends AbstractAction {
	static final String ID = "ActionId";

	/** Calls actionPerformedTry() then execute(evt); checked exceptions are rethrown unchecked. */
	public void actionPerformed(ActionEvent evt) {
		try {
			actionPerformedTry();
			execute(evt);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Hook run before every execute. */
	protected void actionPerformedTry() {
	}

	protected void execute(ActionEvent evt) throws Exception {
	}

	public String getId() {
		return (String) getValue(ID);
	}

	public String getActionName() {
		return (String) getValue(NAME);
	}

	public String getShortDescription() {
		return (String) getValue(SHORT_DESCRIPTION);
	}

	public String getLongDescription() {
		return (String) getValue(LONG_DESCRIPTION);
	}

	public String getActionCommandName() {
		return (String) getValue(ACTION_COMMAND_KEY);
	}
}
