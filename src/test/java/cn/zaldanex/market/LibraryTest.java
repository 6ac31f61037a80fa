/*
 * Exercises library classes directly under Robolectric: AsyncImageLoader on a one-thread pool,
 * HttpUtil and DaoHelper against MarketServer, and ModelHandler turning XML service replies into
 * model lists. Before each test, setUp starts the server through Phone.setUp and builds a fresh
 * loader, so cached drawables don't carry from one test to the next. The image tests pump the main
 * looper through Phone.waitUntil, because the loader's callbacks are delivered there.
 */
package cn.zaldanex.market;

import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.models.SoftVersion;
import cn.zaldanex.market.util.HttpUtil;
import cn.zaldanex.market.xml.ModelHandler;

/** Library calls the app has no caller for. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private AsyncImageLoader loader;

	@Before
	public void setUp() {
		Phone.setUp();
		// The pool has a single worker and an unbounded queue, so tasks the loader hands it run
		// one at a time in the order they were queued.
		loader = new AsyncImageLoader(new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
	}

	@Test
	public void imageLoaderCallsBackOnCallersLooperThenAnswersFromCache() {
		String url = "http://www.market.example/icon/1/square.png";
		Drawable[] loaded = new Drawable[1];
		// A first request for an uncached URL returns null and delivers the drawable later through
		// the callback, which must run on the main looper and carry the same URL.
		assertNull(loader.loadDrawable(url, (d, u) -> {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			assertEquals(url, u);
			loaded[0] = d;
		}));
		Phone.waitUntil(() -> loaded[0] != null);
		// The second call finds the drawable cached and returns it at once; the failing callback
		// proves that no second load is reported.
		assertSame(loaded[0], loader.loadDrawable(url, (d, u) -> fail("called back")));
	}

	@Test
	public void imageLoaderDoesNotReportFailedLoad() {
		boolean[] done = new boolean[1];
		assertNull(loader.loadDrawable("http://www.market.example/icon/1/missing.png", (d, u) -> fail("called back")));
		// The pool runs one task at a time, so once this load finishes, the missing icon's load
		// has already ended; reaching done without a fail shows the failed load made no callback.
		loader.loadDrawable("http://www.market.example/icon/1/square.png", (d, u) -> done[0] = true);
		Phone.waitUntil(() -> done[0]);
	}

	@Test
	public void httpContentAndCategoryPages() {
		assertTrue(HttpUtil.getContentByURL("http://client.appstore.example/index.php?app=Goods&act=GetSoftVersion").contains("\"version\":\"1.1\""));
		// For category "11" the server gives a page of two goods, ids 11 and 12, in that order.
		List<GoodsInfo> page = DaoHelper.GetGoodsByCateId("11", 10, 10);
		assertEquals(2, page.size());
		assertEquals("11", page.get(0).goods_id);
		assertEquals("12", page.get(1).goods_id);
	}

	@Test
	public void modelHandlerReadsXmlServiceIntoModels() {
		// With an empty parameter map, the GetSoftVersion reply parses into two SoftVersion rows,
		// and the first carries both version and path.
		List<SoftVersion> versions = new ModelHandler<SoftVersion>(SoftVersion.class).getList("GetSoftVersion", new HashMap<String, String>());
		assertEquals(2, versions.size());
		assertEquals("1.1", versions.get(0).version);
		assertEquals("update/1.1/market.apk", versions.get(0).path);
	}

	/** One handler asked twice, the first time with a space in a value, gives each answer on its own. */
	@Test
	public void modelHandlerAnswersEachCallAlone() {
		ModelHandler<GoodsInfo> handler = new ModelHandler<GoodsInfo>(GoodsInfo.class);
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("goods_name", "Task Killer");
		List<GoodsInfo> first = handler.getList("MyGetGoodsByRank", q);
		assertEquals(1, first.size());
		assertEquals("2", first.get(0).goods_id);
		// The map is cleared before reuse, so the second request carries only goods_id.
		q.clear();
		q.put("goods_id", "3");
		List<GoodsInfo> second = handler.getList("MyGetGoodsById", q);
		assertEquals(1, second.size());
		assertEquals("电池医生", second.get(0).goods_name);
		// Rechecking the first list after the second call shows the later call neither overwrote
		// nor added to the list returned earlier.
		assertEquals("2", first.get(0).goods_id);
	}
}
