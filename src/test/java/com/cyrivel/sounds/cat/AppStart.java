/*
 * Runs the app once under Robolectric with native graphics as a start: it launches the soundboard
 * through AndroidHost, prints the action-bar title, each laid-out sound row and every visible
 * button, then renders the window's decor view to a PNG. It asserts nothing and fails only if
 * launching, drawing or writing throws.
 */
package com.cyrivel.sounds.cat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: launches the soundboard as a phone's launcher does, prints what the screen
 * shows and writes target/screen.png. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AndroidHost.install();
		Audio142795 activity = AndroidHost.launch().get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are children, so sounds below the screen are not
		// printed; each row's first child is read as its title and its second as its description.
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			String description = ((TextView) row.getChildAt(1)).getText().toString();
			System.out.println("Sound: " + ((TextView) row.getChildAt(0)).getText()
					+ (description.length() > 0 ? " - " + description : ""));
		}
		StringBuilder controls = new StringBuilder("Controls:");
		collectButtons(activity.getWindow().getDecorView(), controls);
		System.out.println(controls);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	private static void collectButtons(View view, StringBuilder out) {
		// The Button check comes first, and a hidden button is neither listed nor searched; a
		// group's own visibility is never checked, so visible buttons inside a hidden group are
		// still listed.
		if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
			out.append(" [").append(((Button) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
