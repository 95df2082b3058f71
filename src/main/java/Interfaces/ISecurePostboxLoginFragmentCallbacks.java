/*
 * Host hooks for PIN login: submit a PIN with its dialog and field, or choose forgot-PIN.
 */
package Interfaces;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;

public interface ISecurePostboxLoginFragmentCallbacks {
    void doContinueClick(String pin, AlertDialog alert, EditText pinText);
    void doForgotPinClick();
}
