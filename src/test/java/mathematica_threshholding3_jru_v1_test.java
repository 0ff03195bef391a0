import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.process.FloatProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class mathematica_threshholding3_jru_v1_test {

	File home;
	ImagePlus cell;

	/** Two 20x20 squares on a background of 10: square A at x 10-29 is 10+50*slice, square B at x 45-64 is 10+100*slice. */
	@Before
	public void open_cell() throws Exception {
		home = ij_dialogs.temporary_home();
		ImageStack stack = new ImageStack(80, 60);
		for (int slice=1; slice<=3; slice++) {
			FloatProcessor fp = new FloatProcessor(80, 60);
			fp.setValue(10); fp.fill();
			fp.setValue(10+50*slice); fp.fill(new Roi(10, 20, 20, 20));
			fp.setValue(10+100*slice); fp.fill(new Roi(45, 20, 20, 20));
			stack.addSlice(fp);
		}
		cell = new ImagePlus("cell.tif", stack);
		cell.show();
	}

	@After
	public void close() {
		ij_dialogs.close_all();
	}

	static void draw(int x0, int y0, int x1, int y1) throws Exception {
		WaitForUserDialog prompt = ij_dialogs.next(WaitForUserDialog.class);
		ImagePlus imp = WindowManager.getCurrentImage();
		imp.setRoi(new PolygonRoi(new int[]{x0, x1, x1, x0}, new int[]{y0, y0, y1, y1}, 4, Roi.POLYGON));
		ij_dialogs.close(prompt);
	}

	/** Answers the dialogs as a user does: default options, background, cell and budtip polygons (the budtip around B), threshold at 30. */
	static Thread measure() throws Exception {
		return measure(new int[]{5, 15, 72, 45}, new int[]{40, 15, 70, 45}, 30);
	}

	static Thread measure(int[] cell, int[] budtip, double threshold) throws Exception {
		Thread run = ij_dialogs.start("mathematica_threshholding3_jru_v1");
		ij_dialogs.press(ij_dialogs.next(GenericDialog.class), "  OK  ");
		draw(2, 2, 8, 10);
		draw(cell[0], cell[1], cell[2], cell[3]);
		draw(budtip[0], budtip[1], budtip[2], budtip[3]);
		WaitForUserDialog apply = ij_dialogs.next(WaitForUserDialog.class);
		ImagePlus imp = WindowManager.getCurrentImage();
		IJ.setThreshold(imp, threshold, 1e30);
		IJ.run(imp, "Convert to Mask", "");
		ij_dialogs.close(apply);
		return run;
	}

	/** Pixels a 20x20 square loses to this many 8-neighbour erosions. */
	static int band(int erosions) {
		return 400-(20-2*erosions)*(20-2*erosions);
	}

	@Test
	public void cancel_opens_and_writes_nothing() throws Exception {
		Thread run = ij_dialogs.start("mathematica_threshholding3_jru_v1");
		ij_dialogs.press(ij_dialogs.next(GenericDialog.class), "Cancel");
		run.join(10000);
		assertEquals(1, WindowManager.getImageCount());
		assertEquals(cell, WindowManager.getCurrentImage());
		assertFalse(new File(home, "ImageJ_defaults").exists());
	}

	@Test
	public void measurement_writes_stats_and_masked_image() throws Exception {
		Thread run = measure();
		assertEquals("Exit ImageJ to return to Mathematica", ij_dialogs.close_message());
		run.join(10000);
		// 1.5 erosions outside the budtip (A) mix bands of 2 and 1 half and half; 3.0 inside it (B) takes the band of 3
		List<String> lines = Files.readAllLines(new File(home, "ImageJ_defaults/cell_mathematica_stats.txt").toPath());
		assertEquals(5, lines.size());
		assertEquals(800, Integer.parseInt(lines.get(0)));
		assertEquals(0.5f, Float.parseFloat(lines.get(1)), 0);
		for (int slice=1; slice<=3; slice++) {
			float a = 50*slice, b = 100*slice;
			String[] figures = lines.get(slice+1).split("\t");
			assertEquals(""+slice, figures[0]);
			assertEquals(band(3)*b, Float.parseFloat(figures[1]), 0.01);
			assertEquals(0.5f*(band(2)*a+band(4)*b)+0.5f*(band(1)*a+band(3)*b), Float.parseFloat(figures[2]), 0.01);
			assertEquals(400*(a+b), Float.parseFloat(figures[3]), 0.01);
		}
		ImageStack masked = WindowManager.getImage("Masked Image").getStack();
		assertEquals(3, masked.getSize());
		int[] expected = {band(2)+band(4), band(1)+band(3), 800};
		for (int s=1; s<=3; s++) {
			float[] pixels = (float[])masked.getPixels(s);
			int count = 0;
			for (float p : pixels) if (p!=0) count++;
			assertEquals(expected[s-1], count);
			assertEquals(60, pixels[20*80+10], 0);
		}
		assertEquals(110, ((float[])masked.getPixels(3))[30*80+55], 0);
		assertEquals(0, ((float[])masked.getPixels(1))[30*80+55], 0);
	}

	/** A threshold that takes the whole image: its border erodes as if the image went on as background. */
	@Test
	public void cell_on_the_image_border() throws Exception {
		Thread run = measure(new int[]{0, 0, 80, 60}, new int[]{0, 0, 40, 60}, 5);
		assertEquals("Exit ImageJ to return to Mathematica", ij_dialogs.close_message());
		run.join(10000);
		List<String> lines = Files.readAllLines(new File(home, "ImageJ_defaults/cell_mathematica_stats.txt").toPath());
		assertEquals(4800, Integer.parseInt(lines.get(0)));
		// the rim is the 276 border pixels, 40+40+58 of them in the left half
		assertEquals(138/276f, Float.parseFloat(lines.get(1)), 1e-6);
		// the left half erodes 4 times from its three borders, the right half twice
		ImageStack masked = WindowManager.getImage("Masked Image").getStack();
		int[] expected = {40*60-36*52+40*60-38*56, 40*60-37*54+40*60-39*58, 4800};
		for (int s=1; s<=3; s++) {
			int count = 0;
			for (float p : (float[])masked.getPixels(s)) if (p!=0) count++;
			assertEquals(expected[s-1], count);
		}
	}

	@Test
	public void unwritable_stats_file_gives_a_message() throws Exception {
		new File(home, "ImageJ_defaults/cell_mathematica_stats.txt").mkdirs();
		Thread run = measure();
		assertEquals("error writing file", ij_dialogs.close_message());
		assertEquals("Exit ImageJ to return to Mathematica", ij_dialogs.close_message());
		run.join(10000);
	}
}
