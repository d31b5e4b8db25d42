/*
 * Plays a bundled splash video on a TextureView, then fades the view out and removes it once two
 * conditions meet: the video has ended or been skipped by a touch (isFinished), and the rest of
 * the app has called ready() (isReady). The surface-texture callbacks and onResume both feed
 * startMediaPlayer, which attaches the video surface and starts playback. Completion and touch
 * events record isFinished and call hide only if ready has already run, while ready handles the
 * opposite order. hide runs a 200 ms fade, and finishHide then detaches the view from
 * Activity.instance and releases the player.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.evrevel.client.R;

public class SplashView extends TextureView implements TextureView.SurfaceTextureListener {
    MediaPlayer mediaPlayer;
    Surface videoSurface;
    /**
     * Set by the completion listener and by touches, and read in the runnable that ready posts to
     * the UI thread; volatile makes a write from one thread visible to the others.
     */
    volatile boolean isFinished = false;
    /**
     * Until ready runs, a completion or touch only records isFinished and the splash stays on
     * screen.
     */
    boolean isReady = false;
    /**
     * Guards hide so that a touch plus completion, or several touches, start only one fade and one
     * finishHide.
     */
    boolean isHiding = false;

    public SplashView(Context context) {
        super(context);
        this.setFocusableInTouchMode(true);
        this.setSurfaceTextureListener(this);

        // MediaPlayer.create returns null when the resource can't be prepared; every later use
        // checks for null, and ready then hides at once because nothing is playing.
        mediaPlayer = MediaPlayer.create(context, R.raw.splash);
        if (mediaPlayer != null) {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }

    /**
     * Clears the activity's reference and removes the view before releasing the player; isHiding
     * ensures this runs once per view.
     */
    void finishHide() {
        Activity.instance.splashView = null;
        Activity.instance.mainLayout.removeView(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    void hide() {
        if (!isHiding) {
            isHiding = true;
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(200);
            // Keeps the view fully transparent after the fade ends, until the listener removes it.
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    // After removal, focus moves to the GL view, if there is one, so input does
                    // not stay with a view that is gone.
                    finishHide();
                    if (Activity.instance.glSurfaceView != null) {
                        Activity.instance.glSurfaceView.requestFocus();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {}
            });
            this.startAnimation(fadeOut);
        }
    }

    /**
     * Called with the new texture from onSurfaceTextureAvailable and with null from onResume, in
     * which case the surface set earlier stays attached.
     */
    void startMediaPlayer(SurfaceTexture st) {
        if (mediaPlayer != null) {
            if (st != null) {
                videoSurface = new Surface(st);
                mediaPlayer.setSurface(videoSurface);
            }
            try {
                // Both callers can run for the same playback, so the isPlaying check keeps a
                // playing video from being started again.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    if (isFinished) {
                        //Already skipped, so jump to the end.
                        int length = mediaPlayer.getDuration();
                        // getDuration can report -1 when no duration is known, so only a
                        // non-negative length is used as a seek target.
                        if (length >= 0) {
                            mediaPlayer.seekTo(length);
                        }
                    }
                    else {
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                isFinished = true;
                                if (isReady) {
                                    hide();
                                }
                            }
                        });
                    }
                }
            }
            catch (IllegalArgumentException e) {}
            catch (IllegalStateException e) {}
        }
    }

    /**
     * Marks the app as ready, then hides immediately if the video has finished or been skipped,
     * failed to load, or isn't playing; otherwise the completion listener or a touch hides it
     * later.
     */
    public void ready() {
        isReady = true;
        // hide starts a view animation, so the check and the call are posted to the UI thread.
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinished || mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    hide();
                }
            }
        });
    }

    public void onPause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void onResume() {
        this.requestFocus();
        startMediaPlayer(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Any touch skips the splash.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // ACTION_MASK removes the pointer index bits, so for example a second finger going down,
        // reported as 0x0105, masks to 5 (ACTION_POINTER_DOWN) and also counts.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            isFinished = true;
            if (isReady) {
                hide();
            }
        }
        // Every touch is consumed, so none reaches the views behind the splash.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startMediaPlayer(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            //Detach the surface that is going away.
            try {
                // The catch covers a player whose state rejects setSurface.
                mediaPlayer.setSurface(null);
            }
            catch (IllegalStateException e) {}
        }
        // The Surface made for this texture goes with it.
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
