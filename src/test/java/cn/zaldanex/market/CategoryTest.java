/*
 * Robolectric tests of the category tab: each sub-tab's nav bar text and category list, pushing a
 * category's or topic's goods list onto the tab's activity stack, back navigation down to the exit
 * dialog, and retry after a failed load. Every test starts from Phone.setUp and reaches the tab
 * through openCategoryTab, waiting on loading flags rather than sleeping.
 */
package cn.zaldanex.market;

import static cn.zaldanex.market.HomeTest.ids;
import static cn.zaldanex.market.LaunchAndMainTest.back;
import static cn.zaldanex.market.Phone.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.zaldanex.market.models.GCategoryInfo;
import stubs.MarketServer;

/** Category (ActivityStack -> Category -> CategoryList or Topic). */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

	@Test
	public void tabsListCategoriesAndACategoryPushesItsGoods() {
		Phone.setUp();
		ActivityStack stack = openCategoryTab();
		Category category = (Category) stack.getCurrentActivity();
		String[] tabs = { "软件", "游戏", "壁纸" };
		String[] names = { "系统工具,通讯社交,影音播放,", "休闲益智,动作射击,棋牌天地,", "风景壁纸,动漫壁纸," };
		// Walking the tabs from last to first leaves tab 0 selected, so the list read afterwards
		// as soft is that first tab's list.
		for (int i = 2; i >= 0; i--) {
			category.getTabWidget().getChildTabViewAt(i).performClick();
			assertEquals("应用市场 > 分类 > " + tabs[i], text(decor(category), R.id.tv_nav_status));
			CategoryList list = (CategoryList) category.getCurrentActivity();
			Phone.waitUntil(() -> !list.isLoading);
			String shown = "";
			for (int j = 0; j < list.getListAdapter().getCount(); j++) {
				shown += ((GCategoryInfo) list.getListAdapter().getItem(j)).cate_name + ",";
			}
			assertEquals(names[i], shown);
		}
		CategoryList soft = (CategoryList) category.getCurrentActivity();
		ListView lv = soft.getListView();
		// Waits until the three rows exist and each shows its icon before a row is clicked.
		Phone.waitUntil(() -> lv.getChildCount() == 3 && Phone.iconsShown(lv, R.id.iv_icon));

		lv.performItemClick(lv.getChildAt(0), 0, 0);
		CategoryGoodsList goods = (CategoryGoodsList) stack.getCurrentActivity();
		assertEquals("分类 > 软件 > ", text(decor(goods), R.id.tv_nav_status));
		assertEquals("系统工具", text(decor(goods), R.id.tv_nav_big_status));
		// Holds one expected id order per goods sub-tab; sub keeps the last list shown so that
		// back can be sent to it.
		String[] expected = { "1,2,3,5,7,8,10,", "3,5,1,8,7,2,9,10,6,11,", "12,11,10,9,8,7,6,5,4,3," };
		SubGoodsList sub = null;
		for (int i = 0; i < 3; i++) {
			goods.getTabWidget().getChildTabViewAt(i).performClick();
			SubGoodsList shown = sub = (SubGoodsList) goods.getCurrentActivity();
			Phone.waitUntil(() -> shown.getListAdapter().getCount() > 0 && !shown.isLoading);
			assertEquals(expected[i], ids(shown));
		}
		back(sub);
		// After back, the category list must still hold exactly three entries, so returning does
		// not append a second copy.
		CategoryList again = (CategoryList) ((Category) stack.getCurrentActivity()).getCurrentActivity();
		Phone.waitUntil(() -> !again.isLoading);
		assertEquals(3, again.getListAdapter().getCount());
		back(again);
		// Back on the stack's first screen is expected to raise the exit dialog rather than leave.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aTopicPushesItsGoods() {
		Phone.setUp();
		ActivityStack stack = openCategoryTab();
		Category category = (Category) stack.getCurrentActivity();
		// Tab 3 is the topic tab, after the three category tabs.
		category.getTabWidget().getChildTabViewAt(3).performClick();
		assertEquals("应用市场 > 分类 > 专题", text(decor(category), R.id.tv_nav_status));
		Topic topic = (Topic) category.getCurrentActivity();
		Phone.waitUntil(() -> topic.getListView().getChildCount() == 3);
		ListView lv = topic.getListView();
		assertEquals("休闲时光", text(lv.getChildAt(1), R.id.tv_category_name));
		// A 300 ms reply delay keeps the goods load in flight while the test switches to home and
		// back.
		MarketServer.setDelayMillis(300);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		TopicGoodsList goods = (TopicGoodsList) stack.getCurrentActivity();
		assertEquals("装机必备", text(decor(goods), R.id.tv_nav_big_status));
		// Away to home and back while the goods load: resumed, it starts no second load.
		TabWidget tabs = ((MainPage) stack.getParent()).getTabWidget();
		tabs.getChildTabViewAt(0).performClick();
		tabs.getChildTabViewAt(1).performClick();
		MarketServer.setDelayMillis(0);
		Phone.waitUntil(() -> goods.getListAdapter().getCount() > 0);
		// Waiting a further 500 ms gives any second load time to append rows, so the exact id list
		// would catch it.
		long end = System.currentTimeMillis() + 500;
		Phone.waitUntil(() -> System.currentTimeMillis() > end);
		assertEquals("1,3,5,13,16,8,2,7,10,14,9,4,", ids(goods));
		back(goods);
		assertSame(Category.class, stack.getCurrentActivity().getClass());
	}

	@Test
	public void aFailedCategoryListOffersRetry() {
		Phone.setUp();
		MarketServer.setFailing(true);
		// With the server failing, the first list's initial load fails and shows the retry button.
		ListActivity list = (ListActivity) ((Category) openCategoryTab().getCurrentActivity()).getCurrentActivity();
		View retry = list.findViewById(R.id.btn_retry);
		Phone.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		MarketServer.setFailing(false);
		retry.performClick();
		Phone.waitUntil(() -> list.getListAdapter().getCount() == 3);
	}

	/** Launches the app and taps the category tab; its ActivityStack. */
	private static ActivityStack openCategoryTab() {
		MainPage main = Phone.launch();
		main.getTabWidget().getChildTabViewAt(1).performClick();
		return (ActivityStack) main.getCurrentActivity();
	}

	/**
	 * Lookups go through the window's decor view, so ids anywhere in the window are found.
	 */
	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}
}
