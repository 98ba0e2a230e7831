package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
		CatalogActivity activity = startApp();
		assertTrue(new File(context.getExternalFilesDir(null), "4719180195210-01-03.syd").isFile());

		ListView list = (ListView)activity.findViewById(R.id.listview1);
		StringBuilder rows = new StringBuilder();
		for (int k = 0; k < list.getChildCount(); k++) {
			rows.append(((TextView)list.getChildAt(k).findViewById(R.id.textview_catalog)).getText()).append('\n');
		}
		System.out.print("Catalog of the built-in book:\n" + rows);
		assertEquals("Unit 1 Greetings\n    1-1 Hello\n    1-2 Good Morning\n    1-3 Practice\n", rows.toString());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
