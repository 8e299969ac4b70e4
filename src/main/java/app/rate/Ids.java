package app.rate;

import com.download.insta.save.R;

/**
 * The rate dialog's view ids, read from R.
 */
public final class Ids {
	public static final int dialog_rating_button_negative=R.id.dialog_rating_button_negative;
	public static final int dialog_rating_button_positive=R.id.dialog_rating_button_positive;
	public static final int dialog_rating_rating_bar=R.id.dialog_rating_rating_bar;
	public static final int like=R.id.like;
	public static final int rate_bar_layout=R.id.rate_bar_layout;
	public static final int rate_content=R.id.rate_content;
	public static final int rate_title=R.id.rate_title;
	public static final int ratetext=R.id.ratetext;

	public Ids() {}
}
