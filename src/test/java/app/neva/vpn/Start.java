package app.neva.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/**
 * Starts the app under Robolectric, its host here, and prints what it shows (see README). Left out of
 * the plain test run by its name; given -Dneva.link it saves the link, taps «Подключить» and starts
 * the service the screen asked for, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone.setUp(context);
        MainActivity screen = MainActivityTest.launch();
        String link = System.getProperty("neva.link");
        if (link != null) {
            MainActivityTest.find(screen, EditText.class, "vless://…", 0).setText(link);
            MainActivityTest.find(screen, Button.class, "Сохранить", 0).performClick();
            MainActivityTest.find(screen, Button.class, "Подключить", 0).performClick();
            Intent started = shadowOf(screen.getApplication()).getNextStartedService();
            if (started != null) NevaVpnServiceTest.start(started);
            Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
            if (notice != null)
                System.out.println("Уведомление: " + notice.extras.getString(Notification.EXTRA_TITLE) + " · "
                        + notice.extras.getString(Notification.EXTRA_TEXT) + " [" + notice.actions[0].title + "]");
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println(MainActivityTest.shown(screen));
    }
}
