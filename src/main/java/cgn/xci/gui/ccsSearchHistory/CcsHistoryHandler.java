package cgn.xci.gui.ccsSearchHistory;

import java.util.HashMap;

public class CcsHistoryHandler{

    private HashMap<String, CcsHistoryList> history = new HashMap<String, CcsHistoryList>();

    /** Store the last searches in a hashmap with key of extension to find the stored last searches of an extension */
    public void addSearch(String phone, String searchItem, String searchQuery) {
        // The history map is unsynchronized, so concurrent callers must synchronize outside this
        // class.
        CcsHistoryList historyList = null;
        if(history.containsKey(phone)) // if there are already stored recent searches
            historyList = history.get(phone);
            else // if this is the first search at the extension, create a new history list
            historyList = new CcsHistoryList();
        historyList.addSearch(searchItem, searchQuery);
        // Putting the list back again is harmless, since the list is changed in place and the key
        // is the same.
        history.put(phone, historyList); // put historyList back in hashmap
    }

    /**
     * Removes the whole history of the extension, not a single search.
     */
    public void deleteSearch(String phone) {
        history.remove(phone);
    }

  /** Returns the number of stored searches for an extension */
   public int noOfLastSearches(String phone) {
       CcsHistoryList historyList = history.get(phone);
       if(historyList == null)
           return 0;
       else
            return historyList.noOfSearchesInHistory();
   }

    /** Return search string and query string of the stored search at position cnt for a particular extension */
     public String[] getSearchQueryString(String phone, int cnt){

       // Both slots start as null, so an unknown extension or an empty position gives two nulls
       // and never an exception.
       String[] result = new String[2];
       result[0] = null;
       result[1] = null;

       // get correct searches list
       CcsHistoryList historyList = history.get(phone);
       // if search list at correct phone not existing, return array of nulls
       if(historyList == null){
           return result;
       } else {
           // A count of ten or more gives nulls here, but a negative count throws an index
           // exception.
           result[0] = historyList.getSearchString(cnt);
           result[1] = historyList.getQueryString(cnt);
       }
       return result;
     }

}
