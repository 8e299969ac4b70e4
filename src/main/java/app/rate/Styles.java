package app.rate;

import com.download.insta.save.R;

/**
 * The rate dialog's theme, read from R.
 */
public final class Styles {
	public static final int customdialog=R.style.customdialog;

	public Styles() {}
}
