package com.evrevel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * The focus flag is static so canWePlayMusic needs no instance. Each constructor resets it to
 * false.
 */
public class AudioHelper extends Service implements AudioManager.OnAudioFocusChangeListener
{
    // Pause all sound calls
    static native void suspendMusicPlayback();

    // Resume all sound calls
    static native void resumeMusicPlayback();

    // Whether the app can play music or not
    static boolean s_AppHasAudioFocus = false;
    private AudioManager m_AudioManager;

    public static boolean canWePlayMusic()
    {
        return s_AppHasAudioFocus;
    }

    public AudioHelper(Context context)
    {
        //initialize member variables
        s_AppHasAudioFocus = false;

        //obtain a reference to the system's audio manager
        m_AudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Handle audio focus loss and regain
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                s_AppHasAudioFocus = true;
                resumeMusicPlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Ducking is treated as a full loss: music is suspended, not lowered.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                s_AppHasAudioFocus = false;
                suspendMusicPlayback();
                break;
        }
    }

    public void onResume()
    {
        // Focus is only requested when no other app is playing music. Otherwise the flag keeps its
        // last value, false after construction or onPause, so in-app music stays off.
        if (!m_AudioManager.isMusicActive())
        {
            // Request audio focus for playback
            int result = m_AudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // if focus was denied we dont play music inside the app
            s_AppHasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    public void onPause()
    {
        // Abandon audio focus, also after a transient loss has cleared the flag, so that a later
        // gain does not resume music in the background.
        m_AudioManager.abandonAudioFocus(this);
        if (s_AppHasAudioFocus)
        {
            // Clearing the flag makes the next onResume request focus again.
            s_AppHasAudioFocus = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
