/*
 * Plays a full-screen video overlay from a raw resource or a file. The static entry points post to
 * the UI thread and reach the instance through Activity.instance.videoView. Each show reports
 * onShow, releases any old player, creates a new MediaPlayer and starts it on VideoSurfaceView.
 * Playback ends in one of four ways: on completion (a 200 ms fade, then hide), on a touch when
 * canSkip is set, on interrupt, or on a player error. In each case hide runs and then onHide is
 * reported. isHiding keeps completion from starting a second fade, and onPause, onResume and
 * onDestroy follow the activity lifecycle.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.io.File;

public class Video {
	public FrameLayout layout;
	View backgroundView;
	MediaPlayer mediaPlayer;
	boolean canSkip;

	/**
	 * Set when hiding begins and cleared when playback starts, so a completion during teardown
	 * starts no fade.
	 */
	volatile boolean isHiding;

	static void showFromResRaw(final long action, final String resRawName,
			final boolean canSkip) {
		Activity.executeOnUiThread(new Runnable() {

			@Override
			public void run() {
				Activity.instance.videoView._showFromResRaw(action, resRawName,
						canSkip);
			}
		});
	}

	static void showFromFilePath(final long action, final String filepath,
			final boolean canSkip) {
		Activity.executeOnUiThread(new Runnable() {

			@Override
			public void run() {
				Activity.instance.videoView._showFromFilePath(action, filepath,
						canSkip);

			}
		});
	}

	static native void onShow(long action);

	static native void onHide();

	/**
	 * onHide is reported only if the overlay was showing, so interrupt with no video does nothing.
	 */
	public static void interrupt() {
		Activity.executeOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (Activity.instance.videoView.isVisible()) {
					Activity.instance.videoView.hide();
					Video.onHide();
				}
			}
		});
	}

	public Video(Context context) {

		layout = new FrameLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setVisibility(View.INVISIBLE);
		// While the overlay is visible it consumes every touch; a touch ends playback only when
		// canSkip is set.
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isVisible()) {
					if (canSkip) {
						hide();
						onHide();
					}
					return true;
				}
				return false;
			}
		});
		backgroundView = new View(context);
		backgroundView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// An opaque black fill covers the area the centered video leaves empty.
		backgroundView.setBackgroundColor(Color.parseColor("#ff000000"));
		layout.addView(backgroundView);

		videoSurfaceView = new VideoSurfaceView(context);
		videoSurfaceView.setVisibility(View.INVISIBLE);
		layout.addView(videoSurfaceView);
	}

	/**
	 * startMediaPlayer shows the overlay again and reattaches the display before restarting a
	 * paused player.
	 */
	public void onResume() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying() == false) {
				startMediaPlayer();
			}
		}
	}

	public void onPause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Also runs before each new show, so only one player is kept.
	 */
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean isVisible() {
		return layout.getVisibility() == View.VISIBLE;
	}

	void _showFromResRaw(long action, String resRawName, boolean canSkip) {
		// If the player cannot be created, create returns null and show then reports onHide, so
		// each onShow is matched by an onHide.
		onShow(action);
		this.canSkip = canSkip;
		onDestroy();
		mediaPlayer = MediaPlayer.create(Activity.instance
				.getApplicationContext(), Activity.instance.getResources()
				.getIdentifier(resRawName, "raw",
						Activity.instance.getPackageName()));
		show();
	}

	void _showFromFilePath(long action, String filepath, boolean canSkip) {
		onShow(action);
		this.canSkip = canSkip;
		onDestroy();
		Uri uri = Uri.fromFile(new File(filepath));
		mediaPlayer = MediaPlayer.create(Activity.instance
				.getApplicationContext(), uri);
		show();
	}

	void show() {
		if (mediaPlayer == null) {
			onHide();
			return;
		}

		// Size comes from Activity.getCorrectedVideoSize; the surface is centered in the black
		// layout.
		Point correctedSize = Activity.getCorrectedVideoSize(mediaPlayer,
				false);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				correctedSize.x, correctedSize.y);
		layoutParams.gravity = Gravity.CENTER;
		videoSurfaceView.setLayoutParams(layoutParams);
		startMediaPlayer();
	}

	void hide() {
		// Set first so a completion that arrives during teardown is ignored.
		isHiding = true;
		videoSurfaceView.setVisibility(View.GONE);
		// The completion fade's listener is dropped first, or clearing a running fade would call
		// hide and onHide once more before the caller reports onHide.
		Animation fade = layout.getAnimation();
		if (fade != null) {
			fade.setAnimationListener(null);
		}
		layout.clearAnimation();
		layout.setVisibility(View.INVISIBLE);
		// The player is released only after the views are hidden and the fade is cleared.
		onDestroy();
		if (Activity.instance.glSurfaceView != null) {
			Activity.instance.glSurfaceView.requestFocus();
		}
		// Clears the flag that startMediaPlayer set when playback began.
		Activity.instance.m_blockSplashScreen = false;
	}

	class VideoSurfaceView extends SurfaceView implements
			SurfaceHolder.Callback {

		public VideoSurfaceView(Context context) {
			super(context);
			setFocusableInTouchMode(true);
			// Puts this surface above other surface views in the window, such as the GL view.
			setZOrderMediaOverlay(true);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mediaPlayer != null) {

				try {
					// Detaches the player from the surface that is going away.
					mediaPlayer.setDisplay(null);
				} catch (IllegalStateException e) {
					// ignored: the player may already be released
				}

			}
		}
	}

	VideoSurfaceView videoSurfaceView;

	void startMediaPlayer() {
		if (mediaPlayer != null) {
			videoSurfaceView.setAlpha(1.0f);
			videoSurfaceView.setVisibility(View.VISIBLE);
			layout.setAlpha(1.0f);
			layout.setVisibility(View.VISIBLE);

			layout.requestFocus();

			isHiding = false;

			SurfaceHolder holder = videoSurfaceView.getHolder();
			if (holder != null) {
				try {
					mediaPlayer.setDisplay(holder);
					mediaPlayer.setScreenOnWhilePlaying(true);
					// Only a player that is not already playing is started and given the
					// completion listener, so a resume with a running player changes nothing.
					if (mediaPlayer.isPlaying() == false) {
						Activity.instance.m_blockSplashScreen = true;
						mediaPlayer.start();
						mediaPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										// Completion starts the fade only when no hide is in
										// progress, and sets the flag at once so a second call
										// does nothing.
										if (!isHiding) {
											isHiding = true;
											AlphaAnimation alphaAnimation = new AlphaAnimation(
													1.0f, 0.0f);
											alphaAnimation.setDuration(200);
											// The 200 ms fade stays at zero alpha until hide
											// clears the animation; the next start sets alpha back
											// to 1.
											alphaAnimation.setFillAfter(true);
											alphaAnimation
													.setAnimationListener(new Animation.AnimationListener() {
														@Override
														public void onAnimationStart(
																Animation animation) {
														}

														@Override
														public void onAnimationRepeat(
																Animation animation) {
														}

														@Override
														public void onAnimationEnd(
																Animation animation) {
															// hide first removes this listener before clearing
															// the animation, so this end runs once.
															hide();
															onHide();
														}

													});
											layout.startAnimation(alphaAnimation);
										}
									}
								});
					}
				} catch (IllegalArgumentException e) {
					// A failure in setDisplay or start closes the overlay as though playback had
					// ended.
					hide();
					onHide();
				} catch (IllegalStateException e) {
					hide();
					onHide();
				}
			}
		}

	}
}
