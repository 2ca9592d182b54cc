/*
 * Provides a log-tail viewer window: a filter panel (text, case-insensitive and regex checkboxes)
 * above a text area in a vertical split pane. Dropping files or folders on the text area, or
 * choosing the syslog menu item, starts one Tail thread per file. Each thread writes into a
 * JTextAreaOutputStream, which filters lines by reading this frame's public fields on every write.
 * Components are built lazily and read isTail when created, so setTail must be called before
 * initialize.
 */
package jp.brisalor.cam.util.tail;

import app.swing.component.DropDragListener;
import app.util.DateUtil;
import app.util.FileSearch;
import app.util.logging.LoggerMan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import jp.brisalor.cam.ui.swing.Main;

public class IFrame extends JFrame {

	/**
	 * Public so that JTextAreaOutputStream can read the filter settings and append output.
	 */
	public JTextArea fileViewTextArea = null;

	public JCheckBox upperOrLowerCaseCheckBox = null;

	public JCheckBox regexCheckBox = null;

	/**
	 * Holds the filter text; the output stream reads it on every write.
	 */
	public JTextField sTextComboBox = null;

	private JPanel jContentPane = null;

	private JSplitPane rightSplitPane = null;

	private JPanel serachPanel = null;

	private Vector v = null;

	private JLabel sLabel = null;

	private JScrollPane fileViewScrollPane = null;

	private boolean isTail;

	/**
	 * Only stored and returned here.
	 */
	private boolean isTailByNetUserLogon;

	private JMenuBar jJMenuBar = null;

	private JMenu jMenu = null;

	private JMenuItem jMenuItem = null;

    private JMenuItem camsyslogItem = null;
    
	/**
	 * Builds the whole component tree; call setTail first, since later changes to isTail do not
	 * rebuild the components.
	 */
	public void initialize() {
		this.setSize(new Dimension(820, 800));
		this.setJMenuBar(getJJMenuBar());
		this.getContentPane().add(getJContentPane());
		this.setLocationRelativeTo(Main.getInstance());
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getRightSplitPane(), BorderLayout.CENTER);
			// In tail mode the filter panel is collapsed by moving the divider to 0.
			if (isTail) {
				rightSplitPane.setDividerLocation(0);
			}
		}
		return jContentPane;
	}

	private JSplitPane getRightSplitPane() {
		if (rightSplitPane == null) {
			rightSplitPane = new JSplitPane();
			rightSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			rightSplitPane.setDividerLocation(55);
			rightSplitPane.setOneTouchExpandable(true);
			rightSplitPane.setDividerSize(7);
			rightSplitPane.setBottomComponent(getFileViewScrollPane());
			rightSplitPane.setTopComponent(getSerachPanel());
		}
		return rightSplitPane;
	}

	private JPanel getSerachPanel() {
		if (serachPanel == null) {
			sLabel = new JLabel();
			sLabel.setBounds(new Rectangle(25, 20, 91, 23));
			sLabel.setText("含まれるテキスト：");
			serachPanel = new JPanel();
			// Null layout: each child is placed by its own setBounds rectangle.
			serachPanel.setLayout(null);
			serachPanel.setPreferredSize(new Dimension(500, 60));
			serachPanel.setBorder(BorderFactory.createTitledBorder(null, "抽出条件", TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new Font("MS UI Gothic", Font.PLAIN, 12), new Color(0, 70, 213)));
			serachPanel.add(getSTextComboBox(), null);
			serachPanel.add(sLabel, null);
			serachPanel.add(getUpperOrLowerCaseCheckBox(), null);
			serachPanel.add(getRegexCheckBox(), null);
		}
		return serachPanel;
	}

	private Vector getV() {
		if (v == null) {
			v = new Vector();
			v.add("");
			v.add("DEBUG");
			v.add("INFO");
			v.add("FATAL");
		}
		return v;
	}

	private JTextField getSTextComboBox() {
		if (sTextComboBox == null) {
			sTextComboBox = new JTextField();
			sTextComboBox.setBounds(new Rectangle(120, 20, 136, 21));
			if (!isTail) {
				sTextComboBox.addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						}
					}
				});
			}
		}
		return sTextComboBox;
	}

	private JCheckBox getUpperOrLowerCaseCheckBox() {
		if (upperOrLowerCaseCheckBox == null) {
			upperOrLowerCaseCheckBox = new JCheckBox();
			upperOrLowerCaseCheckBox.setBounds(new Rectangle(265, 20, 166, 21));
			upperOrLowerCaseCheckBox.setText("大文字・小文字の区別無し");
			upperOrLowerCaseCheckBox.setSelected(true);
			// Selecting this clears the regex box; both may end up unselected, which gives a plain
			// case-sensitive substring match.
			upperOrLowerCaseCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						regexCheckBox.setSelected(false);
					}
				}
			});
		}
		return upperOrLowerCaseCheckBox;
	}

	private JCheckBox getRegexCheckBox() {
		if (regexCheckBox == null) {
			regexCheckBox = new JCheckBox();
			regexCheckBox.setBounds(new Rectangle(440, 20, 106, 21));
			regexCheckBox.setText("正規表現");
			regexCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The mirror rule: selecting regex clears the case-insensitive box.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						upperOrLowerCaseCheckBox.setSelected(false);
					}
				}
			});
		}
		return regexCheckBox;
	}

	private JScrollPane getFileViewScrollPane() {
		if (fileViewScrollPane == null) {
			fileViewScrollPane = new JScrollPane();
			fileViewScrollPane.setPreferredSize(new Dimension(800, 800));
			fileViewScrollPane.setViewportView(getFileViewTextArea());
		}
		return fileViewScrollPane;
	}

	/**
	 * Text area with an initial hint text; it is editable only in tail mode. Dropped directories
	 * are expanded with FileSearch using "*", and every file found, like every dropped file, is
	 * passed to addTail.
	 */
	public JTextArea getFileViewTextArea() {
		if (fileViewTextArea == null) {
			fileViewTextArea = new JTextArea(
					"ドラッグ＆ドッロップで追跡用ログファイルを追加。\n" +
					"※フォルダの場合再帰的にファイルを検索し追跡する\n");
			fileViewTextArea.setEditable(false);
			if (this.isTail) {
				fileViewTextArea.setEditable(true);
			}
			fileViewTextArea.setSize(new Dimension(886, 800));
			fileViewTextArea.setTabSize(4);
			new DropDragListener(fileViewTextArea) {
				public void processingDrag(java.io.File[] files,
						java.awt.dnd.DropTargetDropEvent e) {
					// An empty drop does nothing.
					if (files.length == 0) {
						return;
					}
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							FileSearch search = new FileSearch();
							File[] fs = search.listFiles(
									files[i].getAbsolutePath(), "*");
							for (int j = 0; j < fs.length; j++) {
								addTail(fs[j]);
							}
						} else {
							addTail(files[i]);
						}
					}
				}
			};
		}
		return fileViewTextArea;
	}

	/**
	 * Must run before initialize, because the text area, search field and split pane read this
	 * value when they are created.
	 */
	public void setTail(boolean isTail) {
		this.isTail = isTail;
	}

	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getJMenu());
		}
		return jJMenuBar;
	}

	private JMenu getJMenu() {
		if (jMenu == null) {
			jMenu = new JMenu();
			jMenu.setText("アクション");
            jMenu.add(getJMenuItem());
            jMenu.add(getCamsyslogItem());
		}
		return jMenu;
	}

	private JMenuItem getJMenuItem() {
		if (jMenuItem == null) {
			jMenuItem = new JMenuItem();
			jMenuItem.setText("クリア");
			jMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
			jMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Clears only the displayed text; running Tail threads keep appending.
					fileViewTextArea.setText("");
				}
			});
		}
		return jMenuItem;
	}

	public boolean isTail() {
		return isTail;
	}
    
    private JMenuItem getCamsyslogItem() {
        if(camsyslogItem == null) {
            camsyslogItem = new JMenuItem();
            camsyslogItem.setText("C&Mのsysログ監視");
            camsyslogItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    performedCamsyslog();
                }
            });
        }
        return camsyslogItem;
    }

	public boolean isTailByNetUserLogon() {
		return isTailByNetUserLogon;
	}

	public void setTailByNetUserLogon(boolean isTailByNetUserLogon) {
		this.isTailByNetUserLogon = isTailByNetUserLogon;
	}

	/**
	 * Starts a new Tail thread for the file, writing through a MS932-decoding stream with runUnix
	 * false, so empty lines are dropped. Each call also adds a close listener that sets the static
	 * Tail.isAvailable to false; being static, that flag is shared by every Tail. An IOException
	 * is printed and the file is skipped.
	 */
	void addTail(File file) {
		try {
			Tail tail = new Tail(file.getAbsolutePath(), 2000,
					new JTextAreaOutputStream(this, "MS932", false));
			Thread s = new Thread(tail);
			s.start();
			addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosed(WindowEvent e) {
					Tail.isAvailable = false;
				}
			});
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}
    
    /**
     * Tails every file in LoggerMan.logdir whose name starts with the current four-digit year and
     * ends with ".log".
     */
    public void performedCamsyslog() {
        File[] files = new File(LoggerMan.logdir).listFiles();
        for(int i = 0; i < files.length; i++) {
            if(
                files[i].getName().startsWith(DateUtil.getStrToday("yyyy"))
                && files[i].getName().endsWith(".log")
            ) {
                addTail(files[i]);
            }
        }
    }
}
