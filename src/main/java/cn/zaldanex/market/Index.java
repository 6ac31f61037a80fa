/*
 * Shows three tabs, recommended, most downloaded and latest, each hosting IndexList for the same
 * category taken from the intent, defaulting to "0" when absent.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import cn.zaldanex.market.util.Constants;

public class Index extends BaseTabActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        String cid = getIntent().getStringExtra(Constants.EXTRA_CATEGORY_ID);
        if(cid == null){
        	cid = "0";
        }
        TabHost tabHost = getTabHost();
        // The recommended tab passes no rank type and turns the gallery on only for category "0";
        // the other tabs pass their rank constant and no gallery.
        addTab(tabHost, "recommand", getString(R.string.tab_recommand), getIntent(null,("0".equals(cid)), cid));
        addTab(tabHost, "download", getString(R.string.tab_download), getIntent(Constants.RANK_DOWNS, false, cid));
        addTab(tabHost, "lastest", getString(R.string.tab_lastest), getIntent(Constants.RANK_ADD_TIME, false, cid));
    }
    
    private Intent getIntent(String rankType, boolean displayGallery, String categoryId){
    	Intent it = new Intent(this, IndexList.class);
    	it.putExtra(Constants.EXTRA_RANK_TYPE, rankType);
		it.putExtra(Constants.EXTRA_DISPLAY_GALLERY, displayGallery);
		it.putExtra(Constants.EXTRA_CATEGORY_ID, categoryId);
		return it;
    }
    
}
