/*
 * A single shared toolbar that acts on whichever browser tab is selected in the main message tab
 * pane, with back, forward, home and refresh buttons and an editable URL box. Entries typed,
 * chosen or dropped into the box go through load, which throttles bursts and asks for a new tab.
 * loadURL turns the text into a local file URL, a literal URL or a search URL, reuses or creates a
 * BrowserPanel, and calls addToolBar after creating one.
 */
package jp.brisalor.cam.ui.swing.browser;

import app.common.AppLogger;
import app.swing.component.DropDragListener;
import app.swing.component.EditableCombBox;
import app.swing.util.ImageUtil;
import app.util.RuntimeUtils;
import app.util.StringUtil;

import images.ImageRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import jp.brisalor.cam.config.CAMConst;
import jp.brisalor.cam.server.FunctionDef;
import jp.brisalor.cam.ui.swing.Main;
import jp.brisalor.cam.ui.swing.common.dialog.MsgDialog;
import jp.brisalor.cam.ui.swing.util.UIUtils;

public class BrowserToolBar extends JToolBar
{
	/**
	 * Initial URL history for the box, filled in before _this is built.
	 */
	private static Vector vet;
	static
	{
		AppLogger.debug(BrowserToolBar.class, "@@@ load");
		vet = new Vector();
		vet.add("http://blog.example/");
		vet.add("http://www.yahoo.co.jp/");
		vet.add("http://www.google.co.jp/");
	}

	// Built after the static block above, so the URL box gets the filled list.
	static BrowserToolBar _this = new BrowserToolBar();

	private EditableCombBox urlTextField = null;

	private JButton backLabel = null;
	private JButton forwardLabel = null;
	private JButton refreshLabel = null;
	private JButton homeLabel = null;
	private JButton saveBtn;

	public BrowserToolBar()
	{
		init();
	}

	public static BrowserToolBar getInstance()
	{
		return _this;
	}

	private void init()
	{
		setPreferredSize(new Dimension(120, 25));
		
		refreshLabel = new JButton();
		refreshLabel.setIcon(ImageRegistry.getImageIcon("refresh.gif"));
		refreshLabel.setPreferredSize(new Dimension(20, 25));
		// Each button acts on the tab selected at click time and does nothing when that tab is not
		// a BrowserPanel.
		refreshLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				Browser browser = currentBrowser();
				if (browser != null) {
					browser.refresh();
				}
			}
		});

		forwardLabel = new JButton();
		forwardLabel.setMinimumSize(new Dimension(15, 9));
		forwardLabel.setIcon(ImageRegistry.getImageIcon("forward.gif"));
		forwardLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				Browser browser = currentBrowser();
				if (browser != null) {
					browser.forward();
				}
			}
		});

		backLabel = new JButton();
		backLabel.setIcon(ImageRegistry.getImageIcon("back.gif"));
		backLabel.setLocation(new Point(15, 0));
		backLabel.setMinimumSize(new Dimension(15, 9));
		backLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				Browser browser = currentBrowser();
				if (browser != null) {
					browser.back();
				}
			}
		});

		homeLabel = new JButton();
		homeLabel.setMinimumSize(new Dimension(15, 9));
		homeLabel.setIcon(ImageRegistry.getImageIcon("home.gif"));
		homeLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				// Home asks for no new tab, so it reuses the selected browser tab when there is
				// one.
				loadURL(CAMConst.camhomeURL, false);
			}
		});

		saveBtn = new JButton();
		saveBtn.setIcon(ImageRegistry.getImageIcon("save.gif"));
		saveBtn.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				// The cast requires the SWT engine; the captured image is its canvas.
				BrowserSWT swt = (BrowserSWT)currentBrowser();
				ImageUtil.writeComponent(swt.getCanvas(), "aaa.jpg");
			}
		});

		add(backLabel);
		add(forwardLabel);
		add(homeLabel);
		add(getUrlTextField());
		add(refreshLabel);
	}

	/**
	 * Built once on first call; Enter in the editor, choosing a list item and dropping files all
	 * lead to load.
	 */
	public EditableCombBox getUrlTextField()
	{
		if (urlTextField == null) {
			urlTextField = new EditableCombBox("url", vet, true);
			// A heavyweight popup gets its own native window, so the list can appear over the
			// native browser canvas instead of being hidden behind it.
			urlTextField.setLightWeightPopupEnabled(false);
			urlTextField.setPreferredSize(new Dimension(180, 18));
			urlTextField.setToolTipText("URL、または検索語句を入力しエンターで実行");
			urlTextField.getEditor().addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
				{
					String s = urlTextField.getTextComp().getText();
					load(s);
				}
			});
			urlTextField.addItemListener( 
	                new ItemListener()
	                {

				public void itemStateChanged(ItemEvent e)
					{
						// 1 is ItemEvent.SELECTED, so deselection events are ignored.
						if (e.getStateChange() == 1) {
						String s = urlTextField.getSelectedItem().toString();
						load(s);
					}
				}
			});

			new DropDragListener(urlTextField.getTextComp())
			{
				public void processingDrag(File[] files, DropTargetDropEvent e)
				{
					if (files.length == 0) return;
					// Each file goes through load, so within one drop only the first file loads;
					// the rest fall inside the 2.5 s throttle.
					for (int i = 0; i < files.length; i++) {
						BrowserToolBar.this.load(files[i].getAbsolutePath());
					}
				}
			};
		}
		return urlTextField;
	}

	/**
	 * Time of the last accepted load, shared by all instances; it starts at 0, so the first call
	 * always passes.
	 */
	static long execTime = 0;
	private void load(String s)
	{
		long nowTime = System.currentTimeMillis();
		// Drops calls within 2500 ms of the last accepted one, e.g. loads at 10000 ms and 11000
		// ms: the difference is 1000, so the second is ignored, while one at 12600 runs.
		if(nowTime - execTime < 2500) return;
		execTime = nowTime;

		DefaultComboBoxModel cmodel = (DefaultComboBoxModel)urlTextField.getModel();
		// The entry goes to the top of the list every time, even if it is already listed.
		cmodel.insertElementAt(s, 0);
		loadURL(s, true);
	}

	/**
	 * Read when the shared instance is built at class load, so Main's message tab must exist by
	 * then.
	 */
	JTabbedPane pane = Main.getInstance().getMessageTab();

	/**
	 * Null when no tab is selected or the selected tab is not a BrowserPanel.
	 */
	public Browser currentBrowser()
	{
		Component c = pane.getSelectedComponent();
		if (c instanceof BrowserPanel) {
			BrowserPanel b = (BrowserPanel)c;
			return b.getBrowser();
		}
		return null;
	}
	
	public void setCurrentUrl()
	{
		// Needs a browser tab to be selected, since the result is dereferenced; a null URL is
		// shown as empty text.
		Browser browser = currentBrowser();
		String currentUrl = browser.getURL();
        if (currentUrl == null) {
            currentUrl = "";
        }
        urlTextField.getTextComp().setText(currentUrl); //テキストのみ変更
	}
	
	public void setCurrentUrl(final String url)
	{
		RuntimeUtils.updateUI(new Runnable() {
			public void run() {
				urlTextField.getTextComp().setText(url); //テキストのみ変更
				urlTextField.repaint();
			}
		}, 1000);
	}
	public void loadURL(String url)
	{
		this.loadURL(url, false);
	}
	public void loadURL(String url, boolean tab)
	{
		// Empty input does nothing. The http test is case-sensitive; matching URLs go to the
		// external browser when FunctionDef.availableBrowser() is false.
		if (!StringUtil.isExist(url)) return;

		if (url.startsWith("http") && !FunctionDef.availableBrowser()) {
			UIUtils.openBrowser(url);
			return;
		}
		
		try {
			URL curUrl = getURL(url);
			Browser browser = currentBrowser();
			// A new tab is made when the caller asks for one or when the selected tab is not a
			// browser.
			if ((browser == null) || tab) {
				BrowserPanel b = new BrowserPanel();
				browser = b.getBrowser();
				browser.setLoadURLListener(new Browser.OnLoadURLListener() {
					@Override
					public void OnLoading(Browser browser, String url) {
					}
					@Override
					public void OnLoad(Browser browser, String url) {
					}
				});
				JTabbedPane pane = Main.getInstance().getMessageTab();
				pane.addTab(b.getBrowserName(), BrowserPanel.icon, b);
				pane.setSelectedComponent(b);

				// A failure re-adding the toolbar is ignored, so the page still loads.
				try {
					addToolBar();
				} catch(Exception e) {}
			}

			String urls = curUrl.toString();
			// The box first shows the resolved URL, e.g. the search URL for typed words;
			// setCurrentUrl then queues the raw input to be written back.
			urlTextField.getTextComp().setText(urls);
			browser.setURL(curUrl);

			if (StringUtil.isExist(url)) {
				urlTextField.saveHistory(url);
			}
			setCurrentUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
			MsgDialog.showErrorMessage("URLを表示できません。");
		}
	}

	/**
	 * Root names are lowercased with backslashes removed, e.g. "C:\" becomes "c:", so
	 * "C:\tmp\a.html" matches and becomes a file URL; a root of "/" matches any absolute Unix
	 * path, and a leading "\\" marks a network path.
	 */
	private URL getURL(String url) throws Exception
	{
		URL curUrl = null;
		File[] roots =  File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			String rootURL = StringUtil.replace(roots[i].toString().toLowerCase(), "\\", "");
			if(url.toLowerCase().startsWith(rootURL) || url.startsWith("\\\\")) {
				File curLocalFile = new File(url);
				curUrl = curLocalFile.toURI().toURL();
				break;
			}
		}
		if(curUrl == null) {
			try {
				curUrl = new URL(url);
			} catch (MalformedURLException e) {
				// not a URL: treat the input as a search term
				curUrl = new URL("http://www.google.co.jp/search?hl=ja&q=" + URLEncoder.encode(url, "UTF-8"));
			}
		}
		return curUrl;
	}

	/**
	 * Removing before adding keeps a single copy of the toolbar in the panel.
	 */
	public void addToolBar()
	{
		Main.getInstance().getToolBarPanel().remove(getInstance());
		Main.getInstance().getToolBarPanel().add(getInstance());
		Main.active();
	}
}
