/*
 * Measures how background-corrected intensity in each slice of the current stack splits between a
 * whole cell and bands along its edge whose depth may be fractional, with a separate depth inside
 * a user-drawn tip region. run takes the user through choosing a background polygon, a cell
 * polygon and a tip polygon on a float copy of slice 1, then thresholding and filling holes to get
 * a binary cell mask. regularize_roi turns each selection into image coordinates for the pixel
 * tests. Two erosion series run on that mask, one to the whole-number depth plus one and one to
 * the whole-number depth. Per-slice sums over the two bands are blended by the fractional part of
 * each depth, and save_data writes them, with the cell area and a rim ratio, to a text file in the
 * user's home folder.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PolygonRoi;
import ij.gui.WaitForUserDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class mathematica_threshholding3_jru_v1 implements PlugIn {

    public void run(String arg) {

    	// A depth such as 1.5 is split into a whole-number part and a fraction, and the fraction
    	// blends results from two whole-number erosion depths.
    	float number_of_erosions = 1.5f;  //dist to erode smooth area
    	// With 1, a foreground pixel survives a pass only when all 8 of its neighbours are
    	// foreground.
    	int min_neighbors = 1;  //pixel survives erosion with fewer background neighbors than this
    	float number_of_erosions_budtip=3.0f; //have to start from zero here
    	GenericDialog gd = new GenericDialog("Options");
    	gd.addNumericField("# of erosions", number_of_erosions, 2);
    	gd.addNumericField("# of tip erosions", number_of_erosions_budtip,2);
    	gd.showDialog();
    	if (gd.wasCanceled())
    	    return;
    	// Values are read back in the order the fields were added: general depth first, then tip
    	// depth.
    	number_of_erosions=(float)gd.getNextNumber();
    	number_of_erosions_budtip=(float)gd.getNextNumber();
    	int num_eros = (int)number_of_erosions+1; //integer number erosions
    	int num_eros_budtip = (int)number_of_erosions_budtip+1; //have to start from zero here
    	// For 1.5 this gives num_eros 2, num_eros_integer 1 and a remainder of 0.5; for 3.0 it
    	// gives 4, 3 and 0.0.
    	int num_eros_integer=num_eros-1;
    	int num_eros_budtip_integer=num_eros_budtip-1;
    	float fraction_remainder_erosion=number_of_erosions-num_eros_integer; //for
                                                                              // standard
    	float fraction_remainder_erosion_budtip=number_of_erosions_budtip-num_eros_budtip_integer; //for budtip

    	ImagePlus imp_origin = WindowManager.getCurrentImage(); //get original
                                                                    // image
    	String orig_name = imp_origin.getTitle();
    	// The title must end in a four-character extension such as ".tif", so "cell.tif" gives
    	// "cell"; a title shorter than four characters makes substring throw
    	// StringIndexOutOfBoundsException.
    	String base_name=orig_name.substring(0,orig_name.length()-4); //chop
                                                                        // off
                                                                        // .tif
    	int imp_origin_width = imp_origin.getWidth();
    	int imp_origin_height = imp_origin.getHeight();
    	ImageStack imp_origin_stack = imp_origin.getStack();
    	int imp_origin_stack_size = imp_origin_stack.getSize();
    	// All selections and the threshold are made on slice 1 only; the other slices are read
    	// later when intensities are summed.
    	ImageProcessor imp_origin_ip = imp_origin_stack.getProcessor(1);
    	FloatProcessor imp_origin_ip_as_float = (FloatProcessor)imp_origin_ip.convertToFloat(); //as float
    	// The new window shows the float processor itself, so writing to its pixel array (see the
    	// cell loop below) changes what the user sees before thresholding.
    	ImagePlus imp_duplicate = new ImagePlus(imp_origin.getTitle(),imp_origin_ip_as_float); //duplicate
                                                                                                              // image
    	imp_origin.hide();
    	imp_duplicate.show();
    	new WaitForUserDialog("Select Background Region with Polygon").show();
    	// The cast needs a polygon-type selection; with no selection getRoi returns null and
    	// regularize_roi fails when it reads the bounds.
    	PolygonRoi background_roi = (PolygonRoi)imp_duplicate.getRoi();
    	Polygon background_roi_poly = regularize_roi(background_roi);

    	float background_value = 0;
    	int sum_pix = 0;
    	// This is the pixel array behind imp_duplicate, so reads here see the displayed values and
    	// writes change the display.
    	float[] imp_duplicate_fp_pixels = (float[])imp_origin_ip_as_float.getPixels();
    	int n = 0;
    	for (n=0;n<imp_origin_width*imp_origin_height;n++) {
                    // row is n / width, and n - width*row is the column, so
                    // contains() gets (column, row). For width 100 and n=250, the row is 2 and the
                    // column is 50.
                    int row = n/imp_origin_width;
                    // Every pixel inside the background polygon adds its value, and sum_pix counts
                    // how many were added.
                    if (background_roi_poly.contains(n-imp_origin_width*row,row)){
                            background_value += imp_duplicate_fp_pixels[n];
                            sum_pix += 1;
                    }
    	}
    	// Mean of the background pixels: values 10, 12 and 14 give 12. This value is subtracted
    	// from every cell pixel in every slice later on.
    	background_value /= sum_pix;

    	imp_duplicate.killRoi(); // get rid of background roi
    	new WaitForUserDialog("Select Desired Cell").show();
    	PolygonRoi cell_roi = (PolygonRoi)imp_duplicate.getRoi();
    	Polygon cell_roi_poly = regularize_roi(cell_roi);
    	// Every pixel outside the cell polygon is set to the background mean, so the threshold
    	// step sees only the chosen cell against a flat background.
    	for (n=0;n<imp_origin_width*imp_origin_height;n++) {
                    int row = n/imp_origin_width;
                    if (!(cell_roi_poly.contains(n-imp_origin_width*row,row))) {
                            imp_duplicate_fp_pixels[n] = background_value;
                    }
    	}
    	imp_duplicate.killRoi();
    	// Redraw is needed because the pixel array was changed directly, not through the
    	// processor's drawing methods.
    	imp_duplicate.updateAndDraw();


    	new WaitForUserDialog("Select Budtip Region with Polygon").show();
    	PolygonRoi budtip_roi = (PolygonRoi)imp_duplicate.getRoi();
    	// Only the polygon is kept; the selection is removed so the threshold and Fill Holes
    	// commands act on the whole image.
    	Polygon budtip_roi_poly = regularize_roi(budtip_roi);
    	imp_duplicate.killRoi();
    	// The Threshold dialog and Fill Holes act on the current image, which at this point is
    	// imp_duplicate.
    	IJ.run("Threshold..."); //bring up threshold dialog
    	new WaitForUserDialog("Apply Threshhold").show();
    	IJ.run("Fill Holes"); //fill remaining holes
    	imp_duplicate.hide(); //hide image
    	// The cast needs the applied threshold to have turned the image into an 8-bit mask with
    	// foreground at 255; a float image here throws ClassCastException.
    	ByteProcessor imp_ip_for_thresh_as_byte = (ByteProcessor)imp_duplicate.getProcessor();
    	byte[] imp_ip_for_thresh_as_byte_byte = (byte [])imp_ip_for_thresh_as_byte.getPixels();

    	// New Java byte arrays start at 0, so every pixel not set later counts as background.
    	byte[] imp_ip_for_tip_as_byte_byte = new byte [imp_origin_width*imp_origin_height];
    	byte[] imp_ip_for_eroded_as_byte_byte = new byte [imp_origin_width*imp_origin_height];
    	byte[] imp_ip_for_mask_as_byte_byte = new byte [imp_origin_width*imp_origin_height];

    	// mask keeps the thresholded cell unchanged, and tip gets its own copy for the second
    	// erosion series. Both copies must be made now, because the thresh variable is later
    	// pointed at each new eroded array.
    	System.arraycopy(imp_ip_for_thresh_as_byte_byte, 0, imp_ip_for_mask_as_byte_byte, 0, imp_origin_width*imp_origin_height);
    	System.arraycopy(imp_ip_for_thresh_as_byte_byte, 0, imp_ip_for_tip_as_byte_byte, 0, imp_origin_width*imp_origin_height);
    	int k=0;


    	// The first series needs as many passes as the larger of the two depths; a region stops
    	// eroding once its own count is reached.
    	int num_total_eros;
    	if (num_eros>num_eros_budtip) num_total_eros=num_eros;
    	else num_total_eros=num_eros_budtip;


    	// One erosion pass over the whole mask, written into the eroded array; only its one-pixel
    	// rim is used later, for the rim ratio.
    	for (n=0;n<imp_origin_width*imp_origin_height;n++) {
    	    // Masking with 255 turns the signed byte into 0..255; a foreground byte is -1 as a
    	    // Java byte and would never equal 255 without it.
    	    if ((255 & imp_ip_for_thresh_as_byte_byte[n]) == 255){ //if pixel ==
                                                                       // 255
                    int sum_255 = 0;
                    // neighbours past the image border count as background
                    boolean left = n%imp_origin_width==0, right = n%imp_origin_width==imp_origin_width-1, top = n<imp_origin_width, bottom = n>=imp_origin_width*(imp_origin_height-1);
                    if (left || (255 & imp_ip_for_thresh_as_byte_byte[n-1])<255) sum_255+=1;
                    if (right || (255 & imp_ip_for_thresh_as_byte_byte[n+1])<255) sum_255+=1;
                    if (left || top || (255 & imp_ip_for_thresh_as_byte_byte[n-1-imp_origin_width])<255) sum_255+=1;
                    if (top || (255 & imp_ip_for_thresh_as_byte_byte[n-imp_origin_width])<255) sum_255+=1;
                    if (right || top || (255 & imp_ip_for_thresh_as_byte_byte[n+1-imp_origin_width])<255) sum_255+=1;
                    if (left || bottom || (255 & imp_ip_for_thresh_as_byte_byte[n-1+imp_origin_width])<255) sum_255+=1;
                    if (bottom || (255 & imp_ip_for_thresh_as_byte_byte[n+imp_origin_width])<255) sum_255+=1;
                    if (right || bottom || (255 & imp_ip_for_thresh_as_byte_byte[n+1+imp_origin_width])<255) sum_255+=1;

                    // sum_255 counts background neighbours; below min_neighbors the pixel stays
                    // 255 in the eroded array, otherwise that array keeps its 0.
                    if (sum_255<min_neighbors) {
                            imp_ip_for_eroded_as_byte_byte[n]=(byte)255;
                    }
    	    }

    	}

    	// First series: pixels inside the tip polygon are eroded num_eros_budtip times and the
    	// rest num_eros times. For 1.5 and 3.0 that is 4 passes in total, 4 erosions inside the
    	// tip and 2 outside.
    	for (k=0;k<num_total_eros;k++) { //start of k loop
                    // A fresh array for each pass means every pixel is judged on the previous
                    // pass's result, not on neighbours already eroded in this pass.
                    byte[] imp_ip_dummy = new byte[imp_origin_width*imp_origin_height];
                    for (n=0;n<imp_origin_width*imp_origin_height;n++) { //start of n
                                                                            // loop
                            int row = n/imp_origin_width;
                            // Only the centre pixel's position picks the region; its neighbours
                            // are read from the shared array whatever region they lie in.
                            if (budtip_roi_poly.contains(n-imp_origin_width*row,row)){
                                    // While k is below the tip count the pixel is eroded; after
                                    // that the else branch copies it unchanged so its depth stays
                                    // fixed.
                                    if (k<num_eros_budtip) {
                                            if ((255 & imp_ip_for_thresh_as_byte_byte[n]) == 255){ //if pixel == 255
                                                    int sum_255 = 0;
                                                    // neighbours past the image border count as background
                                                    boolean left = n%imp_origin_width==0, right = n%imp_origin_width==imp_origin_width-1, top = n<imp_origin_width, bottom = n>=imp_origin_width*(imp_origin_height-1);
                                                    if (left || (255 & imp_ip_for_thresh_as_byte_byte[n-1])<255) sum_255+=1;
                                                    if (right || (255 & imp_ip_for_thresh_as_byte_byte[n+1])<255) sum_255+=1;
                                                    if (left || top || (255 & imp_ip_for_thresh_as_byte_byte[n-1-imp_origin_width])<255) sum_255+=1;
                                                    if (top || (255 & imp_ip_for_thresh_as_byte_byte[n-imp_origin_width])<255) sum_255+=1;
                                                    if (right || top || (255 & imp_ip_for_thresh_as_byte_byte[n+1-imp_origin_width])<255) sum_255+=1;
                                                    if (left || bottom || (255 & imp_ip_for_thresh_as_byte_byte[n-1+imp_origin_width])<255) sum_255+=1;
                                                    if (bottom || (255 & imp_ip_for_thresh_as_byte_byte[n+imp_origin_width])<255) sum_255+=1;
                                                    if (right || bottom || (255 & imp_ip_for_thresh_as_byte_byte[n+1+imp_origin_width])<255) sum_255+=1;

                                                    if (sum_255<min_neighbors) { //if
                                                                                    // below
                                                                                    // min_neighbors
                                                            imp_ip_dummy[n]=(byte)255; //store
                                                                                            // eroded
                                                                                            // pixell
                                                    }
                                            }
                                    } else {
                                            imp_ip_dummy[n]=imp_ip_for_thresh_as_byte_byte[n];
                                    }
                            }   else {  //not in budtip region
                                    // Outside the tip polygon the pixel erodes for the general
                                    // count and is then copied unchanged in later passes.
                                    if (k<num_eros) {
                                            if ((255 & imp_ip_for_thresh_as_byte_byte[n]) == 255){ //if pixel == 255
                                                    int sum_255 = 0;
                                                    // neighbours past the image border count as background
                                                    boolean left = n%imp_origin_width==0, right = n%imp_origin_width==imp_origin_width-1, top = n<imp_origin_width, bottom = n>=imp_origin_width*(imp_origin_height-1);
                                                    if (left || (255 & imp_ip_for_thresh_as_byte_byte[n-1])<255) sum_255+=1;
                                                    if (right || (255 & imp_ip_for_thresh_as_byte_byte[n+1])<255) sum_255+=1;
                                                    if (left || top || (255 & imp_ip_for_thresh_as_byte_byte[n-1-imp_origin_width])<255) sum_255+=1;
                                                    if (top || (255 & imp_ip_for_thresh_as_byte_byte[n-imp_origin_width])<255) sum_255+=1;
                                                    if (right || top || (255 & imp_ip_for_thresh_as_byte_byte[n+1-imp_origin_width])<255) sum_255+=1;
                                                    if (left || bottom || (255 & imp_ip_for_thresh_as_byte_byte[n-1+imp_origin_width])<255) sum_255+=1;
                                                    if (bottom || (255 & imp_ip_for_thresh_as_byte_byte[n+imp_origin_width])<255) sum_255+=1;
                                                    if (right || bottom || (255 & imp_ip_for_thresh_as_byte_byte[n+1+imp_origin_width])<255) sum_255+=1;

                                                    if (sum_255<min_neighbors) { //if below min_neighbors
                                                            imp_ip_dummy[n]=(byte)255; //store
                                                                                            // eroded
                                                                                            // pixell
                                                    }
                                            }
                                    } else {
                                            imp_ip_dummy[n]=imp_ip_for_thresh_as_byte_byte[n];
                                    } // if else k
                            } //end of inner if else
                    } //end of n loop

                    // The result of this pass becomes the input of the next; after the loop thresh
                    // holds the mask eroded to the deeper depths.
                    imp_ip_for_thresh_as_byte_byte =  imp_ip_dummy; //transfer dummy array to
                                                                    // permanent array
    	} //end of k loop

    	// Second series: the whole-number depths, one less than the first series, so one pass
    	// fewer is enough. For 1.5 and 3.0: 3 passes, 3 erosions inside the tip and 1 outside.
    	for (k=0;k<num_total_eros-1;k++) { //start of k loop
                    byte[] imp_ip_dummy_tip = new byte[imp_origin_width*imp_origin_height];
                    for (n=0;n<imp_origin_width*imp_origin_height;n++) { //start of n
                                                                            // loop
                            int row = n/imp_origin_width;

                            if (budtip_roi_poly.contains(n-imp_origin_width*row,row)){
                                    // Uses num_eros_budtip_integer, so inside the tip this series
                                    // stops one erosion short of the first one.
                                    if (k<num_eros_budtip_integer) {
                                            if ((255 & imp_ip_for_tip_as_byte_byte[n]) == 255){ //if pixel == 255
                                                    int sum_255 = 0;
                                                    // neighbours past the image border count as background
                                                    boolean left = n%imp_origin_width==0, right = n%imp_origin_width==imp_origin_width-1, top = n<imp_origin_width, bottom = n>=imp_origin_width*(imp_origin_height-1);
                                                    if (left || (255 & imp_ip_for_tip_as_byte_byte[n-1])<255) sum_255+=1;
                                                    if (right || (255 & imp_ip_for_tip_as_byte_byte[n+1])<255) sum_255+=1;
                                                    if (left || top || (255 & imp_ip_for_tip_as_byte_byte[n-1-imp_origin_width])<255) sum_255+=1;
                                                    if (top || (255 & imp_ip_for_tip_as_byte_byte[n-imp_origin_width])<255) sum_255+=1;
                                                    if (right || top || (255 & imp_ip_for_tip_as_byte_byte[n+1-imp_origin_width])<255) sum_255+=1;
                                                    if (left || bottom || (255 & imp_ip_for_tip_as_byte_byte[n-1+imp_origin_width])<255) sum_255+=1;
                                                    if (bottom || (255 & imp_ip_for_tip_as_byte_byte[n+imp_origin_width])<255) sum_255+=1;
                                                    if (right || bottom || (255 & imp_ip_for_tip_as_byte_byte[n+1+imp_origin_width])<255) sum_255+=1;

                                                    if (sum_255<min_neighbors) { //if
                                                                                    // below
                                                                                    // min_neighbors
                                                            imp_ip_dummy_tip[n]=(byte)255; //store
                                                                                                // eroded
                                                                                                // pixell
                                                    }
                                            }
                                    } else {
                                            imp_ip_dummy_tip[n]=imp_ip_for_tip_as_byte_byte[n];
                                    } // if else k
                            }   else {  //not in budtip region
                                    // Outside the tip the whole-number general depth applies; with
                                    // 0.5 that is 0, so those pixels are only ever copied.
                                    if (k<num_eros_integer) {
                                            if ((255 & imp_ip_for_tip_as_byte_byte[n]) == 255){ //if pixel == 255
                                                    int sum_255 = 0;
                                                    // neighbours past the image border count as background
                                                    boolean left = n%imp_origin_width==0, right = n%imp_origin_width==imp_origin_width-1, top = n<imp_origin_width, bottom = n>=imp_origin_width*(imp_origin_height-1);
                                                    if (left || (255 & imp_ip_for_tip_as_byte_byte[n-1])<255) sum_255+=1;
                                                    if (right || (255 & imp_ip_for_tip_as_byte_byte[n+1])<255) sum_255+=1;
                                                    if (left || top || (255 & imp_ip_for_tip_as_byte_byte[n-1-imp_origin_width])<255) sum_255+=1;
                                                    if (top || (255 & imp_ip_for_tip_as_byte_byte[n-imp_origin_width])<255) sum_255+=1;
                                                    if (right || top || (255 & imp_ip_for_tip_as_byte_byte[n+1-imp_origin_width])<255) sum_255+=1;
                                                    if (left || bottom || (255 & imp_ip_for_tip_as_byte_byte[n-1+imp_origin_width])<255) sum_255+=1;
                                                    if (bottom || (255 & imp_ip_for_tip_as_byte_byte[n+imp_origin_width])<255) sum_255+=1;
                                                    if (right || bottom || (255 & imp_ip_for_tip_as_byte_byte[n+1+imp_origin_width])<255) sum_255+=1;

                                                    if (sum_255<min_neighbors) { //if below min_neighbors
                                                            imp_ip_dummy_tip[n]=(byte)255; //store
                                                                                                // eroded
                                                                                                // pixell
                                                    }
                                            }
                                    } else {
                                            imp_ip_dummy_tip[n]=imp_ip_for_tip_as_byte_byte[n];

                                    } // if else k
                            } //end of inner if else
                    } //end of n loop

                    // After the loop tip holds the mask eroded to the whole-number depths.
                    imp_ip_for_tip_as_byte_byte =  imp_ip_dummy_tip; //transfer dummy array to
                                                                    // permanent array
    	} //end of k loop

    	// show the cell pixels outside each eroded mask, plus the whole cell
    	float [] masked_outside_eroded = new float[imp_origin_width*imp_origin_height];
    	float [] masked_outside_tip = new float[imp_origin_width*imp_origin_height];
    	float [] masked_cell = new float[imp_origin_width*imp_origin_height];
    	// Shown values come from slice 1 of the original stack, while the band tests use the
    	// eroded masks.
    	float [] first_slice_pixels = (float[])imp_origin_stack.getProcessor(1).convertToFloat().getPixels();
    	for (n=0; n < imp_origin_width*imp_origin_height; n++) {
                    if ((255 & imp_ip_for_mask_as_byte_byte[n])==255) { //if in cell
                            masked_cell[n] = first_slice_pixels[n];
                            // Cell pixels gone from the deeper mask form the outer band of the
                            // first series; gone from tip, the band of the second.
                            if ((255 & imp_ip_for_thresh_as_byte_byte[n])==0) masked_outside_eroded[n] = first_slice_pixels[n];
                            if ((255 & imp_ip_for_tip_as_byte_byte[n])==0) masked_outside_tip[n] = first_slice_pixels[n];
                    }
    	}
    	// Slice order: deeper band, whole-number band, whole cell.
    	ImageStack masked_stack = new ImageStack(imp_origin_width,imp_origin_height);
    	masked_stack.addSlice("",masked_outside_eroded);
    	masked_stack.addSlice("",masked_outside_tip);
    	masked_stack.addSlice("",masked_cell);
    	new ImagePlus("Masked Image",masked_stack).show();

    	// One entry per slice of the original stack, indexed from 0.
    	float [] rel_area_of_mod = new float[imp_origin_stack_size];
    	float [] rel_memb_perim_of_mod = new float[imp_origin_stack_size];
    	float [] rel_bud_perim_of_mod = new float[imp_origin_stack_size];
    	float [] rel_budtip_perim_of_mod = new float[imp_origin_stack_size];
    	float [] rel_tip_perim_of_mod = new float[imp_origin_stack_size];
    	float [] combination_of_mod = new float[imp_origin_stack_size];         //interpolated
                                                                                    // between
                                                                                    // erosion
                                                                                    // levels
    	float [] combination_of_tipmod = new float[imp_origin_stack_size];

    	// Pixel counts over the cell mask; they depend only on the masks, not on any slice.
    	int total_area=0;
    	int rel_memb_perim_of_eroded_part=0;
    	int rel_budtip_perim_of_eroded_part=0;
    	int eroded_area=0;
    	int eroded_budtip_area=0;
    	int rel_tip_perim_of_eroded_part=0;
    	int rel_bud_perim_of_eroded_part=0;

    	for (n=0; n < imp_origin_width*imp_origin_height; n++) {
                    int row = n/imp_origin_width;
                    if ((255 & imp_ip_for_mask_as_byte_byte[n])==255){//if in
                                                                        // cell
                            total_area++;
                            // A pixel in the cell but not in the deeper mask lies in the outer
                            // band of the first series; the tip polygon test splits off its part
                            // in the tip region.
                            if ((255 & imp_ip_for_thresh_as_byte_byte[n])!=255) {
                                    rel_memb_perim_of_eroded_part+=1;
                                    if (budtip_roi_poly.contains(n-imp_origin_width*row,row)) rel_budtip_perim_of_eroded_part+=1;
                            }
                            if ((255 & imp_ip_for_tip_as_byte_byte[n])!=255) {
                                    rel_tip_perim_of_eroded_part+=1;
                                    if (budtip_roi_poly.contains(n-imp_origin_width*row,row)) rel_bud_perim_of_eroded_part+=1;
                            }
                            // The single-pass eroded array is used here, so eroded_area counts
                            // only the cell's one-pixel rim, and eroded_budtip_area the part of
                            // that rim inside the tip polygon.
                            if ((255 & imp_ip_for_eroded_as_byte_byte[n])!=255) {
                                    eroded_area+=1;
                                    if (budtip_roi_poly.contains(n-imp_origin_width*row,row)) eroded_budtip_area+=1;
                            }
                    }
    	}

    	float tip_enlargement;
    	tip_enlargement = (float)rel_budtip_perim_of_eroded_part/(float)rel_memb_perim_of_eroded_part;

    	for (k=0;k<imp_origin_stack_size;k++) { //start of z
                    float area_of_mod = 0;
                    float bud_perim_of_mod_eroded = 0;
                    float memb_perim_of_mod_eroded = 0;
                    float budtip_perim_of_mod_eroded = 0;
                    float tip_perim_of_mod_eroded = 0;



                    // Stack slices are numbered from 1, so index k reads slice k+1.
                    float [] blob1_float_array = (float[])imp_origin_stack.getProcessor(k+1).convertToFloat().getPixels();

                    for (n=0; n < imp_origin_width*imp_origin_height; n++) { //start of n

                            int row = n/imp_origin_width;
                            if ((255 & imp_ip_for_mask_as_byte_byte[n])==255){//if in cell

                                    // Each cell pixel adds its value minus the background mean: a
                                    // pixel of 150 with a mean of 100 adds 50, and one below the
                                    // mean subtracts.
                                    area_of_mod += blob1_float_array[n]-background_value;
                                   // The same sums are limited to the first-series band, and to
                                   // its part in the tip polygon.
                                   if ((255 & imp_ip_for_thresh_as_byte_byte[n])!=255) {
                                            memb_perim_of_mod_eroded += blob1_float_array[n]-background_value;
                                            if (budtip_roi_poly.contains(n-imp_origin_width*row,row)) budtip_perim_of_mod_eroded += blob1_float_array[n]-background_value;
                                   }
                                   // The same sums over the second-series band, and its part in
                                   // the tip polygon.
                                   if ((255 & imp_ip_for_tip_as_byte_byte[n])!=255) {
                                           bud_perim_of_mod_eroded += blob1_float_array[n]-background_value;
                                           if (budtip_roi_poly.contains(n-imp_origin_width*row,row)) tip_perim_of_mod_eroded += blob1_float_array[n]-background_value;
                                   }

                            } //end of if in cell

                    }//end of n loop

                    rel_area_of_mod[k] = area_of_mod;
                    rel_memb_perim_of_mod[k] = memb_perim_of_mod_eroded;
                    rel_bud_perim_of_mod[k] = bud_perim_of_mod_eroded;
                    rel_budtip_perim_of_mod[k] = budtip_perim_of_mod_eroded;
                    rel_tip_perim_of_mod[k] = tip_perim_of_mod_eroded;

                    // Blends the deeper band and the whole-number band by the fraction: with 0.5,
                    // a deeper sum of 800 and a shallower sum of 500 give 0.5*800 + 0.5*500 = 650.
                    // A fraction of 0 uses only the whole-number band.
                    combination_of_mod[k] = (fraction_remainder_erosion*(rel_memb_perim_of_mod[k]))+(1-fraction_remainder_erosion)*rel_bud_perim_of_mod[k];
                    // The tip blend uses the tip fraction and only pixels inside the tip polygon;
                    // with 3.0 the fraction is 0, so only the 3-erosion band counts.
                    combination_of_tipmod[k] = (fraction_remainder_erosion_budtip*(rel_budtip_perim_of_mod[k]))+(1-fraction_remainder_erosion_budtip)*rel_tip_perim_of_mod[k];
    	} // end of z loop

    	float RatioOfMPerimToTotalPerim;
    	// Share of the cell's one-pixel rim inside the tip polygon: 30 of 120 rim pixels gives
    	// 0.25. With no rim pixels the float division 0/0 gives NaN, which is written as is.
    	RatioOfMPerimToTotalPerim = (float)eroded_budtip_area/(float)eroded_area;

    	save_data(total_area,RatioOfMPerimToTotalPerim, imp_origin_stack_size, rel_area_of_mod, combination_of_mod,combination_of_tipmod, base_name);

    	IJ.log("area = "+total_area+" membarea = "+rel_memb_perim_of_eroded_part+" budarea = "+rel_budtip_perim_of_eroded_part);
    	IJ.showMessage("Exit ImageJ to return to Mathematica");
    } //end of run

    /**
     * Writes one file: cell area, rim ratio, then one tab-separated line per slice, and logs the
     * same values.
     */
    void save_data( int total_area,float RatioOfMPerimToTotalPerim, int imp_length, float[] rel_area_of_mod, float[] combination_of_mod,float[] combination_of_tipmod, String basename) {

    	String k = System.getProperty("user.home"); //get user home directory
    	try {
                    File file0 = new File(k+File.separator+"ImageJ_defaults");
                    // The folder is created only when missing; mkdir returns false rather than
                    // throwing if it cannot create it.
                    if (!(file0.exists())) file0.mkdir(); //make defaults directory
                    File file1 = new File(k+File.separator+"ImageJ_defaults"+File.separator+basename+"_mathematica_stats.txt");
                    // FileWriter without the append flag replaces any earlier file for the same
                    // base name.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file1));

                    writer.write(""+total_area+"\n");
                    IJ.log(""+total_area);
                    writer.write(""+RatioOfMPerimToTotalPerim+"\n");
                    IJ.log(""+RatioOfMPerimToTotalPerim);
                    int z6;
                    // Each line holds the 1-based slice number, the tip blend, the general blend
                    // and the whole-cell sum, in that order; the log lines use " , " instead of
                    // tabs.
                    for (z6=0;z6<imp_length;z6++) {
                            writer.write(""+(z6+1)+"\t"+combination_of_tipmod[z6]+"\t"+combination_of_mod[z6]+"\t"+rel_area_of_mod[z6]+"\n");
                            IJ.log(""+(z6+1)+" , "+combination_of_tipmod[z6]+" , "+combination_of_mod[z6]+" , "+rel_area_of_mod[z6]);
                    }
                    writer.close();
    	} catch (IOException y) {IJ.showMessage("error writing file");}

    } //end of save data

    /**
     * getXCoordinates and getYCoordinates give vertices relative to the selection's bounding box,
     * so the box origin is added back to get image coordinates that Polygon.contains can test
     * against pixel positions.
     */
    Polygon regularize_roi(PolygonRoi roi_in) {
    	Rectangle bound=roi_in.getBounds();
    	int [] roix=roi_in.getXCoordinates();
    	int [] roiy=roi_in.getYCoordinates();
    	int nroi_poly=roi_in.getNCoordinates();
    	int [] roix_temp=new int[nroi_poly];
    	int [] roiy_temp=new int[nroi_poly];
    	for (int z=0;z<nroi_poly;z++) {
    	    // With bounds at (10,20), a vertex stored as (5,3) becomes (15,23).
    	    roix_temp[z]=roix[z]+bound.x;
    	    roiy_temp[z]=roiy[z]+bound.y;
    	}
    	Polygon roi_poly2 = new Polygon(roix_temp,roiy_temp,nroi_poly);
    	return roi_poly2;

    }


} //end of plugin
