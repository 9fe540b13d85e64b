/*
 * Stand-in for TedPermission 2.x (com.gun0912.tedpermission), which no registry here serves:
 * only the members this app calls. check() looks up which of the asked permissions are not
 * granted yet; with none missing the listener is told they are granted at once. Otherwise a
 * headless fragment added to the activity (every caller hands in a FragmentActivity) asks the
 * system for the missing ones and waits for the answer: all granted, the listener is told so;
 * any refused, the denied message shows and the listener gets the refused ones.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class TedPermission {
    public static final int REQUEST_CODE = 2000;

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(int stringRes) {
        this.deniedMessage = context.getString(stringRes);
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> missing = missing();
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    private ArrayList<String> missing() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Makes the system's request and gets its answer. */
    public static class RequestFragment extends Fragment {
        TedPermission request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
            ArrayList<String> denied = request.missing();
            if (denied.isEmpty()) {
                request.listener.onPermissionGranted();
                return;
            }
            if (request.deniedMessage != null) {
                Toast.makeText(request.context, request.deniedMessage, Toast.LENGTH_LONG).show();
            }
            request.listener.onPermissionDenied(denied);
        }
    }
}
