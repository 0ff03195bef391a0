import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.MessageDialog;
import ij.gui.WaitForUserDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a plug-in as ImageJ's Plugins menu does, on a thread of its own, and answers its dialogs from the test thread. */
class ij_dialogs {

	static List<Window> answered = new ArrayList<Window>();
	static Thread running;

	static File temporary_home() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		if (IJ.getInstance()==null) new ImageJ(ImageJ.NO_SHOW);
		return home;
	}

	static Thread start(final String class_name) {
		Thread run = new Thread(new Runnable() {
			public void run() {
				IJ.runPlugIn(class_name, "");
			}
		});
		run.start();
		running = run;
		return run;
	}

	/** Waits for the next window of this type that is shown and not yet answered. */
	static <T extends Window> T next(Class<T> type) throws Exception {
		for (int tries=0; tries<200; tries++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && !answered.contains(w)) {
					answered.add(w);
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no "+type.getSimpleName()+" came");
	}

	/** Closes the prompt once the plug-in waits on it: a prompt closed before that leaves the plug-in waiting for good. */
	static void close(WaitForUserDialog prompt) throws Exception {
		for (int tries=0; tries<500; tries++) {
			if (running.getState()==Thread.State.WAITING && Arrays.toString(running.getStackTrace()).contains("WaitForUserDialog.show")) break;
			Thread.sleep(10);
		}
		prompt.close();
	}

	static void press(Container c, String label) {
		for (Component b : c.getComponents()) {
			if (b instanceof Button && label.equals(((Button)b).getLabel())) {
				b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
				return;
			}
			if (b instanceof Container) press((Container)b, label);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The text of an ImageJ message, which it shows in a MultiLineLabel; the dialog is closed. */
	static String close_message() throws Exception {
		MessageDialog message = next(MessageDialog.class);
		String[] lines = (String[])field(field(message, "label"), "lines");
		message.dispose();
		return String.join("\n", lines);
	}

	static void close_all() {
		int[] ids = WindowManager.getIDList();
		if (ids!=null) for (int id : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
		for (Frame f : Frame.getFrames()) if (f!=IJ.getInstance() && !f.getTitle().equals("Log")) {
			WindowManager.removeWindow(f);
			f.dispose();
		}
	}
}
