/*
 * Shows blocking alert dialogs on the UI thread on behalf of native code. `show` takes ready text,
 * and its single button reports back through the native `onClose` with the caller's action value.
 * `showError` takes string resource ids, and its button ends the process through Helper. Neither
 * dialog can be cancelled, so pressing the button is the only way to dismiss it.
 */
package com.evrevel;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrevel.client.R;

public class MessageView {
	/**
	 * Implemented natively; it receives the same opaque action value that was passed to show, so
	 * the native side can tell which dialog closed.
	 */
	static native void onClose(long action);
	
	public static void show(final long action, final String title, final String message, final String button) {
		// Dialogs must be built and shown on the UI thread, so the work is posted; show returns
		// before the dialog appears.
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Activity.instance != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
                	builder.setTitle(title);
                	builder.setMessage(message);
                	builder.setCancelable(false);
                	builder.setNegativeButton(button, new DialogInterface.OnClickListener() {
	                	@Override
			        public void onClick(DialogInterface dialog, int which) {
        	                	onClose(action);
                		}
                	});
                	builder.show();
		}
		}
		});
	}
	
	public static void showError(final int title, final int message, final int button) {
		Activity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(Activity.instance != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity.instance, R.style.material_dialog);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setNegativeButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Quitting is the only outcome of an error dialog, since it is
						// non-cancelable and has just this one button.
						Helper.terminateProcess();
					}
				});
				builder.show();
        }
			}
		});
	}
	
	public static void showOutOfSpace() {
		showError(R.string.error_title, R.string.out_of_space_message, R.string.quit_button);
	}
	
	public static void showGpuUnsupported() {
		showError(R.string.error_title, R.string.gpu_unsupported_message, R.string.quit_button);
	}
}
