/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.ixlerel.marimo;

public final class Manifest {

	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.ixlerel.marimo.permission.C2D_MESSAGE";
	}
}
