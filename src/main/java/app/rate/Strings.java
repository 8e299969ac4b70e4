package app.rate;

import com.download.insta.save.R;

/**
 * The rate dialog's labels per star, read from R.
 */
public final class Strings {
	public static final int c_dislike=R.string.c_dislike;
	public static final int c_hate_it=R.string.c_hate_it;
	public static final int c_it_is_ook=R.string.c_it_is_ook;
	public static final int c_like_it=R.string.c_like_it;
	public static final int c_love_it=R.string.c_love_it;

	public Strings() {}
}
