package cn.zaldanex.market;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class Index extends BaseTabActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        String cid = getIntent().getStringExtra("category_id");
        if(cid == null){
        	cid = "0";
        }
        TabHost tabHost = getTabHost();
        addTab(tabHost, "recommand", getString(R.string.tab_recommand), getIntent(null,("0".equals(cid)), cid));
        addTab(tabHost, "download", getString(R.string.tab_download), getIntent("downs", false, cid));
        addTab(tabHost, "lastest", getString(R.string.tab_lastest), getIntent("add_time", false, cid));
    }
    
    private Intent getIntent(String rankType, boolean displayGallery, String categoryId){
    	Intent it = new Intent(this, IndexList.class);
    	it.putExtra("rank_type", rankType);
		it.putExtra("display_gallery", displayGallery);
		it.putExtra("category_id", categoryId);
		return it;
    }
    
}
