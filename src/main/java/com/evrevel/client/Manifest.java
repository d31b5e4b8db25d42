/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.evrevel.client;

public final class Manifest
{
	static public final class permission
    	{
		public static final String C2D_MESSAGE = "com.evrevel.popcorn.permission.C2D_MESSAGE";
    }
}
