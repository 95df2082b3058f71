/*
 * Scans a sequence backward and returns the index of the second-last occurrence of a character.
 */
package Logics;

public class StringLogic {
    public static int secondLastIndexOf(CharSequence str, char ch) {
        int matchCount = 0;
        for (int i = str.length() - 1; i >= 0; i--) {
            char strChar = str.charAt(i);
            if (strChar == ch) {
                matchCount++;
                // For example, "a/b/c" with '/' returns 1; with fewer than two matches, -1.
                if (matchCount == 2)
                    return i;
            }
        }
        return -1;
    }
}
