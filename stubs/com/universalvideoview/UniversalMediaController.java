// Stand-in for UniversalMediaController of com.universalvideoview (not served): one button that pauses or resumes
// the UniversalVideoView it is attached to.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Only one play/pause button; the library's controller also has a seek bar, time labels and
 * fullscreen toggle.
 */
public class UniversalMediaController extends FrameLayout {
    private final Button button;
    private UniversalVideoView player;

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setOnClickListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else player.start();
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        update();
    }

    void setPlayer(UniversalVideoView player) {
        this.player = player;
        update();
    }

    void update() {
        button.setText(player != null && player.isPlaying() ? "Pause" : "Play");
    }
}
