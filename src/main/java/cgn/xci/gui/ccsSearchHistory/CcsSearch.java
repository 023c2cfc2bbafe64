/*
 * Holds one search history entry, a search item and its query, both set by the constructor and
 * only read afterwards through the two getters.
 */
package cgn.xci.gui.ccsSearchHistory;

public class CcsSearch{
    private String searchItem = "";
    private String searchQuery = "";

    public CcsSearch(String searchItem, String searchQuery) {
        this.searchItem = searchItem;
        this.searchQuery = searchQuery;
    }

    public String getSearchItem() {
        return searchItem;
    }

    public String getSearchQuery() {
        return searchQuery;
    }
}
