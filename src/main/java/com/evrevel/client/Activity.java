package com.evrevel.client;

import android.content.Intent;

/**
 * Base of the game's activity. Activity results that the game's own handlers leave reach it
 * here, and are handed on to the SDKs that wait for them.
 */
public class Activity extends android.app.Activity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		com.evrevel.ext.Facebook.onActivityResult(requestCode, resultCode, data);
	}
}
