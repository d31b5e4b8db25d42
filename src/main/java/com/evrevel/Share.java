package com.evrevel;

import android.content.Intent;

public class Share {
	/**
	 * True when the result belongs to a share; nothing here starts a share for a result, so no
	 * result is taken.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
