/*
 * Shows a bottom sheet that asks for the phone-state permission and lets the user either request
 * it or decline. The layout is inflated in onCreateView, and the two buttons are wired in
 * onViewCreated, which runs after it, so the lookups find their views.
 */
package api.app.pingtoolkit;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PermissionFragment extends BottomSheetDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button allow = view.findViewById(R.id.allow_permission);
        Button cancel = view.findViewById(R.id.cancel_permission);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requesting through the activity sends the result to that activity's
                // onRequestPermissionsResult with request code 0, and the sheet stays open
                // afterwards.
                ActivityCompat.requestPermissions(PermissionFragment.this.getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed, not hidden, so the sheet doesn't come back when the screen starts again.
                PermissionFragment.this.dismiss();
                // Stores RequestPermission=false in the "settings" preferences.
                PermissionFragment.this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("RequestPermission", false).apply();
            }
        });
    }
}
