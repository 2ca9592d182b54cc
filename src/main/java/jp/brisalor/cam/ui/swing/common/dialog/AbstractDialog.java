/*
 * Base dialog that centres itself, records the most recently constructed dialog in a static field,
 * and moves focus to a component chosen by the subclass when the window opens. Each constructor
 * repeats the same setup after picking its owner, and dispose() clears the static field again.
 * Subclasses pull in a lazily built help label, whose click opens either a local readme or the
 * dialog's help page, and a lazily built cancel button that disposes the dialog.
 */
package jp.brisalor.cam.ui.swing.common.dialog;

import app.swing.component.ClickableLabel;
import app.swing.util.ComponentUtil;
import app.util.BeanUtil;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.ui.swing.common.Application;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class AbstractDialog extends CAMDialog {

    private static final Logger logger = Logger.getLogger(AbstractDialog.class.getName());

    /**
     * ヘルプを表示するラベル。
     */
    protected JLabel helpLabel = null;
    protected JButton cancelButton = null;
    protected JPanel cancelPanel = null;

    /**
     * When false, the help label reports that no help page exists instead of opening one;
     * CommonDialog also reads this flag to decide whether to show the label.
     */
    protected boolean helpPageMaked = true;

    /** 現在表示されているダイアログ。 */
    static public AbstractDialog currentDialog;
    
    public AbstractDialog() {
        // The owner is the main window and the dialog is modal.
        super(Application.getMainWindow(), true);
        // Each constructor overwrites the shared currentDialog, so it names the last dialog
        // created, not necessarily the one on screen.
        currentDialog = this;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // A null argument centres the dialog on the screen; it has no size yet, so
        // CommonDialog.initialize repeats this after setSize.
        setLocationRelativeTo(null);
        ComponentUtil.setEscapeCanselAction(this);
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
            }
            // Runs on first display; a null from getFocusComponent leaves the default focus alone.
            public void windowOpened(WindowEvent e) {
                JComponent comp = getFocusComponent();
                if (comp != null) {
                    comp.requestFocusInWindow();
                }
            }
        });
        // Only when CONFIG logging is on, this writes a line naming the concrete dialog class to
        // System.err.
        if (logger.isLoggable(Level.CONFIG)) {
        	String s = "Dialogを表示" + "\tat " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)\n";
        	System.err.println(s);
        }
    }

    public AbstractDialog(Application owner, String title) {
        // Same setup as the no-argument constructor, but the given owner and title go to
        // CAMDialog.
        super(owner, title);
        currentDialog = this;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        ComponentUtil.setEscapeCanselAction(this);
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
            }
            public void windowOpened(WindowEvent e) {
                JComponent comp = getFocusComponent();
                if (comp != null) {
                    comp.requestFocusInWindow();
                }
            }
        });
        if (logger.isLoggable(Level.CONFIG)) {
        	String s = "Dialogを表示" + "\tat " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)\n";
        	System.err.println(s);
        }
    }

    public AbstractDialog(Frame owner, String title, boolean modal) {
        // Same setup with an explicit owner, title and modality.
        super(owner, title, modal);
        currentDialog = this;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        ComponentUtil.setEscapeCanselAction(this);
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
            }
            public void windowOpened(WindowEvent e) {
                JComponent comp = getFocusComponent();
                if (comp != null) {
                    comp.requestFocusInWindow();
                }
            }
        });
        if (logger.isLoggable(Level.CONFIG)) {
        	String s = "Dialogを表示" + "\tat " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)\n";
        	System.err.println(s);
        }
    }

    public AbstractDialog(Frame owner, boolean modal) {
        // Same setup with no title.
        super(owner, null, modal);
        currentDialog = this;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        ComponentUtil.setEscapeCanselAction(this);
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
            }
            public void windowOpened(WindowEvent e) {
                JComponent comp = getFocusComponent();
                if (comp != null) {
                    comp.requestFocusInWindow();
                }
            }
        });
        if (logger.isLoggable(Level.CONFIG)) {
        	String s = "Dialogを表示" + "\tat " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)\n";
        	System.err.println(s);
        }
    }

    public AbstractDialog(Dialog owner, boolean modal) {
        // Same setup with a dialog as the owner.
        super(owner, modal);
        currentDialog = this;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);
        ComponentUtil.setEscapeCanselAction(this);
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
            }
            public void windowOpened(WindowEvent e) {
                JComponent comp = getFocusComponent();
                if (comp != null) {
                    comp.requestFocusInWindow();
                }
            }
        });
        if (logger.isLoggable(Level.CONFIG)) {
        	String s = "Dialogを表示" + "\tat " + getClass().getName() + ".show(" + BeanUtil.getShortClassName(this) + ".java:40)\n";
        	System.err.println(s);
        }
    }

    /**
     *  詳しくはこちらラベル（ヘルプページ戻る）。
     */
    protected JLabel getHelpLabel() {
        // Built once; later calls return the same label with its listener.
        if (helpLabel == null) {
            helpLabel = new ClickableLabel();
            // Absolute bounds only matter in a container without a layout manager; CommonDialog
            // places the label in a BorderLayout, which sizes it itself.
            helpLabel.setBounds(new Rectangle(341, 2, 120, 18));
            helpLabel.setIcon(ImageRegistry.getImageIcon("help.gif"));
            helpLabel.setForeground(new Color(0, 204, 204));
            helpLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
            helpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            helpLabel.setText("詳しくはこちら");
            helpLabel.setFont(CAMConst.defaultFont12);
            helpLabel.addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent e) {
                    // Checked at click time, so changing the flag after the label exists still
                    // changes what a click does.
                    if (! helpPageMaked) {
                        MsgDialog.showInfoMessage(AbstractDialog.this, "この機能はヘルプページを作成していません。");
                        return;
                    }

                    // RuntimeUtil.isNotDisplayAdvert chooses the local readme.txt over the page
                    // returned by helpURL().
                    if (RuntimeUtil.isNotDisplayAdvert()) {
                        UIUtils.openFile("readme.txt");
                    } else {
                        UIUtils.openBrowser(helpURL());
                    }
                }
            });
        }

        return helpLabel;
    }

    /**
     * Subclasses override this to point the help label at their own page.
     */
    protected String helpURL() {
        return "http://help.example/blog-entry-3.html";
    }

    protected JPanel getCancelPanel() {
        // Lazily wraps the cancel button in a FlowLayout panel for subclasses to place.
        if (cancelPanel == null) {
            cancelPanel = new JPanel();
            cancelPanel.setLayout(new FlowLayout());
            cancelPanel.add(getCancelButton(), null);
        }
        return cancelPanel;
    }

    protected JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            // The text is read once, when the button is first built, so overriding
            // getCancelButtonText is the way to change it.
            cancelButton.setText(getCancelButtonText());
            
            AbstractAction action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }            		
            };

            // The same dispose action serves a click and is also registered through
            // ComponentUtil.addEnterAction.
            cancelButton.addActionListener(action);
            
            ComponentUtil.addEnterAction(cancelButton, action);
        }
        return cancelButton;
    }
    
    protected String getCancelButtonText() {
        return "キャンセル(Esc)";
    }
    
    /**
     * {@link #show()}で表示された後の初期フォーカスコンポーネントを返す。<br>
     * 既定値は<code>null</code>で何も設定しない。
     * @return
     */
    protected JComponent getFocusComponent() {
        // The default null means windowOpened requests no focus.
        return null;
    }

    /* (非 Javadoc)
     * @see java.awt.Window#dispose()
     */
    public void dispose() {
        // Clears the shared field whichever dialog is disposed, even if currentDialog already
        // names a newer one.
        currentDialog = null;
        super.dispose();
    }

}
