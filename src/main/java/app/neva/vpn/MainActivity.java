/*
 * The app's one screen. The app's R holds no layouts or strings, so the views are built in code as
 * one scrolling column. Each part calls the app's existing code and shows the message its exception
 * carries; Account's network calls run on one worker thread and post their results back to main.
 */
package app.neva.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * onActivityResult matches this request code to know an answer came from the VPN consent
     * dialog. Results with any other code are ignored.
     */
    private static final int CONSENT = 1;

    /**
     * There is a single thread, so Account calls started from different buttons run one at a time,
     * in the order they were tapped. MainActivityTest reaches this field by the name "worker"
     * through reflection.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so worker results and the refresh loop are
     * posted through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every helper (text, title, field, button) appends to this column. The screen order is
     * therefore the order of the calls in onCreate, and the column must exist before the first
     * helper runs.
     */
    private LinearLayout column;
    private TextView status;
    private Button toggle;
    private TextView log;
    private TextView summary;
    /**
     * showDevices refills this list of rows. It sits right under the Устройства button because it
     * is added just after it.
     */
    private LinearLayout devices;
    private TextView apps;
    private TextView rulesDate;

    /**
     * Status, button and log are read from the service's static fields once a second while the
     * screen is shown.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // This reads static state of the service rather than binding to it, so it works
            // whether or not the service is running.
            status.setText(NevaVpnService.label() + "\n" + NevaVpnService.detail);
            toggle.setText(NevaVpnService.active() ? "Отключить" : "Подключить");
            log.setText(NevaVpnService.logs());
            // Posting itself again keeps the loop going. onPause removes the pending post, so the
            // loop runs only while the screen is resumed.
            main.postDelayed(this, 1000);
        }
    };

    /**
     * The work returns the message to show. attempt turns a thrown exception into its message, so
     * each button only has to return its success text.
     */
    private interface Action {
        String run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences prefs = Store.prefs(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        // The column can grow long, for example with the installed-apps list, so it scrolls. A
        // ScrollView holds a single child, hence the one column inside it.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        status = text("");
        // The label set here lasts only until the first refresh, which sets it from
        // NevaVpnService.active() every second.
        toggle = button("Подключить", () -> {
            if (NevaVpnService.active()) {
                // While the service is active, the tap stops it by sending the STOP action instead
                // of starting another connection.
                startService(new Intent(this, NevaVpnService.class).setAction(NevaVpnService.STOP));
                return;
            }
            // prepare returns the consent dialog's Intent until the user has approved this VPN.
            Intent consent = VpnService.prepare(this);
            // The dialog's answer comes back through onActivityResult under CONSENT. When prepare
            // returns null, consent already exists and the service starts at once.
            if (consent != null) startActivityForResult(consent, CONSENT);
            else connect();
        });

        title("Сервер");
        EditText link = field("vless://…", "", false);
        TextView serverNote = text("");
        // Saving the server runs directly on the main thread, not on the worker. A rejected link
        // shows its exception message in the note below.
        button("Сохранить", () -> serverNote.setText(attempt(() -> {
            Store.saveProfile(this, link.getText().toString());
            return "Сервер сохранён";
        })));

        title("Подписка");
        // The summary is read once here, and background reads it again after each subscription
        // action.
        summary = text(Account.summary(this));
        EditText code = field("Код активации", "", false);
        TextView accountNote = text("");
        // Activation makes a network request, so it runs on the worker. Its result or error goes
        // to the shared subscription note.
        button("Активировать", () -> background(accountNote, () -> {
            Account.activate(this, code.getText().toString());
            return "Активировано";
        }));
        // This does not use background, because success has to build a list of rows rather than
        // set one text. Errors still go to the shared subscription note, and the summary is not
        // re-read.
        button("Устройства", () -> worker.execute(() -> {
            try {
                JSONArray list = Account.devices(this);
                main.post(() -> showDevices(list, accountNote));
            } catch (Exception error) {
                main.post(() -> accountNote.setText(error.getMessage()));
            }
        }));
        devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        column.addView(devices);
        // The latest-release JSON is shown as text, indented by 2 spaces.
        button("Обновления", () -> background(accountNote, () -> Account.release(this).toString(2)));

        title("Сайты");
        // Both fields start with the stored values, so previously saved rules reappear when the
        // screen opens.
        EditText proxyDomains = field("Через VPN", prefs.getString("proxy-domains", ""), true);
        EditText directDomains = field("Напрямую", prefs.getString("direct-domains", ""), true);
        TextView sitesNote = text("");
        button("Сохранить", () -> sitesNote.setText(attempt(() -> {
            Store.saveSiteRules(this, proxyDomains.getText().toString(), directDomains.getText().toString());
            return "Правила сохранены";
        })));

        title("Приложения");
        EditText proxyApps = field("Через VPN", prefs.getString("proxy-apps", ""), true);
        EditText directApps = field("Напрямую", prefs.getString("direct-apps", ""), true);
        TextView appsNote = text("");
        button("Сохранить", () -> {
            appsNote.setText(attempt(() -> {
                Store.saveAppRules(this, proxyApps.getText().toString(), directApps.getText().toString());
                return "Правила сохранены";
            }));
            // The app list is rebuilt even if the save failed, and it reads the stored preferences
            // rather than the fields. It therefore always shows the rules actually in force.
            showApps();
        });
        apps = text("");
        showApps();

        CheckBox global = new CheckBox(this);
        global.setText("Весь трафик через VPN");
        global.setChecked(prefs.getBoolean("global", false));
        // Each change is written at once with apply, which saves in the background. A separate
        // Save button is not needed.
        global.setOnCheckedChangeListener((view, checked) ->
                Store.prefs(this).edit().putBoolean("global", checked).apply());
        column.addView(global);

        title("База правил");
        EditText domains = field("Домены", "", true);
        EditText ipv4 = field("IPv4-сети", "", true);
        TextView rulesNote = text("");
        button("Установить", () -> {
            rulesNote.setText(attempt(() -> {
                Store.installRules(this, domains.getText().toString(), ipv4.getText().toString());
                return "База установлена";
            }));
            // rules-date is re-read after every attempt, so a failed install leaves the old label
            // in place.
            showRulesDate();
        });
        rulesDate = text("");
        showRulesDate();

        title("Журнал");
        // The log view is created last, so the journal sits at the bottom. The refresh loop fills
        // it, and it exists before onResume first posts that loop.
        log = text("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop is posted rather than run directly, so its first pass happens on the next turn
        // of the main looper.
        main.post(refresh);
    }

    @Override
    protected void onPause() {
        main.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The service starts only after the user approved the VPN in the system dialog.
        if (request == CONSENT && result == RESULT_OK) connect();
    }

    private void connect() {
        // The foreground start is needed because the service is started while it keeps a VPN
        // running. Android then expects the service to call startForeground shortly.
        startForegroundService(new Intent(this, NevaVpnService.class));
    }

    private void showDevices(JSONArray list, TextView note) {
        // Old rows are removed first, so tapping the button again replaces the list instead of
        // appending a second copy.
        devices.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            JSONObject device = list.optJSONObject(i);
            TextView name = new TextView(this);
            name.setText(device.optString("device_name"));
            Button remove = new Button(this);
            remove.setText("Удалить");
            // Each row keeps its own id, so every Удалить button revokes only its device. The list
            // is not reloaded after a removal.
            String id = device.optString("device_id");
            remove.setOnClickListener(view -> background(note, () -> {
                Account.revoke(this, id);
                return "Устройство удалено";
            }));
            devices.addView(name);
            devices.addView(remove);
        }
    }

    private void showApps() {
        SharedPreferences prefs = Store.prefs(this);
        // The modes come from the stored lists, not from the text fields, so unsaved edits do not
        // affect them.
        List<String> proxy = Arrays.asList(Store.lines(prefs.getString("proxy-apps", "")));
        List<String> direct = Arrays.asList(Store.lines(prefs.getString("direct-apps", "")));
        StringBuilder text = new StringBuilder();
        // Flag 0 asks for no extra data. Every installed package gets one line with the mode
        // RoutingPolicy.appMode gives it, for example "app.id · Напрямую".
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0))
            text.append(app.packageName).append(" · ")
                    .append(RoutingPolicy.appMode(app.packageName, proxy, direct)).append('\n');
        apps.setText(text);
    }

    private void showRulesDate() {
        // A value of 0, the default when nothing has been installed, selects the built-in label.
        // Any other value is treated as milliseconds, which is the unit Date expects.
        long date = Store.prefs(this).getLong("rules-date", 0);
        rulesDate.setText(date == 0 ? "Встроенная база"
                : "База от " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(date)));
    }

    private static String attempt(Action action) {
        try {
            return action.run();
        } catch (Exception error) {
            return error.getMessage();
        }
    }

    /**
     * Runs the action on the worker and shows its result or error on main, then reads the
     * subscription summary again.
     */
    private void background(TextView note, Action action) {
        worker.execute(() -> {
            // The action runs on the worker, and only the resulting text is carried to main. The
            // summary is re-read after success and failure alike, because activation changes the
            // stored account.
            String result = attempt(action);
            main.post(() -> {
                note.setText(result);
                summary.setText(Account.summary(this));
            });
        });
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        // Each view is appended as soon as it is made, which is why call order in onCreate is
        // layout order.
        column.addView(view);
        return view;
    }

    private void title(String value) {
        // A title is an ordinary text view enlarged to 20 (scaled pixels for this setter).
        text(value).setTextSize(20);
    }

    private EditText field(String hint, String value, boolean multiLine) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        // Multi-line fields keep newlines, so several entries can be typed in one field.
        if (multiLine)
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        column.addView(view);
        return view;
    }

    private Button button(String label, Runnable click) {
        Button view = new Button(this);
        view.setText(label);
        // The clicked view is ignored, so one Runnable can serve any button.
        view.setOnClickListener(clicked -> click.run());
        column.addView(view);
        return view;
    }
}
