import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.plugin.frame.PlugInFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

/** Asks for the four moment images and opens a CustomWindowThird on them. */
public class custom_window_third_jru_v1 implements PlugIn {

	public void run(String arg) {
		GenericDialog gd = new GenericDialog("Moment Histogram");
		gd.addImageChoice("Average", null);
		gd.addImageChoice("Variance", null);
		gd.addImageChoice("Third Moment", null);
		gd.addImageChoice("Display", null);
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		ImagePlus imp_avg = gd.getNextImage();
		ImagePlus imp_var = gd.getNextImage();
		ImagePlus imp_third = gd.getNextImage();
		ImagePlus imp_disp = gd.getNextImage();
		CustomWindowThird cw = new CustomWindowThird();
		cw.init(imp_avg, imp_var, imp_third, imp_disp);
		// the panel places its controls by hand, so its size is at least WR x H and takes in every control
		Dimension size = new Dimension(CustomWindowThird.WR, CustomWindowThird.H);
		for (Component c : cw.getComponents()) {
			Rectangle bounds = c.getBounds();
			size.width = Math.max(size.width, bounds.x+bounds.width+10);
			size.height = Math.max(size.height, bounds.y+bounds.height+10);
		}
		cw.setPreferredSize(size);
		PlugInFrame frame = new PlugInFrame("Moment Histogram");
		frame.add(cw);
		WindowManager.addWindow(frame);
		frame.pack();
		GUI.center(frame);
		frame.setVisible(true);
	}
}
