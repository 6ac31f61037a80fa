/*
 * Shows installed apps and the download list as two tabs under a path line whose last part is the
 * selected tab's title.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zaldanex.market.util.CommonUtil;

public class Management extends BaseTabActivity {
	private TextView tv_nav_stat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		tv_nav_stat = (TextView) findViewById(R.id.tv_nav_status);
		tv_nav_stat.setText(R.string.app_main_name);
		tv_nav_stat.append(" > ");
		tv_nav_stat.append(CommonUtil.replaceSpace(getString(R.string.tab_manage)));
		tv_nav_stat.append(" > ");
		
		TabHost tabHost = getTabHost();
		// Set before the tabs are added: adding the first tab selects it and calls onTabChanged,
		// so the path shows its title from the start.
		tabHost.setOnTabChangedListener(this);
		
		addTab(tabHost, "tab_installed", getString(R.string.tab_installed), getIntent(AppInstallList.class));
		addTab(tabHost, "tab_download", getString(R.string.tab_download_list), getIntent(DownloadList.class));
	}
	
	protected Intent getIntent(Class activityClass) {
		return new Intent(this, activityClass);
	}

	@Override
	public void onTabChanged(String tabId) {
		String text = tv_nav_stat.getText().toString();
		// Cuts from the last '>' and appends '> ' plus the current title: 'A > B > ' becomes 'A >
		// B > T1', and a later switch cuts back to 'A > B ' before adding '> T2'. The current tab
		// view must be a TextView.
		int offset = text.lastIndexOf(">");
		StringBuilder sb = new StringBuilder(text);
		if (offset != -1) {
			sb.delete(offset, sb.length());
		}
		TextView tv = (TextView) getTabHost().getCurrentTabView();
		sb.append("> ");
		sb.append(CommonUtil.replaceSpace(tv.getText().toString()));
		tv_nav_stat.setText(sb.toString());
	}
	
}
