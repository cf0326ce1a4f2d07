// Stand-in for the app's ad service, which is not rebuilt: it shows no ad.
package com.lanvirel.slap.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	/**
	 * Hides the ad layout, since no ad is shown.
	 */
	public static void setUpContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onRestart() {
	}
}
