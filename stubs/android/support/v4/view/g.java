// Stand-in for android.support.v4.view.g, a name the app uses that no served library holds: it
// starts and stops the refresh spinner, the refresh item's collapsible action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	private g() {
	}

	/**
	 * Starts the spinner: expands the item's action view.
	 */
	public static void b(MenuItem item) {
		MenuItemCompat.expandActionView(item);
	}

	/**
	 * Stops the spinner: collapses the item's action view.
	 */
	public static void a(MenuItem item) {
		MenuItemCompat.collapseActionView(item);
	}
}
