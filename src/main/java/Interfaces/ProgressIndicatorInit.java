/*
 * Asks the implementer to display its progress indicators.
 */
package Interfaces;

public interface ProgressIndicatorInit {
    void showProgressIndicators();
}
