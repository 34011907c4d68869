/*
 * Robolectric tests that drive the start of Ble2Activity through the permission dialogs, the
 * broadcast exchange that gets the logged-in user from the host, the upload of people and readings
 * kept offline, the fallback when the HTTP server is down or answers badly, the first-use
 * add-person dialog, the main screen tiles and the voice switch. Tests arrange state through
 * DatabaseUtil, SPUtils and the static MMKVUtil fields, start the activity, move it through its
 * lifecycle with controller, and then check views, toasts, broadcasts and what the server now
 * holds.
 */
package com.xa.xyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.user.UserInfo;
import com.xa.xyj.db.xy.XYInfo;
import com.xa.xyj.ui.Ble2Activity;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.SPUtils;
import com.xa.xyj.util.SpeakUtils;
import com.xa.xyj.view.AddUserDialog;
import com.xuexiang.xui.XUI;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class StartTest extends AppTestBase {

    /**
     * Phone of the logged-in account; the tests expect it as every synced person's login_phone and
     * as the suffix of the keys that hold the selected person.
     */
    private static final String LOGIN = "13800000000";

    /**
     * Builds a reading with a fixed MAC and fixed device fields; an empty login marks a reading
     * taken before any login, and the third int is what the heart tile shows (88 gives "88次/分钟").
     */
    private static XYInfo reading(String login, String name, String phone, int gy, int dy, int xl, String time) {
        return new XYInfo("", login, name, phone, "AA:BB:CC:DD:EE:FF", gy, dy, xl, time, "id", "model", "35", "");
    }

    @Test
    public void startAsksForStorageAndPhoneStateThenLoads() {
        assertSame(app, XUI.getContext());
        assertNotNull(DatabaseUtil.build().db);
        Ble2Activity main = launch();
        Dialog dialog = latestDialog();
        // The first dialog after launch explains why storage and phone-state permissions are
        // needed.
        assertEquals("请打开设备存储和手机状态权限,以上权限用来保存测量数据使用!", dialogText(dialog, R.id.txt_message));
        // Cancel only shows a toast, so the same dialog can still be confirmed below.
        click(dialog, R.id.btn_cancel);
        assertEquals("请打开设备存储和手机状态权限,以便数据正常刷新", toast());

        click(dialog, R.id.btn_ok);
        // Granting the permissions lets initData run, and that ends with a broadcast to the host.
        answerPermissions(main, true);
        idleFor(400);
        // initData ran: the host is asked for the logged-in user
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must be the request for the logged-in user: action HAO_PENG2
        // with type userData.
        assertEquals("HAO_PENG2", sent.get(sent.size() - 1).getAction());
        assertEquals("userData", sent.get(sent.size() - 1).getStringExtra("type"));
    }

    @Test
    public void storageGrantedInTheSettingsLoadsOnReturn() {
        Host.load(app, "张三", LOGIN);
        Ble2Activity main = launch();
        click(latestDialog(), R.id.btn_ok);
        answerPermissions(main, false);
        // A denial leads to a second dialog that sends the user to the app's system settings.
        assertEquals("软件缺少必要运行权限，请点击确定前往设置", dialogText(latestDialog(), R.id.txt_message));
        click(latestDialog(), R.id.btn_ok);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The grant is made while the activity is stopped, so only the restart and resume that
        // follow can pick it up.
        controller.pause().stop();
        shadowOf(app).grantPermissions(STORAGE_AND_PHONE);
        controller.restart().start().resume();
        idleFor(1100);
        await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
        assertEquals("张三", tileText(main, R.id.bottomView_user));
    }

    @Test
    public void hostsAnswerSetsTheLoginAndTheNextStartReadsItBack() {
        launchGranted();
        Intent answer = new Intent("com.xinan.police.userJzPut");
        app.sendBroadcast(answer.putExtra("userJzPut", "{\"name\":\"李四\"}"));
        idleFor(10);
        // An answer whose JSON has no phone leaves the login phone empty.
        assertEquals("", MMKVUtil.phone);

        app.sendBroadcast(answer.putExtra("userJzPut", "{\"phone\":\"13900000000\"}"));
        idleFor(10);
        // The phone from the host's answer is expected in MMKVUtil.name as well, and it is written
        // to the "yj-login-phone" preference.
        assertEquals("13900000000", MMKVUtil.name);
        assertEquals("13900000000", SPUtils.get("yj-login-phone", ""));

        controller.pause().stop().destroy();
        // The static fields are emptied, so the asserts after the next launch can pass only if the
        // login is read back from SPUtils.
        MMKVUtil.name = "";
        MMKVUtil.phone = "";
        launch();
        assertEquals("13900000000", MMKVUtil.name);
        assertEquals("13900000000", MMKVUtil.phone);
    }

    @Test
    public void startUploadsWhatWasKeptOfflineAndFetchesTheServersRecords() throws Exception {
        // The server already holds a person under the login, with a reading dated 2026-12-01.
        post("addClPerson", "addName", "张三", "addPhone", LOGIN, "clName", "王五", "clPhone", "13700000000");
        post("add", "name", "王五", "phone", "13700000000", "high", "120", "low", "80", "rate", "70",
                "clTime", "2026-12-01 08:00:00", "mac", "AA:BB:CC:DD:EE:01");
        // A person and a reading with an empty login, flagged offline, must be uploaded at start.
        UserInfo offlinePerson = new UserInfo("", "", "赵六", "13600000000", "2026-11-30 07:00:00", "");
        offlinePerson.setOffline(true);
        DatabaseUtil.build().insert(offlinePerson);
        XYInfo offlineReading = reading("", "赵六", "13600000000", 150, 95, 88, "2026-11-30 07:00:00");
        offlineReading.setOffline(true);
        DatabaseUtil.build().insert(offlineReading);

        Host.load(app, "张三", LOGIN);
        Ble2Activity main = launchGranted();
        await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);

        // After start the server lists the offline person and holds the offline reading of 150.
        assertTrue(post("queryClPersonList", "phone", LOGIN).contains("赵六"));
        assertTrue(post("queryClRecords", "clPersonPhone", LOGIN).contains("\"high\":\"150\""));
        // Every local person must have lost the offline flag and taken the login phone.
        for (UserInfo person : DatabaseUtil.build().userInfoList()) {
            assertFalse(person.toString(), person.isOffline());
            assertEquals(LOGIN, person.getLogin_phone());
        }
        for (XYInfo info : DatabaseUtil.build().xyInfoList()) {
            assertFalse(info.toString(), info.isOffline());
        }
        // the newest reading's person is selected and shown
        assertEquals("王五", tileText(main, R.id.bottomView_user));
        // 王五 is chosen because that reading (2026-12-01) is newer than 赵六's offline one
        // (2026-11-30); 120/80 then gives "正常".
        assertEquals("2026-12-01 08:00:00", ((TextView) main.findViewById(R.id.txt_time)).getText().toString());
        assertEquals("正常", tileText(main, R.id.bottomView_blood));
        assertEquals("70次/分钟", tileText(main, R.id.bottomView_heart));
    }

    @Test
    public void startWithTheServerDownStillLoadsPastAPersonKeptBeforeAnyLogin() {
        UserInfo kept = new UserInfo("", "", "小明", "13500000000", "2026-11-30 07:00:00", "");
        kept.setOffline(true);
        DatabaseUtil.build().insert(kept);
        // With the server stopped, every upload fails, and the person kept offline must still be
        // flagged afterwards.
        server.stop();

        Host.load(app, "张三", LOGIN);
        Ble2Activity main = launchGranted();
        await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
        // With no person picked yet, the user tile shows the login user's name given by the host.
        assertEquals("张三", tileText(main, R.id.bottomView_user));
        assertTrue(DatabaseUtil.build().userInfo("", "13500000000").isOffline());
    }

    @Test
    public void startGoesOnWhenTheServerAnswersWithAnErrorOrNothing() throws Exception {
        server.stop();
        Host.load(app, "张三", LOGIN);
        // A server that answers every call with status 500 and code 500.
        HttpServer answering = serverAnswering(500, "{\"code\":500}", new CountDownLatch(0));
        try {
            Ble2Activity main = launchGranted();
            await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
            assertEquals("张三", tileText(main, R.id.bottomView_user));
            // The login user is stored locally as a person, under the login phone and their own
            // phone, and stays offline when the server fails.
            assertTrue(DatabaseUtil.build().userInfo(LOGIN, LOGIN).isOffline());
            controller.pause().stop().destroy();
        } finally {
            answering.stop(0);
        }

        // Second round: status 200 with an empty body; the start must still reach the main screen.
        answering = serverAnswering(200, "", new CountDownLatch(0));
        try {
            Ble2Activity main = launch();
            idleFor(1100);
            await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
            assertEquals("张三", tileText(main, R.id.bottomView_user));
        } finally {
            answering.stop(0);
        }
    }

    @Test
    public void firstUseWithoutLoginAsksForThePersonAndKeepsThemOffline() {
        Ble2Activity main = launchGranted();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof AddUserDialog);
        // The dialog checks the name first and then the phone, and stays open with a toast for
        // each missing field.
        click(dialog, R.id.btn_ok);
        assertEquals("请输入用户名", toast());
        ((EditText) dialog.findViewById(R.id.et_name)).setText("小明");
        click(dialog, R.id.btn_ok);
        assertEquals("请输入手机号", toast());
        ((EditText) dialog.findViewById(R.id.et_phone)).setText("13500000000");
        click(dialog, R.id.btn_ok);

        assertFalse(dialog.isShowing());
        assertEquals("小明", tileText(main, R.id.bottomView_user));
        // A person added before any login is stored with an empty login and flagged offline.
        UserInfo kept = DatabaseUtil.build().userInfo("", "13500000000");
        assertTrue(kept.isOffline());

        // the next start, still without a login, goes on past what is kept offline to ask again
        XYInfo offlineReading = reading("", "小明", "13500000000", 120, 80, 70, "2026-12-01 08:00:00");
        offlineReading.setOffline(true);
        DatabaseUtil.build().insert(offlineReading);
        controller.pause().stop().destroy();
        launch();
        idleFor(1100);
        // Without a login, a fresh AddUserDialog must be showing again despite the person and
        // reading kept offline.
        assertTrue(latestDialog() instanceof AddUserDialog && latestDialog() != dialog && latestDialog().isShowing());
    }

    @Test
    public void mainScreenShowsTheSelectedPersonsLatestReadingOrClearsIt() {
        DatabaseUtil.build().insert(reading(LOGIN, "小明", "13500000000", 120, 80, 70, "2026-12-01 08:00:00"));
        // Of the selected person's two readings, the newer one (150/95/88) must be shown.
        DatabaseUtil.build().insert(reading(LOGIN, "小明", "13500000000", 150, 95, 88, "2026-12-02 09:00:00"));
        Host.load(app, "张三", LOGIN);
        Ble2Activity main = launchGranted();
        await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
        assertEquals("小明", tileText(main, R.id.bottomView_user));

        assertEquals("2026-12-02 09:00:00", ((TextView) main.findViewById(R.id.txt_time)).getText().toString());
        // 150 over 95 is labelled "高压偏高", and the tip below is drawn in the warning colour.
        assertEquals("高压偏高", tileText(main, R.id.bottomView_blood));
        assertEquals("88次/分钟", tileText(main, R.id.bottomView_heart));
        CharSequence tip = ((TextView) main.findViewById(R.id.xyj_center_txt)).getText();
        assertTrue(tip.toString().contains("高压数值偏高"));
        // Takes the first foreground span of the tip; its colour must be R.color.txt_waring.
        ForegroundColorSpan span = ((Spanned) tip).getSpans(0, tip.length(), ForegroundColorSpan.class)[0];
        assertEquals(ContextCompat.getColor(app, R.color.txt_waring), span.getForegroundColor());

        // another person, with no reading, is selected: coming back clears the values
        SPUtils.put("xa-xyj-user-name-" + LOGIN, "小红");
        SPUtils.put("xa-xyj-user-phone-" + LOGIN, "13400000000");
        // Coming back to the activity reads the selection again and clears the time, blood and tip
        // views.
        controller.pause().stop().restart().start().resume();
        idleFor(10);
        assertEquals("小红", tileText(main, R.id.bottomView_user));
        assertEquals("", ((TextView) main.findViewById(R.id.txt_time)).getText().toString());
        assertEquals("", tileText(main, R.id.bottomView_blood));
        assertEquals("", ((TextView) main.findViewById(R.id.xyj_center_txt)).getText().toString());
    }

    @Test
    public void speakerIconTurnsVoiceOffAndOn() {
        Ble2Activity main = launchGranted();
        ImageView speaker = main.findViewById(R.id.xyj_center_speak);
        click(speaker);
        // One tap stores false under "xa-xyj-speak", whose default is true.
        assertEquals(false, SPUtils.get("xa-xyj-speak", true));
        assertEquals(R.mipmap.ic_xyj_center_image3_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        SpeakUtils.build().play("开始测量");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // While voice is off, play() must not reach the TextToSpeech engine.
        assertTrue(tts.getSpokenTextList().isEmpty());

        click(speaker);
        assertEquals(R.mipmap.ic_xyj_center_image3_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        SpeakUtils.build().play("开始测量");
        // After the second tap the same engine speaks the text again.
        assertEquals("开始测量", tts.getLastSpokenText());
    }
}
