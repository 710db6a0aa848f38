/*
 * Robolectric tests of app start-up and of how MainActivity and MessageWatchService meet. The
 * application's onCreate registers the tide_push channel, the self-managed yibo phone account and,
 * only with a non-blank key and secret, a push registration. A resumed activity becomes the
 * message sink and asks the service to demote, while a paused one asks it to promote. A tapped
 * message banner reopens the activity with its payload.
 */
package com.zalrebex.zalrebex_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void detachUi() {
        // AppState is static, so it is cleared here to keep one test's attached UI from leaking
        // into the next.
        AppState.uiAttached = false;
        AppState.messageSink = null;
    }

    @Test
    public void appStartRegistersChannelAccountAndPushOnlyWithKeyAndSecret() {
        assertTrue(app instanceof TideApp);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("tide_push").getImportance());
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, CallConnectionService.class), "yibo");
        PhoneAccount account = app.getSystemService(TelecomManager.class).getPhoneAccount(handle);
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        // Nothing is logged at first, because the preferences start with no key and no secret.
        assertTrue(ShadowLog.getLogsForTag("PushRegistrar").isEmpty());

        SharedPreferences push = app.getSharedPreferences("tide_aliyun_push", 0);
        // A secret of a single space counts as missing, so the next onCreate still registers
        // nothing; commit writes synchronously, so onCreate reads the new values.
        push.edit().putString("app_key", "key-1").putString("app_secret", " ").commit();
        app.onCreate();
        assertTrue(ShadowLog.getLogsForTag("PushRegistrar").isEmpty());
        push.edit().putString("app_secret", "secret-1").commit();
        app.onCreate();
        // After a real secret is stored, exactly one registration line is logged, and it names the
        // key.
        assertEquals(1, ShadowLog.getLogsForTag("PushRegistrar").size());
        assertTrue(ShadowLog.getLogsForTag("PushRegistrar").get(0).msg.contains("key-1"));
    }

    @Test
    public void resumedUiIsTheSinkAndDemotesThePausedUiPromotes() {
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppState.uiAttached);
        assertSame(ui.get(), AppState.messageSink);
        // onResume reaches the service through startService, which Robolectric records as the next
        // started service.
        assertEquals("tide.demote", shadowOf(app).getNextStartedService().getAction());

        MessageWatchService service = Robolectric.buildService(MessageWatchService.class).create().get();
        String dm = "{\"type\":\"dm\",\"from_id\":5,\"message_id\":31}";
        service.handleMessage(dm);
        TextView view = (TextView) shadowOf(ui.get()).getContentView();
        // Delivery to the sink is posted, so the text appears only once the main looper idles.
        assertFalse(view.getText().toString().contains(dm));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getText().toString().contains(dm));

        ui.pause();
        assertFalse(AppState.uiAttached);
        assertNull(AppState.messageSink);
        assertEquals("tide.promote", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void tappedBannerOpensTheUiWithItsPayload() {
        MessageWatchService service = Robolectric.buildService(MessageWatchService.class).create().get();
        service.handleMessage("{\"type\":\"dm\",\"from_id\":5,\"nickname\":\"Ann\",\"message_id\":31}");
        // The dm banner is filed under its message_id, 31, and its content intent carries the
        // payload.
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(31).contentIntent)
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent goes through onNewIntent, which appends the payload built from type, from_id
        // and nickname.
        ui.newIntent(tap);
        TextView view = (TextView) shadowOf(ui.get()).getContentView();
        assertTrue(view.getText().toString().contains("dm|5|Ann"));
    }
}
