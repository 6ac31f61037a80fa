/*
 * Runs keyword searches for goods and keeps a search history. A search from the button or from a
 * history row trims the keyword, starts a ListAsyncTask at offset 0, and records the keyword in
 * the local search_record table and in the recent-suggestions provider. Later pages load when the
 * list comes to rest near its end or when the footer is tapped. The UI callbacks and the task
 * share isLoading, isLastPage and mTask. The header text and the clear button switch between a
 * history mode and a result mode: updateSearchStat moves to result mode and processClearBtnClick
 * moves back.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.zaldanex.market.adapter.GoodsListAdapter;
import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.Constants;

import com.mobclick.android.MobclickAgent;

import java.util.List;

public class Search extends BaseListActivity implements View.OnClickListener {
    private AutoCompleteTextView actv_keyword;
	/**
	 * Holds the trimmed keyword of the current search. The retry button and paging reuse it, and
	 * updateSearchStat highlights it.
	 */
	public String keyword;
	private DBHelper db;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast mToast;
	private TextView tv_search_stat;
	private ListView lv_keyword;
	private View mFooterView;
	/**
	 * The task started most recently. onPostExecute of any other task returns early, so only the
	 * latest request touches the list.
	 */
	private ListAsyncTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		// nav bar
		TextView tv_nav_stat = (TextView) findViewById(R.id.tv_nav_status);
		tv_nav_stat.setText(R.string.app_main_name);
		tv_nav_stat.append(" > ");
		tv_nav_stat.append(CommonUtil.replaceSpace(getString(R.string.tab_search)));

		// list
		ListView lv = getListView();
		// The footer starts hidden. onPostExecute shows it after a full page of 10 and removes it
		// after a shorter page; a new search puts it back.
		mFooterView = getLayoutInflater().inflate(R.layout.my_loading, null);
		mFooterView.setVisibility(View.GONE);
		lv.addFooterView(mFooterView);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);

		setListAdapter(new GoodsListAdapter());

		Button btn = (Button) findViewById(R.id.btn_search);
		btn.setOnClickListener(this);
		Button btn1 = (Button) findViewById(R.id.btn_clear_history);
		btn1.setOnClickListener(this);

		lv_keyword = (ListView) findViewById(R.id.lv_keyword);
		lv_keyword.setOnItemClickListener(this);
		tv_search_stat = (TextView) findViewById(R.id.tv_search_stat);
		Button retryBtn = (Button) findViewById(R.id.btn_retry);
		retryBtn.setOnClickListener(this);

        actv_keyword = (AutoCompleteTextView)findViewById(R.id.actv_keyword);
         
		setupData();
		
		toggleLoad2Empty(R.string.text_null, true, true);
	}

	private void setupData() {
		// Kept open for the activity's life and closed in onDestroy. processSearchBtnClick writes
		// history through it.
		db = new DBHelper(this);
		Cursor c = db.rawQuery("select * from search_record", null);
		// The activity manages the cursor, deactivating and requerying it with its lifecycle, so
		// the history list is current when the user comes back.
		startManagingCursor(c);
		// With no saved keywords, the history header is hidden.
		if (c.getCount() == 0) {
			toggleSearchStatView(View.GONE);
		}
		String[] from = new String[] { "keyword" };
		int[] to = new int[] { R.id.tv_text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.search_record_item, c, from, to);
		lv_keyword.setAdapter(adapter);
	}

	private void toggleSearchStatView(int stat) {
		tv_search_stat.setVisibility(stat);
	}

	private void processSearchBtnClick(String keyword) {
		// loading
		showToast(R.string.search_tips);

		// The trimmed value is the one that is searched, stored and highlighted.
		String s = CommonUtil.trim(keyword);
		this.keyword = s;
		
		// Every new search starts at offset 0 and may page again. onPostExecute clears the adapter
		// for offset 0, so the new results replace the old ones.
		isLastPage = false;
		if (getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(mFooterView);
		}
		loadListData(s, 0, Constants.PAGE_ROWS);

		// update search record list
		if (db != null && !"".equals(s)) {
			db.insertSearchRecord(s);
			new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE).saveRecentQuery(s, null);
			
			// onEvent
			MobclickAgent.onEvent(this, "event_search_keyword",s);
		}
        
		// reset keyword input area
        actv_keyword.setText(null);
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_search:
			this.keyword = actv_keyword.getText().toString();
			// The untrimmed text is checked with trim(), so input of only spaces shows
			// search_err_tip and starts nothing.
			if (this.keyword != null && !"".equals(this.keyword.trim())) {
				processSearchBtnClick(this.keyword);
			} else {
				showToast(R.string.search_err_tip);
				return;
			}
			break;
		case R.id.btn_clear_history:
			processClearBtnClick(v);
			break;
		}
		
		// Retry resets the empty view and repeats the first page for the current keyword.
		if (v.getId() == R.id.btn_retry) {
            toggleLoad2Empty(null, false, false);
            loadListData(this.keyword, 0, Constants.PAGE_ROWS);
		}
		
	}

	private void processClearBtnClick(View v) {
		Button btn = (Button) v;
		String text = btn.getText().toString();
		
		// One button serves two actions, chosen by its current label. updateSearchStat labels it
		// btn_clear_result after a search, and the result branch sets it back to
		// btn_clear_history.
		if (getString(R.string.btn_clear_history).equals(text)) {
			// A separate DBHelper is opened and closed just for the delete. The requery then
			// reloads the history cursor held by the keyword adapter, which leaves it empty.
			DBHelper db = new DBHelper(this);
			db.clearSearchRecord();
			db.cleanup();
			showToast(R.string.clear_completed);
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) lv_keyword.getAdapter();
			adapter.getCursor().requery();
			toggleSearchStatView(View.GONE);
			lv_keyword.setVisibility(View.GONE);
		} else if (getString(R.string.btn_clear_result).equals(text)) {
			// Empties the result list and shows the history list again under a centred header,
			// returning to history mode.
			GoodsListAdapter adapter = (GoodsListAdapter)getListAdapter();
			adapter.recyle();
			adapter.notifyDataSetChanged();
			
			lv_keyword.setVisibility(View.VISIBLE);
			SimpleCursorAdapter sca = (SimpleCursorAdapter) lv_keyword.getAdapter();
			sca.getCursor().requery();

			tv_search_stat.setGravity(Gravity.CENTER);
			tv_search_stat.setText(R.string.search_history);
			
			btn.setText(R.string.btn_clear_history);
		}
	}

	private void showToast(int resId) {
		// Created from the application context on first use.
		if (mToast == null) {
			mToast = Toast.makeText(getApplication(), null, Toast.LENGTH_SHORT);
		}
		mToast.setText(resId);
		mToast.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int viewId = parent.getId();
		// Both lists send their clicks here, and the parent's id tells them apart.
		if (R.id.lv_keyword == viewId) {
    		// A history row's view is its TextView, and that text becomes the new search.
    		TextView tv = (TextView) view;
    		processSearchBtnClick(tv.getText().toString());
		} else if (android.R.id.list == viewId) {
    		GoodsInfo info =  (GoodsInfo) parent.getItemAtPosition(position);
    		
    		if (info == null) { // 底部加载项
    			if (view == mFooterView) {
                    // show the loading state and trigger loading of the next page
                	toggleLoadingView(mFooterView);
                    // Rerunning the scroll check as SCROLL_STATE_IDLE loads the next page only if
                    // no load is running, more pages remain and the list is at its end.
                    onScrollStateChanged(getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                } 
    		} else{
	    		Intent intent = new Intent(this, Detail.class);
	    		intent.putExtra(Constants.EXTRA_GOODS_ID, info.goods_id);
	    		startActivity(intent);
	    		
	    		// onEvent
	    		MobclickAgent.onEvent(this, "event_app_hits",info.goods_name);
    		}
		}
		
	}

	/**
	 * Flips the footer between two looks: spinner shown with the loading text, or spinner hidden
	 * with click_retry. A spinner that is INVISIBLE is left as it is.
	 */
	private void toggleLoadingView(View loadingView) {
    	if (loadingView != null) {
    		View pbar = loadingView.findViewById(R.id.pbar_loading);
    		TextView tv = (TextView)loadingView.findViewById(R.id.loading_stat);
    		
    		int visibility = pbar.getVisibility();
	    	if (View.GONE == visibility) {
	    		pbar.setVisibility(View.VISIBLE);
	    		tv.setText(R.string.loading);
	    	} else if (visibility == View.VISIBLE) {
	    		pbar.setVisibility(View.GONE);
	    		tv.setText(R.string.click_retry);
	    	}
    	}
    }
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops within two rows of the end. The view's count
        // includes the footer: with 10 goods it is 11, so last positions 9 and 10 qualify. The
        // next offset is the adapter's count of 10 goods.
        if (!this.isLoading 
        		&& !isLastPage 
        		&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        		&& view.getLastVisiblePosition() >= view.getCount()-2) {
            loadListData(this.keyword, getListAdapter().getCount(), Constants.PAGE_ROWS);
        }
	}

	/**
	 * Marks loading before the task starts and records the task in mTask, so an older task still
	 * running is ignored when it finishes.
	 */
	private void loadListData(String keyword, int index, int size) {
		if (!isLoading || !isLastPage) {
	        this.isLoading = true;
	        ListAsyncTask task = new ListAsyncTask();
	        mTask = task;
	        task.execute(keyword, index, size);
		}
	}

	class ListAsyncTask extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... params) {
			// Parameters arrive as keyword, offset and count. The offset is returned with the list
			// so onPostExecute can tell a first page from a later one.
			Integer offset = (Integer) params[1];
			Integer count = (Integer) params[2];
			List<GoodsInfo> goods_list = DaoHelper.GetGoodsByRank("", "", String.valueOf(params[0]), offset, count);
			return new Object[] { goods_list, offset };
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// A page of an earlier search that ends after a new one started is dropped.
			if (this != mTask) {
				return;
			}
			List<GoodsInfo> goods_list = (List<GoodsInfo>) result[0];
			
			GoodsListAdapter adapter = (GoodsListAdapter) Search.this.getListAdapter();
			if (goods_list != null) {
				// A first page replaces the previous search's goods, and later pages are appended.
				if (((Integer) result[1]).intValue() == 0) {
					adapter.recyle();
				}
				
				adapter.add(goods_list, true);
				// A page shorter than PAGE_ROWS is the last one. It removes the footer, and
				// isLastPage stops scroll loading until the next search.
				if (goods_list.size() < Constants.PAGE_ROWS) {
					getListView().removeFooterView(mFooterView);
					isLastPage = true;
				} else {
					mFooterView.setVisibility(View.VISIBLE);
				}
			}
			
			// A null list means the request failed. Nothing in the list after a page means no matches.
			if (goods_list == null) {
				toggleLoad2Empty(R.string.net_busy, true, false);
			} else if (adapter.getCount() == 0) {
				toggleLoad2Empty(R.string.tv_list_empty, true, true);
			}
            
			// Only the current task clears isLoading. updateSearchStat then shows the count and
			// keyword and switches to result mode, even after a failure.
			Search.this.isLoading = false;
			updateSearchStat();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {			
			db.cleanup();
		}
	}

	@Override
	protected void loadListData(int index, int count) {

	}

	private void updateSearchStat() {
		TextView tv = tv_search_stat;
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// search_stat is formatted with the goods count and the keyword, then set as editable so a
		// span can be added.
		String text = getString(R.string.search_stat, getListAdapter().getCount(), keyword);
		tv.setText(text, TextView.BufferType.EDITABLE);
		
		if (keyword != null && !"".equals(keyword)) {

			Editable edtext = tv.getEditableText();
			// lastIndexOf takes the final occurrence, so a match inside the template text before
			// it is not coloured. The span runs from start to start plus the keyword length.
			int start = text.lastIndexOf(keyword);
			int end = start + keyword.length();
			edtext.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		// Result mode: the history is hidden, the header is shown, and the button is relabelled so
		// the next tap clears results.
		lv_keyword.setVisibility(View.GONE);
		toggleSearchStatView(View.VISIBLE);
		Button btn = (Button) findViewById(R.id.btn_clear_history);
		btn.setText(R.string.btn_clear_result);
	}

}
