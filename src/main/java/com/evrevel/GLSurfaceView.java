/*
 * Connects the Android surface and activity lifecycle to a native renderer and forwards touches to
 * it. isSurfaceCreated and isSurfaceChanged track the SurfaceHolder callbacks, isEglCreated marks
 * a surface already given to native code, and isStopped and isPaused follow onStart/onStop and
 * onResume/onPause. The native app is resumed only with a native surface while started, and made
 * active only when also not paused. It is suspended before any native surface is destroyed or
 * replaced. A single static instance lets the static methods reach the view.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    static native void createSurface(Surface surface, int width, int height);
    static native void beginTouch(int touchID, float x, float y);
    static native void endTouch(int touchID, float x, float y);
    static native void moveTouches(int touchIDs[], float x[], float y[]);
    static native void cancelTouches(int touchIDs[], float x[], float y[]);
    static native void destroySurface();
    static native void start();
    static native void suspend();
    static native boolean resume();
    static native void back();
    static native void becomeActive();
    static native void resignActive();
    static native void destroy();
    static native void forceStopBackgroundTask(long task);
    static native boolean isExtracted();
    static native int currentExtractedBytes();
    static native int totalExtractedBytes();

    static final String TAG = "GLSurfaceView";
    /**
     * The constructor throws if instance is already set and onDestroy clears it; the static
     * helpers dereference it without a null check.
     */
    static GLSurfaceView instance;
    boolean isSurfaceCreated = false;
    boolean isSurfaceChanged = false;
    boolean isEglCreated = false;
    /**
     * Stopped and paused at first, so nothing resumes or becomes active before onStart and
     * onResume.
     */
    boolean isStopped = true;
    boolean isAppRunning = false;
    boolean isPaused = true;
    float contentScale = 1.0f;
    
    public GLSurfaceView(Context context)
    {
        super(context);
        if (instance != null)
        {
            throw new RuntimeException();
        }
        instance = this;
        setFocusableInTouchMode(true);
        getHolder().addCallback(this);
        start();
    }
    
    public void surfaceCreated(SurfaceHolder holder)
    {
        Helper.Log(TAG, "surfaceCreated.");
        isSurfaceCreated = true;
        // A surface is given to native code only after both created and changed have fired, since
        // the size comes from surfaceChanged; whichever arrives second does the work.
        if (isSurfaceChanged)
        {
            if( isAppRunning )
            {
                suspend();
                isAppRunning = false;
            }
            if(isEglCreated)
            {
                destroySurface();
            }
            Rect frame = holder.getSurfaceFrame();
            createSurface(holder.getSurface(), frame.width(), frame.height());
            isEglCreated = true;
            if(!isStopped && !isAppRunning)
            {
                // resume reports whether the app actually runs; false leaves isAppRunning false so
                // a later onStart or onExtracted can try again.
                isAppRunning = resume();
                if(isAppRunning && !isPaused)
                {
                    becomeActive();
                }
            }
        }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Helper.Log(TAG, "surfaceDestroyed.");
        if(isEglCreated)
        {
            if( isAppRunning )
            {
                suspend();
                isAppRunning = false;
            }
            destroySurface();
            isEglCreated = false;
        }
        isSurfaceCreated = false;
        isSurfaceChanged = false;
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Helper.Log(TAG, "surfaceChanged.");
        Activity.screenWidth = width;
        Activity.screenHeight = height;
        isSurfaceChanged = true;
        if(isSurfaceCreated)
        {
            if(isEglCreated)
            {
                if( isAppRunning )
                {
                    suspend();
                    isAppRunning = false;
                }
                destroySurface();
            }
            // Every size change rebuilds the native surface, suspending the running app first.
            createSurface(holder.getSurface(), width, height);
            isEglCreated = true;
            if(!isStopped && !isAppRunning)
            {
                isAppRunning = resume();
                if(isAppRunning && !isPaused)
                {
                    becomeActive();
                }
            }
        }
    }
    
    public void onStart()
    {
        Helper.Log(TAG, "onStart.");
        isStopped = false;
        // Resumes only; becomeActive is left to onResume.
        if(isSurfaceCreated && isEglCreated && !isAppRunning)
        {
            isAppRunning = resume();
        }
    }
    
    public void onStop()
    {
        Helper.Log(TAG, "onStop.");
        if(isSurfaceCreated && isAppRunning)
        {
            suspend();
            isAppRunning = false;
        }
        isStopped = true;
    }
    
    public void onResume()
    {
        Helper.Log(TAG, "onResume.");
        isPaused = false;
        if(isAppRunning)
        {
            becomeActive();
        }
    }
    
    public void onPause()
    {
        Helper.Log(TAG, "onPause.");
        if(isAppRunning)
        {
            resignActive();
        }
        isPaused = true;
    }
    
    public void onDestroy()
    {
        Helper.Log(TAG, "onDestroy.");
        destroy();
        instance = null;
    }
    
    public void onBack()
    {
        if(isAppRunning)
        {
            back();
        }
    }
    
    /**
     * Coordinates are scaled by contentScale, so scale 2 turns a touch at (100, 50) into (200,
     * 100). All pointers are copied; DOWN and UP send pointer index 0, MOVE and CANCEL send every
     * pointer.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        int length = event.getPointerCount();
        int ids[] = new int[length];
        float x[] = new float[length];
        float y[] = new float[length];

        for (int i = 0; i < length; i++)
        {
            ids[i] = event.getPointerId(i);
            x[i] = contentScale * event.getX(i);
            y[i] = contentScale * event.getY(i);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                beginTouch(ids[0], x[0], y[0]);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Index of the pointer that went down
                // Action 0x0105 means POINTER_DOWN, and (0x0105 & 0xff00) >> 8 gives pointer index
                // 1.
                final int pindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                
                beginTouch(ids[pindex], x[pindex], y[pindex]);
                break;
            case MotionEvent.ACTION_UP:
                endTouch(ids[0], x[0], y[0]);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                endTouch(ids[index], x[index], y[index]);
                break;
            case MotionEvent.ACTION_MOVE:
                moveTouches(ids, x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTouches(ids, x, y);
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture's events.
        return true;
    }
    
    public static float getContentScale()
    {
        return instance.contentScale;
    }
    
    static public native boolean isPortrait();
    
    /**
     * Repeats the resume step of the surface callbacks, with the same conditions, for when the app
     * was not left running after them.
     */
    static void onExtracted()
    {
        if (instance.isEglCreated && !instance.isStopped && !instance.isAppRunning )
        {
            instance.isAppRunning = resume();
            if (instance.isAppRunning && !instance.isPaused)
            {
                becomeActive();
            }
        }
    }
    
    static void ready()
    {
        Activity.instance.splashView.ready();
    }
    
    static void stopBackgroundTask(final long taskId)
    {
        // Posts to the UI thread, so callers on any thread run forceStopBackgroundTask there.
        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                forceStopBackgroundTask(taskId);
            }
        });
    }
    
    static void setContentScale(float scale)
    {
        instance.contentScale = scale;
    }
}
