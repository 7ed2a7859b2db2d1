/*
 * Holds two color constants as ints; the private constructor prevents instantiation.
 */
package applanguage;

public final class LanguageColors {
    private LanguageColors() {
    }

    public static final int primaryColor = 0xFF093154;

    public static final int accentColor = 0xFFFAAA02;
}
