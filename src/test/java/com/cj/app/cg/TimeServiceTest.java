/*
 * Starts TimeService twice and checks that it broadcasts exactly one "Service-Activity" tick per
 * second of looper time. After destroy it must send nothing more.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.cj.app.cg.service.TimeService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {
    /** The home page starts the service on every refresh; its countdown must still lose one second a second. */
    @Test
    public void ticksOnceASecondHoweverOftenStarted() {
        ServiceController<TimeService> service = Robolectric.buildService(TimeService.class).create();
        // Two start commands with different start ids, as two home refreshes would send.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        // 3.5 s of looper time gives ticks at 1, 2 and 3 s, so 3. A second timer from the repeat
        // start would make it 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        long ticks = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter("Service-Activity"::equals).count();
        assertEquals(3, ticks);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Counts every broadcast, not only ticks, so nothing at all may be sent after destroy.
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
