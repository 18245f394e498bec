/*
 * Integer type codes 1 to 4, plus the WAIT_REG marker that registerId returns while registration
 * is pending.
 */
package com.lorbenex.cityzen.gcm;

public interface IGCMConstants {
	public static final int TYPE_NEWEST_BRAG = 1;
	public static final int TYPE_BUDDY_ACTION = 2;
	public static final int TYPE_TROPY_INFO = 3;
	public static final int TYPE_BUDDY_REQUEST = 4;
	public static final String WAIT_REG="wait_reg"; 
}
