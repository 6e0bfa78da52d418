/*
 * Exercises small helpers under Robolectric: array prepending, line writing to a file, a serial
 * executor, alarm scheduling and map tile cleanup. Each test checks one edge case on its own,
 * using the application context for the files directory and system services.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 3.1.0 utilities that have no entry point. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Robolectric's application gives a real files directory and a shadowed AlarmManager for the
     * tests below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prependPutsTheElementFirst() {
        assertArrayEquals(new String[] {"a", "b", "c"}, ArrayUtils.prepend("a", new String[] {"b", "c"}));
    }

    @Test
    public void writeLinesOfNoLinesLeavesAnEmptyFile() throws Exception {
        File file = new File(context.getFilesDir(), "lines.txt");
        // The first write leaves content in the file, so the second write of zero lines shows up
        // as a truncation to 0 bytes.
        assertTrue(FileUtils.writeLines(file, new String[] {"old"}));
        assertTrue(FileUtils.writeLines(file, new String[0]));
        assertEquals(0, file.length());
    }

    @Test
    public void serialExecutorRunsLaterTasksAfterOneThrows() {
        SerialExecutor executor = new SerialExecutor();
        // The catch accepts either outcome of the failing task: its exception reaching the caller,
        // or being swallowed.
        try {
            executor.execute(() -> {
                throw new IllegalStateException("task failed");
            });
        } catch (IllegalStateException expected) {
        }
        List<String> ran = new ArrayList<>();
        executor.execute(() -> ran.add("next"));
        // This is checked right after execute with no waiting, so the later task has run before
        // execute returns, even though an earlier task threw.
        assertEquals(List.of("next"), ran);
    }

    @Test
    public void alarmIsSetAtTheGivenWallClockTime() {
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
        AlarmScheduler.scheduleAlarm(context, inAnHour, intent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The shadow reads back the queued alarm, and its trigger time equals the value passed in,
        // unchanged.
        assertEquals(inAnHour, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void deleteUnusedTilesBeforeAnyTileIsCachedDoesNotThrow() {
        // Nothing is asserted, so the test passes as long as no exception escapes.
        MapTiles.deleteUnusedTiles(context, new ArrayList<String>());
    }
}
