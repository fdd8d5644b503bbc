package com.tbruyelle.rxpermissions;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Replacement of the permission library: request() emits true at once when all the permissions
 * are granted; otherwise it asks the user for them and emits whether all were granted.
 */
public class RxPermissions {
    private static final AtomicInteger KEYS = new AtomicInteger();
    private final ComponentActivity activity;

    public RxPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    /**
     * When a permission is missing, this stub asks for it at the call, not on subscription as the
     * RxPermissions library does; an empty list gives true instead of that library's
     * IllegalArgumentException.
     */
    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return Observable.just(true);
        }
        AsyncSubject<Boolean> answer = AsyncSubject.create();
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = activity.getActivityResultRegistry().register(
                "RxPermissions" + KEYS.incrementAndGet(), new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher[0].unregister();
                    answer.onNext(!result.isEmpty() && !result.containsValue(false));
                    answer.onCompleted();
                });
        launcher[0] = request;
        request.launch(permissions);
        return answer;
    }
}
