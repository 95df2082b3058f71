/*
 * Host hook fired when resetting the postbox is confirmed.
 */
package Interfaces;

public interface ISecurePostboxResetPostboxFragmentCallbacks {
    void doConfirmResetPostboxClick();
}
