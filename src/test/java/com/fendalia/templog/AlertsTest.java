/*
 * Robolectric tests of the alert paths against ApiTestBase's test data: the push service started
 * from the client dashboard or on its own, the SMS gateway service and the boot receiver. Each
 * test seeds or edits alerts, logins or stations, runs the looper's clock forward so the services'
 * polls fire, and checks notifications, sent SMS and stored flags. The tests treat notification
 * ids as alert ids, which is how posted finds each alert's text.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fendalia.templog.entities.TemplogNotification;
import com.fendalia.templog.tools.MyRestartServiceReceiver;
import com.fendalia.templog.tools.TempGuardPushNotif;
import com.fendalia.templog.tools.TemplogNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

public class AlertsTest extends ApiTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void allowNotifications() {
        // The runtime notification permission is granted so the services are allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private String posted(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // An empty string for a missing notification lets wait conditions call contains or isEmpty
        // without a null check.
        return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void dashboardPostsAlertAndTapConsumesIt() throws Exception {
        // Adds a second unconsumed alert for client 2, so two alert notifications are expected.
        api.data.getAsJsonArray("alerts").add(new Gson().fromJson("{id:5,client_id:2,templog:-4,site:'Chambre froide',notif_about:'PIK',"
                + "time:'2026-12-17 10:00:00',sms_sent:0,consumed:0,android_consumed:0}", JsonObject.class));
        Intent intent = new Intent(app, ClientActivity.class).putExtra("USER_ID", "2").putExtra("USERNAME", "boucherie");
        Robolectric.buildActivity(ClientActivity.class, intent).setup();
        // Opening the dashboard must start the push service with the same user extras the
        // dashboard received.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TempGuardPushNotif.class.getName(), service.getComponent().getClassName());
        assertEquals("boucherie", service.getStringExtra("USERNAME"));
        assertEquals("2", service.getStringExtra("USER_ID"));

        // Both the existing alert 2 and the new alert 5 must be posted.
        waitFor(() -> posted(2).contains("Site : Chambre froide") && !posted(5).isEmpty());
        Notification shown = shadowOf(notifications).getNotification(2);
        // Ten seconds of clock let further polls run while the notification is still showing.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        settle();
        // still shown, so the next poll does not post it again
        assertSame(shown, shadowOf(notifications).getNotification(2));
        // the older of the two consumes its own alert
        shown.contentIntent.send();
        // Tapping stores a consume for that alert only, setting its android_consumed to 1.
        waitFor(() -> item("alerts", "id", "2").get("android_consumed").getAsInt() == 1);
        // After the tap, the test expects no notification to stay active.
        waitFor(() -> notifications.getActiveNotifications().length == 0);
    }

    @Test
    public void backgroundServicePostsEachAlertOnce() throws Exception {
        Intent start = new Intent(app, TempGuardPushNotif.class).putExtra("USERNAME", "boucherie").putExtra("USER_ID", "2");
        // as on a phone, the start command comes before the first poll that onCreate posts
        TempGuardPushNotif service = Robolectric.buildService(TempGuardPushNotif.class).get();
        service.onCreate();
        // restarted after being killed, it gets this intent again and so keeps its user
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
        // The first poll posts client 2's alerts.
        waitFor(() -> posted(2).contains("Site : Chambre froide"));
        // each alert beside the service's own notification
        assertTrue(posted(1).contains("Site : Vitrine"));
        assertEquals(3, notifications.getActiveNotifications().length);
        // The tap intent carries the user id, so the consume is made for that client.
        assertEquals("2", shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent().getStringExtra("USER_ID"));

        // Clearing every notification makes any repost of older alerts show up in the count below.
        notifications.cancelAll();
        // Alert 9 goes first in the rebuilt list, ahead of the older alerts.
        JsonArray alerts = new JsonArray();
        alerts.add(new Gson().fromJson("{id:9,client_id:2,templog:-2,site:'Vitrine',notif_about:'POWER',power_triggered:1,"
                + "time:'2026-12-17 10:00:00',sms_sent:0,consumed:0,android_consumed:0}", JsonObject.class));
        alerts.addAll(api.data.getAsJsonArray("alerts"));
        api.data.add("alerts", alerts);
        // A minute of clock lets the next poll run.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> !posted(9).isEmpty());
        // A POWER alert with power_triggered 1 gets the power-restored wording followed by the
        // site.
        assertTrue(posted(9).startsWith("⚡ Électricité rétablie!\nSite : Vitrine"));
        // the older alerts are not posted again
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void smsGatewayTextsSubscribedClientsWithinTheirLimit() throws Exception {
        // A zero limit for Vitrine and an expired subscription for the new client 4 both give
        // alerts that must not be texted.
        item("stations", "site", "Vitrine").addProperty("max_sms", 0);
        api.data.getAsJsonArray("logins").add(new Gson().fromJson("{id:4,name:'expired',type:'CLIENT',tel1:'+33600000004',"
                + "active_sms:1,subscription_date:'2020-01-01'}", JsonObject.class));
        api.data.getAsJsonArray("alerts").add(new Gson().fromJson("{id:4,client_id:4,templog:-2,site:'S',notif_about:'POWER',"
                + "time:'2026-12-17 10:00:00',sms_sent:0,consumed:0}", JsonObject.class));
        // create() runs the gateway's onCreate, which starts its polling.
        Robolectric.buildService(TemplogNotificationService.class).create();
        // The clock is advanced inside the condition, so each check gives the service another
        // second.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return item("alerts", "id", "2").get("sms_sent").getAsInt() == 1;
        });
        // Extra time lets any further SMS go out before checking which one was last.
        runSeconds(20);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Only alert 2 is texted, to its client's first phone, with exactly the text toSMS
        // produces.
        assertEquals("+33600000001", sms.getDestinationAddress());
        assertEquals(new Gson().fromJson(item("alerts", "id", "2"), TemplogNotification.class).toSMS(), sms.getText());
        // Alerts 1, 3 and 4 must keep sms_sent at 0.
        for (String other : new String[]{"1", "3", "4"}) {
            assertEquals(0, item("alerts", "id", other).get("sms_sent").getAsInt());
        }
        // The gateway also records a DEAD STATION alert for Vitrine.
        JsonObject dead = item("alerts", "notif_about", "DEAD STATION");
        assertNotNull(dead);
        assertEquals("Vitrine", dead.get("site").getAsString());

        // the next poll comes before the consume is stored: no second SMS
        item("alerts", "id", "2").addProperty("sms_sent", 0);
        // Clears the recorded SMS so any new send would be seen.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        runSeconds(20);
        // Still no SMS, so the gateway does not rely only on the stored flag to avoid sending
        // twice.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    /** Runs the main looper's clock on by that many seconds, letting the answers arrive. */
    private static void runSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The real sleep lets replies on other threads arrive between clock steps.
            Thread.sleep(50);
        }
    }

    @Test
    public void bootStartsSmsGateway() {
        // Idling the main looper delivers the boot broadcast to the app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TemplogNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // in the background, Android 8 and later refuse a plain start
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        };
        // The receiver is called directly with a context whose startService throws; the test still
        // expects the gateway to be recorded as started through the app.
        new MyRestartServiceReceiver().onReceive(background, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(TemplogNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
