/*
 * Robolectric tests of the home tab: the recommend list with its four featured tiles, and opening
 * details and a download from rows. They also cover paging by scrolling to the end, the ranked
 * downs and latest tabs, and retry after failed loads, both in the empty view and in the list
 * footer. ids, scrollToEnd and detailId are shared with other test classes.
 */
package cn.zaldanex.market;

import static cn.zaldanex.market.Phone.home;
import static cn.zaldanex.market.Phone.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.models.GoodsInfo;
import stubs.MarketServer;

/** Home (ActivityStack -> Index -> IndexList). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void recommendShowsFeaturedAndPagesAndOpensDetailAndDownloads() {
		MarketApplication app = Phone.setUp();
		IndexList home = home(Phone.launch());
		ViewGroup strip = (ViewGroup) home.findViewById(R.id.llayout_image_list);
		// The strip becomes visible once the featured goods arrive; the list must also have
		// finished its first page.
		Phone.waitUntil(() -> strip.getVisibility() == View.VISIBLE && !home.isLoading);
		StringBuilder tiles = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			tiles.append(text(strip.getChildAt(i), R.id.tv_image_title)).append(',');
		}
		assertEquals("绿叶省电专家,蓝狐短信,Star Games,山水图库,", tiles.toString());
		assertEquals("1,2,3,5,7,8,10,13,14,16,", ids(home));

		// Tile 1 opens goods 13 and row 2 opens goods 3; detailId reads the goods_id of the
		// started Detail intent.
		strip.getChildAt(1).performClick();
		assertEquals("13", detailId());
		ListView lv = home.getListView();
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		assertEquals("3", detailId());
		// With replies delayed the download is still running, so its row can be seen at status 0
		// before it ends.
		MarketServer.setDelayMillis(300);
		lv.getChildAt(0).findViewById(R.id.btn_operation).performClick();
		DBHelper db = new DBHelper(app);
		Cursor c = db.rawQuery("select status from download_list where goods_id='1'", null);
		assertTrue(c.moveToFirst());
		assertEquals("0", c.getString(0));
		c.close();
		db.cleanup();
		Phone.waitUntil(() -> app.getDownloadTask("1") == null);
		MarketServer.setDelayMillis(0);

		// Scrolling to the end loads the next page of five, so 10 ids become 15. With no further
		// page the footer is removed, and another scroll starts no load.
		scrollToEnd(home);
		Phone.waitUntil(() -> !home.isLoading);
		assertEquals("1,2,3,5,7,8,10,13,14,16,18,19,21,23,24,", ids(home));
		assertEquals(0, lv.getFooterViewsCount());
		scrollToEnd(home);
		assertFalse(home.isLoading);

		// Fewer featured goods than tiles fill the first tiles.
		GoodsInfo one = new GoodsInfo();
		one.brand = "一";
		home.new Top4AsyncTask().onPostExecute(Arrays.asList(one));
		assertEquals("一", text(strip.getChildAt(0), R.id.tv_image_title));
	}

	@Test
	public void downsAndLatestTabsAreRanked() {
		Phone.setUp();
		Index index = (Index) ((ActivityStack) Phone.launch().getCurrentActivity()).getCurrentActivity();
		String[] expected = { "18,3,16,5,13,1,8,19,23,21,", "25,24,23,22,21,20,19,18,17,16," };
		for (int i = 0; i < 2; i++) {
			// i + 1 skips tab 0, the recommend tab, which is the only tab that shows the featured
			// strip.
			index.getTabWidget().getChildTabViewAt(i + 1).performClick();
			IndexList list = (IndexList) index.getCurrentActivity();
			Phone.waitUntil(() -> list.getListAdapter().getCount() > 0 && !list.isLoading);
			assertEquals(expected[i], ids(list));
			assertEquals(View.GONE, list.findViewById(R.id.llayout_image_list).getVisibility());
		}
	}

	@Test
	public void failedLoadsOfferRetryInEmptyViewAndFooter() {
		Phone.setUp();
		MarketServer.setFailing(true);
		IndexList home = home(Phone.launch());
		View retry = home.findViewById(R.id.btn_retry);
		Phone.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("网络繁忙,请稍后重试", text(home.getWindow().getDecorView(), R.id.tv_list_empty));
		MarketServer.setFailing(false);
		retry.performClick();
		Phone.waitUntil(() -> !home.isLoading);
		assertEquals(10, home.getListAdapter().getCount());

		MarketServer.setFailing(true);
		scrollToEnd(home);
		Phone.waitUntil(() -> !home.isLoading);
		ListView lv = home.getListView();
		// The footer view is found as the parent of its status text.
		View footer = (View) lv.findViewById(R.id.loading_stat).getParent();
		assertEquals("加载失败,点击重试", text(footer, R.id.loading_stat));
		MarketServer.setFailing(false);
		// Clicking the footer, the last list position, retries the page; 10 rows then become 15.
		lv.performItemClick(footer, lv.getCount() - 1, 0);
		Phone.waitUntil(() -> !home.isLoading);
		assertEquals(15, home.getListAdapter().getCount());
	}

	/**
	 * Lists the adapter's goods ids, each followed by a comma, as in '1,2,3,'; an empty list gives
	 * an empty string.
	 */
	static String ids(ListActivity a) {
		ListAdapter adapter = a.getListAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			s.append(((GoodsInfo) adapter.getItem(i)).goods_id).append(',');
		}
		return s.toString();
	}

	/**
	 * Selects the last row and lets layout settle for 100 ms. It then hands the activity the idle
	 * scroll state by calling its listener directly.
	 */
	static void scrollToEnd(BaseListActivity a) {
		ListView lv = a.getListView();
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Drains every started-activity intent and returns the goods_id of the last one aimed at
	 * Detail, or null; draining keeps older intents from answering a later call.
	 */
	static String detailId() {
		String id = null;
		for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (it.getComponent() != null && Detail.class.getName().equals(it.getComponent().getClassName())) {
				id = it.getStringExtra("goods_id");
			}
		}
		return id;
	}
}
