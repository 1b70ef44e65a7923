/*
 * Drives MainActivity under Robolectric the way a user would: it finds fields and buttons by their
 * hint or label and position, types, taps, and then reads the texts on screen. tap waits for the
 * screen's worker and drains the main looper, so results posted back from background work are
 * visible before each assert. The tests cover saving each kind of rule, the global check box, the
 * rules base, the subscription buttons against the unconfigured activation service, and the
 * consent and stop paths of the VPN service.
 */
package app.neva.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;
    private MainActivity screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUp(context);
        // The service state is static and outlives each test, so it is reset before launch.
        // Otherwise a leftover "on" would turn the first button into Отключить.
        NevaVpnService.state = "off";
        screen = launch();
    }

    /**
     * Builds the screen as the launcher does.
     */
    static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so the once-a-second
        // refresh has already been posted.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Every view of the screen in order, as a user reads it from the top.
     */
    static List<View> views(View view) {
        // Parents come before their children, depth first, which matches the order onCreate added
        // the views.
        List<View> result = new ArrayList<>();
        result.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(views(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /**
     * The nth text view (0 first) whose text or hint is label.
     */
    static <T extends TextView> T find(Activity screen, Class<T> type, String label, int nth) {
        // nth is decremented only on a match, so it counts matches alone. ("Сохранить", 1) is the
        // second save button, the one for site rules. A missing hint becomes the string "null" and
        // simply does not match.
        for (View view : views(screen.getWindow().getDecorView()))
            if (type.isInstance(view) && (label.equals(((TextView) view).getText().toString())
                    || label.equals(String.valueOf(((TextView) view).getHint()))) && nth-- == 0)
                return type.cast(view);
        throw new AssertionError("Нет на экране: " + label);
    }

    private void tap(String label, int nth) throws Exception {
        find(screen, Button.class, label, nth).performClick();
        // The worker is single-threaded, so waiting on an empty task means every task queued
        // before it has finished. idle then runs the callbacks those tasks posted to main.
        ExecutorService worker = ReflectionHelpers.getField(screen, "worker");
        worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the screen shows, one text a line; fields and buttons are left out.
     */
    static String shown(Activity screen) {
        StringBuilder text = new StringBuilder();
        // CheckBox is a Button subclass, so like fields and buttons it is left out.
        for (View view : views(screen.getWindow().getDecorView()))
            if (view instanceof TextView && !(view instanceof EditText) && !(view instanceof Button))
                text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    private void assertShown(String text) {
        // The whole shown text doubles as the failure message.
        assertTrue(shown(screen), shown(screen).contains(text));
    }

    private void type(String hint, int nth, String text) {
        find(screen, EditText.class, hint, nth).setText(text);
    }

    @Test
    public void serverLinkIsSavedAndABadOneShowsItsMessage() throws Exception {
        type("vless://…", 0, StoreTest.LINK);
        tap("Сохранить", 0);
        assertShown("Сервер сохранён");
        assertEquals(Store.parse(StoreTest.LINK).toString(), Store.profile(context).toString());
        type("vless://…", 0, "https://example.com");
        tap("Сохранить", 0);
        // A link that is not VLESS is refused, and the exception's message appears in the server
        // note.
        assertShown("Вставьте VLESS-ссылку из 3X-UI.");
    }

    @Test
    public void siteRulesAreSavedAndABadDomainShowsItsMessage() throws Exception {
        type("Через VPN", 0, "*.Example.com");
        type("Напрямую", 0, "bank.example");
        tap("Сохранить", 1);
        assertShown("Правила сохранены");
        // A wildcard and uppercase letters are normalized before storing, so "*.Example.com" is
        // saved as "example.com".
        assertEquals("example.com", Store.prefs(context).getString("proxy-domains", ""));
        type("Напрямую", 0, "https://bank.example/");
        tap("Сохранить", 1);
        assertShown("Укажите домен без https://, пути и IP-адреса: https://bank.example/");
    }

    @Test
    public void appRulesAreSavedAndEachAppShowsItsMode() throws Exception {
        // Index 1 is used because the sites section comes first and already holds a field with the
        // same hint.
        type("Через VPN", 1, "org.telegram");
        type("Напрямую", 1, context.getPackageName());
        tap("Сохранить", 2);
        assertShown("Правила сохранены");
        assertEquals("org.telegram", Store.prefs(context).getString("proxy-apps", ""));
        // The app's own package was saved as direct, so the list built by showApps reports it that
        // way.
        assertShown(context.getPackageName() + " · Напрямую");
    }

    @Test
    public void checkBoxStoresGlobal() {
        find(screen, CheckBox.class, "Весь трафик через VPN", 0).performClick();
        assertTrue(Store.prefs(context).getBoolean("global", false));
    }

    @Test
    public void rulesBaseInstallsAndShowsItsDate() throws Exception {
        assertShown("Встроенная база");
        type("Домены", 0, "site.example");
        type("IPv4-сети", 0, "91.108.4.0/22");
        tap("Установить", 0);
        // One domain is refused as incomplete, and the hundred lines below are accepted.
        assertShown("Неполная база доменов");
        StringBuilder domains = new StringBuilder();
        for (int i = 0; i < 100; i++) domains.append("site").append(i).append(".example\n");
        type("Домены", 0, domains.toString());
        tap("Установить", 0);
        assertShown("База установлена");
        assertShown("База от ");
    }

    /**
     * In the test environment the backend URL is refused before any connection is made. The
     * subscription buttons therefore show either that refusal or an earlier error, and no network
     * call takes place.
     */
    @Test
    public void subscriptionCallsMeetThePlaceholderService() throws Exception {
        assertShown("Не активировано");
        String refusal = "Сервис активации ещё не настроен владельцем Невы";
        type("Код активации", 0, "NEVA-CODE");
        tap("Активировать", 0);
        // All three subscription buttons write to the same note, so it is found by its text once
        // and then reused.
        TextView note = find(screen, TextView.class, refusal, 0);
        assertShown("Не активировано");
        note.setText("");
        tap("Обновления", 0);
        assertEquals(refusal, note.getText().toString());
        // Devices stay behind activation: without it the call fails before reaching the service.
        note.setText("");
        tap("Устройства", 0);
        assertTrue(note.getText().length() > 0);
        assertFalse(note.getText().toString().equals(refusal));
    }

    @Test
    public void connectAsksConsentThenStartsTheService() throws Exception {
        Intent consent = new Intent("android.net.vpn.PREPARE");
        // A non-null prepare result stands for consent that has not yet been given.
        ShadowVpnService.setPrepareResult(consent);
        tap("Подключить", 0);
        assertEquals(consent, shadowOf(screen).getNextStartedActivityForResult().intent);
        // No service may start before the user has answered the consent dialog.
        assertEquals(null, shadowOf(screen.getApplication()).getNextStartedService());
        // Feeding back RESULT_OK with the CONSENT request code makes onActivityResult call
        // connect.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(NevaVpnService.class.getName(),
                shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disconnectSendsStopAndStatusShowsTheService() throws Exception {
        NevaVpnService.state = "on";
        NevaVpnService.detail = "Доступ через VPN-сервер подтверждён";
        NevaVpnService.event("Запись журнала");
        // Advancing the looper by one second runs the next refresh, which picks up the static
        // state set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShown("Подключено\nДоступ через VPN-сервер подтверждён");
        assertShown("Запись журнала");
        // The button reads Отключить only after that refresh. Tapping it sends a STOP intent
        // instead of asking for consent.
        tap("Отключить", 0);
        assertEquals(NevaVpnService.STOP, shadowOf(screen.getApplication()).getNextStartedService().getAction());
    }
}
