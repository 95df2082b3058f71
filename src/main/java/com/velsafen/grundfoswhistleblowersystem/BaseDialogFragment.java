package com.velsafen.grundfoswhistleblowersystem;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments; each builds its own dialog in onCreateDialog.
 */
public class BaseDialogFragment extends DialogFragment {
}
