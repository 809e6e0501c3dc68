/*
 * Checks that MainActivity, once created, answers on the stage_rush/device_feedback channel:
 * signalStatus replies with a success envelope holding a state map, and an unknown method gets the
 * null not-implemented reply. Robolectric grants no permission here, so the map reports
 * notifications as required but not granted.
 */
package com.privirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import calls.MethodCall;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void deviceFeedbackChannelAnswersOnceTheActivityIsCreated() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> replies = new ArrayList<>();

        // The replies are read straight after these calls, so the handler must answer before
        // deliver returns.
        activity.getMessenger().deliver("stage_rush/device_feedback", new MethodCall("signalStatus", null), replies::add);
        activity.getMessenger().deliver("stage_rush/device_feedback", new MethodCall("noSuchMethod", null), replies::add);

        // A success reply is the envelope [result]; not implemented is null.
        Map state = (Map) ((List) replies.get(0)).get(0);
        assertEquals(true, state.get("notificationPermissionRequired"));
        assertEquals(false, state.get("notificationsGranted"));
        assertNull(replies.get(1));
    }
}
