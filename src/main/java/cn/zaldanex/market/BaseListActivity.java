/*
 * Base for list screens. It provides empty listener hooks, a switch between the loading view and
 * the empty state, and the checks run on every resume. On resume it first honours a saved exit
 * flag by finishing. Then, if no network is available, it opens the network-check screen.
 * Otherwise it asks the subclass for the first page when the adapter is empty. Key events go to
 * the parent activity when the screen is embedded in one.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.zaldanex.market.data.Prefs;
import cn.zaldanex.market.util.Constants;
import cn.zaldanex.market.util.HttpUtil;

import com.mobclick.android.MobclickAgent;

public abstract class BaseListActivity extends ListActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	protected boolean isLastPage; //标识是否是最后一页记录
	protected Boolean isLoading = false;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	protected MarketApplication getApp() {
		return (MarketApplication)getApplicationContext();
	}
	
	/**
	 * With hideLoading the loading view is hidden and the empty text and retry button shown, or
	 * the button alone hidden when hideRetryBtn is set; a null textResId keeps the current text.
	 * Without hideLoading only the loading view shows. Nothing happens if the layout has no
	 * loading view.
	 */
	protected void toggleLoad2Empty(Integer textResId, boolean hideLoading, boolean hideRetryBtn) {
		View v = findViewById(R.id.llayout_loading2);
		if(v != null) {
			TextView tv = (TextView)findViewById(R.id.tv_list_empty);
			Button btn = (Button)findViewById(R.id.btn_retry);

			if (hideLoading) {
				v.setVisibility(View.GONE);
				if(textResId != null) tv.setText(textResId);
				tv.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				if(hideRetryBtn) {
					btn.setVisibility(View.GONE);
				}
			} else {
				v.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
				btn.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkNetwork();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void checkNetwork() {
		Prefs pref = new Prefs(getApplicationContext());
		// The flag is reset and saved before finishing, so it closes only one screen per setting.
		boolean isExit = pref.getBoolean("isExit", false);
		if(isExit) {
			//关闭程序
			pref.setBoolean("isExit", false);
			pref.save();
			finish();
		} else if(!HttpUtil.isNetworkAvailable(getApplicationContext())) {
			//显示网络检测页面
			Intent it = new Intent(this, CheckNetwork.class);
			startActivity(it);
		} else {
			//首次进入初始化
			ListAdapter adpater = this.getListAdapter();
			if(adpater != null) {
				int count = adpater.getCount();
				// Only an empty adapter triggers a load, so for example a list holding 20 rows is
				// not reloaded on resume; the first page asks for offset 0 and PAGE_ROWS rows.
				if(count == 0) {
					this.loadListData(count, Constants.PAGE_ROWS);
					Log.i("", "first load goods list");
				}
			}
		}
	}
	
	protected abstract void loadListData(int offset, int limit);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		// When the screen is embedded, for example in ActivityStack, the parent decides what back
		// and the other keys do.
		if(parent != null) {
			return parent.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
