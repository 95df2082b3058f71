/*
 * requestPermissions keeps only the permissions not yet granted. If none are left, it calls back
 * at once. Otherwise it attaches a headless RequestFragment that holds the anchor, the texts and
 * the callback, and asks through it. On the answer, the fragment removes itself, then picks
 * between the granted callback, a retry snackbar and a denied snackbar. Its fields live only in
 * memory, so a fragment restored after the activity is recreated has no callback and does nothing.
 */
package Logics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. The request goes through a small fragment added to the activity, which
 * receives the answer, so the calling screens need no result handling of their own.
 */
public class PermissionsLogic {
    private static final String FRAGMENT_TAG = "PermissionsLogic";
    /**
     * Fragment request codes must fit in the lower 16 bits, and 42 does.
     */
    private static final int REQUEST_CODE = 42;

    public interface OnPermissionRequestCallback {
        void allPermissionsGranted();

        void snackBarRetryClicked();
    }

    /**
     * Calls back at once when all permissions are granted; else asks the user. A refusal shows a
     * snackbar on the anchor: the rationale with a retry action while the system still lets the
     * app ask, else the denied text.
     */
    public static void requestPermissions(Activity activity, View snackbarAnchor, String deniedText, String rationaleText,
                                          OnPermissionRequestCallback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.allPermissionsGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mAnchor = snackbarAnchor;
        fragment.mDeniedText = deniedText;
        fragment.mRationaleText = rationaleText;
        fragment.mCallback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        // Only the missing permissions are asked for. The answer arrives in the fragment's
        // onRequestPermissionsResult.
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {
        private View mAnchor;
        private String mDeniedText;
        private String mRationaleText;
        private OnPermissionRequestCallback mCallback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            Activity activity = getActivity();
            // The fragment is removed first, so no request leaves it behind.
            // commitAllowingStateLoss lets the removal go through even if the answer arrives after
            // state was saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A restored fragment, which lacks its fields, or a detached one stops here.
            if (mCallback == null || activity == null) {
                return;
            }
            boolean canAskAgain = false;
            // An empty grantResults, as from a cancelled request, counts as not granted. With
            // canAskAgain still false, it shows the denied text.
            boolean allGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    // canAskAgain turns true if any refused permission may still show a rationale.
                    // For example, one plain refusal next to one "don't ask again" still gives the
                    // retry snackbar.
                    canAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                }
            }
            if (allGranted) {
                mCallback.allPermissionsGranted();
            } else if (canAskAgain) {
                Snackbar.make(mAnchor, mRationaleText, Snackbar.LENGTH_LONG)
                        .setAction(R.string.permission_retry_text, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCallback.snackBarRetryClicked();
                            }
                        })
                        .show();
            } else {
                // The denied snackbar has no action.
                Snackbar.make(mAnchor, mDeniedText, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
