package com.elnebex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.stub.StubServer;
import com.github.kevinsawicki.http.HttpRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * The host's part for the tests and the start command: the stub server, the device's own state
 * (mounted storage, a network), starting the app from its launcher, waiting for its work, and the
 * steps the tests share: what a user does (log in, the drawer, a tap), what the app shows or starts
 * next, and what another phone leaves on the server.
 */
public final class TestHost {

    private TestHost() {
    }

    public static StubServer stub() throws Exception {
        return StubServer.start(new File("target/stub/data"));
    }

    /**
     * Mounted storage (the state by path too, which Utility.getLocalStoragePath checks) and a
     * connected network of the given type (ConnectivityManager.TYPE_*); HostApplication sets it at boot.
     */
    public static void device(Context context, int networkType) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        setNetwork(context, networkType, true);
    }

    /** The network of the type comes or goes, and the system says so. */
    public static void setNetwork(int networkType, boolean connected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(app, networkType, connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> true);
    }

    private static void setNetwork(Context context, int networkType, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                networkType, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(networkType, info);
    }

    /**
     * Runs the main looper until the condition holds, letting the device's clock run meanwhile
     * (50 ms a round) so delayed messages come (Picasso's batches, animations, the app's delays);
     * fails after 2 minutes, room for a slow, busy host.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a login as an earlier session that logged in and passed the first-run wizard would have. */
    public static void loggedIn(String username, String password) {
        com.elnebex.android.client.setting.SettingManager.getInstance().setUserInfo(username, password, true);
        com.elnebex.android.client.setting.SettingManager.getInstance().setFirstStartup(false);
    }

    /**
     * Logs in from the launcher, logged out, through the login step of the number login; returns
     * the screen in front afterwards (the wizard after a first login).
     */
    public static Activity logIn(String username, String password) throws Exception {
        Activity login = follow(launch());
        tap(login, R.id.go_to_login);
        idleUntil(() -> login.findViewById(R.id.usernameField) != null);
        ((TextView) login.findViewById(R.id.usernameField)).setText(username);
        ((TextView) login.findViewById(R.id.passwordField)).setText(password);
        tap(login, R.id.submit_password);
        return follow(start(nextStarted()));
    }

    /** A slow network: the app's requests, which run one after another, wait until the latch is counted down. */
    public static CountDownLatch holdRequests() {
        CountDownLatch network = new CountDownLatch(1);
        JottaAsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return network;
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public static <T extends Activity> T start(Class<T> type) {
        return type.cast(start(new Intent(RuntimeEnvironment.getApplication(), type)));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each activity the app asks for in turn; returns the last one, the one in front. */
    public static Activity follow(Activity activity) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                continue;
            }
            activity = start(next);
        }
        return activity;
    }

    /** Waits for the next activity the app starts; its intent. */
    public static Intent nextStarted() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Picks the drawer's item on MainActivity; returns the activity in front. */
    public static Activity drawer(Activity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return follow(main);
    }

    /**
     * Taps the view and lets the main looper run, as the next tap would find it (ButterKnife's
     * click listeners ignore taps until their re-enable post has run).
     */
    public static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        idleUntil(() -> true);
    }

    /** Waits for an alert (not a progress dialog) showing this message; returns it. */
    public static Dialog alert(String message) throws Exception {
        idleUntil(() -> message.equals(alertMessage()));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the alert in front (not of a progress dialog), or null. */
    public static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() || d instanceof ProgressDialog ? null : d.findViewById(android.R.id.message);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** An Android device of the account, made on the server as the backup screen of another phone makes it. */
    public static void androidDevice(String user, String password, String name) {
        int code = HttpRequest.post("https://jfs.elnebex.com/jfs/" + user + "/" + name).basic(user, password)
                .form("type", "android").form("cid", name + "-cid").code();
        if (code != 201) {
            throw new AssertionError("device " + name + ": " + code);
        }
    }

    /** Each of these app actions has a receiver, and each receiver takes it only from a sender with the app's permission. */
    public static void assertOwnBroadcastsOnly(String... actions) {
        for (String action : actions) {
            List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                    .stream().filter(w -> w.intentFilter.hasAction(action)).collect(Collectors.toList());
            assertFalse(action, receivers.isEmpty());
            receivers.forEach(w -> assertEquals(action, MyApplicationAbstract.APP_BROADCAST_PERMISSION, w.broadcastPermission));
        }
    }

    /** Lays the view out at this size in pixels, as its window would. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Saves the window in front (the activity, and a dialog over it) as a PNG. */
    public static void picture(Activity activity, File png) throws Exception {
        int width = 720;
        int height = 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View decor = activity.getWindow().getDecorView();
        layout(decor, width, height);
        decor.draw(canvas);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            canvas.drawColor(0x99000000);
            View view = dialog.getWindow().getDecorView();
            view.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            canvas.translate(width / 20, (height - view.getMeasuredHeight()) / 2);
            view.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
