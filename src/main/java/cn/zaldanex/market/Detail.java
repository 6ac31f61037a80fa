/*
 * Shows one app's detail screen and lets the user download, cancel or install its package.
 * onCreate reads the goods id from an "iandroid" URI's id parameter or from an intent extra, then
 * starts background tasks for the detail record and the screenshot list; their results fill the
 * views on the main thread. Download progress arrives as messages on the shared handler, which the
 * application attaches to the running task in onResume and detaches in onPause. The install
 * button's current label is the state that decides what a click does, and its tag holds the
 * downloaded File once one exists.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.zaldanex.market.adapter.BaseListAdapter;
import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.models.DownloadInfo;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.models.UploadFile;
import cn.zaldanex.market.util.ActivityUtil;
import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.Constants;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.List;

public class Detail extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ProgressBar downloadPBar;
	private TextView tv_progress_stat;
	private LinearLayout llayout_download;

	private Gallery mScreenshot;

	private String mGoodsId;

	private int mCurrentVisbileLine;

	private Button btn_install;

	private GoodsInfo mGoodsInfo;

	/**
	 * Main-thread receiver for progress, completion, cancel and toast messages, whether they come
	 * from the download task or from this activity.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A null File in obj means the download failed, so the button goes back to offering a
			// download; otherwise the file is kept in the tag for the install click.
			case Constants.MSG_DOWNLOAD_COMPLETED:
				File tempFile = (File) msg.obj;
				if (tempFile != null) {
					btn_install.setText(R.string.button_install);
					btn_install.setTag(tempFile);
				} else {
					sendMsg(Constants.MSG_SHOW_TOAST,
							getString(R.string.msg_download_failed));
					btn_install
							.setText(R.string.button_download_install);
				}
				llayout_download.setVisibility(View.GONE);
				break;
			// arg1 is bytes received, arg2 the total and obj the percent, for example 300, 1200
			// and 25 give a bar at a quarter and the text "25%".
			case Constants.MSG_DOWNLOADING:
				if (llayout_download.getVisibility() == View.GONE) {
					llayout_download.setVisibility(View.VISIBLE);
					btn_install
							.setText(R.string.button_cancel_download);
				}
				downloadPBar.setMax(msg.arg2);
				downloadPBar.setProgress(msg.arg1);
				tv_progress_stat.setText(msg.obj + "%");
				break;
			case Constants.MSG_SHOW_TOAST:
				ActivityUtil.showToast(Detail.this, String
						.valueOf(msg.obj));
				break;
			// The download was cancelled. The bar is reset and the download option is restored.
			case Constants.MSG_DOWNLOAD_CANCELED:
				downloadPBar.setMax(0);
				downloadPBar.setProgress(0);
				tv_progress_stat.setText("0%");
				llayout_download.setVisibility(View.GONE);
				sendMsg(Constants.MSG_SHOW_TOAST, "取消下载");
				btn_install.setText(R.string.button_download_install);
				break;
			}
			// Drops any queued messages of the same kind, so a burst of progress updates collapses
			// to the one just handled.
			removeMessages(msg.what);
		}
	};

	/**
	 * 封装消息工具
	 */
	private void sendMsg(int what, Object obj) {
		// Goes through the handler so the toast is shown on the main thread even when called from
		// a handler case.
		Message msg = handler.obtainMessage(what, obj);
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail);
		Intent it = getIntent();

		// A URI with the "iandroid" scheme carries the id as a query parameter; any other launch
		// must carry it as an extra.
		Uri data = it.getData();
		if (data != null && "iandroid".equals(it.getData().getScheme())) {
			mGoodsId = data.getQueryParameter("id");
		} else {
			mGoodsId = it.getStringExtra(Constants.EXTRA_GOODS_ID);
		}

		llayout_download = (LinearLayout) findViewById(R.id.lLayout_download);
		downloadPBar = (ProgressBar) llayout_download
				.findViewById(R.id.pbar_download);
		tv_progress_stat = (TextView) llayout_download
				.findViewById(R.id.tv_progress_stat);

		btn_install = (Button) findViewById(R.id.btn_install);
		btn_install.setOnClickListener(this);
		// The application keeps download tasks keyed by goods id, so a download started on an
		// earlier visit to this screen is found here.
		DownloadAsyncTask downTask = getApp().getDownloadTask(mGoodsId);
		if (downTask != null) {
			int percent = downTask.getPercent();
			// Replays a download that is still in progress as a progress message, so the bar
			// reappears and the button offers cancel when the screen is reopened. Progress at 0 or
			// 100 is not replayed.
			if (percent > 0 && percent < 100) {
				// The message is only queued; it is handled after onCreate returns, when the
				// progress views exist.
				Message msg = handler.obtainMessage();
				msg.what = Constants.MSG_DOWNLOADING;
				msg.arg1 = downTask.getProgress();
				msg.arg2 = downTask.getmTotal();
				msg.obj = percent;

				Bundle bundle = msg.getData();
				if (bundle == null) {
					bundle = new Bundle(1);
				}
				bundle.putString("goods_id", mGoodsId);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}

		mScreenshot = (Gallery) findViewById(R.id.gallery);
		mScreenshot.setAdapter(new GalleryListAdapter());
		mScreenshot.setOnItemClickListener(this);
		setupBtnListener();
		// 获取截图列表
		ImageListAsyncTask imgListTask = new ImageListAsyncTask();
		imgListTask.execute(mGoodsId);
		// 获取应用基本信息
		DetailAsyncTask detailTask = new DetailAsyncTask();
		detailTask.execute(mGoodsId);
	}

	/**
	 * Chooses the button state from the database: a recorded path whose file still exists enables
	 * install, and any other case, including a missing record, clears the tag and offers a fresh
	 * download.
	 */
	private void checkHasDownload() {

		DBHelper db = new DBHelper(getApplicationContext());
		String filePath = db.getAPKFilePath(mGoodsId);
		// Releases the helper right after the single query.
		db.cleanup();
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				btn_install.setTag(file);
				btn_install.setText(R.string.button_install);
				return;
			}
		}

		btn_install.setTag(null);
		btn_install.setText(R.string.button_download_install);
	}

	private MarketApplication getApp() {
		return (MarketApplication) getApplicationContext();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the running task from posting to this activity while it is not in the foreground.
		getApp().removeHandlerFromTask(handler);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reattaches before checkHasDownload so progress resumes, and the button is then reset
		// from what is already on disk.
		getApp().addHandler2Task(mGoodsId, handler);
		checkHasDownload();
		MobclickAgent.onResume(this);
	}

	/**
	 * A null record shows the empty view and hides the loader instead of filling the detail
	 * fields.
	 */
	private void setupView(GoodsInfo info) {
		if (info != null) {
			mGoodsInfo = info;
			View loading_page = findViewById(R.id.loading_page);
			if (loading_page != null) {
				loading_page.setVisibility(View.GONE);
			}
			TextView tv = (TextView) findViewById(R.id.tv_title);
			tv.setText(info.goods_name);

			TextView tv1 = (TextView) findViewById(R.id.tv_download_count);
			tv1.setText("下载量:");
			if (info.downs != null) {
				tv1.append(info.downs);
			}

			TextView tv2 = (TextView) findViewById(R.id.tv_price_stat);
			String isfree = getString(R.string.free);
			// A price that parses to zero or less, or fails to parse, shows the free label; for
			// example "0" shows free and "1.5" shows "1.5".
			try {
				double price = Double.parseDouble(info.price);
				if (price > 0) {
					isfree = info.price;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			tv2.setText(isfree);

			RatingBar rbar = (RatingBar) findViewById(R.id.rb_rating);
			float rate = 0;
			// An empty or unparseable rating string leaves the bar at 0.
			if (!TextUtils.isEmpty(info.numbers)) {
				try {
					rate = Float.parseFloat(info.numbers);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rbar.setRating(rate);

			View tempView = findViewById(R.id.detail_footer);
			tempView.setVisibility(View.VISIBLE);

			tempView = findViewById(R.id.detail_header);
			tempView.setVisibility(View.VISIBLE);
			// 基本信息
			setupBasicInfo(info);
			// 简介
			TextView tv3 = (TextView) findViewById(R.id.tv_detail_desc_info);
			tv3.setText(CommonUtil.replaceNewLine(info.description));

			// 用户评价
			TextView tv4 = (TextView) findViewById(R.id.tv_detail_evaluation);
			tv4.setText(TextUtils.isEmpty(info.commentsid) ? getString(R.string.evaluation_null)
					: info.commentsid);

			// 作者
			TextView tv5 = (TextView) findViewById(R.id.tv_detail_author);
			tv5.setText(getString(R.string.detail_author_email,
					CommonUtil.trim(info.email)), TextView.BufferType.EDITABLE);
			Editable edtext = tv5.getEditableText();
			// The colour span covers the text after the 3-character prefix, through the end of the
			// formatted author line.
			int start = "作者:".length();
			int end = edtext.toString().length();
			int color = getResources().getColor(R.color.detail_info_text);
			edtext.setSpan(new ForegroundColorSpan(color), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 下载图标
			CacheManager cm = getApp().getCacheManager();
			String imageUrl = "http://www.market.example/" + info.default_image;
			IconAsyncTask iconTask = new IconAsyncTask();
			iconTask.execute(cm, imageUrl);
		} else {
			View v = findViewById(R.id.tv_list_empty);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			v = findViewById(R.id.llayout_loading2);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	private void toggleLoad2Empty(CharSequence text) {
		View v = findViewById(R.id.llayout_loading2);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		TextView tv = (TextView) findViewById(R.id.tv_list_empty);
		if (tv != null) {
			if (text != null) {
				tv.setText(text);
			}
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_detail_more:
			processMoreBtnClick(v);
			break;
		case R.id.btn_install:
			processInstallBtnClick();
			break;
		}
	}

	/**
	 * Dispatches on the button's label: cancel stops the registered task, download starts one, and
	 * install opens the file in the tag.
	 */
	private void processInstallBtnClick() {
		String txt = btn_install.getText().toString();
		if (txt.equals(getString(R.string.button_cancel_download))) {
			DownloadAsyncTask task = getApp().getDownloadTask(mGoodsId);
			if (task != null) {
				task.cancelTask();
			}
		} else if (txt.equals(getString(R.string.button_download_install))) {
			// 详情未加载完成时不能下载
			if (mGoodsId != null && mGoodsInfo != null) {
				// The task is registered with the application before it runs, so onCreate and the
				// cancel branch can find it by goods id.
				DownloadAsyncTask task = new DownloadAsyncTask(
						getApplicationContext());
				task.addHandler(handler);

				getApp().addDownloadTask(mGoodsId, task);

				DBHelper db = new DBHelper(getApplicationContext());
				DownloadInfo down_info = new DownloadInfo();
				down_info.goods_id = mGoodsInfo.goods_id;
				down_info.goods_name = mGoodsInfo.goods_name;
				down_info.icon = mGoodsInfo.default_image;
				down_info.package_name = mGoodsInfo.package_name;
				// The download record is stored as downloading before any bytes arrive.
				down_info.status = Constants.STATUS_DOWNLOADING;
				// The download record is inserted before the task starts.
				db.insertDownloadRecord(down_info);
				db.cleanup();
				task.execute(mGoodsId, mGoodsInfo.goods_name);

				btn_install
						.setText(R.string.button_cancel_download);
				llayout_download.setVisibility(View.VISIBLE);
			}
		} else if (txt.equals(getString(R.string.button_install))) {
			File file = (File) btn_install.getTag();
			if (file == null) {
				sendMsg(Constants.MSG_SHOW_TOAST,
						"文件不存在,需重新下载");
				btn_install
						.setText(R.string.button_download_install);
			} else {

				// A goods id that is not a number makes the conversion throw; the exception is
				// ignored so the install still opens.
				try {
					ActivityUtil.cancelNotify(this, Integer
							.valueOf(mGoodsId));
				} catch (Exception e) {

				}
				ActivityUtil.openAPK(file, this);
			}
		}
	}

	protected void setupBtnListener() {
		View v = findViewById(R.id.btn_detail_more);
		v.setOnClickListener(this);
	}

	class DetailAsyncTask extends AsyncTask<String, Void, GoodsInfo> {

		@Override
		protected GoodsInfo doInBackground(String... params) {
			return DaoHelper.GetGoodsById(params[0]);
		}

		@Override
		protected void onPostExecute(GoodsInfo result) {
			// On null this shows the empty view, and toggleLoad2Empty then sets its message text.
			setupView(result);
			if (result != null) {
				bindViewAndData(result);
			} else {
				toggleLoad2Empty("未获取到内容");
			}
		}
	}

	private void bindViewAndData(GoodsInfo info) {
		if (info != null) {
			View loading_page = findViewById(R.id.loading_page);
			if (loading_page != null) {
				loading_page.setVisibility(View.GONE);
			}
			// 处理基本数据
			setupView(info);
			// Deferred by 50 ms so the description can be laid out first; before layout
			// getLineCount reports 0 and the more button would stay hidden.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					displayMoreBtnView();
				}
			}, 50L);
		} else {
			View v = findViewById(R.id.tv_list_empty);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			v = findViewById(R.id.llayout_loading2);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	private void displayMoreBtnView() {
		// Falls back to 4 lines if the visible_line resource is not a number.
		int visibleLine = 4;
		try {
			visibleLine = Integer
					.valueOf(getString(R.string.visible_line));
		} catch (Exception e) {
		}
		TextView tv = (TextView) findViewById(R.id.tv_detail_desc_info);
		int lineCount = tv.getLineCount();
		// The divider holding the more button appears only when the description wraps past the
		// collapsed line limit.
		if (lineCount > visibleLine) {
			findViewById(R.id.llayout_more_divider).setVisibility(
					View.VISIBLE);
		}
	}

	private void setupBasicInfo(GoodsInfo info) {
		TextView tv = (TextView) findViewById(R.id.tv_detail_version);
		tv.setText(R.string.softinfo_text_version);
		if (info.version != null) {
			tv.append(info.version);
		}

		TextView tv1 = (TextView) findViewById(R.id.tv_detail_file_size);
		tv1.setText(R.string.softinfo_text_size);

		String tempStr = CommonUtil.formatSize(info.file_size);
		if (tempStr != null) {
			tv1.append(tempStr);
		}

		TextView tv2 = (TextView) findViewById(R.id.tv_detail_update_time);
		tv2.setText(R.string.softinfo_pub_date);

		tempStr = CommonUtil.formatDate(info.last_update);
		if (tempStr != null) {
			tv2.append(tempStr);
		}
	}

	/**
	 * 查看更多,或收起
	 */
	private void processMoreBtnClick(View v) {
		int visibleLine = 4;
		try {
			visibleLine = Integer
					.valueOf(getString(R.string.visible_line));
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView tv = (TextView) findViewById(R.id.tv_detail_desc_info);

		// Toggles between the collapsed limit and no limit. The field starts at 0, so the first
		// click expands to Integer.MAX_VALUE, and the second returns to the limit, for example 4.
		mCurrentVisbileLine = Integer.MAX_VALUE == mCurrentVisbileLine ? visibleLine
				: Integer.MAX_VALUE;

		tv.setMaxLines(mCurrentVisbileLine);

		Button moreBtn = (Button) v;
		String moreStr = getString(R.string.btn_detail_more_on);
		// The label is swapped by comparing against its current text, independently of the line
		// limit.
		if (moreStr.equals(moreBtn.getText().toString())) {
			moreBtn.setText(R.string.btn_detail_more_off);
		} else {
			moreBtn.setText(R.string.btn_detail_more_on);
		}
	}

	class ScreenshotAsyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			CacheManager cm = (CacheManager) params[0];
			String imageUrl = (String) params[1];
			UploadFile info = (UploadFile) params[2];
			// Cache slot 2 is the one the gallery adapter reads screenshots from.
			cm.addImageToCache(2, imageUrl);
			Bitmap bm = cm.getCacheImage(2, imageUrl);
			boolean hasImage = bm != null;
			// Each failure counts toward the adapter's retry limit.
			if (!hasImage) {
				info.load_fail_count++;
			}
			// 加载结束，失败时允许重试
			info.loading = false;
			return hasImage;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a successful load refreshes the gallery, which makes getView rebind rows from
			// the cache.
			if (result) {
				BaseAdapter adapter = (BaseAdapter) mScreenshot.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	}

	class GalleryListAdapter extends BaseListAdapter<UploadFile> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// A fresh view also assigns cm, which every later getView call uses to look up
			// bitmaps.
			if (convertView == null) {
				Context cx = parent.getContext();
				View view = LayoutInflater.from(cx).inflate(
						R.layout.screenshot_item, null);

				cm = getCacheMgr(cx);

				Display display = getWindowManager().getDefaultDisplay();
				int specWidth = display.getWidth();
				int specHeight = display.getHeight();
				// Each screenshot takes 40% of the display width and 35% of its height; a 480 by
				// 800 display gives 192 by 280.
				specWidth = (int) (specWidth * 0.4f);
				specHeight = (int) (specHeight * 0.35f);
				iv = (ImageView) view;
				iv.setLayoutParams(new Gallery.LayoutParams(specWidth,
						specHeight));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				iv = (ImageView) convertView;
			}
			UploadFile info = getItem(position);
			String imageUrl = "http://www.market.example/" + info.file_path;
			Bitmap bm = cm.getCacheImage(2, imageUrl);
			if (bm != null) {
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.app_empty_icon);
				// A screenshot gets a background load only when none is running and fewer than 3
				// attempts have failed, so a bad image stops after its third failure.
				if (!info.loading && info.load_fail_count < 3) {
					info.loading = true;
					ScreenshotAsyncTask imageTask = new ScreenshotAsyncTask();
					imageTask.execute(cm, imageUrl, info);
				}
			}
			return iv;
		}
	}

	class ImageListAsyncTask extends AsyncTask<String, Void, List<UploadFile>> {

		@Override
		protected List<UploadFile> doInBackground(String... params) {
			return DaoHelper.getUploadFile(params[0],
					Constants.TYPE_SCREENSHOTS_UPLOAD_FILE);
		}

		@Override
		protected void onPostExecute(List<UploadFile> result) {
			if (result != null && result.size() > 0) {
				// 去掉列表中的第一项
				result.remove(0);
				GalleryListAdapter adapter = (GalleryListAdapter) mScreenshot
						.getAdapter();
				adapter.add(result, true);
				// With more than one screenshot left, the second is selected; for example 4
				// returned leaves 3 shown, with index 1 selected.
				if (result.size() > 1) {
					mScreenshot.setSelection(1);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the screenshot list and the tapped position to the full-screen viewer.
		String[] urls = getImageUrls();
		Intent it = new Intent(this, Screenshot.class);
		it.putExtra(Constants.EXTRA_SCREENSHOT_LIST, urls);
		it.putExtra(Constants.EXTRA_POSITION, position);
		startActivity(it);
	}

	private String[] getImageUrls() {
		int count = mScreenshot.getCount();
		String[] imageUrls = new String[count];
		for (int i = 0; i < count; i++) {
			UploadFile file = (UploadFile) mScreenshot
					.getItemAtPosition(i);
			// These are the raw file_path values, without the host prefix that getView adds.
			imageUrls[i] = file.file_path;
		}
		return imageUrls;
	}

	class IconAsyncTask extends AsyncTask<Object, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Object... params) {
			CacheManager cm = (CacheManager) params[0];
			String imageUrl = (String) params[1];
			// Loads the icon into the app image cache and reads it back; a null result leaves the
			// icon view unchanged.
			cm.addImageToCache(CacheManager.TYPE_APP, imageUrl);
			return cm.getCacheImage(CacheManager.TYPE_APP, imageUrl);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView iv = (ImageView) findViewById(R.id.iv_app_icon);
				iv.setImageBitmap(result);
			}
		}
	}

}
