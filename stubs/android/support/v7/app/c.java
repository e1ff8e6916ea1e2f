package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog (and its Builder as c.a) under the shrunken
 * names the app calls; the served support AARs do not hold these names. It is appcompat's
 * AlertDialog with the builder steps the app uses.
 */
public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** Builder: b(message), a(view), a(positive), b(negative), a(cancel), b() creates, a() no-op. */
	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancel;

		public a(Context context) {
			this.context = context;
		}

		public a a() {
			return this;
		}

		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancel = listener;
			return this;
		}

		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			}
			dialog.setOnCancelListener(cancel);
			return dialog;
		}
	}
}
