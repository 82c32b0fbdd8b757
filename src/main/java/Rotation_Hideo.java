/*
 * Rotates an 8- or 16-bit ImageJ image by a dialog angle, either on one slice or on every slice of
 * the stack, and optionally on a duplicate. run reads and saves the settings in Prefs. It then
 * either rotates at once or opens a slider window that previews the rotation on the current slice
 * and applies it when Apply is pressed. rotatefunction picks the stack and chooses between the
 * single-slice and whole-stack paths; only the whole-stack path on the source image hands slices
 * to worker threads through a shared counter. ipShown and ipOriginal hold the previewed slice and
 * its unrotated copy, so each new preview starts from the original pixels.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Rotation_Hideo extends JFrame implements PlugIn {
	private JTextField textFieldR;
	private JTextField textFieldL;
	private JFrame sliderFrame;
	ImagePlus imp, newimp;
	ImageProcessor ip, ip2, ipShown, ipOriginal;
	int countsource,  bittype = 0, count, intpolationint, thread_num_;
	double rotate = 0d, maxvalue ;
	boolean Duplicate = false, ThreeD = false;
	int sliceposition=0;
	/**
	 * sliderAngle[0] holds the latest slider value and stays 0 until the slider moves, which Apply
	 * treats as "use the dialog angle".
	 */
	double[] sliderAngle = new double[2];
	int majorT=0, minorT=0;
	String macro, INTM;
	
	
	public void run(String arg) {
		imp = WindowManager.getCurrentImage();
		IJ.register(Rotation_Hideo.class);
		if (IJ.versionLessThan("1.32c")) {
			IJ.showMessage("Error", "Please Update ImageJ.");
			return;
		}
		
		if (WindowManager.getIDList()==null) {
			IJ.error("No images are open.");
			return;
		}
		if (imp.getType()!=ImagePlus.GRAY8 && imp.getType()!=ImagePlus.GRAY16){
	           IJ.showMessage("Error", "Plugin requires 8- or 16-bit image");
	           return;
	        }
		
		if  (imp.getType()==imp.GRAY8) {
			bittype = 0;
			majorT=3;
			minorT=3;
		}
	
		else if (imp.getType()==imp.GRAY16)
		{
			bittype = 1;
			majorT=3;
			minorT=3;
		}
		
		int slice = imp.getCurrentSlice();
				
		String[] items1 = { "InMacro",  "NotInMacro" };
		
		String[] items2 = { "NONE",  "BILINEAR", "BICUBIC" };
		 
		
		// On a first run the defaults are 1.3 degrees, one thread, no 3D, no duplicate, the first
		// mode and no interpolation; the values saved below are loaded next time.
		rotate=Prefs.get("rotate.double", 1.3);
		ThreeD=Prefs.get("ThreeD.boolean", false);
		Duplicate=Prefs.get("Duplicate.boolean", false);
		macro=Prefs.get("macro.String", items1[0]);
		INTM=Prefs.get("INTM.String", items2[0]);
		thread_num_=(int)Prefs.get("thread_num_.int", 1);
		
		GenericDialog gd = new GenericDialog("Background thresholding");
		gd.addNumericField("rotate value 0~360", rotate, 0);
		gd.addCheckbox("3D stack", ThreeD);
		gd.addCheckbox("Duplicate stack", Duplicate);
		gd.addRadioButtonGroup("in macro or not", items1, 2, 2, macro);
		gd.addRadioButtonGroup("Interpolation method; ", items2, 3,2, INTM);
		gd.addNumericField("CPU number", thread_num_,1);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		
		rotate=gd.getNextNumber();
		ThreeD=gd.getNextBoolean();
		Duplicate=gd.getNextBoolean();
		macro = gd.getNextRadioButton();
		INTM = gd.getNextRadioButton();
		thread_num_ = (int) gd.getNextNumber();
	
		Prefs.set("rotate.double", rotate);
		Prefs.set("ThreeD.boolean", ThreeD);
		Prefs.set("Duplicate.boolean", Duplicate);
		Prefs.set("macro.String", macro);
		Prefs.set("INTM.String", INTM);
		Prefs.set("thread_num_.int", thread_num_);
		
		// If INTM matches none of the three names, intpolationint keeps its earlier value.
		if (items2[0].equals(INTM)){
		 intpolationint=ImageProcessor.NONE;}
		if (items2[1].equals(INTM)){
		 intpolationint=ImageProcessor.BILINEAR;}
		if (items2[2].equals(INTM)){
		 intpolationint=ImageProcessor.BICUBIC;}
		

		final double angle=rotate;
		
		// Without Duplicate, newimp and imp are the same object, so every rotation changes the
		// open image.
		if (Duplicate)
			newimp=imp.duplicate();
		else
			newimp=imp;
		

		// The second radio choice opens the interactive slider; the first rotates at once with no
		// window.
		if (items1[1].equals(macro)){
		newimp.setSlice(slice);			
		newimp.show();
		sliceposition=newimp.getCurrentSlice();
		ipShown = newimp.getStack().getProcessor(sliceposition);
		// The unrotated copy lets each preview be undone before the next one, so the rotations do
		// not pile up.
		ipOriginal = ipShown.duplicate();
		
		sliderFrame = new JFrame("Slider");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Container content = sliderFrame.getContentPane();
		content.setLayout(new FlowLayout());
		
		// The first preview always works on one slice, since ThreeD is passed as false.
		rotatefunction(ip,ip2, newimp,  angle, sliceposition, false, imp, Duplicate,intpolationint);					
	    final JSlider slider = new JSlider(0, 360, (int)angle);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setMajorTickSpacing(majorT);							
		slider.setMinorTickSpacing(minorT);
		// The cast truncates, so a dialog angle of 30.7 sets the slider and the field to 30.
		textFieldR =  new JTextField(  ""+  (int)angle + "",  0);
		slider.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent event)
	      {
			
			JSlider source = (JSlider) event.getSource();				
			textFieldR.setText("" + source.getValue() + "");
			sliceposition=newimp.getCurrentSlice();		
			sliderAngle[0] = source.getValue();
			
			// The previous slice is restored before the current slice is read again, because the
			// user may have moved to another slice since the last preview.
			ipShown.insert(ipOriginal, 0, 0);
			ipShown = newimp.getStack().getProcessor(sliceposition);
			ipOriginal = ipShown.duplicate();
			rotatefunction(ip,ip2, newimp, sliderAngle[0], sliceposition, false, imp,  Duplicate,intpolationint);
			newimp.show();
			newimp.updateAndRepaintWindow();
			
			}
	    });
		content.add(slider);
		content.add(textFieldR);
		
		JButton  ApplyButton=  new JButton("Apply");
		ApplyButton.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(java.awt.event.ActionEvent evt)
	        {
	        	sliceposition=newimp.getCurrentSlice();		
	        	
				// If the slider never moved, the truncated dialog angle is used, so the default
				// 1.3 becomes 1. A slider set back to 0 also falls back to the dialog angle.
				if (sliderAngle[0] == 0){
				sliderAngle[0] = (int)angle;
				}
				Prefs.set("rotate.double", sliderAngle[0]);
				// Undoes the preview so the final rotation is applied once, to the original
				// pixels.
				ipShown.insert(ipOriginal, 0, 0);
				rotatefunction(ip,ip2, newimp, sliderAngle[0], sliceposition, ThreeD, imp,  Duplicate,intpolationint);
				sliderFrame.setVisible(false);
				sliderFrame.dispose();	
				
				}
	           
	        });
		content.add(ApplyButton);
		
		sliderFrame.setBounds(250, 250, 300, 200);
		sliderFrame.setVisible(true);	

		
	}
	else
	{
		rotatefunction(ip,ip2, newimp, angle, slice, ThreeD, imp,  Duplicate,intpolationint);
	}

	// In slider mode this runs right after the window opens, before Apply is pressed; it returns
	// the view to the slice that was current at the start.
	if (Duplicate){
		newimp.unlock();
		newimp.show();
		newimp.setSlice(slice);
		newimp.updateAndRepaintWindow();
		newimp.updateImage();	
	}
	else
	{
		imp.unlock();
		imp.show();
		imp.setSlice(slice);
		imp.updateAndRepaintWindow();
		imp.updateImage();	
	}		
	
}

		
	
	/**
	 * Picks the stack by DuplicateBoole: the duplicate's stack from imp, or else the source stack
	 * from imp2. ip and ip2 serve only as local scratch. Rotating a processor taken from
	 * getProcessor changes that slice of the stack.
	 */
	public void rotatefunction(final ImageProcessor ip, ImageProcessor ip2, final ImagePlus imp, double angle, int sliceposition, boolean ThreeD, ImagePlus imp2, boolean DuplicateBoole, int intpolationint){
		ImageStack is;
		is=imp.getStack();
		ImageStack zs;
		zs=imp2.getStack();

		// The count comes from imp2, and a duplicate has the same number of slices.
		int size= imp2.getStackSize();
		
		if (DuplicateBoole){
			if (ThreeD){
				for (int in = 1; in <= size; in++){
					ip2 = is.getProcessor(in);
					ip2.setInterpolationMethod(intpolationint);
					ip2.rotate(angle);
				}
			}
			else
			{		 
				ip2 = is.getProcessor(sliceposition);
				ip2.setInterpolationMethod(intpolationint);
				ip2.rotate(angle);
			} 	
		}
		else{			
			if (ThreeD){
				// slices of the source stack are shared out to the worker threads
				final AtomicInteger ai = new AtomicInteger(1);
				final Thread[] threads = newThreadArray();
							
				final  int interpolationFin = intpolationint;
				final  double angleFin=angle;
				final ImageStack stackFin=zs;
				final int sliceCount=size;
				
				for (int ithread = 0; ithread < threads.length; ithread++) {													
					threads[ithread] = new Thread() {
						{
							setPriority(Thread.NORM_PRIORITY);
							}
						
						public void run() {
									
							// A thread stops once the counter passes sliceCount; with 5 slices and
							// 2 threads, each slice goes to whichever thread asks first.
							for (int sliceNumber=ai.getAndIncrement(); sliceNumber <= sliceCount; sliceNumber=ai.getAndIncrement()) 
							{
								ImageProcessor ipCore = stackFin.getProcessor(sliceNumber);		
								corerotation(ipCore, angleFin,  interpolationFin);
							}			
						}
					};
				}							
				// Joining makes sure all slices are rotated before rotatefunction returns and the
				// image is repainted.
				startAndJoin(threads);	
			}
			else
			{
				ip2 = zs.getProcessor(sliceposition);
				ip2.setInterpolationMethod(intpolationint);
				ip2.rotate(angle);
			} 		
		} 		
	}
	
	public void corerotation(ImageProcessor ipCore,  double angleCore, int interpolationFin){ 
		ipCore.setInterpolationMethod(interpolationFin);
		ipCore.rotate(angleCore);
	}
	
	
	/**
	 * The thread count is the smaller of the processor count and thread_num_, and at least 1: 8
	 * processors with thread_num_ 2 give 2 threads, and thread_num_ 0 gives 1.
	 */
	private Thread[] newThreadArray() {
	    int n =  Runtime.getRuntime().availableProcessors();	  
	    if (n >thread_num_ )	
			n= thread_num_ ;	
		if (n <= 0)
			n = 1;	
		return new Thread[n];
	}

	
	/**
	 * All threads start before any join, so they run in parallel; an interrupt while waiting is
	 * rethrown as a RuntimeException.
	 */
	public static void startAndJoin(Thread[] threads)	{
		for (int ithread = 0; ithread < threads.length; ++ithread) {
			threads[ithread].setPriority(Thread.NORM_PRIORITY);
			threads[ithread].start();
		}
		
		try{
			for (int ithread = 0; ithread < threads.length; ++ithread)
				threads[ithread].join();
		}
		catch (InterruptedException ie){
			throw new RuntimeException(ie);
		}
	}
}
