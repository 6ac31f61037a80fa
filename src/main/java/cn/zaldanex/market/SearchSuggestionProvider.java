/*
 * Declares the authority and query-only mode under which Search saves recent queries. The
 * SearchRecentSuggestions there uses this same pair.
 */
package cn.zaldanex.market;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    final static String AUTHORITY = "cn.zaldanex.market.SuggestionProvider";
    final static int MODE = DATABASE_MODE_QUERIES;
    
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    
}
