/*
 * Tests for the moment-histogram plug-in that drive it the way a user would, with no one at the
 * screen. Before each test, four 16x16, three-slice float stacks are built and shown. The plug-in
 * is then started on its own thread, its dialog is answered from the test thread, and the
 * CustomWindowThird panel is taken out of the "Moment Histogram" frame. Each test changes controls
 * by setting them and dispatching the AWT event their listeners wait for. It then checks the
 * panel's fields, mask, score and the pixels it draws. After each test every image and frame is
 * closed.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.frame.PlugInFrame;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class custom_window_third_jru_v1_test {

	/**
	 * shown() ORs in BLACK's alpha, so pixel colours can be compared with these opaque constants.
	 */
	static final int RED = 0xffff0000, BLACK = 0xff000000;
	CustomWindowThird cw;

	/**
	 * 16x16 stacks of 3 slices. Average is 1 left of x=8 and 10 right of it (1 everywhere in slice 3),
	 * variance 1 above y=4 and 10 below, third moment twice the variance with a spike of 50 at (2,10)
	 * of slice 1, display x+16*slice.
	 */
	@Before
	public void open_window() throws Exception {
		ij_dialogs.temporary_home();
		String[] titles = {"avg", "var", "third", "disp"};
		for (int i=0; i<4; i++) {
			ImageStack stack = new ImageStack(16, 16);
			for (int l=0; l<3; l++) {
				FloatProcessor fp = new FloatProcessor(16, 16);
				for (int y=0; y<16; y++) for (int x=0; x<16; x++) {
					// At (8,8) of slice 0 this gives average 10, variance 10, third moment 20 and
					// display 8, the pixel several tests read.
					float avg = x<8 || l==2 ? 1 : 10, var = y<4 ? 1 : 10;
					float[] values = {avg, var, x==2 && y==10 && l==0 ? 50 : 2*var, x+16*l};
					fp.setf(x, y, values[i]);
				}
				stack.addSlice(fp);
			}
			// The images are shown so that the dialog's image choices can list them by title.
			new ImagePlus(titles[i], stack).show();
		}
		// The plug-in runs on another thread because showDialog blocks until this thread presses a
		// button.
		Thread run = ij_dialogs.start("custom_window_third_jru_v1");
		GenericDialog gd = ij_dialogs.next(GenericDialog.class);
		for (int i=0; i<4; i++) ((Choice)gd.getChoices().get(i)).select(titles[i]);
		// The OK button's label has the spaces around it, and press matches labels exactly.
		ij_dialogs.press(gd, "  OK  ");
		run.join(10000);
		// The panel is the first component because run adds it to the frame first.
		cw = (CustomWindowThird)WindowManager.getFrame("Moment Histogram").getComponent(0);
	}

	@After
	public void close() {
		ij_dialogs.close_all();
	}

	/**
	 * Fields are found by their private names through reflection. setText fires no ActionEvent, so
	 * one is sent as if Enter had been pressed.
	 */
	void enter(String field_name, String text) throws Exception {
		TextField field = (TextField)ij_dialogs.field(cw, field_name);
		field.setText(text);
		field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
	}

	/**
	 * setState does not notify item listeners, so the ItemEvent is dispatched by hand.
	 */
	void check(Checkbox box, boolean state) {
		box.setState(state);
		box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	void click(String button_name) throws Exception {
		Button button = (Button)ij_dialogs.field(cw, button_name);
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	int shown(int x, int y) {
		return new ColorProcessor(cw.dispimg).getPixel(x, y) | BLACK;
	}

	/** Asserts that the red mask is the quarter x0<=x<x0+8, y0<=y<y0+h of the display image. */
	void assert_mask(int x0, int y0, int h) {
		// Both the mask array, which is row-major and holds 1 inside and 0 outside, and the red of
		// the drawn image must match the rectangle.
		for (int y=0; y<16; y++) for (int x=0; x<16; x++) {
			boolean in = x>=x0 && x<x0+8 && y>=y0 && y<y0+h;
			assertEquals("mask at "+x+","+y, in ? 1 : 0, cw.mask[y*16+x]);
			assertEquals(in, shown(x, y)==RED);
		}
	}

	@Test
	public void cancel_opens_no_window() throws Exception {
		((PlugInFrame)WindowManager.getFrame("Moment Histogram")).close();
		Thread run = ij_dialogs.start("custom_window_third_jru_v1");
		ij_dialogs.press(ij_dialogs.next(GenericDialog.class), "Cancel");
		run.join(10000);
		assertNull(WindowManager.getFrame("Moment Histogram"));
	}

	@Test
	public void window_shows_var_histogram_and_roi_mask() throws Exception {
		Frame frame = WindowManager.getFrame("Moment Histogram");
		assertEquals(true, frame.isShowing());
		// autoscaled to 0..10.1 on both axes, the 30x30 roi in the corner holds the 32 pixels at (1, 1)
		assertEquals("10.1", ((TextField)ij_dialogs.field(cw, "xmaxval")).getText());
		assertEquals("10.1", ((TextField)ij_dialogs.field(cw, "ymaxval")).getText());
		assert_mask(0, 0, 4);
		// Average 1 and variance 1 meet where x<8 and y<4, which is 8 by 4 = 32 of the 256 pixels.
		assertEquals(32/256f, cw.score, 1e-6);
		assertEquals(1, cw.xavg, 1e-6);
		assertEquals(1, cw.yavg, 1e-6);
		// the display of 0..47 in grey levels: 8 is 43
		assertEquals(0xff2b2b2b, shown(8, 8));
	}

	@Test
	public void plot_types_use_the_slope_fields() throws Exception {
		enter("sval", "1");
		BufferedImage painted = new BufferedImage(cw.getWidth(), cw.getHeight(), BufferedImage.TYPE_INT_RGB);
		cw.paint(painted.getGraphics());
		// var vs. I with slope 1 on equal axes: the green line is the diagonal of the histogram
		assertEquals(Color.green.getRGB(), painted.getRGB(100+128, 60+256+256-128));
		// At (8,8) the variance is 10, the offset is 0.5 and the average is 10, so the expected
		// value is (10-0.5-10)/10 = -0.05.
		enter("s0val", "0.5");
		check(cw.plotB1, true);
		assertEquals((10-0.5f-10)/10, cw.histypix[8*16+8], 1e-6);
		// A background of 2 takes the average at (8,8) down to 8, which becomes both the x value
		// and the divisor.
		enter("backval", "2");
		assertEquals(8, cw.histxpix[8*16+8], 1e-6);
		assertEquals((10-0.5f-10)/8, cw.histypix[8*16+8], 1e-6);
		check(cw.plotthird, true);
		assertEquals(20, cw.histypix[8*16+8], 0);
		enter("xval", "2");
		check(cw.plotB2, true);
		float var_ofoff = 10-0.5f-10;
		assertEquals((20-3*var_ofoff-2*10)/var_ofoff, cw.histypix[8*16+8], 1e-5);
	}

	@Test
	public void roi_fields_shape_and_drag_move_the_mask() throws Exception {
		// dragging the roi 228 bins right takes in average 10 (bin 253)
		cw.dispatchEvent(new MouseEvent(cw, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 115, 557, 1, false, MouseEvent.BUTTON1));
		// The drag is 343-115 = 228 pixels right, and the roi centre moves from 15 to 243.
		cw.dispatchEvent(new MouseEvent(cw, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 343, 557, 1, false, MouseEvent.BUTTON1));
		cw.dispatchEvent(new MouseEvent(cw, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 343, 557, 1, false, MouseEvent.BUTTON1));
		assertEquals("243", ((TextField)ij_dialogs.field(cw, "roixval")).getText());
		assert_mask(8, 0, 4);
		// The roi now takes in variance 10, where x>=8 and y>=4, which is 8 by 12 = 96 pixels.
		enter("roiyval", "243");
		assert_mask(8, 4, 12);
		assertEquals(96/256f, cw.score, 1e-6);
		// bin (253,253) lies in the square around (240,243) but outside the circle of radius 15
		enter("roixval", "240");
		assert_mask(8, 4, 12);
		// (253,253) lies sqrt(13²+10²), about 16.4, from the centre, so the oval of radius 15
		// leaves the mask empty.
		check(cw.roioval, true);
		assert_mask(8, 4, 0);
		// A width of 60 gives radius 30, which takes that bin back in.
		enter("roiwidthval", "60");
		assert_mask(8, 4, 12);
	}

	@Test
	public void threshold_intensity_and_axes() throws Exception {
		enter("threshval", "8");
		// thresholded by slice 1, where the display is x: the left half drops out of the mask and the count
		assert_mask(0, 0, 0);
		assertEquals(BLACK, shown(0, 0));
		// Only x>=8 passes the threshold, 128 pixels, and 32 of them fall in the roi.
		enter("roixval", "253");
		assertEquals(32/128f, cw.score, 1e-6);
		enter("sliceval", "1");
		check(cw.threshfirstcheck, false);
		assertEquals(32/256f, cw.score, 1e-6);
		// On slice 1 the display is x+16. Pixel (3,0) shows 19, below 20, and (8,8) shows 24,
		// which is (24-20)/16*255, about 64, or 0x40.
		enter("dispminval", "20");
		enter("dispmaxval", "36");
		assertEquals(BLACK, shown(3, 0));
		assertEquals(0xff404040, shown(8, 8));
		check(cw.ascalecheck, false);
		enter("xmaxval", "20");
		// With the x axis fixed at 0..20, bin 128 is about average 10.
		enter("roixval", "128");
		assertEquals(20, cw.xmax, 0);
		assert_mask(8, 0, 4);
	}

	@Test
	public void scale_histogram_saturates_smaller_counts() throws Exception {
		// the bin of average 1, variance 1 holds 32 pixels, the fullest 96
		assertEquals(85, new ColorProcessor(cw.histimg).getPixel(25, 230) & 0xff, 1);
		// With counts scaled by 3, the bin of 32 reaches the top count of 96 and saturates at 255,
		// where before it was 255*32/96 = 85.
		enter("scalehistval", "3");
		assertEquals(255, new ColorProcessor(cw.histimg).getPixel(25, 230) & 0xff);
	}

	@Test
	public void slice_field_and_slider() throws Exception {
		// The slice index runs 0..2, so 7 is set back to the last slice.
		enter("sliceval", "7");
		assertEquals("2", ((TextField)ij_dialogs.field(cw, "sliceval")).getText());
		assertEquals(2, cw.slice_slider.getValue());
		// average is 1 everywhere in the last slice, and its display 8 is now 40
		assertEquals(1.1f, cw.xmax, 0);
		// 40 of 0..47 is 40*255/47, about 217, or 0xd9.
		assertEquals(0xffd9d9d9, shown(8, 8));
		// setValue does not notify adjustment listeners, so the event is sent by hand.
		cw.slice_slider.setValue(0);
		cw.slice_slider.dispatchEvent(new AdjustmentEvent(cw.slice_slider, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 0));
		assertEquals("0", ((TextField)ij_dialogs.field(cw, "sliceval")).getText());
		assertEquals(10.1f, cw.xmax, 0);
		assertEquals(0xff2b2b2b, shown(8, 8));
	}

	@Test
	public void smooth_and_revert() throws Exception {
		// Every neighbour of the spike of 50 is 20, and the default smoothing leaves exactly 20
		// there.
		click("smooth_button");
		assertEquals(20, cw.smooththirdpix[10*16+2], 0);
		click("revert_button");
		assertEquals(50, cw.smooththirdpix[10*16+2], 0);
		// Gaussian smoothing only spreads the spike, so the value stays between 20 and 50.
		check(cw.gassmooth, true);
		click("smooth_button");
		float smoothed = cw.smooththirdpix[10*16+2];
		assertEquals(true, smoothed>20 && smoothed<50);
	}

	@Test
	public void saves_open_histogram_masked_and_y_images() throws Exception {
		click("savehist_button");
		ImagePlus hist = WindowManager.getImage("2D histogram");
		assertEquals(3, hist.getStackSize());
		// Slice 3 has average 1 everywhere, so its bin holds the 16 by 4 = 64 pixels of variance
		// 1.
		assertEquals(32, hist.getStack().getProcessor(1).getf(25, 230), 0);
		assertEquals(64, hist.getStack().getProcessor(3).getf(25, 230), 0);
		assertEquals(new java.awt.Rectangle(0, 226, 30, 30), hist.getRoi().getBounds());
		click("saveimg_button");
		// Masked pixels are painted red, and all others keep their display grey.
		ColorProcessor masked = (ColorProcessor)WindowManager.getImage("Masked Image").getProcessor();
		assertEquals(RED, masked.getPixel(0, 0) | BLACK);
		assertEquals(shown(8, 8), masked.getPixel(8, 8) | BLACK);
		click("saveyimg_button");
		ImagePlus y_image = WindowManager.getImage("Y Image");
		assertEquals(3, y_image.getStackSize());
		// The Y image holds the variance: 1 above y=4 and 10 below.
		assertEquals(1, y_image.getStack().getProcessor(2).getf(3, 3), 0);
		assertEquals(10, y_image.getStack().getProcessor(2).getf(3, 12), 0);
	}
}
