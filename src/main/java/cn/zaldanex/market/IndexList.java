/*
 * Shows a paged list of goods with an optional strip of featured images above it, and opens the
 * detail screen for whichever item or image is tapped. Pages come from ListAsyncTask. The
 * idle-scroll check, a tap on the footer and the retry button all reach it through loadListData.
 * The inherited isLoading and isLastPage flags keep one page request in flight and stop requests
 * after a short page. Page loads also start Top4AsyncTask, whose result fills mTopImageList and
 * the strip.
 */
package cn.zaldanex.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldanex.market.adapter.GoodsListAdapter;
import cn.zaldanex.market.adapter.ImageAsyncTask;
import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.util.Constants;

import com.mobclick.android.MobclickAgent;

import java.util.List;

public class IndexList extends BaseListActivity implements View.OnClickListener {

	private CacheManager mCacheMgr;
	private List<GoodsInfo> mTopImageList;
	private LinearLayout llayout_image_list;
	private View mFooterView;
	/**
	 * Extras from the launching intent: an empty rank type selects the recommended-goods query,
	 * otherwise the ranked one; both pass the category id.
	 */
	private String mRankType, mCategoryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_recommand);

		MarketApplication app = (MarketApplication) getApplicationContext();
		mCacheMgr = app.getCacheManager();
		llayout_image_list = (LinearLayout) findViewById(R.id.llayout_image_list);

		Intent it = getIntent();
		mRankType = it.getStringExtra(Constants.EXTRA_RANK_TYPE);
		mCategoryId = it.getStringExtra(Constants.EXTRA_CATEGORY_ID);

		ListView lv = getListView();
		mFooterView = getLayoutInflater().inflate(R.layout.my_loading, null);
		// The footer is added before setListAdapter, which ListView on older platform versions
		// requires; it shows loading progress or a retry prompt below the last row.
		lv.addFooterView(mFooterView);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);

		Button retryBtn = (Button) findViewById(R.id.btn_retry);
		retryBtn.setOnClickListener(this);

		setListAdapter(new GoodsListAdapter());
	}

	/**
	 * The strip is fetched only when the intent asks for a gallery, otherwise hidden; since
	 * mTopImageList then stays null, loadListData calls this again with every page.
	 */
	private void bindTopData2View(Intent it) {
		boolean displayGallery = it.getBooleanExtra(Constants.EXTRA_DISPLAY_GALLERY, false);
		if (displayGallery) {
			Top4AsyncTask task = new Top4AsyncTask();
			task.execute();
		} else
			llayout_image_list.setVisibility(View.GONE);
	}

	/**
	 * Fills the children of the image strip from mTopImageList starting at offset, as far as the
	 * list goes.
	 */
	private void setupTopImageList(int offset) {
		LinearLayout llayout = llayout_image_list;

		List<GoodsInfo> list = mTopImageList;
		if (list != null && list.size() != 0)

			for (int i = 0; i < llayout.getChildCount() && offset + i < list.size(); i++) {
				ViewGroup vg = (ViewGroup) llayout.getChildAt(i);
				ImageView iv = (ImageView) vg.findViewById(R.id.iv_image);
				TextView tv = (TextView) vg.findViewById(R.id.tv_image_title);

				GoodsInfo info = list.get(offset + i);
				// The title prefers brand, then goods_name; with both null the TextView keeps its
				// previous text.
				if (info.brand != null) {
					tv.setText(info.brand);
				} else if (info.goods_name != null) {
					tv.setText(info.goods_name);
				}

				setupImage(mCacheMgr, iv, info);
				vg.setOnClickListener(this);
			}
		llayout.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Flips the footer by the progress bar's visibility: GONE becomes loading, VISIBLE becomes the
	 * retry prompt, INVISIBLE is left alone.
	 */
	private void toggleLoadingView(View loadingView) {
		if (loadingView != null) {
			View pbar = loadingView.findViewById(R.id.pbar_loading);
			TextView tv = (TextView) loadingView.findViewById(R.id.loading_stat);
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer has no data item, so a null item here means the footer was tapped. Unless a page
		// is loading, that tap switches it back to loading and reuses the idle-scroll check to
		// request the next page.
		GoodsInfo info = (GoodsInfo) parent.getItemAtPosition(position);
		if (info == null) {
			if (view == mFooterView && !isLoading) {
				toggleLoadingView(mFooterView);
				onScrollStateChanged(getListView(),
						AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		} else {
			Intent intent = new Intent(this, Detail.class);
			intent.putExtra(Constants.EXTRA_GOODS_ID, info.goods_id);
			startActivity(intent);

			MobclickAgent.onEvent(this, "event_app_hits", info.goods_name);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when idle, not loading, not past the last page, and the last visible row is
		// within the final two positions; the count includes the footer, so with 20 goods (count
		// 21) a last visible position of 19 triggers it. The adapter's goods count is the next
		// page's offset.
		if (!isLoading && !isLastPage
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() >= view.getCount() - 2) {
			loadListData(getListAdapter().getCount(), Constants.PAGE_ROWS);
		}
	}

	@Override
	protected void loadListData(int index, int size) {
		// A no-op while a request runs; isLoading is cleared only at the end of
		// ListAsyncTask.onPostExecute, after the page is applied.
		if (isLoading)
			return;
		isLoading = true;

		ListAsyncTask task = new ListAsyncTask();
		task.execute(index, size);

		if (mTopImageList == null || mTopImageList.size() == 0) {
			bindTopData2View(getIntent());
		}
	}

	class ListAsyncTask extends AsyncTask<Integer, Void, List<GoodsInfo>> {

		@Override
		protected List<GoodsInfo> doInBackground(Integer... params) {
			List<GoodsInfo> goods_list;
			if (TextUtils.isEmpty(mRankType)) {
				goods_list = DaoHelper.GetRecommendGoods(mCategoryId, params[0],
						params[1]);
			} else {
				goods_list = DaoHelper.GetGoodsByRank(mCategoryId, mRankType, "",
						params[0], params[1]);
			}
			return goods_list;
		}

		@Override
		protected void onPostExecute(List<GoodsInfo> result) {
			GoodsListAdapter adapter = (GoodsListAdapter) getListAdapter();

			// With nothing shown yet, a null result shows the net-busy message and an empty one
			// the empty state; with rows shown, a null result turns a loading footer into the
			// retry prompt.
			if (adapter.getCount() == 0) {
				if (result == null)
					toggleLoad2Empty(R.string.net_busy, true, false);
				else if (result.size() == 0)
					toggleLoad2Empty(null, true, false);
			} else {
				if (result == null && mFooterView.findViewById(R.id.pbar_loading).getVisibility() == View.VISIBLE)
					toggleLoadingView(mFooterView);
			}
			// Results are appended; a page shorter than PAGE_ROWS marks the last page and removes
			// the footer, so the scroll check stops requesting.
			if (result != null) {
				adapter.add(result, true);
				if (result.size() < Constants.PAGE_ROWS) {
					getListView().removeFooterView(mFooterView);
					isLastPage = true;
				}
			}
			isLoading = false;
		}

	}

	/**
	 * Uses the cached bitmap when present; otherwise shows a placeholder and starts a background
	 * fetch, skipped once the item's load_fail_count has reached 3.
	 */
	private void setupImage(CacheManager cm, ImageView iv, GoodsInfo info) {
		String imageUrl = "http://www.market.example/" + info.default_image;
		Bitmap bm = cm.getCacheImage(CacheManager.TYPE_APP, imageUrl);
		if (bm != null)
			iv.setImageBitmap(bm);
		else {
			iv.setImageResource(R.drawable.app_empty_icon);
			if (info.load_fail_count < 3) {
				ImageAsyncTask task = new ImageAsyncTask(iv, CacheManager.TYPE_APP);
				task.execute(cm, imageUrl, info);
			}
		}
	}

	class Top4AsyncTask extends AsyncTask<Void, Void, List<GoodsInfo>> {

		@Override
		protected List<GoodsInfo> doInBackground(Void... params) {
			return DaoHelper.GetTop4Special();
		}

		@Override
		protected void onPostExecute(List<GoodsInfo> result) {
			// A null result hides the strip; a list is kept so onClick can find items by index.
			if (result != null) {
				mTopImageList = result;
				setupTopImageList(0);
			} else {
				llayout_image_list.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Strip items are LinearLayouts whose tag is read as an index into mTopImageList; the size
		// check skips indexes past the loaded items.
		if (v instanceof LinearLayout) {
			Integer index = Integer.valueOf(v.getTag().toString());
			if (mTopImageList != null && mTopImageList.size() > index) {
				GoodsInfo info = mTopImageList.get(index);
				if (info != null) {
					Intent intent = new Intent(this, Detail.class);
					intent.putExtra(Constants.EXTRA_GOODS_ID, info.goods_id);
					startActivity(intent);

					MobclickAgent.onEvent(this, "event_4recommand_hits", info.goods_name);
				}
			}
		}
		// Retry clears the empty state and requests from the current count, which is 0 when no
		// rows have loaded.
		if (v.getId() == R.id.btn_retry) {
			toggleLoad2Empty(null, false, false);
			loadListData(getListAdapter().getCount(), Constants.PAGE_ROWS);
		}
	}

}
