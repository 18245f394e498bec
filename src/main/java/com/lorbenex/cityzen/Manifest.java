/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.lorbenex.cityzen;

public final class Manifest {
  public static final class permission {
	public static final String C2D_MESSAGE = "com.lorbenex.cityzen.permission.C2D_MESSAGE";
  }
}
