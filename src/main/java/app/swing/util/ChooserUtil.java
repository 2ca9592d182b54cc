/*
 * Opens modal, single-selection Swing file and directory choosers that start from the path shown
 * in a text component or combo box, and write the chosen absolute path back into that component.
 * Each method picks a start location, sets FILES_ONLY or DIRECTORIES_ONLY, shows an open dialog,
 * and on approval both updates the component and returns the path. On any other result it returns
 * null and leaves the component untouched. Only the text-component file chooser takes an extension
 * filter.
 */
package app.swing.util;

import app.util.StringUtil;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

public class ChooserUtil {

	/** JTextComponentから、ファイルを選択する */
	public static String selectedFile(JTextComponent textComponent,
			File currentDirectory, final String filterStr) {
		if (currentDirectory == null) {
			String select = textComponent.getText();
			// If the field already holds a path that exists, the chooser opens there; otherwise it
			// falls back to the absolute form of the empty path, which is the process working
			// directory.
			if (StringUtil.isExist(select) && new File(select).exists()) {
				currentDirectory = new File(select);
			} else {
				currentDirectory = new File("").getAbsoluteFile();
			}
		}
		JFileChooser chooser = new JFileChooser(currentDirectory);
		if (StringUtil.isExist(filterStr)) {
			FileFilter filter = new FileFilter() {
				// Both the filter and the suffix are lowercased, so case is ignored. The filter
				// text is applied as a regular expression that must match the whole suffix, so
				// "jpg|png" accepts either extension. The description shows the same text with "|"
				// replaced by "、".
				String filStr = filterStr.toLowerCase();
				String desc = StringUtil.replace(filterStr, "|", "、");

				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) {
						return true;
					}
					String s = f.getName();
					int x = s.lastIndexOf('.');
					// Names without a dot are rejected before the suffix is extracted and matched.
					if (x < 0)	{
						return false;
					}
					String extention = StringUtil.getSuffix(s).toLowerCase();
					if (extention.matches(filStr)) {
						return true;
					}
					return false;
				}

				public String getDescription() {
					return desc;
				}
			};
			chooser.setFileFilter(filter);
		}

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		// Blocks until the dialog closes; the component is its parent.
		int returnVal = chooser.showOpenDialog(textComponent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			textComponent.setText(selectedFile.getAbsolutePath());
			return selectedFile.getAbsolutePath();
		}
		return null;
	}

	/** JComboBoxから、ファイルを選択する */
	public static String selectedFile(JComboBox textComponent, File currentDirectory) {
		Object select = textComponent.getSelectedItem();
		// A caller-given directory wins. If both are null, JFileChooser opens in the user's
		// default directory.
		if (currentDirectory == null && select != null) {
			currentDirectory = new File(select.toString());
		}
		JFileChooser chooser = new JFileChooser(currentDirectory);

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		int returnVal = chooser.showOpenDialog(textComponent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// JComboBox ignores setSelectedItem for values not in its model unless it is editable,
			// so editability is switched on just for the update and then restored.
			boolean edit = textComponent.isEditable();
			textComponent.setEditable(true);
			textComponent.setSelectedItem(selectedFile.getAbsolutePath());
			textComponent.setEditable(edit);
			return selectedFile.getAbsolutePath();
		}
		return null;
	}

	/** JTextComponentから、Dirを選択する  */
	public static String selectedDir(JTextComponent textComponent,
			File defaultDir) {
		File selectDir = new File(textComponent.getText());
		// defaultDir replaces the typed path only when the text is empty or does not exist. With a
		// null defaultDir, the typed path is passed as is.
		if (defaultDir != null) {
			if (!StringUtil.isExist(textComponent.getText()) || !selectDir.exists()) {
				selectDir = defaultDir;
			}
		}
		JFileChooser chooser = new JFileChooser(selectDir);

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		int returnVal = chooser.showOpenDialog(textComponent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			textComponent.setText(selectedFile.getAbsolutePath());
			return selectedFile.getAbsolutePath();
		}
		return null;
	}

	public static String selectedDir(JComboBox comboBox,
			File defaultDir) {
		Object selected = comboBox.getSelectedItem();
		// A null selection is treated as empty text, so defaultDir applies if given.
		String selectStr = selected == null ? "" : selected.toString();
		File selectDir = new File(selectStr);
		if (defaultDir != null) {
			if (!StringUtil.isExist(selectStr) || !selectDir.exists()) {
				selectDir = defaultDir;
			}
		}
		JFileChooser chooser = new JFileChooser(selectDir);

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		int returnVal = chooser.showOpenDialog(comboBox);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			boolean edit = comboBox.isEditable();
			comboBox.setEditable(true);
			comboBox.setSelectedItem(selectedFile.getAbsolutePath());
			comboBox.setEditable(edit);
			return selectedFile.getAbsolutePath();
		}
		return null;
	}

}
