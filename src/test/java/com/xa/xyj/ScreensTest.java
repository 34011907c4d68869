/*
 * Exercises the readings, people and tips screens, and leaving the app, against RecordsServer and
 * the local database. startWithLogin loads a host login and waits for the main screen. open taps a
 * control and builds the screen it started from the started intent. Server data is seeded with
 * post before launch, and row lays out a RecyclerView at a fixed size so that its item views exist
 * to be read.
 */
package com.xa.xyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.sun.net.httpserver.HttpServer;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.user.UserInfo;
import com.xa.xyj.db.xy.XYInfo;
import com.xa.xyj.receiver.YunJingBroadcastReceiver;
import com.xa.xyj.ui.Ble2Activity;
import com.xa.xyj.ui.Ble2DataActivity;
import com.xa.xyj.ui.Ble2TipsActivity;
import com.xa.xyj.ui.Ble2UserActivity;
import com.xa.xyj.util.MMKVUtil;
import com.xa.xyj.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.CountDownLatch;

public class ScreensTest extends AppTestBase {

    private static final String LOGIN = "13800000000";

    private Ble2Activity startWithLogin() {
        Host.load(app, "张三", LOGIN);
        Ble2Activity main = launchGranted();
        await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
        return main;
    }

    /**
     * Fails unless the click started exactly the expected screen. It then runs that intent through
     * create to resume and returns the controller so a test can pause or restart the screen.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> screen) {
        click(from.findViewById(id));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /**
     * A RecyclerView creates item views only after layout, so it is measured and laid out at 1080
     * by 4000 px. findViewHolderForAdapterPosition returns null for a row that does not fit in
     * that space.
     */
    private static View row(RecyclerView list, int position) {
        idleFor(10);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Posts one reading for the login's second person to the server's add operation, the way
     * another device would.
     */
    private static void addReading(String time, int gy, int dy, int xl) throws Exception {
        post("add", "name", "小明", "phone", "13500000000", "high", "" + gy, "low", "" + dy, "rate", "" + xl,
                "clTime", time, "mac", Meter.MAC);
    }

    @Test
    public void readingsScreenListsTheSelectedPersonsReadingsAndCharts() throws Exception {
        // Registers that person under the login on the server before launch, then adds seven
        // readings on successive days.
        post("addClPerson", "addName", "张三", "addPhone", LOGIN, "clName", "小明", "clPhone", "13500000000");
        for (int day = 1; day <= 7; day++) {
            addReading("2026-12-0" + day + " 08:00:00", 120, 80, 70);
        }
        Ble2Activity main = startWithLogin();
        // a reading another device uploaded since: the screen fetches it
        addReading("2026-12-08 09:30:00", 120, 55, 101);
        ActivityController<Ble2DataActivity> data = open(main, R.id.bottomView_heart, Ble2DataActivity.class);
        RecyclerView list = data.get().findViewById(R.id.ble2_data_recyclerView);
        // Eight rows: the seven seeded readings plus the one added after launch, which the screen
        // fetches when it opens.
        await("the fetched reading", () -> list.getAdapter().getItemCount() == 8);
        View newest = row(list, 0);
        assertEquals("2026-12-08 09:30:00", text(newest, R.id.ble2_data_item_time));
        // A low value of 55 is flagged and coloured as an error even though the high value of 120
        // is normal.
        assertEquals("低压偏低", text(newest, R.id.ble2_data_item_state));
        assertEquals(ContextCompat.getColor(app, R.color.txt_err), ((TextView) newest.findViewById(R.id.ble2_data_item_state)).getCurrentTextColor());
        assertEquals("55mmHg", text(newest, R.id.ble2_data_item_dy));
        assertEquals("101次/分钟", text(newest, R.id.ble2_data_item_xl));
        assertEquals("正常", text(row(list, 1), R.id.ble2_data_item_state));

        // Button 1 switches from the list to the charts, and pressing it again switches back.
        click(data.get().findViewById(R.id.ble2_data_button1));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("上次测量:2026-12-08 09:30:00", text(data.get().getWindow().getDecorView(), R.id.ble2_data_chart1_title1));
        assertEquals("低压偏低", text(data.get().getWindow().getDecorView(), R.id.ble2_data_chart1_title2));
        assertEquals("101次/分钟", text(data.get().getWindow().getDecorView(), R.id.ble2_data_chart2_title2));
        LineChart pressure = data.get().findViewById(R.id.ble2_data_chart1);
        // The first data set holds 7 points of the 8 readings. The second set's first point is 55
        // and x value 0 formats as the newest time, so the charts begin with the newest reading.
        assertEquals(7, pressure.getData().getDataSets().get(0).getValues().size());
        assertEquals(55f, pressure.getData().getDataSets().get(1).getValues().get(0).getY(), 0f);
        assertEquals("12-08 09:30", pressure.getXAxis().getValueFormatter().getFormattedValue(0));
        click(data.get().findViewById(R.id.ble2_data_button1));
        assertEquals(View.VISIBLE, list.getVisibility());

        // the people screen, and back: a new reading kept meanwhile shows
        click(data.get().findViewById(R.id.ble2_data_button2));
        assertEquals(Ble2UserActivity.class.getName(), shadowOf(data.get()).getNextStartedActivity().getComponent().getClassName());
        // A reading inserted while the screen is stopped shows at the top after restart, so the
        // screen reloads from the database when it returns.
        data.pause().stop();
        DatabaseUtil.build().insert(new XYInfo("张三", LOGIN, "小明", "13500000000", Meter.MAC, 130, 85, 75, "2026-12-09 07:00:00", "", "", "", ""));
        data.restart().start().resume();
        idleFor(10);
        assertEquals("2026-12-09 07:00:00", text(row(list, 0), R.id.ble2_data_item_time));
    }

    @Test
    public void readingsScreenRefreshesWhenTheServerAnswersNothing() throws Exception {
        Ble2Activity main = startWithLogin();
        server.stop();
        CountDownLatch kept = new CountDownLatch(1);
        // Answers 200 with an empty body only after the latch opens; the default server was
        // stopped first because both servers bind the same port.
        HttpServer answering = serverAnswering(200, "", kept);
        try {
            ActivityController<Ble2DataActivity> data = open(main, R.id.bottomView_heart, Ble2DataActivity.class);
            RecyclerView list = data.get().findViewById(R.id.ble2_data_recyclerView);
            // a reading kept while the screen waits for the server shows once it has answered
            DatabaseUtil.build().insert(new XYInfo("张三", LOGIN, "张三", LOGIN, Meter.MAC, 130, 85, 75, "2026-12-09 07:00:00", "", "", "", ""));
            // Opening the latch only after the local insert shows that the list is reloaded from
            // the database once the server has answered, even when the answer holds nothing.
            kept.countDown();
            await("the refresh", () -> list.getAdapter().getItemCount() == 1);
        } finally {
            // Opened again here, so that if an assertion fails the handler thread is not left
            // waiting when the server stops.
            kept.countDown();
            answering.stop(0);
        }
    }

    /**
     * Returns the same dialog so a test can type again after a rejected entry.
     */
    private Dialog fill(Dialog dialog, String name, String phone) {
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_phone)).setText(phone);
        click(dialog, R.id.btn_ok);
        return dialog;
    }

    @Test
    public void peopleScreenAddsRenamesSelectsAndDeletesWithTheServer() throws Exception {
        Ble2Activity main = startWithLogin();
        Ble2UserActivity people = open(main, R.id.bottomView_user, Ble2UserActivity.class).get();
        RecyclerView list = people.findViewById(R.id.ble2_user_recyclerView);
        assertEquals("张三", text(people.getWindow().getDecorView(), R.id.ble2_user_name));
        // Two rows at first: the login itself, already selected, and a last row that opens the add
        // dialog.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("已选择", text(row(list, 0), R.id.ble2_user_item_select));

        click(row(list, 1));
        Dialog dialog = latestDialog();
        // The name 无 gets the same prompt as a missing name.
        fill(dialog, "无", "13500000000");
        assertEquals("请输入姓名", toast());
        fill(dialog, "小明", "");
        assertEquals("请输入手机号", toast());
        fill(dialog, "小明", "13500000000");
        // Adding waits on the server, so the test waits for the confirming toast.
        await("the added person", () -> "已添加".equals(toast()));
        assertFalse(dialog.isShowing());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("选择", text(row(list, 1), R.id.ble2_user_item_select));
        assertTrue(post("queryClPersonList", "phone", LOGIN).contains("小明"));
        click(row(list, 2));
        // A phone already in the list is refused, and the dialog stays open until cancelled.
        fill(latestDialog(), "小明", "13500000000");
        assertEquals("用户已添加", toast());
        click(latestDialog(), R.id.btn_cancel);

        // select 小明, then rename them: they stay selected under the new name
        click(row(list, 1).findViewById(R.id.ble2_user_item_select));
        assertEquals("小明", text(people.getWindow().getDecorView(), R.id.ble2_user_name));
        assertEquals("13500000000", SPUtils.get("xa-xyj-user-phone-" + LOGIN, ""));
        click(row(list, 1).findViewById(R.id.ble2_user_item_edit));
        dialog = fill(latestDialog(), "小明", "13500000000");
        assertEquals("用户名未修改", toast());
        fill(dialog, "小亮", "13500000000");
        await("the rename", () -> "已修改".equals(toast()));
        assertEquals("小亮", text(row(list, 1), R.id.ble2_user_item_name));
        assertEquals("已选择", text(row(list, 1), R.id.ble2_user_item_select));
        assertEquals("小亮", SPUtils.get("xa-xyj-user-name-" + LOGIN, ""));
        assertEquals("小亮", DatabaseUtil.build().userInfo(LOGIN, "13500000000").getName());
        assertTrue(post("queryClPersonList", "phone", LOGIN).contains("小亮"));

        // the selected person is never deleted; another is, on the server first
        click(row(list, 1).findViewById(R.id.ble2_user_item_del));
        // Delete on the selected row leaves the count unchanged.
        assertEquals(3, list.getAdapter().getItemCount());
        // The login's own entry is removed on the server first, so the app's delete fails there
        // and the row stays. Adding it back lets the next delete succeed on the server and
        // locally.
        post("delClPerson", "addPhone", LOGIN, "clPhone", LOGIN);
        click(row(list, 0).findViewById(R.id.ble2_user_item_del));
        await("the refusal", () -> "删除失败,请重试".equals(toast()));
        assertEquals(3, list.getAdapter().getItemCount());
        post("addClPerson", "addName", "张三", "addPhone", LOGIN, "clName", "张三", "clPhone", LOGIN);
        click(row(list, 0).findViewById(R.id.ble2_user_item_del));
        await("the deletion", () -> "删除用户成功".equals(toast()));
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(DatabaseUtil.build().userInfo(LOGIN, LOGIN));
        assertFalse(post("queryClPersonList", "phone", LOGIN).contains("\"clPhone\":\"" + LOGIN + "\""));
    }

    @Test
    public void peopleScreenWithoutLoginRenamesAndDeletesLocally() {
        // With no host, the dialog shown after the grant asks for a person, and filling it in adds
        // the first row.
        launchGranted();
        fill(latestDialog(), "小明", "13500000000");
        // Stored the way a person kept without a login would be: empty login values and offline
        // set.
        UserInfo other = new UserInfo("", "", "小红", "13400000000", "2026-12-01 08:00:00", "");
        other.setOffline(true);
        DatabaseUtil.build().insert(other);
        Ble2UserActivity people = open(controller.get(), R.id.bottomView_user, Ble2UserActivity.class).get();
        RecyclerView list = people.findViewById(R.id.ble2_user_recyclerView);
        // Three rows: the two people plus the add row.
        assertEquals(3, list.getAdapter().getItemCount());

        click(row(list, 1).findViewById(R.id.ble2_user_item_edit));
        Dialog dialog = fill(latestDialog(), "小兰", "13400000000");
        // Without a login the edit dialog closes as soon as OK is pressed, and the rename is
        // visible in the list and the database right away.
        assertFalse(dialog.isShowing());
        assertEquals("小兰", text(row(list, 1), R.id.ble2_user_item_name));
        assertEquals("小兰", DatabaseUtil.build().userInfo("", "13400000000").getName());

        click(row(list, 1).findViewById(R.id.ble2_user_item_del));
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(DatabaseUtil.build().userInfo("", "13400000000"));
    }

    @Test
    public void tipsScreenShowsTheVersionAndItsBackArrowClosesIt() {
        Ble2TipsActivity tips = open(launch(), R.id.bottomView_tips, Ble2TipsActivity.class).get();
        // The title bar shows the version held in MMKVUtil.VER.
        assertEquals(MMKVUtil.VER, text(tips.getWindow().getDecorView(), R.id.titleBar_ver));
        click(tips.findViewById(R.id.titleBar_left));
        assertTrue(tips.isFinishing());
    }

    @Test
    public void leavingAsksOnTheSecondBackPressAndReturnsToTheHost() throws Exception {
        // Chinese is made available so the app's speech engine starts and its shutdown can be
        // checked at the end.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINESE);
        Ble2Activity main = startWithLogin();
        Meter meter = new Meter();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        meter.advertise();
        // Connected first, so that leaving must also close the link.
        click(main.findViewById(R.id.top_loading_layout));
        meter.acceptConnection();
        idleFor(10);

        // The first back press only shows a toast; the second opens the confirmation dialog.
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        main.onBackPressed();
        Dialog dialog = latestDialog();
        assertEquals("返回主程序？", dialogText(dialog, R.id.txt_message));
        click(dialog, R.id.btn_cancel);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(latestDialog(), R.id.btn_ok);
        Intent host = shadowOf(main).getNextStartedActivity();
        // OK starts a main activity in this same package, with FLAG_ACTIVITY_CLEAR_TOP as the only
        // flag, and finishes this screen.
        assertEquals(new ComponentName(app.getPackageName(), "com.xinan.police.Activity.MainActivity"), host.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, host.getFlags());
        assertTrue(main.isFinishing());

        // After destroy, no YunJingBroadcastReceiver is still registered, speech is shut down and
        // the meter link is closed.
        controller.pause().stop().destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof YunJingBroadcastReceiver);
        }
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertFalse(shadowOf(meter.gatt).isConnected());
    }
}
