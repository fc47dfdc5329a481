/*
 * Robolectric tests of the plug-in's local notifications: every test passes setLocalNotification a
 * JSON list of entries, each with an id, a title, a body and an array of times. The tests then
 * read the trigger times left in the shadow AlarmManager and, after sending alarms'
 * PendingIntents, the notifications posted to NotificationManager. They check that past times get
 * no alarm, that removeLocalNotification cancels one id's alarms, that entries at one time keep
 * their own texts, that a boot broadcast schedules saved entries again, that a new list replaces
 * the old, and that an entry without an id schedules nothing.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.jalmevik.android.plugin.PluginTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LocalNotificationTest extends PluginTestCase {
    /**
     * One hour in milliseconds as a long, so sums with now stay in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * JUnit builds a new instance for each test, so all times in a test are offsets from one
     * reading and the expected trigger times match exactly.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void futureTimesAreScheduledAndAFiredAlarmShowsTheNotification() throws Exception {
        // Entry 2's only time is an hour past, so the expected list holds just entry 1's two
        // future times.
        setNotifications(entry("1", "Stamina", "Your stamina is full", now + HOUR, now + 2 * HOUR)
                + "," + entry("2", "Old", "Past", now - HOUR));
        assertEquals(Arrays.asList(now + HOUR, now + 2 * HOUR), alarmTimes());

        // Sending the alarm's PendingIntent stands in for the alarm firing.
        alarms().peekNextScheduledAlarm().operation.send();
        await(() -> true);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Stamina", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your stamina is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void removeAfterAnAlarmHasFiredCancelsOnlyThatIdsAlarmsAndABootLeavesThemOut() throws Exception {
        // The times are id 1 at +2h and +3h, id 2 at +1h and id 3 at +4h. The assertion below
        // expects the fired alarm's time to be gone, along with both of id 1's times, which leaves
        // only now + 4 * HOUR.
        setNotifications(entry("1", "A", "a", now + 2 * HOUR, now + 3 * HOUR) + "," + entry("2", "B", "b", now + HOUR)
                + "," + entry("3", "C", "c", now + 4 * HOUR));
        alarms().peekNextScheduledAlarm().operation.send();
        activity.removeLocalNotification("1");
        await(() -> true);
        assertEquals(Arrays.asList(now + 4 * HOUR), alarmTimes());

        reboot();
        // Neither of the removed id 1's times may come back from the saved list after the boot,
        // while id 3's must.
        assertFalse(alarmTimes().contains(now + 2 * HOUR) || alarmTimes().contains(now + 3 * HOUR));
        assertTrue(alarmTimes().contains(now + 4 * HOUR));
    }

    @Test
    public void idsAtTheSameTimeKeepTheirOwnAlarmsAndTexts() throws Exception {
        // All three ids share one time, so alarms must be told apart by id: removing id 1 leaves
        // two alarms, and firing them shows B and C, not A.
        setNotifications(entry("1", "A", "a", now + HOUR) + "," + entry("2", "B", "b", now + HOUR)
                + "," + entry("3", "C", "c", now + HOUR));
        activity.removeLocalNotification("1");
        await(() -> true);
        assertEquals(Arrays.asList(now + HOUR, now + HOUR), alarmTimes());

        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarm.operation.send();
        }
        await(() -> true);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<String>();
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            titles.add(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        // Sorted because the order of the posted notifications is not what is being checked.
        Collections.sort(titles);
        assertEquals(Arrays.asList("B", "C"), titles);
    }

    @Test
    public void bootSchedulesTheSavedNotificationsAgainAndANewListReplacesThem() throws Exception {
        setNotifications(entry("1", "A", "a", now + HOUR) + "," + entry("2", "B", "b", now + 2 * HOUR));
        // reboot cancels every alarm first, so the two times asserted next can only come from the
        // boot broadcast.
        reboot();
        assertEquals(Arrays.asList(now + HOUR, now + 2 * HOUR), alarmTimes());

        // The expected list holds only id 3's time, so ids 1 and 2 from the earlier list must be
        // dropped.
        setNotifications(entry("3", "C", "c", now + 3 * HOUR));
        assertEquals(Arrays.asList(now + 3 * HOUR), alarmTimes());
    }

    @Test
    public void anEntryWithoutAnIdSchedulesNothing() throws Exception {
        // Written by hand because entry always writes an id.
        setNotifications("{\"title\":\"A\",\"body\":\"a\",\"time\":[" + (now + HOUR) + "]}");
        assertEquals(new ArrayList<Long>(), alarmTimes());
    }

    private void setNotifications(String entries) throws Exception {
        initPlugin();
        // For example, entry("1","A","a",t) inside this gives
        // {"notifications":[{"id":"1","title":"A","body":"a","time":[t]}]}.
        activity.setLocalNotification("{\"notifications\":[" + entries + "]}");
        await(() -> true);
    }

    /** A reboot: the alarms are gone and the boot broadcast comes. */
    private void reboot() throws Exception {
        // Cancelling by each alarm's PendingIntent empties the shadow's list before the boot
        // broadcast.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            activity.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> true);
    }

    /**
     * Arguments go into the JSON unescaped, so they must hold no quotes or backslashes;
     * Arrays.toString writes the times as "[t1, t2]", a JSON number array.
     */
    private static String entry(String id, String title, String body, Long... times) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"body\":\"" + body + "\",\"time\":"
                + Arrays.toString(times) + "}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Sorted so the assertions don't depend on the order in which the shadow keeps alarms.
        Collections.sort(times);
        return times;
    }
}
