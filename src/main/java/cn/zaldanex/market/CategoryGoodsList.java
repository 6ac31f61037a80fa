/*
 * Shows the goods of one category in three tabs, recommended, most downloaded and latest added,
 * each opening SubGoodsList with the category id and a rank type. The id, name and parent name
 * come from the launching intent. They fill a breadcrumb and a large title, and the title's
 * container is given the inner banner height.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.Constants;

/**
 * 分类商品列表显示（推荐，下载最多，最新添加）
 *
 */
public class CategoryGoodsList extends BaseTabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		
		Intent it = this.getIntent();
		String cid = it.getStringExtra(Constants.EXTRA_CATEGORY_ID);
		String cName = it.getStringExtra(Constants.EXTRA_CATEGORY_NAME);
		String cParentName = it.getStringExtra(Constants.EXTRA_CATEGORY_PARENT_NAME);
		// A missing category id falls back to "0" for every tab.
		if(cid == null) cid = "0";
		
		String symbol = " > ";
		TextView tv_nav_stat = (TextView)findViewById(R.id.tv_nav_status);
		tv_nav_stat.setText(CommonUtil.replaceSpace(getString(R.string.tab_category)));
		tv_nav_stat.append(symbol);
		// Without a parent name the breadcrumb shows two separators with nothing between them.
		if(cParentName != null) {
			tv_nav_stat.append(CommonUtil.replaceSpace(cParentName));
		}
		tv_nav_stat.append(symbol);
		
		TextView tv_nav_stat1 = (TextView)findViewById(R.id.tv_nav_big_status);
		tv_nav_stat1.setText(cName);
		LinearLayout llayout = (LinearLayout)tv_nav_stat1.getParent();
		// The height is set on the title's parent layout params, which must already exist.
		llayout.getLayoutParams().height = (int)getResources().getDimension(R.dimen.inner_banner_height);
		
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		// Recommended sends a null rank type, so SubGoodsList receives no rank value for this tab.
		addTab(tabHost, "recommand", this.getString(R.string.tab_recommand), getIntent(null, cid));
		addTab(tabHost, "download", this.getString(R.string.tab_download), getIntent(Constants.RANK_DOWNS, cid));
		addTab(tabHost, "lastest", this.getString(R.string.tab_lastest), getIntent(Constants.RANK_ADD_TIME, cid));
	}
	
	/**
	 * Takes two strings, so it does not override the base getIntent(String, Class); it always
	 * targets SubGoodsList.
	 */
	private Intent getIntent(String rankType, String categoryId) {
		Intent it = new Intent(this, SubGoodsList.class);
		it.putExtra(Constants.EXTRA_RANK_TYPE, rankType);
		it.putExtra(Constants.EXTRA_CATEGORY_ID, categoryId);
		return it;
	}
	

}
