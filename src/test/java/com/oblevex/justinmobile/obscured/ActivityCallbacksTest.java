/*
 * Checks that ActivityCallbacks.register makes a lifecycle listener hear activity events and that
 * unregister stops them. The listener records resume and pause. The activity is resumed and
 * paused, the listener is removed, and the activity is resumed again, so only the first two events
 * may appear.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallbacksTest {

    @Test
    public void registeredListenerHearsResumeAndPauseUntilUnregistered() {
        final List<String> events = new ArrayList<>();
        final ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                events.add("resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                events.add("paused");
            }
        };
        final Application application = RuntimeEnvironment.getApplication();
        // As JustinHceBase.setPreferredService does it: unregister first, then register.
        ActivityCallbacks.unregister(application, callbacks);
        ActivityCallbacks.register(application, callbacks);

        // setup drives the activity through create, start and resume, which gives the first
        // resumed event.
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        ActivityCallbacks.unregister(application, callbacks);
        // This resume comes after unregister, so it must not be recorded.
        controller.resume();

        assertEquals(List.of("resumed", "paused"), events);
    }
}
