/*
 * BasicAction subclass whose execute hook does nothing, so an instance does no work when triggered
 * unless a subclass overrides execute.
 */
package jp.brisalor.cam.ui.swing.common.action;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import org.bushe.swing.action.BasicAction;

public class ActionController extends BasicAction {

    private static final Logger logger = Logger.getLogger(ActionController.class.getName());

    /**
     *  実際のアクションイベントが発生する時に呼ばれます. 例外が発生した場合も呼び出し元に通知されます。
     *  @param evt 受け取ったActionEvent。
     */
    protected void execute(ActionEvent evt) throws Exception {}

}
