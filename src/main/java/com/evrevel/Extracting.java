/*
 * Overlay that shows extraction progress reported by GLSurfaceView's native counters. It starts
 * invisible. The first refresh() schedules a fade-in 3 s later, and later calls update the bar and
 * percentage text. Once extraction is done, refresh starts a fade-out and returns false, and the
 * fade's end posts run(), which removes the view from its parent. animationFrame holds the phase:
 * -1 not started, 0 showing progress, 1 fading out.
 */
package com.evrevel;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevel.client.R;

public class Extracting extends LinearLayout implements Animation.AnimationListener, Runnable
{
    static final int DELAY = 3000;
    static final int DURATION = 500;
    long animationTime;
    TextView progressAsPercentage;
    int animationFrame = -1;
    int currentBytes = 0;
    int totalBytes = 0;
    int percent = 0;
    ProgressBar progressBar;

    public Extracting(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A zero-to-zero alpha animation that holds its end state keeps the view laid out but
        // unseen until refresh replaces it.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public boolean refresh()
    {
        if (animationFrame == -1)
        {
            long time = android.os.SystemClock.uptimeMillis();
            animationFrame = 0;
            // Delaying the fade-in means an extraction that ends within 3 s never shows the
            // overlay.
            animationTime = time + DELAY;
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(DURATION);
            animation.setStartTime(animationTime);
            animation.setFillAfter(true);
            setAnimation(animation);
            ((View)getParent()).invalidate();
            invalidate();
        }
        else if(animationFrame != 0)
            return true;
        if (GLSurfaceView.isExtracted())
        {
            long time = android.os.SystemClock.uptimeMillis();
            animationFrame = 1;
            // Starts the fade-out early by whatever the fade-in has left, so it begins from the
            // alpha now shown. For example, a fade-in from 10000 to 10500 with now at 10200 gives
            // min(-300, 0), so the start is 9900 and alpha is 0.4 in both. After a full fade-in
            // the min is 0 and the fade-out starts now.
            animationTime = time + Math.min(time - (animationTime + DURATION), 0);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(DURATION);
            animation.setStartTime(animationTime);
            animation.setFillAfter(true);
            animation.setAnimationListener(this);
            setAnimation(animation);
            ((View)getParent()).invalidate();
            invalidate();
            return false;
        }
        else
        {
            int value = GLSurfaceView.currentExtractedBytes();
            int total = GLSurfaceView.totalExtractedBytes();
            // Float division keeps the fraction, so 3000 of 12000 bytes gives 25. The widgets
            // change only when this whole percentage rises.
            int current = (int)((float)value / total * 100.0f);
            if (percent < current)
            {
                if (totalBytes != total)
                    progressBar.setMax(totalBytes = total);
                if (currentBytes != value)
                    progressBar.setProgress(currentBytes = value);
                progressAsPercentage.setText((percent = current) + "%");
            }
            return true;
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        progressBar = findViewById(R.id.progressBar);
        progressAsPercentage = findViewById(R.id.progressAsPercentage);
    }

    public void onAnimationEnd(Animation animation)
    {
        // Removal is posted so it runs after the animation callback returns, not while the parent
        // is handling it.
        post(this);
    }

    public void run()
    {
        ((ViewManager)getParent()).removeView(this);
    }
    
    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }
};
