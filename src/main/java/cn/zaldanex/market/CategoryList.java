/*
 * Shows the categories for one top-level type (game, wallpaper or soft) given in the launching
 * intent, and opens a goods list when a row is tapped. Loading is guarded by the inherited
 * isLoading flag. loadListData starts a ListAsyncTask, whose onPostExecute either fills the
 * adapter or shows a network-busy state with a retry button, then clears the flag. The adapter
 * fills rows from the image cache and fetches missing icons in the background.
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
import cn.zaldanex.market.models.GCategoryInfo;
import cn.zaldanex.market.util.Constants;

import java.util.List;

public class CategoryList extends BaseListActivity implements
		View.OnClickListener {

	private String mRankType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.category_list);
		Intent intent = getIntent();
		// May be null or an unrecognized value. Either way it loads with the soft category type
		// "1", and it is passed through unchanged as the parent name.
		mRankType = intent.getStringExtra(Constants.EXTRA_CATEGORY_TYPE);
		ListView lv = this.getListView();
		lv.setOnItemClickListener(this);
		Button retryBtn = (Button) findViewById(R.id.btn_retry);
		retryBtn.setOnClickListener(this);
		this.setListAdapter(new CategoryListAdapter());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GCategoryInfo info = (GCategoryInfo) parent.getItemAtPosition(position);
		if (info != null) {
			Intent it = new Intent(this, CategoryGoodsList.class);
			it.putExtra(Constants.EXTRA_CATEGORY_ID, info.cate_id);
			it.putExtra(Constants.EXTRA_CATEGORY_NAME, info.cate_name);
			it.putExtra(Constants.EXTRA_CATEGORY_PARENT_NAME, getCategoryParentName(mRankType));
			// Requires this activity to be hosted two levels below an ActivityStack; the goods
			// list is pushed onto that stack rather than started directly.
			ActivityStack stack = (ActivityStack) getParent().getParent();
			stack.push(CategoryGoodsList.class.getName(), it);
		}
	}

	/**
	 * Maps a type constant to its tab label, e.g. CATEGORY_GAME becomes the tab_game string; any
	 * other value, including null, is returned as given.
	 */
	private String getCategoryParentName(String mType) {
		if (Constants.CATEGORY_GAME.equals(mType)) {
			mType = getString(R.string.tab_game);
		} else if (Constants.CATEGORY_WALLPAPER.equals(mType)) {
			mType = getString(R.string.tab_wallpaper);
		} else if (Constants.CATEGORY_SOFT.equals(mType)) {
			mType = getString(R.string.tab_soft);
		}
		return mType;
	}

	@Override
	protected void loadListData(int index, int count) {
		// Skips the request while one is still running, so repeated calls never start parallel
		// tasks.
		if (!this.isLoading) {
			this.isLoading = true;
			ListAsyncTask task = new ListAsyncTask();
			task.execute(new Integer[] { 0, Constants.PAGE_ROWS });
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_retry) {
			if (!isLoading) {
				// Hides the error state before reloading from the first page.
				this.toggleLoad2Empty(null, false, false);
				loadListData(0, Constants.PAGE_ROWS);
			}
		}
	}

	class ListAsyncTask extends AsyncTask<Integer, Void, List<GCategoryInfo>> {

		@Override
		protected List<GCategoryInfo> doInBackground(Integer... params) {
			// The default "1" covers a null or unknown mRankType, matching the soft mapping.
			String cType = "1";
			if (Constants.CATEGORY_GAME.equals(mRankType)) {
				cType = "2";
			} else if (Constants.CATEGORY_WALLPAPER.equals(mRankType)) {
				cType = "3";
			} else if (Constants.CATEGORY_SOFT.equals(mRankType)) {
				cType = "1";
			}
			return DaoHelper.GetCatalogById(cType);
		}

		@Override
		protected void onPostExecute(List<GCategoryInfo> result) {
			if (null != result) {
				CategoryListAdapter adapter = (CategoryListAdapter) getListAdapter();
				adapter.add(result, true);
			} else {
				toggleLoad2Empty(R.string.net_busy, true, false);
			}
			// Cleared on both success and failure so the retry button can start another load.
			isLoading = false;
		}
	}

	class CategoryListAdapter extends BaseListAdapter<GCategoryInfo> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (null == convertView) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.category_list_item, null);
				vh = new ViewHolder();
				convertView.setTag(vh);
				vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				vh.tv_category_name = (TextView) convertView
						.findViewById(R.id.tv_category_name);
				vh.tv_category_desc = (TextView) convertView
						.findViewById(R.id.tv_category_desc);
				// The cache manager is fetched when a row is first inflated; recycled rows keep
				// using that reference.
				cm = getCacheMgr(convertView.getContext());
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			GCategoryInfo info = getItem(position);
			vh.tv_category_name.setText(info.cate_name);
			vh.tv_category_desc.setText(info.cate_desc);
			String imageUrl = "http://www.appstore.example/" + info.iconPath;
			Bitmap bm = cm.getCacheImage(CacheManager.TYPE_CATEGORY, imageUrl);
			if (null != bm) {
				vh.iv_icon.setImageBitmap(bm);
			} else {
				// A placeholder is shown while the icon is not in the cache.
				vh.iv_icon.setImageResource(R.drawable.app_empty_icon);
				// The loading flag keeps repeated getView calls from starting a second download
				// for the same item. Fetching stops once an item has failed three times: counts 0,
				// 1 and 2 still try.
				if (!info.loading && info.load_fail_count < 3) {
					info.loading = true;
					ImageAsyncTask task = new ImageAsyncTask(this, CacheManager.TYPE_CATEGORY);
					task.execute(cm, imageUrl, info);
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv_icon;
			TextView tv_category_name;
			TextView tv_category_desc;
		}
	}
}
