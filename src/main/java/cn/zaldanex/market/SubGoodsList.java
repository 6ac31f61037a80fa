/*
 * Shows a paged goods list for the category and rank type given in the launching intent. With no
 * rank type it loads recommended goods, and otherwise goods by rank. A ListAsyncTask fetches each
 * page, using the adapter's current count as the offset. Scrolling to rest near the end requests
 * the next page. isLoading and isLastPage are shared with the task; they block overlapping loads
 * and any load after a short final page.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zaldanex.market.adapter.GoodsListAdapter;
import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.util.Constants;

import com.mobclick.android.MobclickAgent;

import java.util.List;

public class SubGoodsList extends BaseListActivity {
    private String mCategoryId;
    private String mRankType;
    private View mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_recommand);
        
    	// The image strip in this layout is hidden, and only the list is used.
    	findViewById(R.id.llayout_image_list).setVisibility(View.GONE);

        Intent it = getIntent();
        // An empty or absent rank type selects recommended goods in the task.
        mRankType = it.getStringExtra(Constants.EXTRA_RANK_TYPE);
        mCategoryId = it.getStringExtra(Constants.EXTRA_CATEGORY_ID);
    	
        ListView lv = getListView();
        mFooterView = getLayoutInflater().inflate(R.layout.my_loading, null);
        lv.addFooterView(mFooterView);
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);
        
        setListAdapter(new GoodsListAdapter());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row without a GoodsInfo item, such as the footer, gives null and is ignored. Any other
        // row opens Detail with its goods id and logs a hit with the goods name.
        GoodsInfo info = (GoodsInfo)parent.getItemAtPosition(position);
        if (info != null) {
            Intent intent = new Intent(this, Detail.class);
            intent.putExtra(Constants.EXTRA_GOODS_ID, info.goods_id);
            startActivity(intent);
            
            // onEvent
            MobclickAgent.onEvent(this, "event_app_hits",info.goods_name);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (!this.isLoading 
                && !isLastPage 
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() >= view.getCount()-2) {
            // The offset is the number of goods already shown, because the adapter's count
            // excludes the footer.
            loadListData(getListAdapter().getCount(), Constants.PAGE_ROWS);
            Log.i("", "onScrollStateChanged:" + getListAdapter().getCount());
        }
    }

    @Override
    protected void loadListData(int index, int size) {
        // Both guards must pass. A failed load leaves isLastPage false, so a later scroll can try
        // again.
        if (!isLoading && !isLastPage) {
	    Log.i("", "loadListData: index=" + index + ",isLoading=" + isLoading + ",isLastPage=" + isLastPage);
            isLoading = true;
            ListAsyncTask task = new ListAsyncTask();
            task.execute(index, size);
        }
    }

    class ListAsyncTask extends AsyncTask<Integer, Void, List> {

        @Override
        protected List doInBackground(Integer... params) {
            List<GoodsInfo> goods_list;
            if (TextUtils.isEmpty(mRankType)) {
                goods_list = DaoHelper.GetRecommendGoods(mCategoryId, params[0], params[1]);
            } else {
                goods_list = DaoHelper.GetGoodsByRank(mCategoryId, mRankType, "", params[0], params[1]);
            }
            return goods_list;
        }

        @Override
        protected void onPostExecute(List result) {
            GoodsListAdapter adapter = (GoodsListAdapter) getListAdapter();
            // Error and empty states are shown only while the list is empty. A failed later page
            // leaves the goods already shown in place.
            if (adapter.getCount() == 0) {
                if (result == null) {
                    toggleLoad2Empty(R.string.net_busy,true,false);
                } else if (result.size() == 0) {
                    toggleLoad2Empty(null,true,true);
                }
            }
            
            if(result != null){
                int size = result.size();
                if (size != 0) {
                    adapter.add(result,true);
                }
                
                // A short page, including an empty one, ends paging and removes the loading
                // footer.
                if (size < Constants.PAGE_ROWS){
                    getListView().removeFooterView(mFooterView);
                    isLastPage = true;
                }
                Log.i("", "loaded size: " + size + ",adapter size:" + adapter.getCount());
            }
            SubGoodsList.this.isLoading = false;
        }

    }
}
