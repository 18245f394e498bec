package com.lorbenex.location;

/**
 * Policy tuning location updates; callers read distance and interval, then report idle time so the
 * policy can adapt.
 */
public interface LocationListenerPolicy {
    public int getMinDistance();

    public long getDesiredPollingInterval();

    /*
     * Notify the policy the idle time between the GPS locations.
     * Used as a poor man's GPS motion detector.
     */
    public void updateIdleTime(long idleTime);

}
