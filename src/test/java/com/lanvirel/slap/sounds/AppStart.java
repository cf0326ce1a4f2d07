/*
 * Launches the app and reports the action bar title, the track rows and the ids of the visible
 * image buttons on standard output, then saves a PNG of the whole window. The fixed size and
 * density qualifiers keep the screenshot's dimensions the same from run to run. Host.launch
 * settles services and tasks first, so the list already holds its rows.
 */
package com.lanvirel.slap.sounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): opens the launcher activity, prints what the screen shows and
 * writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity activity = host.launch().get();
		View screen = activity.getWindow().getDecorView();

		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's root view is cast to TextView; only rows the RecyclerView has laid out
			// are its children, so tracks below the visible area are not printed.
			System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
		}
		List<String> controls = new ArrayList<>();
		collectControls(screen, controls);
		System.out.println("Controls shown: " + String.join(", ", controls));

		// The bitmap takes the decor view's laid-out size; GraphicsMode NATIVE is what makes the
		// drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist; the stream is closed even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void collectControls(View view, List<String> controls) {
		// GONE and INVISIBLE views are skipped together with all their children, so hidden buttons
		// are not listed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only image buttons that have an id are named, by their resource entry name.
		if (view instanceof ImageButton && view.getId() != View.NO_ID) {
			controls.add(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectControls(group.getChildAt(i), controls);
			}
		}
	}
}
