/*
 * Base for tabbed screens. It builds tabs with either a text-only indicator or an indicator
 * combining an icon and text. It creates intents that carry a category-type extra to a target
 * activity, and it sets equal margins on every tab indicator. Key events go to the parent activity
 * when the screen is embedded in one. The tab-change and click handlers are empty hooks for
 * subclasses.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.zaldanex.market.util.Constants;

public class BaseTabActivity extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

	protected void addTab(TabHost tabHost, String id, CharSequence title, Intent content) {
		// The root of tab_view must be a TextView; Category relies on this when it casts the
		// current tab view back to a TextView.
		TextView tv = (TextView)getLayoutInflater().inflate(R.layout.tab_view, null);
		tv.setText(title);
		
		tabHost.addTab(tabHost.newTabSpec(id).setIndicator(tv).setContent(content));
	}
	
	/**
	 * The indicator is the img_tab_view layout, so its current tab view is not a TextView;
	 * tv_name gets the title and image_icon the icon.
	 */
	protected void addTab(TabHost tabHost, String id, CharSequence title, int icon_resId, Intent content) {
		View parentView = getLayoutInflater().inflate(R.layout.img_tab_view, null);
		TextView tv_name = (TextView)parentView.findViewById(R.id.tv_name);
		tv_name.setText(title);
		((ImageView)parentView.findViewById(R.id.image_icon)).setImageResource(icon_resId);
		tabHost.addTab(tabHost.newTabSpec(id).setIndicator(parentView).setContent(content));
	}
	
	/**
	 * An overload taking the category type and target class; the no-argument getIntent still
	 * returns the intent that launched this activity.
	 */
	protected Intent getIntent(String rankType, Class activityClass) {
		Intent it = new Intent(this, activityClass);
		it.putExtra(Constants.EXTRA_CATEGORY_TYPE, rankType);
		return it;
	}
	
	/**
	 * Call after the tabs are added, since only existing indicators get margins; each indicator's
	 * layout params must be LinearLayout.LayoutParams, or the cast throws.
	 */
	protected void setupTabWidgetSpace(TabWidget tabWidget, int left, int right, int top, int bottom) {
		int tabChildrenCount = tabWidget.getChildCount();
		for(int i=0; i<tabChildrenCount; i++) {
			View currentView = tabWidget.getChildAt(i);
			LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams)currentView.getLayoutParams();
			
			//border of the element
			currentLayout.setMargins(left, top, right, bottom);
	   }
	   // New margins take effect only once layout runs again.
	   tabWidget.requestLayout();
	}

	@Override
	public void onTabChanged(String tabId) { }

	@Override
	public void onClick(View v) { }
	
	protected MarketApplication getApp() {
		return (MarketApplication)getApplicationContext();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		if(parent != null) {
			return parent.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
