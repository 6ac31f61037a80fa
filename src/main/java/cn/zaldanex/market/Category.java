/*
 * Category screen with four tabs: software, games and wallpapers each open CategoryList with their
 * category constant, and topics opens Topic. A breadcrumb shows the app name, the category label
 * and the current tab title, and it is rewritten on every tab change.
 */
package cn.zaldanex.market;

import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.Constants;

public class Category extends BaseTabActivity {
	private TextView tv_nav_stat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		
		tv_nav_stat = (TextView)findViewById(R.id.tv_nav_status);
		tv_nav_stat.setText(R.string.app_main_name);
		tv_nav_stat.append(" > ");
		tv_nav_stat.append(CommonUtil.replaceSpace(getString(R.string.tab_category)));
		// The trailing separator is where onTabChanged cuts and appends the tab title.
		tv_nav_stat.append(" > ");
		
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		addTab(tabHost, "tab_soft", this.getString(R.string.tab_soft), this.getIntent(Constants.CATEGORY_SOFT, CategoryList.class));
		addTab(tabHost, "tab_game", this.getString(R.string.tab_game), this.getIntent(Constants.CATEGORY_GAME, CategoryList.class));
		addTab(tabHost, "tab_wallpaper", this.getString(R.string.tab_wallpaper), this.getIntent(Constants.CATEGORY_WALLPAPER, CategoryList.class));
		addTab(tabHost, "tab_topic", this.getString(R.string.tab_topic), this.getIntent(Constants.CATEGORY_TOPIC, Topic.class));
	}

	@Override
	public void onTabChanged(String tabId) {
		String text = tv_nav_stat.getText().toString();
		// Everything from the last ">" onward is replaced by "> " and the tab title, so "App >
		// Category > Soft" becomes "App > Category > Game"; the first change turns the trailing "
		// > " into "> Soft".
		int offset = text.lastIndexOf(">");
		StringBuilder sb = new StringBuilder(text);
		if(offset != -1) {
			sb.delete(offset, sb.length());
		}
		// The cast holds because every tab here uses the text-only indicator.
		TextView tv = (TextView)this.getTabHost().getCurrentTabView();
		sb.append("> ");
		sb.append(CommonUtil.replaceSpace(tv.getText().toString()));
		tv_nav_stat.setText(sb.toString());
	}
}
