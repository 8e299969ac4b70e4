package app.rate;

import com.download.insta.save.R;

/**
 * The rate dialog's layout id, read from R.
 */
public final class Layout {
	public static final int dialog_rating=R.layout.dialog_rating;

	public Layout() {}
}
