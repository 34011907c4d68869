/*
 * Stand-in for RxPermissions (not served by the registries), on the platform's permission API: a
 * headless fragment asks the platform and hands its answer on as one combined Permission.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls checkSelfPermission on every API level, where RxPermissions answers true before
     * Android 6.0 without checking.
     */
    public boolean isGranted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Always asks the platform, even for permissions already held; RxPermissions reports those as
     * granted without a request.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        PublishSubject<Permission> subject = PublishSubject.create();
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment old = fragmentManager.findFragmentByTag(TAG);
        if (old != null) {
            fragmentManager.beginTransaction().remove(old).commitNow();
        }
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.subject = subject;
        fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        return subject.doOnSubscribe(disposable -> fragment.requestPermissions(permissions, REQUEST_CODE));
    }

    public static class PermissionsFragment extends Fragment {

        PublishSubject<Permission> subject;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || subject == null) {
                return;
            }
            boolean granted = permissions.length > 0;
            boolean rationale = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    rationale |= shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            subject.onNext(new Permission(TextUtils.join(", ", permissions), granted, rationale));
            subject.onComplete();
        }
    }
}
