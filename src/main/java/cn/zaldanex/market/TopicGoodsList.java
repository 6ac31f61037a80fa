/*
 * Shows the goods of one topic, chosen by the topic id in the launching intent, under a breadcrumb
 * and a banner with the topic name. One ListAsyncTask fetches the topic's whole goods list; index
 * and size are only logged. Scrolling starts nothing, because onScrollStateChanged is empty.
 * isLoading and isLastPage are shared with the task and gate loadListData.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldanex.market.adapter.GoodsListAdapter;
import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.Constants;

import com.mobclick.android.MobclickAgent;

import java.util.List;

public class TopicGoodsList extends BaseListActivity {
    private String mTopicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_goods_list);

        Intent it = getIntent();
        mTopicId = it.getStringExtra(Constants.EXTRA_TOPIC_ID);

        String tName = it.getStringExtra(Constants.EXTRA_TOPIC_NAME);

        String tParentName = getString(R.string.tab_topic);
        String symbol = " > ";

        TextView tv_nav_stat = (TextView) findViewById(R.id.tv_nav_status);
        // The breadcrumb reads category tab, separator, topic tab name, separator. The topic's own
        // name goes in the larger banner view below.
        tv_nav_stat.setText(R.string.tab_category);
        tv_nav_stat.append(symbol);
        if (tParentName != null) {
            tv_nav_stat.append(CommonUtil.replaceSpace(tParentName));
        }
        tv_nav_stat.append(symbol);

        TextView tv_nav_stat1 = (TextView) findViewById(R.id.tv_nav_big_status);
        tv_nav_stat1.setText(CommonUtil.replaceSpace(tName));

        LinearLayout llayout = (LinearLayout) tv_nav_stat1.getParent();
        // The banner's parent takes its height from inner_banner_height. The params are changed in
        // onCreate, so the change applies at the first layout.
        llayout.getLayoutParams().height = (int) getResources().getDimension(
                R.dimen.inner_banner_height);

        ListView lv = getListView();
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
        // A row without a GoodsInfo item gives null and is ignored. Any other row opens Detail
        // with its goods id and logs a hit with the goods name.
        GoodsInfo info = (GoodsInfo) parent.getItemAtPosition(position);
        if (info != null) {
            Intent intent = new Intent(this, Detail.class);
            intent.putExtra(Constants.EXTRA_GOODS_ID, info.goods_id);
            startActivity(intent);

            // onEvent
            MobclickAgent.onEvent(this, "event_app_hits", info.goods_name);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void loadListData(int index, int size) {
        // Logs the request, then marks loading so a second call made before the task ends starts
        // nothing.
        if (!isLoading && !isLastPage) {
            Log.i("", "loadListData: index=" + index + ",isLoading=" + isLoading
                    + ",isLastPage=" + isLastPage);
            isLoading = true;
            ListAsyncTask task = new ListAsyncTask();
            task.execute(index, size);
        }
    }

    class ListAsyncTask extends AsyncTask<Integer, Void, List<GoodsInfo>> {

        @Override
        protected List<GoodsInfo> doInBackground(Integer... params) {
            // The index and size passed to execute are not used; the request returns the topic's
            // full goods list.
            return DaoHelper.getSpecialGoods(mTopicId);
        }

        @Override
        protected void onPostExecute(List<GoodsInfo> result) {
            GoodsListAdapter adapter = (GoodsListAdapter) getListAdapter();
            // Error and empty states are shown only while the list is still empty. An empty result
            // passes no message resource.
            if (adapter.getCount() == 0) {
                if (result == null) {
                    toggleLoad2Empty(R.string.net_busy, true, false);
                } else if (result.size() == 0) {
                    toggleLoad2Empty(null, true, false);
                }
            }

            if (result != null) {
                int size = result.size();
                if (size != 0) {
                    adapter.add(result, true);
                }

                // Fewer than 10 items set isLastPage, which blocks later loads.
                if (size < Constants.PAGE_ROWS) {
                    isLastPage = true;
                }
            }
            // Cleared after every result, including a failure, so retry or another call can load
            // again.
            TopicGoodsList.this.isLoading = false;
        }

    }
}
