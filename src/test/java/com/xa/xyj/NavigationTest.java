/*
 * Taps each of the four bottom tiles of a main screen launched without a login and checks which
 * screen each one starts; the blood and heart tiles both open the data screen. Each started intent
 * is then run through setup, so every target screen must also create and resume from that intent
 * without throwing.
 */
package com.xa.xyj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xa.xyj.ui.Ble2Activity;
import com.xa.xyj.ui.Ble2DataActivity;
import com.xa.xyj.ui.Ble2TipsActivity;
import com.xa.xyj.ui.Ble2UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTestBase {

    @Test
    public void eachTileOpensItsScreen() {
        Ble2Activity main = launch();
        int[] tiles = {R.id.bottomView_blood, R.id.bottomView_heart, R.id.bottomView_user, R.id.bottomView_tips};
        Class<?>[] screens = {Ble2DataActivity.class, Ble2DataActivity.class, Ble2UserActivity.class, Ble2TipsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(main.findViewById(tiles[i]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }
}
