/*
 * Launches the app through Phone.launch and prints a text picture of the main screen: the bottom
 * and home tab names, the featured strip titles, and each list row's title and price. It waits
 * until the home list has more than one entry before reading the rows. It then checks that the
 * first row's adapter item and its view both carry the first catalogue goods.
 */
package cn.zaldanex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static cn.zaldanex.market.Phone.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldanex.market.models.GoodsInfo;

/**
 * README's start: the app from its launcher against the market stand-in; prints the main screen.
 * Also a test of the launch: the rows shown must be the stand-in's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void start() {
		MarketApplication app = Phone.setUp();
		MainPage main = Phone.launch();
		assertNotNull(app.getCacheManager());
		IndexList home = Phone.home(main);
		// Index is the tab host holding the home list, so its TabWidget supplies the home tab
		// names.
		Index index = (Index) home.getParent();
		ListView list = home.getListView();
		Phone.waitUntil(() -> list.getAdapter().getCount() > 1);

		StringBuilder screen = new StringBuilder("bottom tabs:");
		appendTabs(screen, main.getTabWidget());
		screen.append("\nhome tabs:");
		appendTabs(screen, index.getTabWidget());
		screen.append("\nfeatured:");
		ViewGroup strip = (ViewGroup) home.findViewById(R.id.llayout_image_list);
		for (int i = 0; i < strip.getChildCount(); i++) {
			screen.append(" [").append(text(strip.getChildAt(i), R.id.tv_image_title)).append(']');
		}
		screen.append("\nrows:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Children without a title view are skipped, so only goods rows are printed.
			if (row.findViewById(R.id.tv_app_title) != null) {
				screen.append("\n  ").append(text(row, R.id.tv_app_title)).append("  ")
						.append(text(row, R.id.tv_app_price));
			}
		}
		System.out.println(screen);

		GoodsInfo first = (GoodsInfo) list.getAdapter().getItem(0);
		assertEquals("文件管家", first.goods_name);
		// The bound view must show the same name as the adapter's first item.
		assertEquals("文件管家", text(list.getChildAt(0), R.id.tv_app_title));
	}

	private static void appendTabs(StringBuilder out, TabWidget tabs) {
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View tab = tabs.getChildTabViewAt(i);
			// A tab indicator is either a plain TextView or a layout holding a tv_name label; both
			// cases yield the tab's name.
			TextView name = (TextView) (tab instanceof TextView ? tab : tab.findViewById(R.id.tv_name));
			out.append(" [").append(name.getText()).append(']');
		}
	}
}
