// Stand-in for android.support.v7.app.c, a name the app uses that no served library holds: an
// alert dialog builder handing on to the real android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
	private c() {
	}

	/**
	 * What the builder collects. The app sets a (context), f (title), k and l (negative button
	 * text and listener) itself.
	 */
	public static final class Params {
		public Context a;
		public CharSequence f;
		public CharSequence k;
		public DialogInterface.OnClickListener l;
		CharSequence message;
		DialogInterface.OnClickListener positiveListener;
		View view;
		DialogInterface.OnCancelListener cancelListener;
	}

	public static final class a {
		public final Params a = new Params();

		public a(Context context) {
			a.a = context;
		}

		public a b(CharSequence message) {
			a.message = message;
			return this;
		}

		/**
		 * The positive (OK) button.
		 */
		public a a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		public a a(View view) {
			a.view = view;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		/**
		 * Creates the dialog.
		 */
		public AlertDialog a() {
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
			builder.setTitle(a.f);
			builder.setMessage(a.message);
			if (a.positiveListener != null) {
				builder.setPositiveButton(android.R.string.ok, a.positiveListener);
			}
			if (a.k != null) {
				builder.setNegativeButton(a.k, a.l);
			}
			builder.setView(a.view);
			builder.setOnCancelListener(a.cancelListener);
			return builder.create();
		}
	}
}
