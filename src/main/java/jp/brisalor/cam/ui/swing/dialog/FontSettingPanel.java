/*
 * Provides a reusable row with a color button, a font-family combo box and a size combo box, and
 * keeps the chosen color, name and size in fields read back through getters. Callers set the
 * initial name and size first, then call initialize, which lazily builds and adds the three
 * controls. removeColorButton may follow to drop the color button.
 */
package jp.brisalor.cam.ui.swing.dialog;

import images.ImageRegistry;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import jp.brisalor.cam.config.FontSelectedHistories;
import jp.brisalor.cam.ui.swing.Main;

/**
 * Font Setting Panel <br>
 */
public class FontSettingPanel extends JPanel {
  private JButton colorButton = null;
  private JComboBox sizeComboBox = null;
  private JComboBox fontComboBox = null;
  private Color selectedColor;
  private int selectedFontSize;
  private String selectedFontName;
  
  
  /**
   * Each getter is lazy, so calling initialize again re-adds the same three components rather than
   * creating duplicates.
   */
  public void initialize() {
    this.setPreferredSize(new Dimension(400, 35));
    this.add(getColorButton(), null);
    this.add(getFontComboBox());
    this.add(getSizeComboBox());
  }
  public void removeColorButton() {
    this.remove(getColorButton());
  }
  
  private JComboBox getSizeComboBox() {
    if (sizeComboBox == null) {
      sizeComboBox = new JComboBox(new String [] {"10", "11", "12", "13", "14", "15", "16", "18", "20", "22", "24", "26", "28", "30"});
      // A preset size missing from the list, for example 17, leaves "10" shown while
      // selectedFontSize keeps 17 until the user picks a size.
      sizeComboBox.setSelectedItem(Integer.toString(selectedFontSize));
      sizeComboBox.setPreferredSize(new Dimension(50, 20));
      sizeComboBox.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // The list holds only numeric strings, so parseInt always receives a value such as "14"
          // and stores 14.
          selectedFontSize = Integer.parseInt(sizeComboBox.getSelectedItem().toString());
          sizeComboBox.setSelectedItem(sizeComboBox.getSelectedItem().toString());
        }
      });
    }
    return sizeComboBox;
  }

  private JComboBox getFontComboBox() {
    if (fontComboBox == null) {
      // Names come merged with the selection history from FontSelectedHistories.
      Object [] familyNames = FontSelectedHistories.getFontNamesWithHistory();
      fontComboBox = new JComboBox(familyNames);
      fontComboBox.setPreferredSize(new Dimension(180, 20));
      fontComboBox.setSelectedItem(selectedFontName);
      fontComboBox.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Stores the pick and records it in the history, then rebuilds the model from the
          // updated list and reselects the name so it stays shown.
          selectedFontName = fontComboBox.getSelectedItem().toString();
          FontSelectedHistories.addFontItem(selectedFontName);
          DefaultComboBoxModel model = (DefaultComboBoxModel)fontComboBox.getModel();
          model.removeAllElements();
          Object [] familyNames = FontSelectedHistories.getFontNamesWithHistory();
          model = new DefaultComboBoxModel(familyNames);
          fontComboBox.setModel(model);
          fontComboBox.setSelectedItem(selectedFontName);
        }
      });
    }
    return fontComboBox;
  }

  private JButton getColorButton() {
    if (colorButton == null) {
      colorButton = new JButton();
      colorButton.setIcon(ImageRegistry.getImageIcon("color_swatch.png"));
      colorButton.setPreferredSize(new Dimension(25, 25));
      colorButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // The current color seeds the chooser; cancelling returns null, which then replaces
          // selectedColor.
          selectedColor = JColorChooser.showDialog(Main.getInstance(), "選択範囲の文字色を指定してください", selectedColor);
        }
      });
    }
    return colorButton;
  }
  
  /**
   * Stays null until a color is set or chosen.
   */
  public Color getSelectedColor() {
    return selectedColor;
  }
  public void setSelectedColor(Color selectedColor) {
    this.selectedColor = selectedColor;
  }
  
  public int getSelectedFontSize() {
    return selectedFontSize;
  }
  public void setSelectedFontSize(int selectedFontSize) {
    this.selectedFontSize = selectedFontSize;
  }
  
  public String getSelectedFontName() {
    return selectedFontName;
  }
  public void setSelectedFontName(String selectedFontName) {
    this.selectedFontName = selectedFontName;
  }

}
