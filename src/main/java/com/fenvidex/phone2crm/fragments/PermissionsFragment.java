/*
 * Builds one row per entry of Constants.PERMISSIONS_REQUIRED, showing its short name and whether
 * it is granted, and rebuilds the rows on every resume and after a permission result. The button
 * asks only for the missing permissions and is disabled when none are missing.
 * getMissingPermissions is static, so other code can check the same list without this screen.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.util.Constants;

import java.util.ArrayList;

/**
 * Lists the permissions the app needs with their granted state and asks for the missing ones.
 */
public class PermissionsFragment extends Fragment {

    private static final String TAG = "PermissionsFragment";
    /**
     * Used only to recognise this screen's own answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 5472;

    private LinearLayout listLayout;
    private Button requestBtn;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);

        Bundle args = getArguments();
        // Opened from the drawer the screen takes over the activity title.
        if (args != null && args.getBoolean(MainActivity.OPEN_FROM_MAIN_ACTIVITY_BUNDLE_KEY, false)) {
            requireActivity().setTitle(R.string.perm_title);
        }

        listLayout = view.findViewById(R.id.perm_list_ll);
        requestBtn = view.findViewById(R.id.perm_request_btn);
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> missing = getMissingPermissions(requireActivity());
                if (!missing.isEmpty()) {
                    Log.d(TAG, "request: " + missing);
                    // The fragment's own requestPermissions routes the answer back to this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on resume shows grants the user made in the system settings in the meantime.
        showPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The grant results are not read; showPermissions queries the current state again, which
        // also covers partial grants.
        if (requestCode == REQUEST_PERMISSIONS) {
            showPermissions();
        } else {
            // Other request codes get the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The permissions of Constants.PERMISSIONS_REQUIRED that are not granted yet.
     */
    public static ArrayList<String> getMissingPermissions(Context context) {
        // Keeps the order of Constants.PERMISSIONS_REQUIRED; an empty list means everything is
        // granted.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : Constants.PERMISSIONS_REQUIRED) {
            if (!isGranted(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissions() {
        // Clears the previous rows first, since this runs on every resume and result and would
        // otherwise append duplicates.
        listLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        for (String permission : Constants.PERMISSIONS_REQUIRED) {
            // Inflated with the parent for its layout params but not attached; addView below
            // attaches it.
            View row = inflater.inflate(R.layout.permission_list_item, listLayout, false);
            // "android.permission.READ_CALL_LOG" is shown as "READ_CALL_LOG".
            ((TextView) row.findViewById(R.id.perm_item_name_tv))
                    .setText(permission.substring(permission.lastIndexOf('.') + 1));
            ((TextView) row.findViewById(R.id.perm_item_state_tv))
                    .setText(isGranted(requireActivity(), permission) ? R.string.perm_granted : R.string.perm_not_granted);
            listLayout.addView(row);
        }
        requestBtn.setEnabled(!getMissingPermissions(requireActivity()).isEmpty());
    }
}
