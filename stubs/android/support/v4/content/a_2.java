// Stand-in for android.support.v4.content.a_2, a name the app uses that no served library holds:
// it hands on to the real android.support.v4.content.ContextCompat.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
	private a_2() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
