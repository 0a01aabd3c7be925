/*
 * Drives FirebaseMessageService directly under Robolectric. Each push is built from key/value
 * pairs, handed to onMessageReceived, and judged by the notification posted under id 4, whose
 * content intent is turned into a short string for comparison. Kinds that post nothing are checked
 * through their effects instead: kinds 6 and 7 through Log and Prefs, onNewToken through the
 * stored token, and kind 0 through the files that reach a local StandInServer. The notification
 * manager is emptied after every push, so one push's notification never answers the next check.
 */
package com.fenvidex.phone2crm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvidex.phone2crm.services.FirebaseMessageService;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.standin.StandInServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (notification payload, every data id with its filters) and a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * JSON holding url1; a shown push that carries it opens an ACTION_VIEW on that URL, which is
     * why the expected string is the action followed by the URL.
     */
    private static final String LINK = "{\"url1\":\"https://example.com/offer\"}";
    private FirebaseMessageService fms;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so onMessageReceived is called on a fully set-up
        // instance.
        fms = Robolectric.buildService(FirebaseMessageService.class).create().get();
    }

    /** Delivers a push; returns what its notification opens, or "-" when none was posted. */
    private String push(RemoteMessage.Notification notification, String... kv) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read two at a time as key then value; an odd count would throw on kv[i +
        // 1].
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        fms.onMessageReceived(new RemoteMessage(data, notification));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Only id 4 is read, so a push that posts nothing yields null here; cancelAll then clears
        // the manager before the next push.
        Notification n = shadowOf(nm).getNotification(4);
        nm.cancelAll();
        if (n == null) return "-";
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString();
    }

    private String push(String... kv) {
        // A data-only push with no notification payload.
        return push(null, kv);
    }

    @Test
    public void eachPushKindHasItsEffect() throws Exception {
        String link = Intent.ACTION_VIEW + " https://example.com/offer";
        assertEquals(".activity.MainActivity", push(new RemoteMessage.Notification("News", "Hello")));
        // Ids 1 to 5 differ in the filters they carry (crm, corporateKey) and in whether a link is
        // given; the same id can open the link or AboutActivity, e.g. id 2 with crm "all" opens
        // AboutActivity although a link is present.
        assertEquals(link, push("id", "1", "body", "b", "crm", "pipedrive", "link", LINK));
        assertEquals(".activity.AboutActivity", push("id", "1", "body", "b", "crm", " ")); // any CRM
        assertEquals(".activity.AboutActivity", push("id", "1", "body", "b", "corporateKey", "false"));
        assertEquals(".activity.AboutActivity", push("id", "2", "body", "b", "crm", "all", "link", LINK));
        assertEquals(link, push("id", "2", "body", "b", "crm", "pipedrive", "link", LINK));
        assertEquals(link, push("id", "3", "body", "b", "corporateKey", "false", "link", LINK));
        assertEquals(".activity.AboutActivity", push("id", "4", "body", "b"));
        assertEquals(link, push("id", "5", "body", "b", "link", LINK));

        // Id 6 posts no notification; body "1" switches full logging on and "0" switches it off.
        assertEquals("-", push("id", "6", "body", "1"));
        assertTrue(Log.isAllLogging());
        push("id", "6", "body", "0");
        assertFalse(Log.isAllLogging());
        // Id 7 stores sp_val under the key sp, converted by sp_type: " 3 " as int is read back as
        // 3, so the value is trimmed before parsing; without sp_type the string is kept as given.
        push("id", "7", "sp", "rule", "sp_val", " 3 ", "sp_type", "int");
        push("id", "7", "sp", "logSMS", "sp_val", "true", "sp_type", "boolean");
        push("id", "7", "sp", "alrmempty", "sp_val", "x");
        assertEquals(3, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
        assertTrue(Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false));
        assertEquals("x", Prefs.getPrefsPtr().getPrefsByKey("alrmempty"));

        // The new token is kept under GET_FBTOKEN.
        fms.onNewToken("tok-123456789");
        assertEquals("tok-123456789", Prefs.getPrefsPtr().getPrefsByKey(FirebaseMessageService.GET_FBTOKEN));

        // 0: the log folder is zipped and uploaded to the backend; so is the summary sent after a purchase.
        StandInServer server = startServer("t");
        try {
            // Written first so that today's log file exists and the zip holds an entry named after
            // Log.getDate().
            Log.d("PushMessageTest", "a line for today's log");
            assertEquals("-", push("id", "0"));
            // upload polls the server's uploads folder until a file with this ending appears,
            // failing after 20 seconds.
            File zip = upload(server, "_n_tok-123.zip");
            try (ZipFile z = new ZipFile(zip)) {
                assertNotNull(z.getEntry(Log.getDate() + ".log"));
                assertNotNull(z.getEntry("device_info.log"));
            }
            // Sends the text summary tagged "ps"; it arrives as a file ending in _ps_tok-123.txt.
            Log.sendFileAboutApp(null, "ps");
            File txt = upload(server, "_ps_tok-123.txt");
            assertTrue(new String(Files.readAllBytes(txt.toPath()), "UTF-8").contains("BUILD_VERSION - 2.3.154"));
        } finally {
            // In finally, so the server stops even when a wait or an assertion fails.
            server.stop();
        }
    }

    @Test
    public void pushesForOtherUsersShowNothing() {
        // Each pair list misses or contradicts a filter that a matching variant above satisfies,
        // e.g. another CRM value, corporateKey "true", or no body; none may post a notification.
        String[][] others = {{"id", "1", "body", "b", "crm", "zoho", "link", LINK}, {"id", "1", "body", "b", "link", LINK},
                {"id", "1", "body", "b", "corporateKey", "true"}, {"id", "1", "body", "b", "corporateKey", "false", "crm", "zoho"},
                {"id", "2", "body", "b", "crm", "zoho"}, {"id", "3", "body", "b", "corporateKey", "true", "link", LINK},
                {"id", "4"}, {"id", "5", "body", "b"}, {"id", "9", "body", "b"}};
        // Arrays.toString(kv) is the failure message, so a failing case names its own pairs.
        for (String[] kv : others) assertEquals(Arrays.toString(kv), "-", push(kv));
        // A notification payload with an empty body posts nothing either.
        assertEquals("-", push(new RemoteMessage.Notification("t", "")));
        // A value that does not parse under sp_type int must leave the stored rule untouched, so
        // the check compares against the value read before the push.
        int rule = Prefs.getPrefsPtr().getPrefsIntByKey("rule");
        push("id", "7", "sp", "rule", "sp_val", "x", "sp_type", "int");
        assertEquals(rule, Prefs.getPrefsPtr().getPrefsIntByKey("rule"));
    }
}
