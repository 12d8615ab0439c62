/*
 * Calls ExitActivity.launchExit and checks that it starts ExitActivity with
 * FLAG_ACTIVITY_CLEAR_TASK set. The test then creates that activity under a SecurityManager that
 * turns System.exit into an exception, and checks that the activity is finishing.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication builds
public class ExitActivityTest {

    @Test
    public void launchExitStartsExitActivityInAClearedTaskThatEndsItself() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ExitActivity.launchExit(app);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), started.getComponent().getClassName());
        // A bit test: the flag must be set, whatever other flags come with it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // System.exit must not end the test JVM: the activity is created without it.
        ActivityController<ExitActivity> controller = Robolectric.buildActivity(ExitActivity.class, started);
        SecurityManager previous = System.getSecurityManager();
        try {
            // NoExit allows every permission check except exit, so putting the previous manager
            // back in finally is allowed.
            System.setSecurityManager(new NoExit());
            controller.create();
        } catch (SecurityException expected) {
            // finishAndRemoveTask ran before System.exit
        } finally {
            System.setSecurityManager(previous);
        }
        // Holds whether create threw or returned normally.
        assertTrue(controller.get().isFinishing());
    }

    private static class NoExit extends SecurityManager {
        @Override public void checkPermission(java.security.Permission perm) { }
        /**
         * Any exit status is refused, so no path through create can end the JVM.
         */
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }
}
