/*
 * Tests drive the Rotation Hideo plugin through IJ.run with macro option strings and compare each
 * result with ImageJ's own ImageProcessor.rotate applied to a duplicate of the untouched image.
 * Each test builds a 16x16 ramp image, keeps a duplicate as reference, runs the plugin, then
 * compares pixel arrays slice by slice. Batch mode is set before every test and every image is
 * closed after it. Prefs values are read back to check what the plugin remembers.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ImageProcessor;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs Rotation Hideo from ImageJ's Plugins menu (target/plugins/Rotation_Hideo.jar), as a macro does. */
public class Rotation_HideoTest {

	@Before
	public void batchMode() {
		Interpreter.batchMode = true;
	}

	@After
	public void closeImages() {
		ImagePlus img;
		// Loops until no current image is left, which also closes copies made by the plugin.
		while ((img = WindowManager.getCurrentImage()) != null)
			img.close();
	}

	private static ImagePlus shown(String type, int slices, int frames) {
		// The ramp makes pixel values change across x, so any turn shows in the arrays.
		ImagePlus imp = IJ.createImage("test", type + " ramp", 16, 16, 1, slices, frames);
		imp.show();
		return imp;
	}

	private static int[][] pixels(ImagePlus imp, int slice) {
		return imp.getStack().getProcessor(slice).getIntArray();
	}

	/**
	 * Rotates a duplicated processor so the reference stack stays unchanged for later slices.
	 */
	private static int[][] turned(ImagePlus imp, int slice, double angle, int interpolation) {
		ImageProcessor ip = imp.getStack().getProcessor(slice).duplicate();
		ip.setInterpolationMethod(interpolation);
		ip.rotate(angle);
		return ip.getIntArray();
	}

	@Test
	public void turnsCurrentSliceInPlaceAndRemembersValues() {
		ImagePlus imp = shown("8-bit", 1, 3);
		ImagePlus original = imp.duplicate();
		// With one slice and three frames, stack index 2 is the middle frame; without "3d" only it
		// should turn.
		imp.setSlice(2);
		IJ.run(imp, "Rotation Hideo", "rotate=90 in=InMacro interpolation=NONE cpu=1");
		int[][] before = pixels(original, 2), after = pixels(imp, 2);
		// getIntArray indexes [x][y]; for example after[0][0] must equal before[0][15].
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				assertEquals(before[y][15 - x], after[x][y]);
		assertArrayEquals(pixels(original, 1), pixels(imp, 1));
		assertArrayEquals(pixels(original, 3), pixels(imp, 3));
		assertEquals(90, Prefs.get("rotate.double", 0), 0);
		assertEquals("NONE", Prefs.get("INTM.String", ""));
	}

	@Test
	public void turnsEverySliceOverTwoThreads() {
		ImagePlus imp = shown("16-bit", 2, 2);
		ImagePlus original = imp.duplicate();
		IJ.run(imp, "Rotation Hideo", "rotate=30 3d in=InMacro interpolation=BILINEAR cpu=2");
		for (int n = 1; n <= 4; n++)
			assertArrayEquals(turned(original, n, 30, ImageProcessor.BILINEAR), pixels(imp, n));
	}

	@Test
	public void duplicateTurnsTheCopyOnly() {
		ImagePlus imp = shown("8-bit", 3, 1);
		ImagePlus original = imp.duplicate();
		imp.setSlice(2);
		IJ.run(imp, "Rotation Hideo", "rotate=30 3d duplicate in=InMacro interpolation=NONE cpu=2");
		// In batch mode the duplicate is not shown, so it is fetched as the last batch-mode image.
		ImagePlus copy = Interpreter.getLastBatchModeImage();
		assertNotSame(imp, copy);
		for (int n = 1; n <= 3; n++) {
			assertArrayEquals(turned(original, n, 30, ImageProcessor.NONE), pixels(copy, n));
			assertArrayEquals(pixels(original, n), pixels(imp, n));
		}
		// Without "3d" only the current slice 2 of the copy is turned; slice 1 of the copy matches
		// the original.
		IJ.run(imp, "Rotation Hideo", "rotate=30 duplicate in=InMacro interpolation=NONE cpu=1");
		copy = Interpreter.getLastBatchModeImage();
		assertArrayEquals(turned(original, 2, 30, ImageProcessor.NONE), pixels(copy, 2));
		assertArrayEquals(pixels(original, 1), pixels(copy, 1));
		assertArrayEquals(pixels(original, 2), pixels(imp, 2));
	}

	private static boolean blackAndWhite(ImagePlus imp) {
		int[] histogram = imp.getProcessor().getHistogram();
		// True only when every pixel is 0 or 255; threshold(128) makes the image binary, NONE
		// keeps it so, and BILINEAR blends edges into grey.
		return histogram[0] + histogram[255] == imp.getProcessor().getPixelCount();
	}

	@Test
	public void interpolationReachesTheTurn() {
		ImagePlus none = shown("8-bit", 1, 1);
		none.getProcessor().threshold(128);
		IJ.run(none, "Rotation Hideo", "rotate=45 in=InMacro interpolation=NONE cpu=1");
		assertTrue(blackAndWhite(none));
		ImagePlus bilinear = shown("8-bit", 1, 1);
		bilinear.getProcessor().threshold(128);
		IJ.run(bilinear, "Rotation Hideo", "rotate=45 in=InMacro interpolation=BILINEAR cpu=1");
		assertFalse(blackAndWhite(bilinear));
	}

	@Test
	public void refusesNoImageAndImagesNot8Or16Bit() {
		// Reading clears any earlier message, so the next read reports only this call.
		IJ.getErrorMessage();
		new Rotation_Hideo().run("");
		assertEquals("No images are open.", IJ.getErrorMessage());
		for (String type : new String[] {"RGB", "32-bit"}) {
			ImagePlus imp = shown(type, 1, 1);
			ImagePlus original = imp.duplicate();
			// RGB and 32-bit images are refused, so their pixels must stay as they were.
			IJ.run(imp, "Rotation Hideo", "rotate=45 in=InMacro interpolation=NONE cpu=1");
			assertArrayEquals(pixels(original, 1), pixels(imp, 1));
		}
	}

	@Test
	public void sliderAppliesItsAngleOnceToEverySlice() throws Exception {
		ImagePlus imp = shown("8-bit", 3, 1);
		ImagePlus original = imp.duplicate();
		imp.setSlice(2);
		// NotInMacro opens a window titled "Slider" instead of turning at once.
		IJ.run(imp, "Rotation Hideo", "rotate=30 3d in=NotInMacro interpolation=NONE cpu=2");
		JFrame slider = null;
		for (Frame frame : Frame.getFrames())
			if ("Slider".equals(frame.getTitle()) && frame.isVisible())
				slider = (JFrame) frame;
		final Container content = slider.getContentPane();
		// Moving to 35, switching to slice 3, then to 40 and clicking must give a single 40-degree
		// turn of every slice, not 35 followed by 40.
		SwingUtilities.invokeAndWait(() -> {
			((JSlider) content.getComponent(0)).setValue(35);
			imp.setSlice(3);
			((JSlider) content.getComponent(0)).setValue(40);
			((JButton) content.getComponent(2)).doClick();
		});
		assertFalse(slider.isDisplayable());
		for (int n = 1; n <= 3; n++)
			assertArrayEquals(turned(original, n, 40, ImageProcessor.NONE), pixels(imp, n));
		assertEquals(40, Prefs.get("rotate.double", 0), 0);
	}
}
