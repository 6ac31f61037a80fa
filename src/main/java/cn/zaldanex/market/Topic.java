/*
 * Lists topics with a title, description and thumbnail, and opens a topic's goods list when one is
 * tapped. The whole list comes from one DaoHelper.getSpecialList call in a ListAsyncTask, so index
 * and count are ignored and there is no paging. Thumbnails are read from the cache manager or
 * fetched by ImageAsyncTask. Per-item flags limit fetches that run at once and fetches that are
 * repeated.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldanex.market.adapter.BaseListAdapter;
import cn.zaldanex.market.adapter.ImageAsyncTask;
import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.models.SpecialInfo;
import cn.zaldanex.market.util.Constants;

import java.util.List;

public class Topic extends BaseListActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);

        ListView lv = getListView();
        lv.setOnItemClickListener(this);

        Button retryBtn = (Button) findViewById(R.id.btn_retry);
        retryBtn.setOnClickListener(this);

        setListAdapter(new TopicListAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SpecialInfo info = (SpecialInfo)parent.getItemAtPosition(position);
        if (info != null) {
            Intent it = new Intent(this, TopicGoodsList.class);
            it.putExtra(Constants.EXTRA_TOPIC_ID, info.topic_id);
            it.putExtra(Constants.EXTRA_TOPIC_NAME, info.subject);
            
            // The grandparent activity is cast to ActivityStack, so this screen must be hosted two
            // levels below one. The topic goods screen is pushed onto that stack instead of being
            // started directly.
            ActivityStack stack = (ActivityStack)getParent().getParent();
            stack.push(TopicGoodsList.class.getName(), it);
        }
    }

    @Override
    protected void loadListData(int index, int count) {
        // Only isLoading guards the request. The task always fetches the full list from offset 0,
        // whatever arguments are given.
        if (!this.isLoading) {
            this.isLoading = true;
            ListAsyncTask task = new ListAsyncTask();
            task.execute(0, Constants.PAGE_ROWS);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_retry) {
            // Retry is ignored while a request is running. Otherwise it resets the empty view
            // before loading.
            if (!this.isLoading) {
                toggleLoad2Empty(null, false, false);
                loadListData(0, Constants.PAGE_ROWS);
            }
        }
    }

    class ListAsyncTask extends AsyncTask<Integer, Void, List<SpecialInfo>> {

        @Override
        protected List<SpecialInfo> doInBackground(Integer... params) {
            return DaoHelper.getSpecialList();
        }

        @Override
        protected void onPostExecute(List<SpecialInfo> result) {
            if (result != null) {
                TopicListAdapter adapter = (TopicListAdapter) Topic.this.getListAdapter();
                adapter.add(result, true);
            } else {
                // A null result marks a failed request and shows net_busy with the retry path.
                toggleLoad2Empty(R.string.net_busy, true, false);
            }
            Topic.this.isLoading = false;
        }

    }
    
    class TopicListAdapter extends BaseListAdapter<SpecialInfo> {
        StringBuilder urlBuilder = new StringBuilder();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_item, null);
                vh = new ViewHolder();
                convertView.setTag(vh);

                vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                vh.tv_category_name = (TextView) convertView.findViewById(R.id.tv_category_name);
                vh.tv_category_desc = (TextView) convertView.findViewById(R.id.tv_category_desc);
                
                // cm is set when a row is first inflated. That always happens before any row is
                // recycled, so cm is set by the time it is read below.
                cm = getCacheMgr(convertView.getContext());
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            SpecialInfo info = getItem(position);
            vh.tv_category_name.setText(info.subject);
            vh.tv_category_desc.setText(info.descript);

            String imageUrl = buildImageUrl(info.img_path);
            // A cached bitmap is shown at once. Otherwise a placeholder icon shows while a fetch
            // may start.
            Bitmap bm = cm.getCacheImage(CacheManager.TYPE_CATEGORY, imageUrl);
            if (bm != null) {
                vh.iv_icon.setImageBitmap(bm);
            } else {
            	vh.iv_icon.setImageResource(R.drawable.app_empty_icon);
            	// info.loading allows at most one fetch per topic at a time. No new fetch starts
            	// once load_fail_count reaches 3, so the placeholder then stays.
            	if (!info.loading && info.load_fail_count < 3) {
                	info.loading = true;
	                ImageAsyncTask task = new ImageAsyncTask(this, CacheManager.TYPE_CATEGORY);
	                task.execute(cm, imageUrl, info);
                }
            }
            return convertView;
        }

        // builds the thumbnail URL by prefixing the file name with "small_"
        private String buildImageUrl(String url) {
            urlBuilder.delete(0, urlBuilder.length());
            urlBuilder.append("http://www.market.example/").append(url);
            urlBuilder.insert(urlBuilder.lastIndexOf("/") + 1, "small_");
            return urlBuilder.toString();
        }

        class ViewHolder {
            ImageView iv_icon;
            TextView tv_category_name;
            TextView tv_category_desc;
        }

    }
}
