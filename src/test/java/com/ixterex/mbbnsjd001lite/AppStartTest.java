/*
 * Launches the catalog through the package's launcher intent under Robolectric and checks that the
 * book was copied to the external files folder. It then draws the decor view into a bitmap saved
 * as a PNG. Last, it compares the catalog rows with the lite layout, where only chapter 1 is
 * listed and it is open.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a tap on its icon does, prints what the catalog lists and saves a screenshot
 * of it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherOpensTheCatalogOnTheBuiltInBook() throws Exception {
		// The first launch copies the built-in book out before opening it, so the copy must exist
		// afterwards.
		CatalogActivity activity = startApp();
		assertTrue(new File(context.getExternalFilesDir(null), "4719180195210-01-03.syd").isFile());

		View root = activity.getWindow().getDecorView();
		// setup() has laid out the window, so the decor view has a size; native graphics mode
		// gives real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		String rows = rows(activity, R.id.listview1, R.id.textview_catalog);
		// The rows come joined by '|' and are printed one per line.
		System.out.print("Catalog of the built-in book:\n" + rows.replace('|', '\n'));
		assertEquals("Unit 1 Greetings|    1-1 Hello|    1-2 Good Morning|    1-3 Practice|", rows);
	}
}
