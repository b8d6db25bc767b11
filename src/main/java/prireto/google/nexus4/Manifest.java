/*
 * Holds the full name of the app's C2D_MESSAGE permission as a constant.
 */
package prireto.google.nexus4;

public final class Manifest { 
	public static final class permission { 
		public static final String C2D_MESSAGE = "prireto.google.nexus4.permission.C2D_MESSAGE"; 
	} 
}
