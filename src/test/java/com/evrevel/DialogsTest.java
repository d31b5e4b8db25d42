/*
 * Robolectric tests for the app's alert dialogs. They cover the buttons of Activity's dialogs and
 * of MessageView, the answer given when the activity pauses, and Helper's private showModal, which
 * blocks its calling thread until a button is pressed. Dialogs appear through the main looper, so
 * shown and press idle it around each step.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(Host.class)
public class DialogsTest {
    @Rule
    public final Host.App app = new Host.App();

    /**
     * Idles first so that a dialog posted to the main looper is showing before the latest one is
     * taken.
     */
    static AlertDialog shown() {
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the button's callback to the engine run before the test checks
     * it.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.idle();
    }

    @Test
    public void dialogButtonsReportTheirValueAndPauseReportsZero() {
        app.controller.get().showDialogOnUiThread("Title", "Message", Helper.DIALOG_BUTTON_YES_NO);
        AlertDialog dialog = shown();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Helper.DIALOG_BUTTON_NO, Host.lastArg("Application.onDialogCallback"));

        app.controller.get().showDialog("Title", "Message", Helper.DIALOG_BUTTON_OK_CANCEL);
        assertTrue(shown().isShowing());
        // Pausing dismisses the open dialog and reports 0 rather than any button.
        app.controller.pause();
        assertFalse(shown().isShowing());
        assertEquals(0, Host.lastArg("Application.onDialogCallback"));
        app.controller.resume();
    }

    @Test
    public void messageViewReportsItsActionAndErrorsEndTheProcess() {
        // The id 42 passed to show comes back as the argument of MessageView.onClose.
        MessageView.show(42L, "Title", "Message", "Close");
        AlertDialog dialog = shown();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(42L, Host.lastArg("MessageView.onClose"));

        MessageView.showOutOfSpace();
        dialog = shown();
        assertEquals(app.controller.get().getString(com.evrevel.client.R.string.out_of_space_message), shadowOf(dialog).getMessage().toString());
        // The process is still alive until the out-of-space dialog's button is pressed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void showModalBlocksTheEngineUntilAButtonIsPressed() throws Exception {
        // Both overloads are private, so they are reached by reflection.
        Method modal = Helper.class.getDeclaredMethod("showModal", String.class, String[].class, String.class, String.class);
        Method assertion = Helper.class.getDeclaredMethod("showModal", boolean.class, String.class, String.class);
        modal.setAccessible(true);
        assertion.setAccessible(true);
        // Starts at -2 so that waiting for 1 passes only once the engine thread stores its result;
        // AtomicInteger carries the value across threads.
        AtomicInteger result = new AtomicInteger(-2);
        Thread engine = new Thread(() -> {
            try {
                result.set((int) modal.invoke(null, "Title", new String[] { "A", "B", "C" }, "Sub", "Text"));
                assertion.invoke(null, true, "Sub", "Text");
            } catch (ReflectiveOperationException e) {
                // A reflection failure ends the engine thread without a result, and the await
                // below then times out.
                throw new RuntimeException(e);
            }
        });
        engine.start();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The thread is still alive after 100 ms while the dialog is up, which shows that
        // showModal is blocking.
        engine.join(100);
        assertTrue(engine.isAlive());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        Host.await(() -> result.get() == 1);

        // The second call, passing true, shows a dialog titled ASSERT once the first call has
        // returned; its negative button lets the thread end.
        Host.await(() -> "ASSERT".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        engine.join(5000);
        assertFalse(engine.isAlive());
        // On the UI thread it returns at once, showing nothing.
        assertEquals(0, modal.invoke(null, "Title", new String[] { "A" }, "Sub", "Text"));
    }
}
