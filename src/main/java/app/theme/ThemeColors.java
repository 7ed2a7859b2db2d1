package app.theme;

/**
 * The app's colour palette, kept in this one place: a dark page with light text, one blue accent
 * for actions and frames, amber for titles that need attention and green for live status. Every
 * screen and overlay asks this class for a colour by its role.
 */
public final class ThemeColors {

    private static final ThemeColors INSTANCE = new ThemeColors();

    /** Page, window and status-bar background. */
    private static final int SHEET = 0xFF15181C;
    /** Raised surface; also the ring drawn around a highlighted map marker. */
    private static final int SURFACE = 0xFF2A3038;
    /** List row background, and the same row when selected. */
    private static final int ROW = 0xFF1E2227;
    private static final int ROW_SELECTED = 0xFF2B3A4A;
    /** Thin separators. */
    private static final int DIVIDER = 0xFF2F353D;
    /** Accent: filled buttons, borders, badges. */
    private static final int ACCENT = 0xFF4FC3F7;
    /** Text and icons drawn on top of the accent fill. */
    private static final int ON_ACCENT = 0xFF0B0D10;
    /** Titles and anything the user must notice. */
    private static final int WARNING = 0xFFFFB74D;
    /** Body text. */
    private static final int TEXT = 0xFFE3E6EA;
    /** Secondary text: hints and footers. */
    private static final int TEXT_SECONDARY = 0xFF9AA3AD;
    /** Version lines and other values. */
    private static final int VALUE = 0xFF80CBC4;
    /** Live or running status. */
    private static final int STATUS = 0xFF81C784;

    private ThemeColors() {
    }

    public static ThemeColors getInstance() {
        return INSTANCE;
    }

    public int getSheetColor() {
        return SHEET;
    }

    public int getSurfaceColor() {
        return SURFACE;
    }

    public int getRowColor(boolean selected) {
        return selected ? ROW_SELECTED : ROW;
    }

    int getDividerColor() {
        return DIVIDER;
    }

    /** Badge text and frame colour: the accent. */
    public int getHeaderColor() {
        return ACCENT;
    }

    /** Text and frame of an unfilled button: the accent. */
    public int getPrimaryIconColor() {
        return ACCENT;
    }

    /** Fill of a filled button. */
    int getAccentColor() {
        return ACCENT;
    }

    /** Text on a filled (accent) button. */
    public int getOverlayColor() {
        return ON_ACCENT;
    }

    public int getWarningColor() {
        return WARNING;
    }

    /** Body text on the sheet. */
    public int getScrimColor() {
        return TEXT;
    }

    /** Hint and footer text. */
    public int getFooterColor() {
        return TEXT_SECONDARY;
    }

    /** Version lines and other values. */
    public int getSliderColor() {
        return VALUE;
    }

    public int getStatusColor() {
        return STATUS;
    }
}
