/*
 * Robolectric tests of the EEA location check, each run under the device locale that its
 * qualifiers set. A US device answers outside and a German one inside. A failed update answers
 * inside and leaves the location not received. A timeout answers inside once, while the later real
 * answer still updates the stored state.
 */
package com.beldavel.LLEeaLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLEeaLocationManagerTest {
    private final List<Object> answers = new ArrayList<>();
    /**
     * Flattens each call's arguments into one list, so a single true or false answer shows up as a
     * one-element list.
     */
    private final ILLLibSetCallback callback = args -> answers.addAll(Arrays.asList(args));

    @Before
    public void startApp() throws Exception {
        TestApp.start();
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void answersOutsideTheEeaForAUsDevice() {
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 5, callback);
        TestApp.idle();
        assertEquals(Arrays.asList(false), answers);
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void answersInsideTheEeaForAGermanDevice() {
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 5, callback);
        TestApp.idle();
        assertEquals(Arrays.asList(true), answers);
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void failedUpdateCountsAsInsideAndNotReceived() {
        // An empty publisher id makes the update fail; the answer is then true and the location is
        // not marked received.
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("", 5, callback);
        TestApp.idle();
        assertEquals(Arrays.asList(true), answers);
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void timeoutBeforeTheAnswerReportsInsideOnce() {
        // A zero timeout fires before the lookup answers and reports true. The later US answer is
        // not passed on again, yet the stored state then reads outside the EEA.
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 0, callback);
        TestApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(true), answers);
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
    }

    @Test
    public void timeoutKeepsTheFractionOfASecond() {
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1", 2.7f, callback);
        // The timeout is a float number of seconds; 2.7 s must schedule the task 2700 ms after the
        // current uptime, so the fraction is kept rather than truncated.
        assertEquals(2700, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }
}
