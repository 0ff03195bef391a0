/*
 * Shows an ImageJ AWT panel that bins per-pixel statistics from four same-sized float stacks
 * (average, variance, third, display) into a 256x256 two-dimensional histogram. Beside it is a
 * grey display image in which pixels whose histogram bin falls inside a movable rectangular or
 * oval ROI are painted red. init copies the stacks into flat arrays, builds the widgets and
 * renders once. Each handler then repeats the same chain: create_2D_histogram (which calls
 * update_histpix) fills histxpix/histypix for the current slice, update_mask marks ROI pixels and
 * the score, create_masked_image renders, and repaint draws. smooth() rewrites the smooth* working
 * copies and revert() restores them from the raw arrays. The save buttons open results as new
 * ImageJ windows.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class CustomWindowThird extends Panel implements ActionListener, AdjustmentListener, MouseListener, MouseMotionListener, ItemListener {

	public static final int H = 2*256 + 100;
	public static final int WR = 800;
	public Dimension totalSize = new Dimension();
	private TextField scalehistval, dispminval, dispmaxval, threshval, xminval, xmaxval, yminval, ymaxval, roiwidthval, roiheightval, roixval, roiyval, sval, xval, s0val, offval, backval, sliceval;
	private Label dispminlabel, dispmaxlabel, scalehistlabel;
	private Label scorelabel, xlabel, ylabel, slicelabel, xavglabel, yavglabel, threshlabel, roiwidthlabel, roiheightlabel, roixlabel, roiylabel, slabel, xslabel, s0label, offlabel, backlabel;
	private Button smooth_button, revert_button, savehist_button, saveimg_button, saveyimg_button;
	CheckboxGroup roishapegroup;
	Checkbox roisquare, roioval;
	CheckboxGroup plottypegroup;
	Checkbox plotvar, plotB1, plotthird, plotB2;
	CheckboxGroup smoothtypegroup;
	Checkbox medsmooth, gassmooth;
	Checkbox ascalecheck, threshfirstcheck;
	Scrollbar slice_slider;
	Image dispimg, histimg, tempimg;
	Graphics tempgraphics;
	/**
	 * Axis limits xmin..ymax are in data units and map onto histogram bins 0..256, dispmin/dispmax
	 * set the grey range of the display image, and x, s, s0, off and back are the model parameters
	 * typed in the text fields.
	 */
	float xmin, xmax, ymin, ymax, dispmin, dispmax, multiplier, x, s, off, s0, score, back, xavg, yavg, thresh;
	/**
	 * roix/roiy are the ROI's lower-left corner in histogram bin units, with y growing upward;
	 * plottype selects one of four y quantities (0..3), and ascale is 1 while Autoscale is
	 * checked.
	 */
	int width, height, roishape, roix, roiy, roiwidth, roiheight, slices, currslice, oldxpos, oldypos, histmax, plottype, smoothtype, ascale;
	/**
	 * The raw stacks are flattened slice-major, so pixel p of slice l sits at p + l*width*height;
	 * the same layout holds for every per-stack array below.
	 */
	float avgpix[];
	float varpix[];
	float thirdpix[];
	/**
	 * Hold one value per pixel of the current slice only, and are rebuilt by update_histpix
	 * whenever the slice, plot type, smoothing or parameters change.
	 */
	float histxpix[], histypix[];
	float disppix[];
	float smoothavgpix[];
	float smoothvarpix[];
	float smooththirdpix[];
	/**
	 * Holds one entry per pixel of the current slice: 1 when the pixel's histogram bin lies inside
	 * the ROI and passes the threshold, otherwise 0.
	 */
	int mask[];
	/**
	 * Is set by mousePressed only when the press lands inside the ROI, and lets mouseDragged move
	 * the ROI until the button is released.
	 */
	boolean inroi;
	boolean threshfirst;
	/**
	 * Vertical space reserved for the display image; every screen y position of the histogram in
	 * init, paint and mousePressed is offset by it.
	 */
	int imageheight=256;
	
	/**
	 * Runs the pressed button's action first, using the values from before this event, and only
	 * then re-reads every text field, so an edit typed just before a button press takes effect
	 * only after that action.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==smooth_button) smooth();
		if(e.getSource()==revert_button) revert();
		if(e.getSource()==savehist_button) save_histogram();
		if(e.getSource()==saveimg_button) save_masked_image();
		if(e.getSource()==saveyimg_button) save_histypix();
		// Float.parseFloat throws NumberFormatException on non-numeric text, which stops the
		// handler before the remaining fields and the redraw are processed.
		xmin=Float.parseFloat(xminval.getText());
		xmax=Float.parseFloat(xmaxval.getText());
		ymin=Float.parseFloat(yminval.getText());
		ymax=Float.parseFloat(ymaxval.getText());
		dispmin=Float.parseFloat(dispminval.getText());
		dispmax=Float.parseFloat(dispmaxval.getText());
		multiplier=Float.parseFloat(scalehistval.getText());
		roiwidth=(int)Float.parseFloat(roiwidthval.getText());
		roiheight=(int)Float.parseFloat(roiheightval.getText());
		// The ROI fields show the ROI centre, so the corner is recovered by subtracting half the
		// size; for example, a centre of 15 with width 30 gives roix 0.
		roix=(int)(Float.parseFloat(roixval.getText())-0.5f*roiwidth);
		roiy=(int)(Float.parseFloat(roiyval.getText())-0.5f*roiheight);
		// Maps the ROI centre bin back to data units; for example, centre bin 128 with xmin 0 and
		// xmax 10 reads x: 5.0.
		xlabel.setText("x: "+((roix+0.5f*roiwidth)/256.0f*(xmax-xmin)+xmin));
		ylabel.setText("y: "+((roiy+0.5f*roiheight)/256.0f*(ymax-ymin)+ymin));
		s=Float.parseFloat(sval.getText());
		x=Float.parseFloat(xval.getText());
		s0=Float.parseFloat(s0val.getText());
		off=Float.parseFloat(offval.getText());
		back=Float.parseFloat(backval.getText());
		thresh=Float.parseFloat(threshval.getText());
		currslice=(int)Float.parseFloat(sliceval.getText());
		// Clamps the typed slice into 0..slices-1 and writes the clamped value back to both the
		// field and the slider.
		if(currslice>=slices) currslice=slices-1;
		if(currslice<0) currslice=0;
		sliceval.setText(String.valueOf(currslice));
		slice_slider.setValue(currslice);
		// The histogram must be rebuilt before update_mask, which reads histxpix/histypix. With
		// Autoscale on, update_histpix replaces the axis limits just parsed with the data's own
		// range.
		histimg=create_2D_histogram();
		update_mask();
		dispimg=create_masked_image();
		repaint();
	}
	
	/**
	 * The slider's value range is 0..slices-1, so it needs no clamping here, unlike the typed
	 * slice field.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		currslice = slice_slider.getValue();
		sliceval.setText(String.valueOf(currslice));
		histimg=create_2D_histogram();
		update_mask();
		dispimg=create_masked_image();
		repaint();
	}
	
	/**
	 * Divides each element by the length before summing, which gives the mean; an empty array
	 * returns 0.
	 */
	float avg(float[] mat) {
		float avgval=0.0f;
		int matlen=mat.length;
		for(int l=0; l<matlen; l++) {
			avgval+=mat[l]/matlen;
		}
		return avgval;
	}
	
	/**
	 * Also stores the largest bin count in histmax and refreshes the mask, so callers get a
	 * consistent histogram, mask and score from one call.
	 */
	Image create_2D_histogram() {
		update_histpix();
		int [][] image2D=new int[256][256];
		//a 2-dimensional array holding the 256x256 histogram counts
		for(int i=0; i<256; i++) { //here we initialize to be all zero
			for(int j=0; j<256; j++) {
				image2D[i][j]=0;
			}
		}
		for(int p=0; p<width*height; p++) {
				// Bins by linear scaling; for example, with xmin 0 and xmax 10 a value of 2.5
				// gives 256*0.25 = 64. Values at or past xmax give 256 or more.
				int numx=(int)(256.0*((histxpix[p]-xmin)/(xmax-xmin)));
				int numy=(int)(256.0*((histypix[p]-ymin)/(ymax-ymin)));
				boolean thresh1 = true;
				// With threshfirst set, every slice is thresholded by slice 0 of the display
				// stack; otherwise it is thresholded by its own slice.
				if(threshfirst) {
					if(disppix[p]<thresh) thresh1=false;
				}
				else {
					if(disppix[p+currslice*width*height]<thresh) thresh1=false;
				}
				if(thresh1) {
					// Bin 0 and anything outside 1..255 are dropped; the (int) cast truncates
					// toward zero, so values just below the minimum also land in 0 and are
					// excluded.
					if (numx<256 && numy<256 && numx>0 && numy>0) {
						image2D[numy][numx]=image2D[numy][numx]+1;
					}
				}
		}
		float hsPix[] = new float[256*256];
		histmax=0;
		for(int yind=0; yind<256; yind++) {
			for(int xind=0; xind<256; xind++) {
				// Row 255-yind flips the array so that larger y values appear higher on screen,
				// which matches the upward ROI coordinates.
				hsPix[(255-yind)*256+xind]=(float)image2D[yind][xind];
				if(image2D[yind][xind]>histmax) histmax=image2D[yind][xind];
			}
		}
		FloatProcessor hs = new FloatProcessor(256,256,hsPix,null);
		// The multiplier shrinks the display ceiling; for example, with histmax 400 and multiplier
		// 4, any bin with 100 or more counts shows as full white.
		hs.setMinAndMax(0.0,(double)histmax/multiplier);
		update_mask();
		return hs.createImage();
	}
	
	/**
	 * Each pixel becomes opaque grey, scaled between dispmin and dispmax. It is black below the
	 * threshold or below dispmin, and pure red where the mask is set.
	 */
	Image create_masked_image() {
		int[] dispoutpixels=new int[width*height];
		for(int p=0; p<width*height; p++) {
			// For example, dispmin 0, dispmax 1000 and a value of 500 give 128, so the pixel is
			// 0xff808080 before any masking.
			int red = (int)((disppix[p+currslice*width*height]-dispmin)/(dispmax-dispmin)*256.0);
			boolean thresh1 = true;
			if(threshfirst) {
				if(disppix[p]<thresh) thresh1=false;
			}
			else {
				if(disppix[p+currslice*width*height]<thresh) thresh1=false;
			}
			if(!thresh1) red=0;
			if (red<0) red=0;
			if (red>255) red=255;
			// Pixels below dispmin are forced to black even if masked. Masked pixels have already
			// passed the threshold in update_mask, so red never marks a thresholded-out pixel.
			if (disppix[p+currslice*width*height]>=dispmin) {
				if(mask[p]==0) {
					dispoutpixels[p]=0xff000000+(red<<16)+(red<<8)+red;
				}
				else {
					dispoutpixels[p]=0xffFF0000;
				}
			}
			else {
				dispoutpixels[p]=0xff000000;
			}
		}
		ColorProcessor cp = new ColorProcessor(width,height,dispoutpixels);
		return cp.createImage();
	}
	
	/**
	 * Returns the largest element, but never less than 0, so autoscaled ranges always reach up to
	 * at least zero.
	 */
	float getmaxgreatzero(float[] vect) {
		float maxval = 0f;
		for(int i=0; i<vect.length; i++) {
			if(vect[i]>maxval) maxval=vect[i];
		}
		return maxval;
	}
	
	/**
	 * Returns the smallest element, but never more than 0, so autoscaled ranges always reach down
	 * to at least zero.
	 */
	float getminlesszero(float[] vect) {
		float minval = 0f;
		for(int i=0; i<vect.length; i++) {
			if(vect[i]<minval) minval=vect[i];
		}
		return minval;
	}
	
	/**
	 * All stacks are cast to float[], so each must be 32-bit float, or a ClassCastException is
	 * thrown. Width and height are taken from the average stack and applied to the others.
	 */
	void init(ImagePlus imp_avg, ImagePlus imp_var, ImagePlus imp_third, ImagePlus imp_disp) {
		float[] ipArr;
		setLayout(null);
		width=imp_avg.getWidth(); height=imp_avg.getHeight();
		ImageStack istack_avg = imp_avg.getStack();
		ImageStack istack_var = imp_var.getStack();
		ImageStack istack_third = imp_third.getStack();
		ImageStack istack_disp = imp_disp.getStack();
		slices=istack_avg.getSize(); //all stacks are assumed to have the same number of slices; this is not checked.
		avgpix=new float[width*height*slices];
		varpix=new float[width*height*slices];
		thirdpix=new float[width*height*slices];
		disppix=new float[width*height*slices];
		for (int l=0; l<slices; l++) {
			// ImageJ stack slices are numbered from 1, hence l+1.
			ipArr=(float[])istack_avg.getPixels(l+1);
			for(int j=0; j<width*height; j++) {
				avgpix[j+l*width*height]=ipArr[j];
			}
			ipArr=(float[])istack_var.getPixels(l+1);
			for(int j=0; j<width*height; j++) {
				varpix[j+l*width*height]=ipArr[j];
			}
			ipArr=(float[])istack_third.getPixels(l+1);
			for(int j=0; j<width*height; j++) {
				thirdpix[j+l*width*height]=ipArr[j];
			}
			ipArr=(float[])istack_disp.getPixels(l+1);
			for(int j=0; j<width*height; j++) {
				disppix[j+l*width*height]=ipArr[j];
			}
		}
		plottype=0;
		smoothtype=0;
		// revert must run here because it creates the smooth* arrays that update_histpix reads.
		revert();
		// Display limits start at the full data range widened to include zero; for example, values
		// 20..900 give dispmin 0 and dispmax 900.
		dispmin=getminlesszero(disppix);
		dispmax=getmaxgreatzero(disppix);
		currslice=0;
		roishape=0;
		roiwidth=30;
		roiheight=30;
		roix=0;
		roiy=0;
		addMouseMotionListener(this);
		addMouseListener(this);
		// All widgets are created before the first histogram build because update_histpix and
		// update_mask write into these fields and labels.
		xminval=new TextField(String.valueOf(xmin), 10);
		xminval.setBounds( 10+80, 10+imageheight+50+256+20, 80, 20);
		xminval.addActionListener(this);
		xmaxval=new TextField(String.valueOf(xmax), 10);
		xmaxval.setBounds( 335, 10+imageheight+50+256+20, 80, 20);
		xmaxval.addActionListener(this);
		yminval=new TextField(String.valueOf(ymin), 10);
		yminval.addActionListener(this);
		yminval.setBounds( 10, 10+imageheight+40+256, 80, 20);
		ymaxval=new TextField(String.valueOf(ymax), 10);
		ymaxval.setBounds( 10, 10+imageheight+30, 80, 20);
		ymaxval.addActionListener(this);
		smooth_button=new Button("Smooth");
		smooth_button.setBounds( 10, 10+imageheight+60, 60, 30);
		smooth_button.addActionListener(this);
		revert_button=new Button("Revert");
		revert_button.setBounds( 10, 10+imageheight+100, 60, 30);
		revert_button.addActionListener(this);
		savehist_button=new Button("Save");
		savehist_button.setBounds( 10, 10+imageheight+140, 60, 30);
		savehist_button.addActionListener(this);
		saveimg_button=new Button("Save Image");
		saveimg_button.setBounds( 10, 50, 80, 30);
		saveimg_button.addActionListener(this);
		saveyimg_button=new Button("Save Y Image");
		saveyimg_button.setBounds( 100+256+10+110+110, 10+imageheight+50+200, 80, 20);
		saveyimg_button.addActionListener(this);
		roiwidthlabel=new Label("Roi Width");
		roiwidthlabel.setBounds( 100+256+10, 10+imageheight+50, 100, 20);
		roiwidthval=new TextField(String.valueOf(roiwidth), 15);
		roiwidthval.setBounds( 100+256+10, 10+imageheight+50+30, 80, 20);
		roiwidthval.addActionListener(this);
		roiheightlabel=new Label("Roi Height");
		roiheightlabel.setBounds( 100+256+10, 10+imageheight+50+60, 100, 20);
		roiheightval=new TextField(String.valueOf(roiheight), 15);
		roiheightval.setBounds( 100+256+10, 10+imageheight+50+90, 80, 20);
		roiheightval.addActionListener(this);
		roixlabel=new Label("Roi X");
		roixlabel.setBounds( 100+256+10+110, 10+imageheight+50, 100, 20);
		// Shows the ROI centre rather than its corner, matching how actionPerformed parses it
		// back.
		roixval=new TextField(String.valueOf(roix+roiwidth/2), 15);
		roixval.setBounds( 100+256+10+110, 10+imageheight+50+30, 80, 20);
		roixval.addActionListener(this);
		roiylabel=new Label("Roi Y");
		roiylabel.setBounds( 100+256+10+110, 10+imageheight+50+60, 100, 20);
		roiyval=new TextField(String.valueOf(roiy+roiheight/2), 15);
		roiyval.setBounds( 100+256+10+110, 10+imageheight+50+90, 80, 20);
		roiyval.addActionListener(this);
		s=250.0f;
		slabel = new Label("Var Slope");
		slabel.setBounds( 100+256+10+110, 10+imageheight+50+120, 100, 20);
		sval=new TextField(String.valueOf(s), 15);
		sval.setBounds( 100+256+10+110, 10+imageheight+50+150, 80, 20);
		sval.addActionListener(this);
		x=100000.0f;
		xslabel = new Label("Third Slope");
		xslabel.setBounds( 100+256+10+110+110, 10+imageheight+50+150, 100, 20);
		xval=new TextField(String.valueOf(x), 15);
		xval.setBounds( 100+256+10+110+110, 10+imageheight+50+170, 80, 20);
		xval.addActionListener(this);
		s0=0.0f;
		s0label = new Label("Zero Var");
		s0label.setBounds( 100+256+10+110, 10+imageheight+50+180, 100, 20);
		s0val=new TextField(String.valueOf(s0), 15);
		s0val.setBounds( 100+256+10+110, 10+imageheight+50+210, 80, 20);
		s0val.addActionListener(this);
		off=0.0f;
		offlabel = new Label("Offset");
		offlabel.setBounds( 100+256+10+110, 10+imageheight+50+240, 100, 20);
		offval=new TextField(String.valueOf(off), 15);
		offval.setBounds( 100+256+10+110, 10+imageheight+50+270, 80, 20);
		offval.addActionListener(this);
		back=0.0f;
		backlabel = new Label("Background");
		backlabel.setBounds( 100+256+10+110, 10+imageheight+50+300, 100, 20);
		backval=new TextField(String.valueOf(back), 15);
		backval.setBounds( 100+256+10+110, 10+imageheight+50+330, 80, 20);
		backval.addActionListener(this);
		score=0.0f;
		scorelabel=new Label("Score = "+score);
		scorelabel.setBounds( 100+256+10+110+110, 10+imageheight+50, 100, 20);
		xlabel=new Label("x: "+((roix+0.5f*roiwidth)/256.0f*(xmax-xmin)+xmin));
		xlabel.setBounds( 100+256+10+110+110, 10+imageheight+50+30, 100, 20);
		ylabel=new Label("y: "+((roiy+0.5f*roiheight)/256.0f*(ymax-ymin)+ymin));
		ylabel.setBounds( 100+256+10+110+110, 10+imageheight+50+60, 100, 20);
		xavg=0.0f;
		xavglabel=new Label("x avg = "+xavg);
		xavglabel.setBounds( 100+256+10+110+110, 10+imageheight+50+90, 100, 20);
		yavg=0.0f;
		yavglabel=new Label("y avg = "+yavg);
		yavglabel.setBounds( 100+256+10+110+110, 10+imageheight+50+120, 100, 20);
		roishapegroup=new CheckboxGroup();
		roisquare=new Checkbox("Square roi", roishapegroup, true);
		roisquare.setBounds( 100+256+10, 10+imageheight+50+120, 100, 20);
		roisquare.addItemListener(this);
		roioval=new Checkbox("Oval roi", roishapegroup, false);
		roioval.setBounds( 100+256+10, 10+imageheight+50+150, 100, 20);
		roioval.addItemListener(this);
		plottypegroup=new CheckboxGroup();
		plotvar=new Checkbox("var vs. I", plottypegroup, true);
		plotvar.setBounds( 10, 10+imageheight+170, 80, 20);
		plotvar.addItemListener(this);
		plotB1=new Checkbox("B1 vs. I", plottypegroup, false);
		plotB1.setBounds( 10, 10+imageheight+190, 80, 20);
		plotB1.addItemListener(this);
		plotthird=new Checkbox("3rd vs. I", plottypegroup, false);
		plotthird.setBounds( 10, 10+imageheight+210, 80, 20);
		plotthird.addItemListener(this);
		plotB2=new Checkbox("B2 vs. I", plottypegroup, false);
		plotB2.setBounds( 10, 10+imageheight+230, 80, 20);
		plotB2.addItemListener(this);
		smoothtypegroup=new CheckboxGroup();
		medsmooth=new Checkbox("Median Sm", smoothtypegroup, true);
		medsmooth.setBounds( 10, 10+imageheight+250, 80, 20);
		medsmooth.addItemListener(this);
		gassmooth=new Checkbox("Gaus Sm", smoothtypegroup, false);
		gassmooth.setBounds( 10, 10+imageheight+270, 80, 20);
		gassmooth.addItemListener(this);
		ascale = 1;
		ascalecheck=new Checkbox("Autoscale", true);
		ascalecheck.setBounds( 150, 10+imageheight+50+256+50, 80, 20);
		ascalecheck.addItemListener(this);
		multiplier=1.0f;
		scalehistlabel=new Label("Scale Histogram");
		scalehistlabel.setBounds( 100+256+10, 10+imageheight+50+180, 100, 20);
		scalehistval=new TextField(String.valueOf(multiplier));
		scalehistval.setBounds( 100+256+10, 10+imageheight+50+205, 80, 20);
		scalehistval.addActionListener(this);
		// Starting the threshold at dispmin lets every pixel pass, since no display value is below
		// the minimum.
		thresh=dispmin;
		threshlabel=new Label("Threshhold");
		threshlabel.setBounds( 100+width+10, 10, 150, 20);
		threshval=new TextField(String.valueOf(thresh), 10);
		threshval.setBounds( 100+width+10, 30, 80, 20);
		threshval.addActionListener(this);
		threshfirst = true;
		threshfirstcheck=new Checkbox("Thresh by 1st?", true);
		threshfirstcheck.setBounds( 100+width+10+150, 60, 100, 20);
		threshfirstcheck.addItemListener(this);
		dispminlabel=new Label("Minimum Intensity");
		dispminlabel.setBounds( 100+width+10, 60, 150, 20);
		dispminval=new TextField(String.valueOf(dispmin), 10);
		dispminval.setBounds( 100+width+10, 90, 80, 20);
		dispminval.addActionListener(this);
		dispmaxlabel=new Label("Maximum Intensity");
		dispmaxlabel.setBounds( 100+width+10, 120, 150, 20);
		dispmaxval=new TextField(String.valueOf(dispmax), 10);
		dispmaxval.setBounds( 100+width+10, 150, 80, 20);
		dispmaxval.addActionListener(this);
		slicelabel=new Label("Slice");
		slicelabel.setBounds( 100+width+10+150, 90, 80,20);
		sliceval=new TextField(String.valueOf(currslice), 10);
		sliceval.setBounds( 100+width+10+150, 120, 80, 20);
		sliceval.addActionListener(this);
		// A horizontal AWT scrollbar can reach only max minus visible; with a visible amount of 5
		// and max slices-1+5, the values span 0..slices-1. For example, 10 slices give 0..9.
		slice_slider = new Scrollbar( 0, currslice, 5, 0, slices-1+5);
		slice_slider.setBounds( 100+width+10+150, 150, 150, 20);
		slice_slider.addAdjustmentListener(this);
		add(xminval); add(xmaxval); add(yminval); add(ymaxval); add(scalehistval); add(dispminval); add(dispminlabel); add(threshlabel); add(threshval); add(threshfirstcheck); add(dispmaxval); add(dispmaxlabel); add(scalehistlabel); add(roisquare); add(roioval);
		add(roiwidthval); add(roiheightval); add(roixval); add(roiyval); add(roiwidthlabel); add(roiheightlabel); add(smooth_button); add(revert_button); add(saveyimg_button); add(sval); add(s0val); add(offval);
		add(plotvar); add(plotB1); add(xval); add(plotthird); add(plotB2); add(medsmooth); add(gassmooth); add(roixlabel); add(roiylabel); add(slabel); add(s0label); add(offlabel); add(xslabel); add(saveimg_button);
		add(savehist_button); add(scorelabel); add(xlabel); add(ylabel); add(backlabel); add(backval); add(ascalecheck); add(slicelabel); add(sliceval); add(slice_slider); add(xavglabel); add(yavglabel);
		// This final rebuild gives the first real autoscaled limits, score and images.
		histimg=create_2D_histogram();
		update_mask();
		dispimg=create_masked_image();
		repaint();
	}
	
	/**
	 * Only the branch for the widget that fired runs; all branches end in a single repaint.
	 */
	public void itemStateChanged(ItemEvent ie) {
		if(ie.getSource()==roisquare || ie.getSource()==roioval) {
			// roishape 0 is the rectangle and 1 is the oval; only the mask changes, because bin
			// values do not depend on the ROI shape.
			if (roisquare.getState()) roishape=0;
			else roishape=1;
			update_mask();
			dispimg=create_masked_image();
		}
		// Plot types: 0 is variance, 1 is the B1 ratio, 2 is third moment, and 3 is the B2 ratio,
		// each against intensity; see update_histpix.
		if(ie.getSource()==plotvar || ie.getSource()==plotB1 || ie.getSource()==plotthird  || ie.getSource()==plotB2) {
			if (plotvar.getState()) plottype=0;
			if (plotB1.getState()) plottype=1;
			if (plotthird.getState()) plottype=2;
			if (plotB2.getState()) plottype=3;
			histimg=create_2D_histogram();
			update_mask();
			dispimg=create_masked_image();
			xlabel.setText("x: "+((roix+0.5f*roiwidth)/256.0f*(xmax-xmin)+xmin));
			ylabel.setText("y: "+((roiy+0.5f*roiheight)/256.0f*(ymax-ymin)+ymin));
		}
		// Changing the smoothing type redraws nothing and affects only the next Smooth press.
		if(ie.getSource()==medsmooth || ie.getSource()==gassmooth) {
			if (medsmooth.getState()) smoothtype=0;
			else smoothtype=1;
		}
		// Unchecking Autoscale keeps the last computed limits in place; checking it recomputes
		// them at once.
		if(ie.getSource()==ascalecheck) {
			if (ascalecheck.getState()) {
				ascale = 1;
				histimg=create_2D_histogram();
				update_mask();
				dispimg=create_masked_image();
				xlabel.setText("x: "+((roix+0.5f*roiwidth)/256.0f*(xmax-xmin)+xmin));
				ylabel.setText("y: "+((roiy+0.5f*roiheight)/256.0f*(ymax-ymin)+ymin));
			}
			else ascale = 0;
		}
		if(ie.getSource()==threshfirstcheck) {
			if (threshfirstcheck.getState()) {
				threshfirst = true;
			}
			else {
				threshfirst = false;
			}
			histimg=create_2D_histogram();
			update_mask();
			dispimg=create_masked_image();
			xlabel.setText("x: "+((roix+0.5f*roiwidth)/256.0f*(xmax-xmin)+xmin));
			ylabel.setText("y: "+((roiy+0.5f*roiheight)/256.0f*(ymax-ymin)+ymin));
		}
		repaint();
	}
	
	/**
	 * Partially selection-sorts the array in place, so the caller's array is reordered; only the
	 * lowest half is sorted.
	 */
	float median(float[] mat) {
		int matsize = mat.length;
		// For example, 9 elements give 5, and 10 elements also give 5.
		int lendofmed=(matsize+1)/2;
		for(int i=0; i<lendofmed; i++) { //i is the index of the median (sorting) and j is the index of the minval.
			int minind=i;
			float minval=mat[minind];
			for(int j=minind+1; j<matsize; j++) {
				if(mat[j]<minval) {
					minind=j;
					minval=mat[minind];
				}
			}
			float dummy = mat[i];
			mat[i]=mat[minind];
			mat[minind]=dummy;
		}
		// An odd length gives the single middle element; for example, with 9 elements mat[4] is
		// the 5th smallest.
		if (lendofmed*2>matsize) {
			return mat[lendofmed-1];
		}
		else {
			// An even length averages the two middle values. The unsorted tail holds only values
			// at or above mat[lendofmed-1], so its minimum is the next order statistic; for 10
			// elements, that is the 6th smallest.
			float nextmin=mat[lendofmed];
			for(int i=lendofmed+1; i<matsize; i++) {
				if(mat[i]<nextmin) nextmin=mat[i];
			}
			return 0.5f*(mat[lendofmed-1]+nextmin);
		}
	}
	
	public void mouseClicked(MouseEvent e) {
	}
	
	/**
	 * Moves the ROI by the pointer's movement since the last event. Only the mask and display
	 * image are refreshed, as the histogram itself is unchanged.
	 */
	public void mouseDragged(MouseEvent e) {
		if (inroi) {
			int newxpos=e.getX();
			int newypos=e.getY();
			// The y term is subtracted because screen y grows downward while ROI y grows upward.
			roix=roix+(newxpos-oldxpos); roiy=roiy-(newypos-oldypos);
			roixval.setText(String.valueOf(roix+roiwidth/2));
			roiyval.setText(String.valueOf(roiy+roiheight/2));
			xlabel.setText("x: "+((roix+0.5f*roiwidth)/256.0f*(xmax-xmin)+xmin));
			ylabel.setText("y: "+((roiy+0.5f*roiheight)/256.0f*(ymax-ymin)+ymin));
			// Storing the new position makes each event apply only the increment since the
			// previous one.
			oldxpos=newxpos; oldypos=newypos;
			update_mask();
			dispimg=create_masked_image();
			repaint();
		}
	}
	
	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	public void mouseMoved(MouseEvent e) {
	}
	
	/**
	 * Converts the press into histogram bin coordinates and sets inroi when it lies inside the
	 * current ROI shape.
	 */
	public void mousePressed(MouseEvent e) {
		int mouseposx = e.getX()-100; //the histogram is drawn 100 pixels to the right
		// The histogram's bottom edge is at screen y 256+imageheight+60, so this gives an upward
		// bin row.
		int mouseposy = 256+imageheight+10+50-e.getY();
		// The rectangle test uses strict bounds, so a press exactly on the outline does not grab
		// the ROI.
		if (roishape==0 && mouseposx>roix && mouseposx<roix+roiwidth && mouseposy>roiy && mouseposy<roiy+roiheight) {
			inroi=true;
		}
		// The oval is tested as an ellipse through its two foci: a point is inside when the sum of
		// its distances to both foci is at most the major axis length.
		if (roishape==1){
			float xc, yc, xf1, yf1, xf2, yf2, divisor;
			xc=(float)(roix+0.5f*roiwidth);
			yc=(float)(roiy+0.5f*roiheight);
			if (roiwidth>=roiheight) {
				yf1=yc;
				yf2=yc;
				// The foci lie sqrt((w²-h²)/4) from the centre along the longer axis; for example,
				// w 30 and h 18 give 12, so the foci are at xc±12.
				xf1=xc+(float)Math.sqrt((roiwidth*roiwidth - roiheight*roiheight)/4.0f);
				xf2=xc-(float)Math.sqrt((roiwidth*roiwidth - roiheight*roiheight)/4.0f);
				divisor=(float)roiwidth;
			}
			else {
				xf1=xc;
				xf2=xc;
				yf1=yc+(float)Math.sqrt((roiheight*roiheight - roiwidth*roiwidth)/4.0f);
				yf2=yc-(float)Math.sqrt((roiheight*roiheight - roiwidth*roiwidth)/4.0f);
				divisor=(float)roiheight;
			}
			if((float)Math.sqrt((mouseposx-xf1)*(mouseposx-xf1)+(mouseposy-yf1)*(mouseposy-yf1))+(float)Math.sqrt((mouseposx-xf2)*(mouseposx-xf2)+(mouseposy-yf2)*(mouseposy-yf2)) <= divisor)
				inroi=true;
		}
		// Recorded on every press, even outside the ROI, so that a drag starts from this point.
		oldxpos=e.getX(); oldypos=e.getY();
	}
	
	/**
	 * Ends any ROI drag.
	 */
	public void mouseReleased(MouseEvent e) {
		inroi=false;
	}
	
	/**
	 * The display image is drawn at (100,10), and the histogram 256x256 square at (100,
	 * imageheight+60).
	 */
	public void paint(Graphics g) {
		g.drawImage(dispimg, 100, 10, this);
		g.drawImage(histimg, 100, 50+imageheight+10, this);
		// Clipping to the histogram square keeps the ROI outline and the fit line from drawing
		// over the rest of the panel.
		g.setClip(100, imageheight+50+10, 256, 256);
		g.setColor(Color.red);
		// Converts the lower-left, upward ROI corner into AWT's top-left, downward origin; for
		// example, roiy 0 with height 30 puts the top 30 pixels above the histogram's bottom edge.
		if (roishape==0)g.drawRect(100+roix, 50+imageheight+10+256-(roiy+roiheight), roiwidth, roiheight);
		else g.drawOval(100+roix, 50+imageheight+10+256-(roiy+roiheight), roiwidth, roiheight);
		g.setColor(Color.green);
		float ytemp1=0, ytemp2=0;
		if (plottype==0) {
			// The terms cancel, so the line is y = s·x in histogram coordinates; the s0 and off
			// shifts are already applied to the plotted data.
			float eff_slope=s0-off*s;
			ytemp1=s*(xmin+off)+eff_slope-s0;
			ytemp2=s*(xmax+off)+eff_slope-s0;
		}
		// Likewise gives y = x·(histogram x), using the Third Slope value.
		if (plottype==2) {
			float eff_slope=0f-off*x;
			ytemp1=x*(xmin+off)+eff_slope;
			ytemp2=x*(xmax+off)+eff_slope;
		}
		g.setColor(Color.green);
		// Maps y to screen rows across the full 256-pixel width; for example, ymin 0, ymax 1000
		// and y 250 give a point 64 pixels above the bottom. For plot types 1 and 3, both ends
		// stay 0, so a horizontal line marks y = 0.
		g.drawLine(100, imageheight+50+10+256-(int)((ytemp1-ymin)/(ymax-ymin)*256.0), 100+256, imageheight+50+10+256-(int)((ytemp2-ymin)/(ymax-ymin)*256.0));
		
		// Removes the clip so that later drawing on this Graphics is not confined to the histogram
		// square.
		g.setClip(null);
	}
	
	/**
	 * Discards all smoothing by making fresh copies of the raw arrays; smooth() works on these
	 * copies, so repeated presses compound until Revert is pressed.
	 */
	void revert() {
		smoothavgpix=new float[width*height*slices];
		smoothvarpix=new float[width*height*slices];
		smooththirdpix=new float[width*height*slices];
		for(int i=0; i<width*height*slices; i++) {
			smoothavgpix[i]=avgpix[i];
			smoothvarpix[i]=varpix[i];
			smooththirdpix[i]=thirdpix[i];
		}
	}
	
	/**
	 * Writes one histogram per slice into a new stack. All slices use the current axis limits,
	 * without scaling by the multiplier.
	 */
	void save_histogram() {
		int [][] image2D=new int[256][256];
		//a 2-dimensional array holding the 256x256 histogram counts
		ImageStack fstack = new ImageStack(256,256);
		// Autoscale is suspended so that update_histpix does not rescale each slice or overwrite
		// the limit fields; the flag and the current slice are restored afterwards.
		int dummyascale = 0;
		if(ascale==1) dummyascale=1;
		ascale=0;
		int dummyslice = currslice;
		for(int sl=0; sl<slices; sl++) {
			currslice=sl;
			update_histpix();
			for(int i=0; i<256; i++) { //here we initialize to be all zero
				for(int j=0; j<256; j++) {
					image2D[i][j]=0;
				}
			}
			for(int p=0; p<width*height; p++) {
				int numx=(int)(256.0*((histxpix[p]-xmin)/(xmax-xmin)));
				int numy=(int)(256.0*((histypix[p]-ymin)/(ymax-ymin)));
					boolean thresh1 = true;
					if(threshfirst) {
						if(disppix[p]<thresh) thresh1=false;
					}
					else {
						if(disppix[p+currslice*width*height]<thresh) thresh1=false;
					}
					if(thresh1) {
						// Uses the same bin range and threshold rules as create_2D_histogram, so
						// the saved slices match the on-screen histogram.
						if (numx<256 && numy<256 && numx>0 && numy>0) {
							image2D[numy][numx]=image2D[numy][numx]+1;
						}
					}
			}
			float hsPix[] = new float[256*256];
			for(int yind=0; yind<256; yind++) {
				for(int xind=0; xind<256; xind++) {
					hsPix[(255-yind)*256+xind]=(float)image2D[yind][xind];
				}
			}
			fstack.addSlice("",hsPix);
		}
		if(dummyascale==1) ascale=1;
		currslice=dummyslice;
		ImagePlus outimage = new ImagePlus("2D histogram",fstack);
		// Flips the ROI's y into ImageJ's top-down image coordinates and attaches its bounding
		// rectangle to the output.
		outimage.setRoi(new Roi(roix, 256-roiy-roiheight, roiwidth, roiheight));
		outimage.show();
	}
	
	/**
	 * Builds a stack holding the plotted y value for each pixel of each slice. Pixels are kept
	 * only where they pass the threshold and their x and y lie strictly inside the axis limits;
	 * all others stay 0.
	 */
	void save_histypix() {
		int currslice_dummy = currslice;
		ImageStack fstack = new ImageStack(width, height);
		for(int sl=0; sl<slices; sl++) {
			float fpixels[] = new float[width*height];
			// Autoscale stays as it is, so when it is on, each slice is bounded by the limits
			// update_histpix computes for that slice.
			currslice=sl;
			update_histpix();
			for (int p=0; p<width*height; p++) {
				boolean thresh1 = true;
				if(threshfirst) {
					if(disppix[p]<thresh) thresh1=false;
				}
				else {
					if(disppix[p+currslice*width*height]<thresh) thresh1=false;
				}
				// Below-threshold pixels are never written and keep the array's default of 0.
				if(thresh1) {
					if(histxpix[p]<xmax && histxpix[p]>xmin && histypix[p]<ymax && histypix[p]>ymin) fpixels[p]=histypix[p];
					else fpixels[p]=0.0f;
				}
			}
			fstack.addSlice("",fpixels);
		}
		ImagePlus outimp = new ImagePlus("Y Image", fstack);
		outimp.show();
		// Restores the slice only after the loop, because update_histpix reads currslice.
		currslice = currslice_dummy;
	}
	
	/**
	 * Copies the display image as last rendered, with the red mask and thresholding, into a new
	 * ImageJ window.
	 */
	void save_masked_image() {
		ColorProcessor db = new ColorProcessor(dispimg);
		ImagePlus outimp = new ImagePlus("Masked Image", db);
		outimp.show();
	}
	
	/**
	 * Filters all three working arrays with a 3x3 window, using the median or the mean according
	 * to smoothtype, then redraws. The outermost rows and columns of each slice are left
	 * unchanged.
	 */
	void smooth() {
		// The window holds ten slots: the nine neighbours plus the centre pixel a second time,
		// which weights the centre double.
		float smoothpix[] = new float[10];
		float oldavgpix[] = (float[])smoothavgpix.clone(); //neighbours are read from the unsmoothed copy
		for (int l=0; l<slices; l++) {
			for(int yind=1; yind<height-1; yind++) {
				for(int xind=1; xind<width-1; xind++) {
					for (int k=0; k<3; k++) {
						for(int j=0; j<3; j++) {
							// Rows yind+1, yind and yind-1, and columns xind+1, xind and xind-1 of
							// the same slice fill slots 0..8.
							smoothpix[3*k+j]=oldavgpix[(yind-(k-1))*width+(xind-(j-1))+l*width*height];
						}
						// The centre goes into slot 9; with ten values, the median averages the
						// 5th and 6th smallest, and the mean gives the centre 2/10 of the weight.
						smoothpix[9]=oldavgpix[yind*width+xind+l*width*height];
					}
					// median reorders smoothpix, which is harmless because the window is refilled
					// for every pixel.
					if (smoothtype==0) smoothavgpix[yind*width+xind+l*width*height]=median(smoothpix);
					else smoothavgpix[yind*width+xind+l*width*height]=avg(smoothpix);
				}
			}
		}
		// Same filter for the variance array.
		float oldvarpix[] = (float[])smoothvarpix.clone(); //neighbours are read from the unsmoothed copy
		for (int l=0; l<slices; l++) {
			for(int yind=1; yind<height-1; yind++) {
				for(int xind=1; xind<width-1; xind++) {
					for (int k=0; k<3; k++) {
						for(int j=0; j<3; j++) {
							smoothpix[3*k+j]=oldvarpix[(yind-(k-1))*width+(xind-(j-1))+l*width*height];
						}
						smoothpix[9]=oldvarpix[yind*width+xind+l*width*height];
					}
					if (smoothtype==0) smoothvarpix[yind*width+xind+l*width*height]=median(smoothpix);
					else smoothvarpix[yind*width+xind+l*width*height]=avg(smoothpix);
				}
			}
		}
		// Same filter for the third-moment array.
		float oldthirdpix[] = (float[])smooththirdpix.clone(); //neighbours are read from the unsmoothed copy
		for (int l=0; l<slices; l++) {
			for(int yind=1; yind<height-1; yind++) {
				for(int xind=1; xind<width-1; xind++) {
					for (int k=0; k<3; k++) {
						for(int j=0; j<3; j++) {
							smoothpix[3*k+j]=oldthirdpix[(yind-(k-1))*width+(xind-(j-1))+l*width*height];
						}
						smoothpix[9]=oldthirdpix[yind*width+xind+l*width*height];
					}
					if (smoothtype==0) smooththirdpix[yind*width+xind+l*width*height]=median(smoothpix);
					else smooththirdpix[yind*width+xind+l*width*height]=avg(smoothpix);
				}
			}
		}
		// The histogram is rebuilt first so that the mask and score reflect the smoothed data.
		histimg=create_2D_histogram();
		update_mask();
		dispimg=create_masked_image();
		repaint();
	}
	
	/**
	 * Calls paint directly, which skips AWT's default background clearing before each repaint.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	/**
	 * The x value is always the smoothed average minus the offset, and for the ratio plots the
	 * background as well. The y value depends on plottype.
	 */
	void update_histpix() {
		histxpix=new float[width*height];
		histypix=new float[width*height];
		// Type 0: y is the variance minus the zero-variance value s0.
		if(plottype==0) {
			for(int i=0; i<width*height; i++) {
				histxpix[i]=smoothavgpix[i+currslice*width*height]-off;
				histypix[i]=smoothvarpix[i+currslice*width*height]-s0;
			}
		}
		// Type 1: y is the variance left after removing s0 and s times intensity, divided by
		// intensity minus background. For example, avg 110, off 10, var 300, s0 50, s 2 and back 0
		// give x 100 and y (300-50-200)/100 = 0.5.
		if(plottype==1) {
			for(int i=0; i<width*height; i++) {
				histxpix[i]=smoothavgpix[i+currslice*width*height]-off;
				float varpix_ofoff=smoothvarpix[i+currslice*width*height]-s0-s*histxpix[i];
				// The background is subtracted only after varpix_ofoff is computed, so the
				// variance correction uses intensity minus offset alone.
				histxpix[i]=histxpix[i]-back;
				histypix[i]=varpix_ofoff/histxpix[i];
			}
		}
		if(plottype==2) {
			for(int i=0; i<width*height; i++) {
				histxpix[i]=smoothavgpix[i+currslice*width*height]-off;
				histypix[i]=smooththirdpix[i+currslice*width*height];
			}
		}
		// Type 3: y is the third moment, less 3·s·corrected variance and x·intensity, divided by
		// that corrected variance.
		if(plottype==3) {
			for(int i=0; i<width*height; i++) {
				histxpix[i]=smoothavgpix[i+currslice*width*height]-off;
				float var_ofoff=smoothvarpix[i+currslice*width*height]-s0-s*histxpix[i];
				float thirdmoment_ofoff=smooththirdpix[i+currslice*width*height]-3*s*var_ofoff-x*histxpix[i];
				histxpix[i]=histxpix[i]-back;
				histypix[i]=thirdmoment_ofoff/var_ofoff;
			}
		}
		// The ranges always include zero. The extra 0.1 keeps the largest value below bin 256; for
		// example, a maximum of 9.9 gives xmax 10.0, and 9.9 lands in bin 253 instead of being
		// dropped.
		if (ascale==1) {
			xmax=getmaxgreatzero(histxpix)+0.1f;
			xmaxval.setText(String.valueOf(xmax));
			ymax=getmaxgreatzero(histypix)+0.1f;
			ymaxval.setText(String.valueOf(ymax));
			xmin=getminlesszero(histxpix);
			xminval.setText(String.valueOf(xmin));
			ymin=getminlesszero(histypix);
			yminval.setText(String.valueOf(ymin));
		}
	}
	
	/**
	 * Recomputes the mask, the ROI score and the mean x and y of the masked pixels for the current
	 * slice. It reads histxpix/histypix, so update_histpix must have run for the current state.
	 */
	void update_mask() {
		mask=new int [width*height];
		for(int i=0; i<width*height; i++) mask[i]=0;
		score=0;
		xavg=0.0f;
		yavg=0.0f;
		int denom=0;
		for(int yind=0; yind<width*height; yind++) {
			// Uses the same binning as the histogram, so the ROI selects exactly the counts drawn
			// under it.
			int numx=(int)(256.0*((histxpix[yind]-xmin)/(xmax-xmin)));
			int numy=(int)(256.0*((histypix[yind]-ymin)/(ymax-ymin)));
            boolean thresh1 = true;
            if(threshfirst) {
              if(disppix[yind]<thresh) thresh1=false;
            }
            else {
              if(disppix[yind+currslice*width*height]<thresh) thresh1=false;
            }
			if (numx<256 && numy<256 && numx>0 && numy>0 && thresh1) {
				// Strict bounds, as in mousePressed; for example, roix 0 and width 30 take bins
				// 1..29.
				if (roishape==0 && numx>roix && numx<roix+roiwidth && numy>roiy && numy<roiy+roiheight){
					mask[yind]=1;
					score++;
					xavg+=histxpix[yind];
					yavg+=histypix[yind];
				}
				// Same focus-based ellipse test as mousePressed, applied to the pixel's bin
				// instead of the mouse position.
				if (roishape==1){
					float xc, yc, xf1, yf1, xf2, yf2, divisor;
					xc=(float)(roix+0.5f*roiwidth);
					yc=(float)(roiy+0.5f*roiheight);
					if (roiwidth>=roiheight) {
						yf1=yc;
						yf2=yc;
						xf1=xc+(float)Math.sqrt((roiwidth*roiwidth - roiheight*roiheight)/4.0f);
						xf2=xc-(float)Math.sqrt((roiwidth*roiwidth - roiheight*roiheight)/4.0f);
						divisor=(float)roiwidth;
					}
					else {
						xf1=xc;
						xf2=xc;
						yf1=yc+(float)Math.sqrt((roiheight*roiheight - roiwidth*roiwidth)/4.0f);
						yf2=yc-(float)Math.sqrt((roiheight*roiheight - roiwidth*roiwidth)/4.0f);
						divisor=(float)roiheight;
					}
					if((float)Math.sqrt((numx-xf1)*(numx-xf1)+(numy-yf1)*(numy-yf1))+(float)Math.sqrt((numx-xf2)*(numx-xf2)+(numy-yf2)*(numy-yf2)) <= divisor) {
						mask[yind]=1;
						score++;
						xavg+=histxpix[yind];
						yavg+=histypix[yind];
					}
				}
			}
			// The denominator counts every above-threshold pixel, including those outside the
			// histogram's bin range.
			if(thresh1) denom+=1;
		}
		// These become averages in data units. With no pixel in the ROI, 0/0 makes them, and the
		// score, NaN.
		xavg/=score;
		yavg/=score;
		score/=denom; //the score is the fraction of above-threshold pixels inside the roi, not just their number
		scorelabel.setText("Score = "+score);
		xavglabel.setText("x avg = "+xavg);
		yavglabel.setText("y avg = "+yavg);
	}
}
