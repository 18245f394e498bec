/*
 * Holds fixed multipliers for converting angles, distances and speeds: multiply a value in the
 * first named unit to get the second.
 */
package com.lorbenex.location;

/**
 * <strong>Navi calculation constants</strong> including unit
 * conversion constants used in Navi calculation
 *
 */
public class UnitConversions {
    public final static double DEG_TO_RAD = Math.PI / 180.0D;
    public static final double M_TO_KM = 0.001D;
    public static final double M_TO_MI = 6.21371192E-4D;
    public static final double M_TO_FT = 3.28083989376D;
    public static final double KM_TO_MI = 0.621371192D;
    public static final double MI_TO_KM = 1.6093440006146922D;
    public static final double MI_TO_FT = 5280.0D;
    public static final double FT_TO_MI = 1.893939393939394E-4D;
    /**
     * Metres per second times 3.6 gives km/h, e.g. 10 m/s becomes 36 km/h.
     */
    public static final double MS_TO_KMH = 3.6D;

    private UnitConversions() {
    }
}
