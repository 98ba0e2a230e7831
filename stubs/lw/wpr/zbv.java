// Stand-in for an outside library whose code can't be had here: CatalogActivity.onCreate calls it
// once with the activity. It does nothing, so that the app's own code runs.
package lw.wpr;

import android.app.Activity;

public class zbv {
	public static void tkqna(Activity activity) {
	}
}
