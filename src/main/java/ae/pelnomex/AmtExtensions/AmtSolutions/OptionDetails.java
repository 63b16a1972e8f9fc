package ae.pelnomex.AmtExtensions.AmtSolutions;

/**
 * One row of the options list: its shown title (null for the header row) and its icon resource.
 */
public class OptionDetails {

    private final String title;
    private final int icon;

    public OptionDetails(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
