package cgn.xci.gui.ccsSearchHistory;

/**
 * Holds at most ten searches, newest at index zero, with all non-null entries packed at the front.
 */
public class CcsHistoryList {
    CcsSearch[] historyList = new CcsSearch[10];  // array of latest searches at an extension

    public CcsHistoryList() {
        for(int i = 0; i < historyList.length; i++)
            historyList[i] = null;
    }

    /** Store last searches at an extension. */
    public void addSearch(String searchItem, String searchQuery) {
        // if this search item already exists in the history, delete this entry with shifts
        for(int i = 0; i < historyList.length; i++) {
            // Compares by search item only and throws if a stored item is null. A repeated item
            // keeps only the new query.
            if(historyList[i] != null && historyList[i].getSearchItem().equals(searchItem)){
                // The shift closes the gap so that the entries stay packed. Since items are never
                // stored twice, at most one match is found.
                for(int a=i; a < historyList.length-1; a++) {
                    historyList[a] = historyList[a+1];
                }
                historyList[historyList.length-1] = null;
            }
        }
        // move searches in history list to the back
        for(int i = historyList.length-1; i > 0; i--)
            historyList[i] = historyList[i-1];
        // store latest search in the front of list
        historyList[0] = new CcsSearch(searchItem, searchQuery);
    }

    /**
     * Returns the live array, so changes by the caller change the history.
     */
    public CcsSearch[] getHistory(){
        return historyList;
    }


   public int noOfSearchesInHistory() {
       int no = 0;
       for(int i = 0; i < historyList.length; i++)
            if(historyList[i] != null)
                no++;
       return no;
   }

   public String getSearchString(int i) {
       // Only the upper bound is checked, so a negative index throws.
       if(i < historyList.length && historyList[i] != null)
            return historyList[i].getSearchItem();
       else
           return null;
   }

   public String getQueryString(int i) {
       if(i < historyList.length && historyList[i] != null)
            return historyList[i].getSearchQuery();
       else
           return null;
   }

}
