/*
 * Drives the measurement flow through the main screen: the permission and Bluetooth prompts,
 * scanning for and connecting to the Meter, start and stop commands, and how a result is spoken,
 * shown, uploaded and stored. Each test starts with a host login and the speech engine
 * initialised, so spoken() captures the phrases the app says. The top area shows one of two
 * labels; top() reads it and tapTopLater taps it a second after the previous tap, so ButtonUtils
 * does not drop the tap as a repeat.
 */
package com.xa.xyj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.xa.xyj.ble2.BloodPressureManager;
import com.xa.xyj.db.DatabaseUtil;
import com.xa.xyj.db.xy.XYInfo;
import com.xa.xyj.ui.Ble2Activity;
import com.xa.xyj.view.TipsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class MeterTest extends AppTestBase {

    private static final String LOGIN = "13800000000";
    private static final String LOCATION_TIP = "此功能需要使用到定位权限才能正常运行,此权限用来血压计设备的正常连接使用!";

    private Ble2Activity main;
    private Meter meter;

    @Before
    public void startMainScreen() {
        // Set before launch so that the TextToSpeech the app creates finds Chinese available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        Host.load(app, "张三", LOGIN);
        main = launchGranted();
        // Waits until the user tile has a title, the point at which these tests treat startup as
        // finished.
        await("the main screen", () -> tileText(main, R.id.bottomView_user).length() > 0);
        // the device's speech engine is ready, with its Chinese voice
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        meter = new Meter();
    }

    private String top() {
        TextView loading = main.findViewById(R.id.top_loading_txt);
        TextView start = main.findViewById(R.id.top_start_txt);
        // isShown checks the view's parents too, so the loading label is read while its layout is
        // visible and the start label otherwise.
        return (loading.isShown() ? loading : start).getText().toString();
    }

    private List<String> spoken() {
        // Covers only the most recent TextToSpeech instance, not phrases spoken by an earlier one.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** A person taps the top area again; taps on one control within a second count as one. */
    private void tapTopLater() throws InterruptedException {
        Thread.sleep(1000);
        // Taps the same layout whose label top() would read.
        click(main.findViewById(R.id.top_loading_layout).isShown() ? main.findViewById(R.id.top_loading_layout) : main.findViewById(R.id.top_start_layout));
    }

    private void connect() throws InterruptedException {
        // Granting location directly and switching the adapter on skips the explanation dialog and
        // the enable request, so the tap starts the search at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        meter.advertise();
        tapTopLater();
        // Answered after the tap, because before it the app has opened no connection and
        // latestGatt is null.
        meter.acceptConnection();
        await("the connection", () -> spoken().contains("蓝牙已连接"));
    }

    @Test
    public void tapAsksForLocationAndBluetoothThenFindsAndConnectsTheMeter() throws Exception {
        // Without location permission, the tap first shows the explanation dialog, and its OK
        // button leads to the platform request.
        click(main.findViewById(R.id.top_loading_layout));
        Dialog dialog = latestDialog();
        assertEquals(LOCATION_TIP, dialogText(dialog, R.id.txt_message));
        click(dialog, R.id.btn_ok);
        answerPermissions(main, true);
        // Bluetooth is off: the platform is asked to turn it on, and the person refuses
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("蓝牙未开启,设备无法正常使用", toast());

        // The second tap asks again to enable Bluetooth. The adapter is switched on and the meter
        // is advertising before the OK result arrives, so the search that follows finds it.
        tapTopLater();
        enable = shadowOf(main).getNextStartedActivityForResult();
        BluetoothAdapter.getDefaultAdapter().enable();
        meter.advertise();
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals("设备检索中", top());
        // After 10 ms of looper time, the found meter has moved the label from searching to
        // connecting.
        idleFor(10);
        assertEquals("蓝牙连接中", top());
        meter.acceptConnection();
        await("the connection", () -> spoken().contains("蓝牙已连接"));
        assertEquals("开始测量", top());
        // The app has written the standard enable-notification value into the meter's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, meter.cccd.getValue());
        // The meter is bound to the login on the server, outside the main looper, so the test
        // waits for it.
        await("the binding", () -> LOGIN.equals(server.boundLogin(Meter.MAC)));
        // the 8 s search limit no longer applies once connecting has started
        idleFor(8000);
        assertEquals("开始测量", top());
    }

    @Test
    public void deniedLocationShowsTheRationaleThenLeadsToSettings() throws Exception {
        click(main.findViewById(R.id.top_loading_layout));
        click(latestDialog(), R.id.btn_ok);
        // With the rationale flag set, the denial leads to the app's own retry dialog; with it
        // cleared below, the denial leads to the dialog that offers system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answerPermissions(main, false);
        assertEquals("请您允许定位权限，以便程序运行", dialogText(latestDialog(), R.id.txt_message));
        click(latestDialog(), R.id.btn_cancel);

        tapTopLater();
        click(latestDialog(), R.id.btn_ok);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        answerPermissions(main, false);
        assertEquals("软件缺少必要运行权限，请点击确定前往设置", dialogText(latestDialog(), R.id.txt_message));
        click(latestDialog(), R.id.btn_ok);
        // OK opens this package's details page in system settings, addressed by a package URI.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.xa.xyj", settings.getDataString());
    }

    @Test
    public void noMeterWithinEightSecondsGoesBackToConnect() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        tapTopLater();
        assertEquals("设备检索中", top());
        // 8000 ms of looper time runs out the search limit with nothing advertised.
        idleFor(8000);
        assertEquals("点击连接", top());
        assertTrue(spoken().contains("未找到可连接设备"));
    }

    @Test
    public void failedConnectAndLostLinkGoBackToConnect() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        meter.advertise();
        tapTopLater();
        // the link fails, and fails again on the one retry
        shadowOf(meter.latestGatt()).getGattCallback().onConnectionStateChange(meter.latestGatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        // After 5 s of looper time the retry has opened a second connection, which the next line
        // fails too; the count of two below confirms it.
        idleFor(5000);
        shadowOf(meter.latestGatt()).getGattCallback().onConnectionStateChange(meter.latestGatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(10);
        assertEquals(2, shadowOf(meter.device).getBluetoothGatts().size());
        assertEquals("点击连接", top());
        assertTrue(spoken().contains("蓝牙连接失败"));

        // A new tap opens a third connection, which acceptConnection answers because it takes the
        // newest one.
        tapTopLater();
        meter.acceptConnection();
        await("the connection", () -> spoken().contains("蓝牙已连接"));
        meter.dropLink();
        idleFor(10);
        assertEquals("点击连接", top());
        assertTrue(spoken().contains("蓝牙已断开"));
    }

    @Test
    public void tapsStartAndStopTheMeasurementAndShowThePressure() throws Exception {
        connect();
        tapTopLater();
        // Starting a measurement is also announced aloud.
        assertEquals("开始测量", spoken().get(spoken().size() - 1));
        byte[] start = meter.lastCommand();
        // The start command has type 0x01 and no payload, laid out the way Meter.send builds
        // frames; the stop command below has type 0x02.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xC2, 0x02, 0x01, (byte) 0xD2}, start);
        assertEquals("0 mmHg", top());
        // The two payload bytes are read as one big-endian value: 0x00C8 = 200, the number shown
        // on the label.
        meter.send(0xCB, 0x00, 0xC8);
        idleFor(10);
        assertEquals("200 mmHg", top());

        tapTopLater();
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xC2, 0x02, 0x02, 0x30}, meter.lastCommand());
        assertEquals("开始测量", top());

        // Makes the next characteristic write fail, so the start tap reports an error and the
        // label stays on start.
        shadowOf(meter.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED);
        tapTopLater();
        assertEquals("测量开启异常", toast());
        assertEquals("开始测量", top());
    }

    @Test
    public void resultIsSpokenShownUploadedAndKept() throws Exception {
        connect();
        tapTopLater();
        // Type 0xCC carries a result: 150, 95 and 88 are spoken as high, low and heart rate. The
        // fourth byte is 0 here, while errorFrameSpeaksTheReason sends 4 and gets a failure
        // message.
        meter.send(0xCC, 150, 95, 88, 0);
        idleFor(2000);
        List<String> spoken = spoken();
        // The last of the four phrases is the verdict on the high value of 150.
        assertEquals(List.of("高压150", "低压95", "心率88", "高压偏高"), spoken.subList(spoken.size() - 4, spoken.size()));
        Dialog tips = latestDialog();
        assertTrue(tips instanceof TipsDialog && tips.isShowing());
        assertEquals("150", dialogText(tips, R.id.bottom_txt1));
        await("the upload", () -> tileText(main, R.id.bottomView_heart).equals("88次/分钟"));
        // A query from another client finds the uploaded record, together with the meter's
        // address.
        assertTrue(post("queryClRecords", "clPersonPhone", LOGIN).contains("\"mac\":\"" + Meter.MAC + "\""));
        // The reading is also kept in the local database under the login, marked online because
        // the upload succeeded.
        XYInfo kept = DatabaseUtil.build().xyInfo(LOGIN);
        assertEquals(150, kept.getGy());
        assertFalse(kept.isOffline());
        assertEquals("高压偏高", tileText(main, R.id.bottomView_blood));
        // The tips dialog closes by itself within 10 s of looper time.
        idleFor(10000);
        assertFalse(tips.isShowing());

        // the server is gone: the next result is kept offline, and shown all the same
        server.stop();
        // readings are told apart by meter and time, to the second
        Thread.sleep(1000);
        meter.send(0xCC, 120, 80, 70, 0);
        // The failed upload finishes on another thread, so the test waits until the heart tile
        // shows the new rate.
        await("the failed upload", () -> tileText(main, R.id.bottomView_heart).equals("70次/分钟"));
        assertTrue(DatabaseUtil.build().xyInfo(LOGIN).isOffline());

        // the link drops between two parts of the reading: that is said, and the reading stops
        assertEquals("高压120", spoken().get(spoken().size() - 1));
        meter.dropLink();
        // After 1 s of looper time, the disconnect announcement has replaced the remaining
        // phrases.
        idleFor(1000);
        assertEquals("蓝牙已断开", spoken().get(spoken().size() - 1));
    }

    @Test
    public void leavingWhileTheResultIsReadOutStopsTheReading() throws Exception {
        connect();
        meter.send(0xCC, 120, 80, 70, 0);
        idleFor(10);
        // The activity is destroyed during the readout, and a second later nothing after the first
        // phrase has been spoken.
        controller.pause().stop().destroy();
        idleFor(1000);
        assertEquals("高压120", spoken().get(spoken().size() - 1));
    }

    @Test
    public void errorFrameSpeaksTheReason() throws Exception {
        connect();
        meter.send(0xCC, 4, 0, 0, 0);
        idleFor(10);
        assertEquals("测量失败,袖带过松或漏气,重新测量", spoken().get(spoken().size() - 1));
        // A failed measurement stores nothing for the login.
        assertNull(DatabaseUtil.build().xyInfo(LOGIN));
    }

    @Test
    public void crcIsCrc8Maxim() {
        // 0xA1 is the standard CRC-8/MAXIM check value for the ASCII digits 1 to 9, which pins the
        // algorithm that every frame's last byte depends on.
        assertEquals((byte) 0xA1, BloodPressureManager.calculateCRC8("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
