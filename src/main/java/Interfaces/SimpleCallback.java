/*
 * Parameterless callback for signalling that an operation has completed.
 */
package Interfaces;

public interface SimpleCallback {
    void OnCallback();
}
