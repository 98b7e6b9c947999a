/*
 * Holds one string constant naming the app's own C2D_MESSAGE permission.
 */
package com.dalleto.simplus;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dalleto.simplus.permission.C2D_MESSAGE";
	}
}
