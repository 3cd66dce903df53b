/*
 * Throttles an event: check() returns true at most once per interval and records the time whenever
 * it does.
 */
package com.lanvivel.missedcallalertplus.lib;

public class Lanvivel2Interval
{
	private long mLastTime = 0; //last time stamp
	private long mInterval = 0; //each interval Millisec
	
	public Lanvivel2Interval(long intervalMillisec)
	{
	    mInterval = intervalMillisec;
	}
	
    public boolean check()
    {
		boolean ret = false;

        long currentTime = System.currentTimeMillis();

        // The comparison is strict (>), and the first call passes while mLastTime is still 0.
        if (currentTime - mLastTime > mInterval)
		{
			mLastTime = currentTime;
			ret = true;
		}

        return ret;
    }
}
