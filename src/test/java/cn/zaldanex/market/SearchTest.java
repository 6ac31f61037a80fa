/*
 * Covers the Search tab, opened from MainPage's tab 2: keyword queries against MarketServer, the
 * count line with its highlighted keyword, saved keyword history, the empty and error texts,
 * retry, and paging on scroll. open sets up and launches the app. find types a keyword, clicks
 * search and waits until isLoading turns false, so every check after find sees a finished request.
 */
package cn.zaldanex.market;

import static cn.zaldanex.market.HomeTest.ids;
import static cn.zaldanex.market.Phone.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.MarketServer;

/** Search (a tab of MainPage). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void keywordListsGoodsKeepsHistoryAndSearchesAgainFromIt() {
		Search s = open();
		// The padded keyword must be trimmed, as the count line below shows it without the spaces.
		find(s, "  助手 ");
		assertEquals("10,13,", ids(s));
		TextView stat = (TextView) s.findViewById(R.id.tv_search_stat);
		assertEquals("找到2个结果,关键字:助手", stat.getText().toString());
		Spanned text = (Spanned) stat.getText();
		// The first ForegroundColorSpan colours exactly the keyword part of the count line in
		// opaque red.
		ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		assertEquals(0xffff0000, red.getForegroundColor());
		assertEquals("助手", text.subSequence(text.getSpanStart(red), text.getSpanEnd(red)).toString());
		// Searching the same word again must not add a second history entry, as the history count
		// of 1 below shows.
		find(s, "助手");

		View clear = s.findViewById(R.id.btn_clear_history);
		assertEquals("清除结果", ((TextView) clear).getText().toString());
		// The first click clears the results and relabels the button; the history list then
		// becomes the list shown.
		clear.performClick();
		assertEquals(0, s.getListAdapter().getCount());
		assertEquals("清除历史", ((TextView) clear).getText().toString());
		ListView history = (ListView) s.findViewById(R.id.lv_keyword);
		assertEquals(1, history.getAdapter().getCount());
		// Idling 100 ms lets the history list lay out its child view before its text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("助手", ((TextView) history.getChildAt(0)).getText().toString());
		// Clicking the history entry reruns that search and yields the same two goods.
		history.performItemClick(history.getChildAt(0), 0, 0);
		Phone.waitUntil(() -> !s.isLoading);
		assertEquals("10,13,", ids(s));
	}

	@Test
	public void blankInputNoMatchAndFailureShowTheirTexts() {
		Search s = open();
		// Blank input is rejected with a toast before any request: loading never starts and the
		// count line stays hidden.
		find(s, "   ");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isLoading);
		assertEquals(View.GONE, s.findViewById(R.id.tv_search_stat).getVisibility());

		find(s, "zzz");
		assertEquals("暂无内容", text(s.getWindow().getDecorView(), R.id.tv_list_empty));
		// A reply with no goods shows the empty text without the retry button, unlike a failed
		// request.
		assertEquals(View.GONE, s.findViewById(R.id.btn_retry).getVisibility());

		MarketServer.setFailing(true);
		find(s, "e");
		assertEquals("网络繁忙,请稍后重试", text(s.getWindow().getDecorView(), R.id.tv_list_empty));
		MarketServer.setFailing(false);
		// Retry repeats the last keyword, "e", now that the server answers, and fills a first page
		// of ten.
		s.findViewById(R.id.btn_retry).performClick();
		Phone.waitUntil(() -> !s.isLoading);
		assertEquals(10, s.getListAdapter().getCount());
	}

	@Test
	public void aSearchAfterAShortOnePagesOnScroll() {
		Search s = open();
		find(s, "助手");
		// After the earlier two-result search, this ten-result search must still add a footer and
		// page on scroll.
		find(s, "e");
		assertEquals(10, s.getListAdapter().getCount());
		assertEquals(1, s.getListView().getFooterViewsCount());
		HomeTest.scrollToEnd(s);
		Phone.waitUntil(() -> !s.isLoading);
		// Eleven ids after the scroll: the first page of ten plus one from the second page.
		assertEquals("2,4,6,7,9,11,12,17,19,21,25,", ids(s));

		// Ten results: the empty next page leaves them shown with no 'nothing found'.
		find(s, "o");
		HomeTest.scrollToEnd(s);
		Phone.waitUntil(() -> !s.isLoading);
		assertEquals(10, s.getListAdapter().getCount());
		assertEquals("", text(s.getWindow().getDecorView(), R.id.tv_list_empty));
	}

	@Test
	public void clearButtonClearsHistory() {
		Search s = open();
		find(s, "zzz");
		View clear = s.findViewById(R.id.btn_clear_history);
		ListView history = (ListView) s.findViewById(R.id.lv_keyword);
		clear.performClick();
		// The first click only clears the results; the second clears the history, shows a toast
		// and hides the now-empty history list.
		assertEquals(1, history.getAdapter().getCount());
		clear.performClick();
		assertEquals("已清除", ShadowToast.getTextOfLatestToast());
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.GONE, history.getVisibility());
	}

	static Search open() {
		Phone.setUp();
		MainPage main = Phone.launch();
		main.getTabWidget().getChildTabViewAt(2).performClick();
		return (Search) main.getCurrentActivity();
	}

	static void find(Search s, String word) {
		((TextView) s.findViewById(R.id.actv_keyword)).setText(word);
		s.findViewById(R.id.btn_search).performClick();
		// waitUntil pumps the main looper, so the reply is delivered and isLoading can turn false.
		Phone.waitUntil(() -> !s.isLoading);
	}
}
