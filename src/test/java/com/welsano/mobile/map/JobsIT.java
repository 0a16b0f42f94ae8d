/*
 * Tests of the jobs in shared/JOBS.md, through the packaged MIDlet running in MicroEmulator's
 * headless device.
 */
package com.welsano.mobile.map;

import static org.junit.Assert.*;

import org.junit.Test;

public class JobsIT {

    @Test
    public void startShowsSplashThenMap() throws Exception {
        Phone.start(null);
        assertEquals(1, Phone.intField("screen"));
        assertTrue(Phone.output().indexOf("could not be found") < 0);
        Phone.await("screen", 64);
        Phone.press(Phone.softKey("rightSoftKey"));
        Phone.await("screen", 2);
        assertTrue(Phone.output().indexOf("Exception") < 0);
    }
}
