/*
 * Runs the app's Robolectric tests. Each test gets the Application, a fresh RecordsServer and
 * helpers that act as a person would (clicks, dialog buttons, permission answers) and drive the
 * main looper. A test usually calls launch or launchGranted, which keeps the main screen's
 * controller for later pause or destroy. It then uses await for work that waits on the server and
 * idleFor for timed steps. After each test, endProcess drops the database and resets the app's
 * static singletons and fields to their starting values.
 */
package com.xa.xyj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.clj.fastble.BleManager;
import com.qihoo360.replugin.RePlugin;
import com.sun.net.httpserver.HttpServer;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.ui.Ble2Activity;
import com.xa.xyj.util.ButtonUtils;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.SPUtils;
import com.xa.xyj.util.SpeakUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import records.RecordsServer;

/**
 * Runs the app under Robolectric with the records server stand-in, and plays the person and the
 * host. The app keeps its state in static fields, which outlive a test in Robolectric's sandbox,
 * so each test ends by clearing them as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String[] STORAGE_AND_PHONE = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected Application app;
    protected RecordsServer server;
    /**
     * Set only by launch and launchGranted; tests that never launch leave it null.
     */
    protected ActivityController<Ble2Activity> controller;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a device has its id from the first boot
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Started before each test and stopped in endProcess. A test that needs other answers
        // stops it and binds its own server to the same port with serverAnswering.
        server = RecordsServer.start();
    }

    @After
    public void endProcess() throws Exception {
        server.stop();
        // The database is touched only if it was opened; it is dropped and closed, and the
        // singleton is then cleared so the next test does not reuse this instance.
        if (DatabaseUtil.build().db != null) {
            DatabaseUtil.build().db.dropDb();
            DatabaseUtil.build().db.close();
        }
        DatabaseUtil.instance = null;
        SPUtils.clean();
        SPUtils.preferences = null;
        MMKVUtil.name = "";
        MMKVUtil.phone = "";
        MMKVUtil.receiver = null;
        // Detaches the context that Host.load attached, so a test that never loads a host runs
        // without one.
        RePlugin.attachHost(null);
        // These fields are private, so they are written by reflection. Resetting lastButtonId to
        // -1 lets the first tap of the next test pass even within a second of the previous test's
        // last tap.
        setStatic(SpeakUtils.class, "instance", null);
        setStatic(BleManager.class, "instance", null);
        setStatic(ButtonUtils.class, "lastButtonId", -1);
    }

    /**
     * Writes a static field by name, ignoring access modifiers; the field must be declared on type
     * itself, or getDeclaredField throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Opens the main screen as the launcher does. */
    protected Ble2Activity launch() {
        // The MAIN and LAUNCHER intent gives the activity the intent a launcher start would; setup
        // runs it through create, start, postCreate, resume and visible before returning.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Ble2Activity.class);
        controller = Robolectric.buildActivity(Ble2Activity.class, intent).setup();
        return controller.get();
    }

    /** Opens the main screen and grants the storage and phone-state permissions it asks for. */
    protected Ble2Activity launchGranted() {
        Ble2Activity main = launch();
        // The first dialog after launch is the one whose OK button leads to the platform
        // permission request answered on the next line.
        click(latestDialog(), R.id.btn_ok);
        answerPermissions(main, true);
        // Advances the looper's clock by 1100 ms, running any tasks posted with delays up to that
        // point.
        idleFor(1100);
        return main;
    }

    /** Runs the main looper, and waits for the app's calls to the server, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        // Polls instead of blocking, because the server answers on other threads while the app's
        // callbacks run only when the main looper is idled. Each round runs the tasks that are
        // due, checks the condition, then sleeps 20 ms, for at most 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Moves the looper's clock forward and runs the delayed tasks that fall due, without any real
     * waiting.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the dialog shown most recently, even one since dismissed, which is why tests check
     * isShowing where that matters.
     */
    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idles the looper after the click so that the toasts, dialogs and screen starts it posts have
     * happened before the call returns.
     */
    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Posts a form to the records server stand-in, as another client of the server would. */
    protected static String post(String op, String... namesAndValues) throws IOException {
        // namesAndValues must alternate name and value; for example, post("add", "name", "x")
        // sends name=x to /record/add and returns the raw body, synchronously on the calling
        // thread.
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        Request request = new Request.Builder().url("http://records.example:18066/record/" + op).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** A records server that answers every call with this status and body, once {@code answer} lets it. */
    protected static HttpServer serverAnswering(int status, String body, CountDownLatch answer) throws IOException {
        // Binds RecordsServer.PORT on the loopback address, so the default server must be stopped
        // first.
        HttpServer answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), RecordsServer.PORT), 0);
        answering.createContext("/record/", exchange -> {
            try {
                // Each request waits here until the latch reaches zero, so a test can act while
                // the app's call is still open.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer treats a length of 0 as chunked and -1 as no body, so an empty body is
            // sent with -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
        return answering;
    }

    protected static String tileText(Activity activity, int tile) {
        // Each bottom tile contains the same title id, so the title is searched for inside the
        // tile's own view.
        return ((TextView) activity.findViewById(tile).findViewById(R.id.ble2_bottom_bottomTitle)).getText().toString();
    }

    /** Answers the platform's permission request the way a person does in the system dialog. */
    protected void answerPermissions(Activity activity, boolean grant) {
        // Robolectric records the permission request as an activity started for a result, carrying
        // the requested names; exactly one such request must be pending, or request is null.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting in the shadow application as well makes later permission checks agree with the
        // answer; a denial leaves earlier grants in place.
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Returned the way the system dialog returns its answer, then the looper is idled so that
        // the app's response to it has already run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
