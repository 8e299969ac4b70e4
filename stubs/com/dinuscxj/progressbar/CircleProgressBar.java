// Stand-in for CircleProgressBar of com.dinuscxj:circleprogressbar (not served): a ring whose arc shows the progress,
// with the formatted progress in its middle.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * The max is fixed at 100 with no setter here, while the library's CircleProgressBar lets
     * callers change it with setMax.
     */
    private final int max = 100;
    private int progress;
    private ProgressFormatter formatter = (progress, max) -> progress * 100 / max + "%";

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * attrs only goes to View here, whereas the library also reads its styling from attributes.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), size = Math.min(w, h), stroke = Math.max(4, size / 12);
        ring.set((w - size + stroke) / 2, (h - size + stroke) / 2, (w + size - stroke) / 2, (h + size - stroke) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xff3f51b5);
        canvas.drawArc(ring, -90, 360f * progress / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12, size / 4));
        canvas.drawText(formatter.format(progress, max).toString(), w / 2, h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
