/*
 * Launches the app twice from its launcher intent under Robolectric, with all HTTP sent through a
 * StandInServer set as the JVM's proxy, and reports each screen it reaches. Each launch resets the
 * app's statics, builds the splash, polls until the splash starts another activity, then follows
 * up to three started screens in turn. show prints a screen's visible texts, its showing dialogs
 * and the latest toast, and save writes the screen as a numbered PNG.
 */
package prireto.google.nexus4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start: runs the app in Robolectric, its host here, from the manifest's launcher intent on the
 * stand-in server's data (-Ddata=folder, default stubs/data). It prints what each screen shows and
 * saves a picture of it under target/start/. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Picture number shared by both launches, so files sort in the order they were taken:
	 * 01-splash.png, 02-Drip.png and so on.
	 */
	private int shot = 0;

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(new File(System.getProperty("data", "stubs/data")), 0);
		// Set before any activity is built, so the app's first requests already reach the server.
		TestSupport.proxy(server.getPort());
		try {
			for (int run = 1; run <= 2; run++) {
				System.out.println("\n=== Launch " + run + (run == 1 ? " (first run)" : " (a later run)") + " ===");
				TestSupport.reset();
				Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
				Activity splashScreen = Robolectric.buildActivity(splash.class, launcher).setup().get();
				show(splashScreen);
				Intent next = null;
				long end = System.currentTimeMillis() + 30000;
				while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
						&& !splashScreen.isFinishing() && System.currentTimeMillis() < end) {
					// With a condition that already holds and no time allowed, waitFor idles the
					// main looper once and returns.
					TestSupport.waitFor(() -> true, 0);
					Thread.sleep(50);
				}
				// Nothing was started within 30 seconds, or the splash finished: the test ends
				// here and skips the second launch, and the finally block still stops the server.
				if (next == null) {
					show(splashScreen);
					return;
				}
				// Follows each screen the app opens next (Drip, or NoSupportActivity from it).
				for (int screens = 0; next != null && screens < 3; screens++) {
					Activity a = TestSupport.start(next);
					// This condition turns true only after three seconds, so the looper is idled
					// that long; the 10-second limit is never reached.
					long settle = System.currentTimeMillis() + 3000;
					TestSupport.waitFor(() -> System.currentTimeMillis() > settle, 10000);
					show(a);
					next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					a.finish();
				}
				// getShownDialogs keeps every dialog shown so far, so open ones are dismissed
				// here; otherwise the next launch would print them again.
				for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
			}
		} finally {
			server.stop();
		}
	}

	/** Prints the texts of the activity's window, its dialogs and toasts, and saves its picture. */
	private void show(Activity a) throws Exception {
		TestSupport.waitFor(() -> true, 0);
		View root = a.getWindow().getDecorView();
		System.out.println("--- Screen: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closing)" : ""));
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		for (String t : texts) System.out.println("  " + t);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs stay listed after they close, so only the ones still showing are printed.
			if (!d.isShowing()) continue;
			texts.clear();
			collect(d.getWindow().getDecorView(), texts);
			System.out.println("  [dialog] " + String.join(" | ", texts));
		}
		if (ShadowToast.shownToastCount() > 0) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		save(root, a.getClass().getSimpleName());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) save(d.getWindow().getDecorView(), a.getClass().getSimpleName() + "-dialog");
		}
	}

	/**
	 * A view that is not VISIBLE is skipped with all its children; newlines become spaces so each
	 * text prints on one line.
	 */
	private void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString().replace('\n', ' '));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	private void save(View root, String name) throws Exception {
		// A window not yet laid out has zero width, and createBitmap rejects a zero size, so no
		// picture is taken then.
		if (root.getWidth() == 0) return;
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		File dir = new File("target/start");
		dir.mkdirs();
		File f = new File(dir, String.format("%02d-%s.png", ++shot, name));
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  (picture: " + f.getPath() + ")");
	}
}
