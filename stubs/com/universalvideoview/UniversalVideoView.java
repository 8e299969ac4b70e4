// Stand-in for UniversalVideoView of com.universalvideoview (not served): Android's own VideoView plays the video,
// and the UniversalMediaController given to it shows and toggles play/pause.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class UniversalVideoView extends VideoView {
    private UniversalMediaController controller;

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(UniversalMediaController controller) {
        this.controller = controller;
        controller.setPlayer(this);
    }

    @Override
    public void start() {
        super.start();
        if (controller != null) controller.update();
    }

    @Override
    public void pause() {
        super.pause();
        if (controller != null) controller.update();
    }
}
