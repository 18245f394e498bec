package com.lorbenex.cityzen.constanst;

/**
 * Constants shared by the app's screens, adapters and helpers.
 */
public interface ICityzenConstants {
}
