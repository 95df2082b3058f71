/*
 * Delivers either the loaded initials result or an error message string.
 */
package Interfaces;

import Services.Common.GetInitials.GetInitialsRO;

public interface IGetInitialsCallback {
    void onComplete(GetInitialsRO initials);
    void onError(String message);
}
