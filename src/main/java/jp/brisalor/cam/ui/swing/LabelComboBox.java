/*
 * Offers a combo box of named labels, each drawn with a small colour swatch. The labels come from
 * a LabelMap that all instances share and that XMLPersistence loads when the class loads. If the
 * loaded map is empty, it is filled with built-in names and colours and stored back. Black marks a
 * label with no colour: getColor returns null for it and the renderer paints its swatch white.
 */
package jp.brisalor.cam.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import jp.brisalor.cam.config.LabelMap;
import jp.brisalor.cam.config.XMLPersistence;
import jp.brisalor.cam.ui.swing.calendar.CalendarCst;

public class LabelComboBox extends JComboBox implements CalendarCst{

	/**
	 * Loaded once per class and shared by every instance and by getColor.
	 */
	private static LabelMap labelMap = (LabelMap) XMLPersistence.load(LabelMap.class, true);

	static{
		// Defaults are written only when the loaded map is empty; a non-empty stored map is left
		// as loaded.
		if( labelMap.isEmpty() ){
			LabelMap defaultMap = createDefaultNap();
			labelMap.putAll(defaultMap);
			XMLPersistence.store(labelMap);
		}
	}

	private static LabelMap createDefaultNap() {
		LabelMap map = new LabelMap();
		// Black stands for no colour, the value that getColor filters out.
		map.put("指定なし", Color.BLACK);
		map.put("重要",new Color(254,132,193,255));
		map.put("Todo",new Color(255,255,153,255));
		map.put("メモ", new Color(204,255,153,255));
		map.put("会議", new Color(102,153,255,255));
		map.put("外出・出張", new Color(255,204,102,255));
		map.put("休暇", new Color(204,204,204,255));

		map.put("誕生日", new Color(233,193,254,255));
		map.put("記念日", new Color(153,255,255,255));
		return map;
	}


	public LabelComboBox(){
		super();
		// Items are the map keys at construction time, copied into the model, so labels added to
		// labelMap later do not show in an existing box.
		Object[] items = labelMap.keySet().toArray();
		DefaultComboBoxModel cmodel = new DefaultComboBoxModel(items);
		setModel(cmodel);
		setRenderer();
	}

	public void setRenderer(){
		// Wraps the current renderer: the delegate builds the label text and this wrapper adds a
		// swatch icon.
		final ListCellRenderer lcr = getRenderer();

		// One 14x14 image and its Graphics are reused for every cell and refilled with that cell's
		// colour before each icon is made.
		final BufferedImage image = new BufferedImage(14, 14, BufferedImage.TYPE_INT_RGB);
		final Graphics g = image.getGraphics();

		setRenderer(new ListCellRenderer(){
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel cmp = (JLabel)lcr.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				Color color = getColor( cmp.getText() );
				// Unknown labels and black ones get a white swatch.
				if(color == null || Color.BLACK.getRGB()==color.getRGB() ){
					color = Color.white;
				}

				g.setColor(color);
				g.fillRect(0, 0, 14, 14);
				cmp.setIcon(new ImageIcon(image));
				return cmp;
			}
		});
	}

	public static Color getColor(String text) {
		Color color = labelMap.get(text);
		if( color != null && Color.BLACK.getRGB() != color.getRGB() ){
			return color;
		}

		return null;
	}


	/**
	 * Standalone demo that shows the box in a small frame with the system look and feel.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		JFrame f = new JFrame();
		LabelComboBox box = new LabelComboBox();
		f.add(box);
		f.setSize(new Dimension(200, 70));
		f.setVisible(true);
	}
}
