/*
 * Provides a toolbar of bold, italic and underline toggles, a colour picker, font and size combos
 * and a help icon, all of which restyle text in a JTextPane. Every control builds a
 * SimpleAttributeSet holding one attribute and passes it to setFont. setFont merges that attribute
 * into the pane's selection, or into the whole document when nothing is selected. setJTextPane
 * must be called before any control fires. selectFont then seeds the combos from the pane's font
 * before it attaches their listeners. Choosing a font also records it in the font history and
 * reloads the font list.
 */
package jp.brisalor.cam.ui.swing;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.brisalor.cam.config.FontSelectedHistories;
import jp.brisalor.cam.ui.swing.util.UIUtils;
import jp.brisalor.cam.util.RuntimeUtil;

public class FontStyleToolBar extends JToolBar{

	private static final Logger logger = Logger.getLogger(FontStyleToolBar.class.getName());

	protected static final String toolTipText = "文字列を選択後、書式を指定してください。";

	/**
	 * Created lazily by their getters; initialize calls each getter once, so these are set once
	 * the constructor returns.
	 */
	protected JToggleButton toggleB = null;
	protected JToggleButton toggleI = null;
	protected JToggleButton toggleU = null;

	/**
	 * Must be set through setJTextPane before any control is used, since setFont and the colour
	 * dialog read it directly.
	 */
	protected JTextPane jTextPane = null;

	protected JComboBox sizeComboBox = null;

	protected JComboBox fontComboBox = null;

	protected JLabel colorLabel = null;

	protected JLabel helpLabel = null;

	public FontStyleToolBar() {
		initialize();
	}

	/**
	 * Only unselects the buttons; setSelected fires no action event, so neither the text style nor
	 * the bevel border set by getToggleButton changes.
	 */
	public void clearToggleButton() {
		toggleB.setSelected(false);
		toggleI.setSelected(false);
		toggleU.setSelected(false);
	}

	public void selectFont(){
		String name = jTextPane.getFont().getName();
		int size = jTextPane.getFont().getSize();

		fontComboBox.setSelectedItem(name);
		sizeComboBox.setSelectedItem(Integer.toString(size));
		// Listeners are attached only after the initial selection is set, so seeding the combos
		// from the pane's font does not restyle the text.
		fontComboBox.addActionListener(new FontComboListener());
		sizeComboBox.addActionListener(new SizeComboListener());
	}


	protected void initialize() {

		helpLabel = new JLabel();
		helpLabel.setIcon(ImageRegistry.getImageIcon("help.gif"));

		helpLabel.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// RuntimeUtil decides which help is shown: a local readme file or a web page
				// opened in the browser.
				if( RuntimeUtil.isNotDisplayAdvert() ){
					UIUtils.openFile("readme.txt");

				}else{
					UIUtils.openBrowser("http://blog.example/blog-entry-29.html");

				}
			}
		});

		colorLabel = new JLabel();
		colorLabel.setIcon(ImageRegistry.getImageIcon("color_swatch.png"));
		colorLabel.setToolTipText(toolTipText);

		colorLabel.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// Does nothing when the RuntimeUtil check returns false; the same guard precedes
				// the font and size listeners.
				if( !RuntimeUtil.confirmAndShowInfoJava15Above() ){
					return;
				}
				// The dialog starts at the pane's selection highlight colour and returns null on
				// cancel, in which case nothing is applied.
				Color color = JColorChooser.showDialog(colorLabel ,"選択範囲の文字色を指定してください", jTextPane.getSelectionColor());
				if( color != null ){
					SimpleAttributeSet attr = new SimpleAttributeSet();
					StyleConstants.setForeground(attr, color);
					setFont(attr);
				}
			}
		});

		// Fixed 300 by 23 size; the components below are added left to right in this order.
		setBorder(null);
		setSize(new Dimension(300, 23));
		setPreferredSize(new Dimension(300, 23));
		// This is the component's own Font overload, distinct from setFont(SimpleAttributeSet),
		// which styles the text pane.
		setFont(new Font("MS UI Gothic", Font.PLAIN, 12));
		setToolTipText(toolTipText);

		add(getToggleB());
		add(getToggleI());
		add(getToggleU());

		add(colorLabel);

		add(getFontComboBox());
		add(getSizeComboBox());
		add(helpLabel);
	}

	public JToggleButton getToggleB() {
		if (toggleB == null) {
			// Each toggle gets two action listeners, the bevel one from getToggleButton and this
			// one, which writes bold as the new selected state, so toggling off stores bold=false
			// rather than removing the attribute.
			toggleB = getToggleButton();
			toggleB.setIcon(ImageRegistry.getImageIcon("bold.gif"));
			toggleB.setToolTipText(toolTipText);
			toggleB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					SimpleAttributeSet attr = new SimpleAttributeSet();
					StyleConstants.setBold(attr, toggleB.isSelected());

					setFont(attr);
				}
			});
		}
		return toggleB;
	}

	public JToggleButton getToggleI() {
		if (toggleI == null) {
			toggleI = getToggleButton();
			toggleI.setToolTipText(toolTipText);
			toggleI.setIcon(ImageRegistry.getImageIcon("italic.gif"));
			toggleI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					SimpleAttributeSet attr = new SimpleAttributeSet();
					StyleConstants.setItalic(attr, toggleI.isSelected());

					setFont(attr);
				}
			});
		}
		return toggleI;
	}

	public JToggleButton getToggleU() {
		if (toggleU == null) {
			toggleU = getToggleButton();
			toggleU.setIcon(ImageRegistry.getImageIcon("under.gif"));
			toggleU.setToolTipText(toolTipText);
			toggleU.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					SimpleAttributeSet attr = new SimpleAttributeSet();
					StyleConstants.setUnderline(attr, toggleU.isSelected());

					setFont(attr);
				}
			});
		}
		return toggleU;
	}

	public void setJTextPane(JTextPane textPane) {
		this.jTextPane = textPane;
	}


	public JComboBox getSizeComboBox() {
		if (sizeComboBox == null) {

			// Sizes are strings, so selectFont converts the pane's int size to match an entry (12
			// becomes "12") and SizeComboListener parses the choice back.
			sizeComboBox = new JComboBox(new String[]{
					"10",
					"11",
					"12",
					"13",
					"14",
					"15",
					"16",
					"18",
					"20",
					"22",
					"24",
					"26",
					"28",
					"30",
			});
			sizeComboBox.setPreferredSize(new Dimension(40, 18));
			sizeComboBox.setToolTipText(toolTipText);
		}
		return sizeComboBox;
	}

	public JComboBox getFontComboBox() {
		if (fontComboBox == null) {

			// Comes from the same source that FontComboListener reloads from after each font
			// choice.
			Object[] familyName = FontSelectedHistories.getFontNamesWithHistory();

			fontComboBox = new JComboBox(familyName);
			fontComboBox.setPreferredSize(new Dimension(120, 21));
			fontComboBox.setToolTipText(toolTipText);
		}
		return fontComboBox;
	}



	/**
	 * Merges attr with replace=false, so a bold set earlier survives a later colour change. With
	 * no selection, the caret at 5 gives start=end=5 and attr is applied from 0 to getLength(),
	 * the whole document. The cast requires the pane to hold a DefaultStyledDocument. After
	 * styling, it switches off sanitize-tag on the main input panel's message and returns the
	 * document.
	 */
	public DefaultStyledDocument setFont(SimpleAttributeSet attr) {
		int start = jTextPane.getSelectionStart();
		int end = jTextPane.getSelectionEnd();
		DefaultStyledDocument doc = (DefaultStyledDocument) jTextPane.getDocument();
		if( start==end ){
			doc.setCharacterAttributes(0, doc.getLength(), attr, false);

		}else{
			doc.setCharacterAttributes(start, end - start, attr, false);

		}

		/*
		 * チェックは行わない
		 */
		Main.getInstance().getInputPanel().message.setSanitizeTag(false);
		return doc;
	}


	/**
	 * Shared factory for the three style toggles: a fixed 20x20 size and a listener that shows a
	 * lowered bevel while selected and an empty border otherwise.
	 */
	private JToggleButton getToggleButton() {
		final JToggleButton toggle = new JToggleButton();
		toggle.setPreferredSize(new Dimension(20, 20));

		toggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if( toggle.isSelected() ){
					toggle.setBorder(BorderFactory.createLoweredBevelBorder());

				}else{
					toggle.setBorder(BorderFactory.createEmptyBorder());

				}
			}
		});
		return toggle;
	}


	/**
	 * Applies the chosen family, adds it to the history and swaps in a model rebuilt from
	 * FontSelectedHistories so the updated history is listed. It then reselects the font, because
	 * the new model's selection can differ.
	 */
	public class FontComboListener implements ActionListener {
		public void actionPerformed(ActionEvent e){

			if( !RuntimeUtil.confirmAndShowInfoJava15Above() ){
				return;
			}
			SimpleAttributeSet attr = new SimpleAttributeSet();
			String fontName = fontComboBox.getSelectedItem().toString();
			StyleConstants.setFontFamily(attr, fontName);
			setFont(attr);

			FontSelectedHistories.addFontItem(fontName);
			DefaultComboBoxModel model = (DefaultComboBoxModel) fontComboBox.getModel();
			model.removeAllElements();

			Object[] familyNames = FontSelectedHistories.getFontNamesWithHistory();
			model = new DefaultComboBoxModel(familyNames);

			fontComboBox.setModel(model);

			fontComboBox.setSelectedItem(fontName);
		}
	}

	public class SizeComboListener implements ActionListener {

		public void actionPerformed(ActionEvent e){

			if( !RuntimeUtil.confirmAndShowInfoJava15Above() ){
				return;
			}

			SimpleAttributeSet attr = new SimpleAttributeSet();
			// Parsing succeeds for every built-in entry, since the combo is not editable and each
			// item is a decimal integer string, e.g. "18" gives 18.
			int fontSize = Integer.parseInt(sizeComboBox.getSelectedItem().toString());
			StyleConstants.setFontSize(attr, fontSize);
			setFont(attr);
		}
	}



}
