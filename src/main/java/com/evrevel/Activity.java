/*
 * Hosts a native client as the main Android activity. It loads the native libraries, records the
 * screen size and orientation, and stacks the keyboard layout, GL surface, splash, video and
 * inflated loading/extracting views into one FrameLayout. Lifecycle, focus, back, memory, intent
 * and inset events are forwarded to native methods and helper classes. View creation waits until a
 * list of required runtime permissions is granted; until then mainLayout stays null, and several
 * handlers check it before touching views. Once started, this object is posted to mainLayout as a
 * loop that refreshes loading and extraction progress every 50 ms, while static members expose the
 * latest instance and the screen metrics for UI work, vibration, keep-screen-on and modal dialogs.
 */
package com.evrevel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evrevel.client.R;

/**
 * Implements Runnable so the same object can be posted to mainLayout as the progress refresh loop,
 * and receives permission results through the compat callback.
 */
public class Activity extends com.evrevel.client.Activity implements Runnable, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Set at the start of onCreate; the static helpers below that use it require onCreate to have
	 * run.
	 */
	public static Activity instance;
	public static final String TAG = Activity.class.getSimpleName();
	/**
	 * Full display size in pixels from getRealMetrics at onCreate, including areas under the
	 * system bars; onConfigurationChanged does not update these.
	 */
	public static int screenWidth,screenHeight;
	/**
	 * Horizontal dots per inch (xdpi) of the display.
	 */
	static public float screenPpi;
	/**
	 * True for any orientation other than landscape, including undefined; kept current by
	 * onConfigurationChanged.
	 */
	static public boolean isPortrait;

	private AudioHelper         m_AudioHelper;

	public GLSurfaceView        glSurfaceView;
	public Extracting           extractingView;
	public FrameLayout          mainLayout;
	public View	             mainView;
	public SplashView 		splashView;
	public Video                videoView;
	public Loading              loadingView;

	private TextView m_textView;

	private View m_EmptyView;
	/**
	 * When true, the next view resume in onAppReactivation skips resuming the splash view once and
	 * then clears the flag.
	 */
	public boolean                m_blockSplashScreen;

	/**
	 * isStarted follows onStart/onStop, isActive follows onResume/onPause but is only set once
	 * permissions are granted, isPaused marks views as needing a resume, and hasFocus mirrors
	 * window focus; onAppReactivation combines them.
	 */
	boolean isStarted;
	boolean isActive;
	boolean isPaused;
	boolean hasFocus;

	/**
	 * The dialog currently shown by showDialog; button handlers clear it so onPause only reports a
	 * dismissal for a dialog that is still open.
	 */
	private AlertDialog m_AlertDialog;

	/**
	 * Parallel to sRequiredPermissions by index: the last checkSelfPermission result and whether
	 * each permission has already been asked for.
	 */
	private int[] mRequiredPermissionStates;
	private boolean[] mRequiredPermissionRequested;
	private static final String[] sRequiredPermissions = new String[0];
	/**
	 * Index whose first request is preceded by an explanation dialog in
	 * requestRequiredPermissions.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_INDEX = 0;
	private static final String[] sRequiredPermissionDefaultNames = {
			"Storage"
	};
	/**
	 * Name of the private SharedPreferences file that stores, per permission name, whether it was
	 * permanently denied.
	 */
	private static final String DENIED_PERMISSIONS_FILE_KEY = "DENIED_PERMISSIONS_FILE";
	/**
	 * Or-ed into permission request codes so onRequestPermissionsResult can tell
	 * required-permission requests apart and recover the index, e.g. index 2 gives 0x8002.
	 */
	private static final int REQUIRED_PERMISSION_FLAG = 0x8000;

	public Activity()
	{
		// Both arrays are sized from the static list so every index of sRequiredPermissions has a
		// slot.
		mRequiredPermissionStates = new int[sRequiredPermissions.length];
		mRequiredPermissionRequested = new boolean[sRequiredPermissions.length];
	}

	/**
	 * Runs when the already running activity receives a new intent, such as from a link or a
	 * notification.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (intent == null)
			return;

		final Uri intentData  = intent.getData();
		final Bundle extra    = intent.getExtras();
		// Extras may be null, and a missing notify_id reads as 0.
		final int notify_id   = extra == null ? 0 : extra.getInt("notify_id");
		// Forwards only when there is a URI or a notification id; for example, an intent with no
		// data and notify_id 7 calls openURL(null, 7).
		if (intentData != null || notify_id != 0)
			openURL(intentData != null ? intentData.toString() : null, notify_id);
	}

    public void openSettings()
    {
        // Opens the system details page for this package, where the user can change permissions
        // after choosing not to be asked again.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

	// ##########################################################################

	static public int getScreenWidth()
	{
		return screenWidth;
	}

	static public int getScreenHeight()
	{
		return screenHeight;
	}

	static public float getScreenPpi()
	{
		return screenPpi;
	}

    /**
     * Ignores both arguments and returns the screen size recorded in onCreate.
     */
    static public Point getCorrectedVideoSize(MediaPlayer mp,boolean isSplash)
    {
        return new Point(Activity.screenWidth, Activity.screenHeight);
    }

    static public void disableDeviceSleep(final boolean disable)
    {
        // Posts to the UI thread because view flags are changed there; nothing happens if the GL
        // view has not been created or was cleared in onDestroy.
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance.glSurfaceView != null)
                    instance.glSurfaceView.setKeepScreenOn(disable);
            }
        });
    }

    /**
     * Uses VibrationEffect on API 26 and later and the millisecond overload before that; needs an
     * existing instance to get the system service.
     */
    static public void vibrateDevice(int ms)
    {
        Vibrator vibrator = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(ms);
    }

	// ##########################################################################

	static native void setRelativeMargin(int hor1, int ver1, int hor2, int ver2);
	static native void pruneMemory(boolean isUIThread);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// instance is assigned before super.onCreate so static helpers can reach this activity
		// during the rest of setup.
		instance = this;
		super.onCreate(savedInstanceState);
		// Applies the immersive flags before any content is set.
		hideToolbarOnCreate();

        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Real metrics give the full display size including the status and navigation bar areas,
        // unlike getSize in getAppUsableScreenSize.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealMetrics(dm);
        screenWidth     = dm.widthPixels;
        screenHeight    = dm.heightPixels;
        screenPpi       = dm.xdpi;

		m_blockSplashScreen = false;
		// Starts paused so the first onAppReactivation with both activity and focus resumes the
		// views.
		isPaused		= true;
		m_AlertDialog	= null;
		m_AudioHelper	= new AudioHelper(this);
		Helper.init();

		// openal is loaded before client, so it is already in the process when client loads.
		System.loadLibrary("openal");
		System.loadLibrary("client");

		Application.init();

		Helper.Log(TAG, "onCreate");
		Helper.updateIds();

		// Reads both the current grant states and the cached requested flags; onStart later
		// refreshes only the grant states.
		populateRequiredPermissionStates(true);

		// If required permissions are already present, continue with onCreateView()
		if (requiredPermissionsGranted())
		{
			onCreateView();
		}

		// Store is set up whether or not the views were created.
		Store.onCreate();
	}

	@Override
	protected void onDestroy()
	{
		Helper.Log(TAG, "onDestroy");

		// A non-null mainLayout marks that onCreateView ran, so the video and GL views exist.
		if (mainLayout!=null)
		{
			videoView.onDestroy();
			glSurfaceView.onDestroy();

			// With glSurfaceView cleared, disableDeviceSleep does nothing after this point.
			glSurfaceView = null;
		}
		Store.onDestroy();

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		Helper.Log(TAG, "onStart");

		super.onStart();
		// Set before the permission check so a later onCreateView knows to start the GL view and
		// the refresh loop itself.
		isStarted = true;
		if (mainLayout!=null)
		{
			glSurfaceView.onStart();
			// Removing before posting keeps a single refresh loop, since run reposts itself.
			mainLayout.removeCallbacks(this);
			mainLayout.post(this);
		}

		// Grants may have changed while stopped, e.g. in system settings, so the states are
		// re-read before asking again.
		if (!requiredPermissionsGranted())
		{
			populateRequiredPermissionStates(false);
			if (!requiredPermissionsGranted())
			{
				requestRequiredPermissions();
			}
			else
			{
				onCreateView();
			}
		}
	}

	@Override
    protected void onStop()
	{
		Helper.Log(TAG, "onStop");
		if (mainLayout!=null)
		{
			// Stops the 50 ms refresh loop while the activity is not visible.
			mainLayout.removeCallbacks(this);
			glSurfaceView.onStop();
		}

		super.onStop();
		isStarted = false;
	}

	@Override
	protected void onResume()
	{
		Helper.Log(TAG, "onResume");
		super.onResume();

		Helper.networkOnResume();
		Store.onResume();

		// Without the permissions isActive stays false, so onAppReactivation neither resumes views
		// nor reports focus.
		if (!requiredPermissionsGranted()) {
			return;
		}

		isActive = true;
		m_AudioHelper.onResume();

		// Views resume only once both onResume and window focus have arrived; whichever comes last
		// triggers the resume.
		onAppReactivation();
	}

	@Override
	protected void onPause()
	{
		Helper.Log(TAG, "onPause");
		if (mainLayout!=null)
		{
			if (splashView!=null)
				splashView.onPause();

			videoView.onPause();
			glSurfaceView.onPause();
		}
		Store.onPause();

		Helper.networkOnPause();

		super.onPause();
		isActive = false;

		// An open dialog is dismissed on pause and reported as DIALOG_BUTTON_NONE so the side
		// waiting for a result still gets one.
		if (m_AlertDialog != null && m_AlertDialog.isShowing())
		{
			m_AlertDialog.dismiss();
			m_AlertDialog = null;
			Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
		}

		m_AudioHelper.onPause();
		// Marks views as paused so the next reactivation resumes them again.
		isPaused = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Helper.Log(TAG, "onWindowFocusChanged:hasFocus:"+(hasFocus ? "true" : "false") );

        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        if (hasFocus)
        {
            // Focus can return with the system bars showing, so the immersive flags are applied
            // again.
            hideToolbarOnWindowFocus();
        }
        onAppReactivation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Helper.Log(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
		// Only orientation is tracked here; screenWidth and screenHeight keep their onCreate
		// values.
		boolean newIsPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (isPortrait != newIsPortrait)
        {
            isPortrait = newIsPortrait;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Store and then Share each see the result first; the first to return true consumes it and
        // the base class never gets it.
        if(Store.onActivityResult(requestCode,resultCode,data))
        {
            return;
        }
        if(Share.onActivityResult(requestCode,resultCode,data))
        {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        Helper.Log(TAG, "onBackPressed");

        // Back is ignored before views exist, while the splash view is present or while video is
        // visible; otherwise Browser gets the first chance and the GL view gets the rest.
        if (mainLayout==null)
            return;

        if (splashView!=null)
            return;
        if (videoView.isVisible())
            return;

        if (Browser.onBackButton())
            return;

        glSurfaceView.onBack();
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Only the three running-state memory levels prune native memory; other levels, such as UI
        // hidden or background levels, are ignored.
        if      (level == TRIM_MEMORY_RUNNING_LOW)
            pruneMemory(Helper.isUiThread());
        else if (level == TRIM_MEMORY_RUNNING_MODERATE)
            pruneMemory(Helper.isUiThread());
        else if (level == TRIM_MEMORY_RUNNING_CRITICAL)
            pruneMemory(Helper.isUiThread());
    }

	void hideToolbarOnCreate()
	{
		if (!Application.isFeatureEnabled(Application.Feature.Immersive))
			return;

		View decorView = getWindow().getDecorView();

		setImmersiveSticky(decorView);
		// Whenever the system changes UI visibility, for example after a swipe reveals the bars,
		// the immersive flags are applied again.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
                setImmersiveSticky();
			}
		});
	}

	void hideToolbarOnWindowFocus()
	{
		if (!Application.isFeatureEnabled(Application.Feature.Immersive))
			return;

		setImmersiveSticky();
	}

	void setImmersiveSticky(View view)
	{
		// Lays content out as if the bars were hidden, hides the status and navigation bars, and
		// uses sticky mode so a swipe shows them only briefly.
		view.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	void setImmersiveSticky()
	{
		setImmersiveSticky(getWindow().getDecorView());
	}

	protected void onAppReactivation()
	{
		// Native code hears focus true whenever the app is both active and focused, even if views
		// were already resumed; losing focus reports false, while focused but inactive reports
		// nothing.
		if (isActive && hasFocus)
            onFocusChanged(true);

		// Views resume once per pause: isPaused gates the block and is cleared at its end, and
		// mainLayout must exist.
		if (isPaused && isActive && hasFocus && mainLayout!=null)
		{
			videoView.onResume();

			// A pending m_blockSplashScreen skips the splash resume this once; the flag is also
			// cleared when there is no splash view.
			if (splashView!=null && !m_blockSplashScreen)
				splashView.onResume();
			else	m_blockSplashScreen=false;

			glSurfaceView.onResume();

			isPaused=false;
		}
		else if (!hasFocus)
            onFocusChanged(false);
	}

	static public native void openURL(String address,int id);
	static native void onFocusChanged(boolean yes);
	
	public void editTextOnBackKey()
	{
		if (mainLayout != null)
		{
			// Hands focus back to the GL surface, taking it away from the text input.
			glSurfaceView.requestFocus();
		}
	}

	/**
	 * Recursively scales a view tree by one factor: fixed layout sizes, margins, padding and, for
	 * text views, text size; MATCH_PARENT and WRAP_CONTENT stay as they are.
	 */
	static void scaleView(View view, float scale)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Casting truncates, e.g. a 33 px width at scale 1.5 becomes 49, not 50.
		if (params.width  != ViewGroup.LayoutParams.MATCH_PARENT && params.width  != ViewGroup.LayoutParams.WRAP_CONTENT)
			params.width = (int)(params.width * scale);
		if (params.height != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
			params.height = (int)(params.height * scale);
		if (params instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
			marginParams.leftMargin   = (int)(marginParams.leftMargin   * scale);
			marginParams.topMargin    = (int)(marginParams.topMargin    * scale);
			marginParams.rightMargin  = (int)(marginParams.rightMargin  * scale);
			marginParams.bottomMargin = (int)(marginParams.bottomMargin * scale);
		}
		// The params are set back on the view so the changed values take effect.
		view.setLayoutParams(params);
		view.setPadding(
		  (int)(view.getPaddingLeft  () * scale),
		  (int)(view.getPaddingTop   () * scale),
		  (int)(view.getPaddingRight () * scale),
		  (int)(view.getPaddingBottom() * scale));
		if (view instanceof android.widget.TextView)
		{
			android.widget.TextView textView = (android.widget.TextView)view;
			// getTextSize is in pixels, so the new size is set with COMPLEX_UNIT_PX to avoid a
			// second density conversion.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
		}
		// Each child gets the same factor rather than a compounded one, because each call
		// multiplies only its own values.
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i=0; i<group.getChildCount(); i++)
			{
				View child = group.getChildAt(i);
				scaleView(child, scale);
			}
		}
	}

	/**
	 * Returns the display size from getSize, which can leave out system decoration areas, unlike
	 * the real metrics taken in onCreate.
	 */
	private Point getAppUsableScreenSize()
	{
		Display disp   = getWindowManager().getDefaultDisplay();
		Point   screen = new Point();

		disp.getSize(screen);

		return screen;
	}

	/**
	 * Builds the view stack; later addView calls draw on top, so the order from bottom to top is
	 * keyboard layout, GL surface, splash, video, then the inflated main view.
	 */
	public void onCreateView()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(this);

		mainLayout=new FrameLayout(this);

		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // On API 28 and later, the display cutout's safe insets in pixels go to native code each
        // time insets are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            mainLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    DisplayCutout cutOut = insets.getDisplayCutout();

                    if (cutOut != null)
                        setRelativeMargin(cutOut.getSafeInsetLeft(), cutOut.getSafeInsetTop(), cutOut.getSafeInsetRight(), cutOut.getSafeInsetBottom());

                    // The insets still get default handling after the cutout is read.
                    return v.onApplyWindowInsets(insets);
                }
            });
            // Asks for an inset pass so the listener runs for the first layout.
            mainLayout.requestApplyInsets();
        }

        m_textView = new TextView(this);
        mainLayout.addView(m_textView.m_keyboardLayout);

        glSurfaceView=new GLSurfaceView(this);
		mainLayout.addView(glSurfaceView);
        // Turns off the focus highlight drawn by default on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            glSurfaceView.setDefaultFocusHighlightEnabled(false);

        splashView = new SplashView(this);
        mainLayout.addView(splashView);

		videoView=new Video(this);
		mainLayout.addView(videoView.layout);

		mainView=layoutInflater.inflate(R.layout.main, null);
		mainLayout.addView(mainView);

		// These views come from R.layout.main and are refreshed by run.
		extractingView	= mainView.findViewById(R.id.extractingView);
		loadingView	    = mainView.findViewById(R.id.loadingView);

        // The XOR picks a side: with the GL view portrait and the activity portrait at 1080x2400
        // it uses screenHeight, 2400 / 320 = 7.5; with both landscape at 2400x1080 it uses 1080 /
        // 320 = 3.375.
        float scale = (GLSurfaceView.isPortrait() ^ isPortrait ? screenWidth : screenHeight) / 320.0f; // 320 is width of base resolution.
		scaleView(mainView, scale);

		setContentView(mainLayout);

		m_EmptyView = new View(this);

		// If onStart already ran before the permissions allowed view creation, the GL start and
		// refresh loop it skipped are done here.
		if (isStarted)
		{
			glSurfaceView.onStart();
			mainLayout.post(this);
		}
	}

	/**
	 * Lets other threads show a dialog; showDialog builds views, so it runs on the UI thread.
	 */
	public void showDialogOnUiThread(final String pTitle, final String pMessage, final int DialogButtons)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog(pTitle, pMessage, DialogButtons);
			}
		});
	}

	/**
	 * Builds a non-cancelable dialog from a button bitmask, so the user has to press a button, and
	 * each choice is reported through Helper.sendDialogResults.
	 */
	public void showDialog(String title, String message, int DialogButtons)
	{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.material_dialog);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
	
		// DIALOG_BUTTON_NONE is compared by equality and yields a single Ignore button that
		// reports NONE.
		if(DialogButtons == Helper.DIALOG_BUTTON_NONE)
		{
			alert.setNeutralButton("Ignore", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
					m_AlertDialog = null;
				}
				});
		}
		else
		{
		    // Ok, Yes, Retry, Quit
            if ((DialogButtons & Helper.DIALOG_BUTTON_OK) != 0)
                alert.setPositiveButton("Ok",  new DialogInterface.OnClickListener()
                {
				    public void onClick(DialogInterface dialog, int which)
				    {
					    Helper.sendDialogResults(Helper.DIALOG_BUTTON_OK);
					    // Clearing m_AlertDialog after the click keeps onPause from reporting this
					    // dialog again.
					    m_AlertDialog = null;
				    }
			    });
            else
                if ((DialogButtons & Helper.DIALOG_BUTTON_YES) != 0)
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Helper.sendDialogResults(Helper.DIALOG_BUTTON_YES);
                            m_AlertDialog = null;
                        }
                    });
                else
                    if ((DialogButtons & Helper.DIALOG_BUTTON_RETRY) != 0)
                        alert.setPositiveButton("Retry",  new DialogInterface.OnClickListener()
                        {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Helper.sendDialogResults(Helper.DIALOG_BUTTON_RETRY);
                            m_AlertDialog = null;
                        }
                    });
                    else
                        if ((DialogButtons & Helper.DIALOG_BUTTON_QUIT) != 0)
                            alert.setPositiveButton("Quit",  new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Quit ends the process without sending a result.
                                    Helper.terminateProcess();
                                }
                            });



            // No, Abort, Support
            // Only one of these is used.
            if ((DialogButtons & Helper.DIALOG_BUTTON_NO) != 0)
                alert.setNegativeButton("No",  new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Helper.sendDialogResults(Helper.DIALOG_BUTTON_NO);
                        m_AlertDialog = null;
                    }
                });
            else
                if ((DialogButtons & Helper.DIALOG_BUTTON_ABORT) != 0)
                    alert.setNegativeButton("Abort",  new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Helper.sendDialogResults(Helper.DIALOG_BUTTON_ABORT);
                            m_AlertDialog = null;
                        }
                    });
                else
                    if ((DialogButtons & Helper.DIALOG_BUTTON_SUPPORT) != 0)
                        alert.setNegativeButton("Support",  new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Support reports its result before ending the process.
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_SUPPORT);
                                Helper.terminateProcess();
                            }
                        });

            // Cancel or Ignore, which can be used with any of the other dialog buttons
            if ((DialogButtons & Helper.DIALOG_BUTTON_CANCEL) != 0)
                alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Helper.sendDialogResults(Helper.DIALOG_BUTTON_CANCEL);
                        m_AlertDialog = null;
                    }
                });
            else  if ((DialogButtons & Helper.DIALOG_BUTTON_IGNORE) != 0)
                    alert.setNeutralButton("Ignore", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Helper.sendDialogResults(Helper.DIALOG_BUTTON_IGNORE);
                            m_AlertDialog = null;
                        }
                    });
        }
		// Each slot holds one button: positive takes the first set bit of OK, YES, RETRY, QUIT;
		// negative the first of NO, ABORT, SUPPORT; neutral CANCEL before IGNORE. E.g.
		// YES|NO|CANCEL gives Yes, No and Cancel; the dialog is kept so onPause can dismiss it.
		m_AlertDialog = alert.create();
		m_AlertDialog.show();
	}

	/**
	 * Re-reads each permission's grant state; with fromLocalCache it also loads the requested
	 * flags from the preferences file, with false as the default.
	 */
	public void populateRequiredPermissionStates(boolean fromLocalCache)
	{
		for (int i = 0; i < mRequiredPermissionStates.length; i++)
		{
			String permission = sRequiredPermissions[i];
			mRequiredPermissionStates[i] = ContextCompat.checkSelfPermission(this, permission);

			if (fromLocalCache)
			{
				boolean hasBeenRequested =
						getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE)
								.getBoolean(permission, false);
				mRequiredPermissionRequested[i] = hasBeenRequested;
			}
		}
	}

	/**
	 * An empty list counts as granted; only PERMISSION_DENIED fails the check.
	 */
	public boolean requiredPermissionsGranted()
	{
		//@formatter:off
		for (int i = 0; i < mRequiredPermissionStates.length; i++)
			if (mRequiredPermissionStates[i] == PackageManager.PERMISSION_DENIED)
				return false;
		return true;
		//@formatter:on
	}

	/**
	 * Finds the first denied permission and requests it with the code index |
	 * REQUIRED_PERMISSION_FLAG, e.g. index 0 gives 0x8000.
	 */
	public void requestRequiredPermissions()
	{
		int permissionIndex = 0;

		// Find the first required permission yet to be granted
		for (; permissionIndex < mRequiredPermissionStates.length; permissionIndex++)
		{
			if (mRequiredPermissionStates[permissionIndex] == PackageManager.PERMISSION_DENIED)
				break;
		}

		String permissionToRequest =
			permissionIndex < mRequiredPermissionStates.length ? sRequiredPermissions[permissionIndex] : null;
		final int permissionCode = permissionIndex | REQUIRED_PERMISSION_FLAG;

		if (permissionIndex == WRITE_EXTERNAL_STORAGE_INDEX &&
		   !mRequiredPermissionRequested[permissionIndex])
		{
			Resources resources = getResources();

			// If we haven't yet asked for this storage permission take a moment to explain
			// why we need it before asking for it
			Spanned message = Helper.fromHtml
			(
				resources.getString
				(
					R.string.permissions_required_message_storage,
					resources.getString(R.string.app_display_name)
				)
			);
			new AlertDialog.Builder(this, R.style.material_dialog)
			   .setCancelable(false)
			   .setTitle(R.string.permissions_required_title)
			   .setMessage(message)
			   .setPositiveButton
			    (
				    android.R.string.ok,
				    new DialogInterface.OnClickListener()
				    {
					    @Override
					    public void onClick(DialogInterface dialog, int which)
					    {
						    // The request is made only after the user taps OK, and the requested
						    // flag is set at that point.
						    ActivityCompat.requestPermissions
						    (
								Activity.this,
								new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
								},
								permissionCode
						    );

						    // Remember that we requested this permission for future launches
						    Activity.this.mRequiredPermissionRequested
							    [WRITE_EXTERNAL_STORAGE_INDEX] = true;
					    }
				}
			).show();
		}
		else
		{
			// We've requested before, so ask directly
			mRequiredPermissionRequested[permissionIndex] = true;
			ActivityCompat.requestPermissions(this, new String[]{permissionToRequest}, permissionCode);
		}
	}

	/**
	 * Handles one required-permission result: a grant moves on to the next missing permission or
	 * creates the views; a denial shows a non-cancelable dialog chosen by whether the system will
	 * still show a rationale.
	 */
	private void onRequestRequiredPermissionResult(int whichPermission, String[] permissions, int[] grantResults)
	{
		Log.i(TAG, "onRequestPermissionResult handling permission " + sRequiredPermissions[whichPermission]);

		// An empty grantResults array, as when the request is interrupted, counts as a denial.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (granted)
		{
			// Clears any cached permanent-denial flag for this permission.
			getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(sRequiredPermissions[whichPermission], false)
				.apply();

			mRequiredPermissionStates[whichPermission] = PackageManager.PERMISSION_GRANTED;

			if (!requiredPermissionsGranted())
			{
				// Request the next permission that is still missing
				requestRequiredPermissions();
			}
			else
			{
				// All of the required permissions have been granted,
				// so the views can be created now
				onCreateView();
			}
		}
		else
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.material_dialog);
			dialogBuilder.setCancelable(false);

			Resources resources = getResources();

			String appName = resources.getString(R.string.app_display_name);
			Spanned permissionDeniedMessage;

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, sRequiredPermissions[whichPermission]))
			{
				// User has checked "Don't ask again", so point them to the app settings.

				// Remember the denial for the next launch
				getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, Context.MODE_PRIVATE)
					.edit()
					.putBoolean(sRequiredPermissions[whichPermission], true)
					.apply();

				// OK opens the app settings page, the only way forward this dialog offers.
				DialogInterface.OnClickListener okListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							openSettings();
						}
					};

				PackageManager packageManager = Activity.this.getPackageManager();

				// Defaults if we can't load the name from the package manager for whatever reason
				CharSequence permissionGroupName =
					Activity.sRequiredPermissionDefaultNames[whichPermission];
				PermissionInfo permissionInfo;
				// The group label comes from the package manager; on NameNotFoundException the
				// default name stays and a warning is logged.
				try
				{
					permissionInfo =
						packageManager.getPermissionInfo(Activity.sRequiredPermissions[whichPermission],
							0);

					PermissionGroupInfo groupInfo =
						packageManager.getPermissionGroupInfo(permissionInfo.group, 0);

					permissionGroupName = groupInfo.loadLabel(packageManager);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.w(TAG, "Permission name not found for " + Activity.sRequiredPermissions[whichPermission] + ", using \"" + permissionGroupName + "\" instead");
				}

				permissionDeniedMessage = Helper.fromHtml(resources.getString(R.string.permissions_denied_final, appName, permissionGroupName));

				dialogBuilder
					.setTitle(R.string.permissions_denied_title)
					.setMessage(permissionDeniedMessage)
					.setPositiveButton(android.R.string.ok, okListener)
					.create()
					.show();
			}
			else
			{
				// User clicked no, but we may still ask again
				DialogInterface.OnClickListener retryListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Ask for the permission again
							ActivityCompat.requestPermissions(Activity.this,
									new String[]{sRequiredPermissions[whichPermission]},
									whichPermission | REQUIRED_PERMISSION_FLAG);
						}
					};

				// The dialog's retry button asks again with the same request code, so its result
				// comes back to this method.
				permissionDeniedMessage = Helper.fromHtml
				(
					resources.getString
					(
						R.string.permissions_rationale_message_storage,
						appName
					)
				);

				dialogBuilder
					.setTitle(R.string.permissions_rationale_title)
					.setMessage(permissionDeniedMessage)
					.setPositiveButton(R.string.permissions_denied_retry, retryListener)
					.create()
					.show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results without the flag bit are ignored; for flagged ones, masking off the bit gives
		// the index, e.g. 0x8000 gives 0.
		boolean isRequiredPermission = (requestCode & REQUIRED_PERMISSION_FLAG) == REQUIRED_PERMISSION_FLAG;

		// Required permissions require a little more handling than other permissions
		if (isRequiredPermission)
		{
			onRequestRequiredPermissionResult(requestCode & ~REQUIRED_PERMISSION_FLAG, permissions, grantResults);
		}
	}
	
	/**
	 * Runs on the UI thread from mainLayout posts every 50 ms while started; onStop removes it.
	 */
	public void run()
	{
		// The loading view is refreshed on each tick; the extracting view is dropped once its
		// refresh returns false, so later ticks skip it.
		loadingView.refresh();
		
		// If extracting in progress, keep refreshing it
		if (extractingView!=null)
			if (!extractingView.refresh())
				extractingView=null;

		mainLayout.postDelayed(this, 50);
	}

	/**
	 * Runs the task at once when already on the UI thread, otherwise queues it through the
	 * activity, which needs instance to be set.
	 */
	public static void executeOnUiThread(final Runnable task)
	{
		if (Helper.isUiThread())
		{
			task.run();
		}
		else
		{
			instance.runOnUiThread(task);
		}
	}
}
