/*
 * Host hook fired when the reset-postbox action is chosen.
 */
package Interfaces;

public interface ISecurePostboxForgotPinFragmentCallbacks {
    void doResetPostboxClick();
}
