/*
 * Holds one tab's category id with its title and logo as int values; create is a shorthand for the
 * constructor, and category stays null until assigned.
 */
package ae.pelnomex.maringan;

import org.json.JSONObject;

public class RootTabInfo {
    public long catId;
    public int catTitle;
    public int catLogo;
    public JSONObject category;

    public static RootTabInfo create(long catId, int catTitle, int catLogo) {
        return new RootTabInfo(catId, catTitle, catLogo);
    }

    public RootTabInfo(long catId, int catTitle, int catLogo) {
        this.catId = catId;
        this.catTitle = catTitle;
        this.catLogo = catLogo;
    }
}
