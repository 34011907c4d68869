/*
 * Starts the main screen, first registering a Host that answers with the login from the login.name
 * and login.phone properties when login.phone is set, and otherwise running with no host. It
 * grants permissions, waits for the screen to settle, then prints the visible text of the main
 * window and of any dialog still showing. The output is read by a person, so the test asserts
 * nothing.
 */
package com.xa.xyj;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xa.xyj.ui.Ble2Activity;

import org.junit.Test;

/**
 * Starts the app as its host does, for the login given by -Dlogin.name and -Dlogin.phone (none:
 * the app runs on its own), and prints what the main screen then shows. See the README.
 */
public class HostStartExample extends AppTestBase {

    @Test
    public void start() {
        String phone = System.getProperty("login.phone", "");
        if (!phone.isEmpty()) {
            Host.load(app, System.getProperty("login.name", ""), phone);
        }
        Ble2Activity main = launchGranted();
        View user = main.findViewById(R.id.bottomView_user);
        // && binds tighter than ||, so this waits for either a showing dialog that is not a
        // MessageDialog or a non-empty user tile title.
        await("the main screen", () -> latestDialog().isShowing() && !(latestDialog() instanceof com.xa.xyj.view.MessageDialog)
                || ((TextView) user.findViewById(R.id.ble2_bottom_bottomTitle)).length() > 0);
        System.out.println("== 主界面");
        print(main.getWindow().getDecorView());
        if (latestDialog().isShowing()) {
            System.out.println("== 对话框");
            print(latestDialog().getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth-first, skipping a hidden view and everything under it. A TextView
     * prints its text, or its hint in brackets when the text is empty and the hint is not null,
     * and otherwise prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
