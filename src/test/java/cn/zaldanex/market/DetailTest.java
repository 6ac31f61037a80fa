/*
 * Robolectric tests of the goods detail screen and the screenshot viewer. They cover the fields
 * and rating shown for a goods, the expandable description, and the install button's download,
 * cancel and install states. They also cover opening by goods id extra or by an iandroid link, an
 * unknown id, and the screenshot gallery. open builds a Detail and waits for its footer, loaded
 * checks an image view against the app's image cache, and texts joins several view texts for one
 * assertion.
 */
package cn.zaldanex.market;

import static cn.zaldanex.market.DownloadTest.*;
import static cn.zaldanex.market.Phone.home;
import static cn.zaldanex.market.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MarketServer;

/** Detail and Screenshot. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/** Detail from a home row shows the goods; more/less; download-install, then install; reopened, install at once. */
	@Test
	public void detailFromRow() {
		MarketApplication app = Phone.setUp();
		ListView list = home(Phone.launch()).getListView();
		Phone.waitUntil(() -> list.getAdapter().getCount() > 2);
		// Row 2 of the first home page is goods 3, whose detail the assertions below describe.
		list.performItemClick(row(list, 2), 2, 2);
		Intent it = shadowOf(app).getNextStartedActivity();
		Detail d = open(it);
		// The date is formatted in the default time zone, so the expected text holds wherever the
		// test runs.
		assertEquals("电池医生|下载量:21400|免费|版本:3.0|大小:0.88M|更新日期:"
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(1308000000000L)) + "|省电效果明显|作者:dev@greenleaf.example",
				texts(d, R.id.tv_title, R.id.tv_download_count, R.id.tv_price_stat, R.id.tv_detail_version,
						R.id.tv_detail_file_size, R.id.tv_detail_update_time, R.id.tv_detail_evaluation, R.id.tv_detail_author));
		assertEquals(5f, ((RatingBar) d.findViewById(R.id.rb_rating)).getRating(), 0f);
		Spanned author = (Spanned) ((TextView) d.findViewById(R.id.tv_detail_author)).getText();
		ForegroundColorSpan colour = author.getSpans(0, author.length(), ForegroundColorSpan.class)[0];
		// The colour span starts at index 3, after the three-character label, so only the author
		// value is coloured.
		assertEquals(3, author.getSpanStart(colour));
		assertEquals(d.getResources().getColor(R.color.detail_info_text), colour.getForegroundColor());
		// Type 1 selects the icon cache; the gallery filling to two items shows the screenshot
		// list arrived.
		Phone.waitUntil(() -> loaded(d.findViewById(R.id.iv_app_icon), 1, "icon/3/triangle.png"));
		Phone.waitUntil(() -> ((Gallery) d.findViewById(R.id.gallery)).getCount() == 2);

		TextView desc = d.findViewById(R.id.tv_detail_desc_info);
		assertTrue(desc.getText().toString().startsWith("显示电池的剩余时间和温度。\n一键切换省电模式。\n"));
		Button more = d.findViewById(R.id.btn_detail_more);
		assertTrue(more.isShown());
		more.performClick();
		// Expanded, the description has no line limit and the button offers to collapse;
		// collapsing restores the limit of 4.
		assertEquals(Integer.MAX_VALUE + " 收起", desc.getMaxLines() + " " + more.getText());
		more.performClick();
		assertEquals("4 更多", desc.getMaxLines() + " " + more.getText());

		Button install = d.findViewById(R.id.btn_install);
		install.performClick();
		assertEquals("取消下载", install.getText().toString());
		assertTrue(d.findViewById(R.id.lLayout_download).isShown());
		// Done means the task has been unregistered and the button has switched to its install
		// label.
		Phone.waitUntil(() -> app.getDownloadTask("3") == null && "安装".equals(install.getText().toString()));
		assertEquals("100%", text(d.getWindow().getDecorView(), R.id.tv_progress_stat));
		install.performClick();
		// The second click starts the installer on the file URI of the path stored in the download
		// row.
		assertEquals(Uri.fromFile(new File(record("3")[1])), shadowOf(app).getNextStartedActivity().getData());
		assertNull(notes().getNotification(3));
		// A fresh Detail for the same intent reads the finished row and shows the install label at
		// once.
		assertEquals("安装", text(Robolectric.buildActivity(Detail.class, it).setup().get().getWindow().getDecorView(), R.id.btn_install));
	}

	/** A tapped screenshot opens Screenshot there with the gallery's URLs, its image loads, back closes it. */
	@Test
	public void screenshots() {
		MarketApplication app = Phone.setUp();
		Detail d = open(new Intent(app, Detail.class).putExtra("goods_id", "3"));
		Gallery g = d.findViewById(R.id.gallery);
		Phone.waitUntil(() -> g.getCount() == 2);
		g.performItemClick(null, 1, 1);
		Intent it = shadowOf(app).getNextStartedActivity();
		assertArrayEquals(new String[] {"shot/3/diamond.png", "shot/3/ring.png"}, it.getStringArrayExtra("screenshot_list"));
		Screenshot s = Robolectric.buildActivity(Screenshot.class, it).setup().get();
		Gallery shots = s.findViewById(R.id.gallery);
		// Screenshot opens on the tapped index, and type 2 selects the screenshot cache.
		assertEquals(1, shots.getSelectedItemPosition());
		Phone.waitUntil(() -> loaded(shots.getSelectedView(), 2, "shot/3/ring.png"));
		s.findViewById(R.id.btn_back).performClick();
		assertTrue(s.isFinishing());
	}

	/** An iandroid link names the goods (a price, no evaluation, a short description); an unknown id shows the empty text. */
	@Test
	public void linkAndUnknownGoods() {
		MarketApplication app = Phone.setUp();
		Detail d = open(new Intent(Intent.ACTION_VIEW, Uri.parse("iandroid://detail?id=2")));
		assertEquals("Task Killer Pro|1.99|暂无评价", texts(d, R.id.tv_title, R.id.tv_price_stat, R.id.tv_detail_evaluation));
		// A short description needs no more button, so its divider is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.llayout_more_divider).getVisibility());
		Detail none = Robolectric.buildActivity(Detail.class, new Intent(app, Detail.class).putExtra("goods_id", "99")).setup().get();
		Phone.waitUntil(() -> none.findViewById(R.id.tv_list_empty).isShown());
		assertEquals(View.GONE, none.findViewById(R.id.llayout_loading2).getVisibility());
	}

	/** Cancel while downloading resets the button and bar and stops the task (no row, file, notification or end report); downloading again at once ends installed. */
	@Test
	public void cancelWhileDownloading() {
		MarketApplication app = Phone.setUp();
		Detail d = open(new Intent(app, Detail.class).putExtra("goods_id", "5"));
		Button install = d.findViewById(R.id.btn_install);
		// An 800 ms reply delay keeps the download running long enough for the cancel click to
		// land mid-transfer.
		MarketServer.setDelayMillis(800);
		install.performClick();
		Phone.waitUntil(() -> notes().getNotification(5) != null);
		// Cancel takes effect at once on the button, the download row and the notification, before
		// the task itself stops.
		install.performClick();
		assertNull(record("5"));
		assertNull(notes().getNotification(5));
		assertEquals("下载安装", install.getText().toString());
		Phone.waitUntil(() -> app.getDownloadTask("5") == null);
		assertEquals("下载安装 " + View.GONE, install.getText() + " " + d.findViewById(R.id.lLayout_download).getVisibility());
		assertEquals(0, notes().size());
		assertEquals(0, app.getFilesDir().list().length);
		// Only the start report, with rank 0, was sent; a cancelled task sends no end report.
		assertEquals("[5:0]", reports());

		// Download again while the cancelled task still runs; once that task ends, the new one still cancels.
		install.performClick();
		Phone.waitUntil(() -> notes().getNotification(5) != null);
		// first is the task started by the click above; the next click cancels it.
		DownloadAsyncTask first = app.getDownloadTask("5");
		install.performClick();
		// The stand-in has answered the cancelled task's report after its delay; its file request still runs.
		Phone.waitUntil(() -> MarketServer.downloads().size() == 2);
		// This click starts a fresh task while the cancelled one is still fetching; the first task
		// finishing must not stop or unregister the second.
		install.performClick();
		DownloadAsyncTask second = app.getDownloadTask("5");
		Phone.waitUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(AsyncTask.Status.RUNNING, second.getStatus());
		install.performClick();
		Phone.waitUntil(() -> second.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("下载安装", install.getText().toString());
		assertNull(record("5"));
		assertEquals(0, app.getFilesDir().list().length);
	}

	static Detail open(Intent it) {
		Detail d = Robolectric.buildActivity(Detail.class, it).setup().get();
		// The footer showing marks the goods data as bound; the 50 ms idle then lets posted UI
		// work run.
		Phone.waitUntil(() -> d.findViewById(R.id.detail_footer).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return d;
	}

	/** The image view shows the bitmap the app cached from the stand-in for this path. */
	private static boolean loaded(View iv, int type, String path) {
		MarketApplication app = (MarketApplication) iv.getContext().getApplicationContext();
		// Compares bitmap identity, so the view must show the exact object cached under that type
		// and URL, not merely an equal image.
		return iv != null && ((ImageView) iv).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) iv)
				.getDrawable()).getBitmap() == app.getCacheManager().getCacheImage(type, "http://www.market.example/" + path);
	}

	/**
	 * Joins each view's text with '|', so two views give 'first|second'.
	 */
	private static String texts(Activity a, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(b.length() > 0 ? "|" : "").append(text(a.getWindow().getDecorView(), id));
		}
		return b.toString();
	}
}
