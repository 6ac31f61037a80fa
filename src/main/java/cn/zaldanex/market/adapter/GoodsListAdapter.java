/*
 * Binds GoodsInfo items to list rows using a view holder, so recycled rows skip the view lookups.
 * Each row shows the name, a price formatted by CommonUtil.processPrice, a rating parsed from the
 * numbers field, and an icon. The icon is read from the CacheManager. On a miss, the row shows a
 * placeholder and starts an ImageAsyncTask. When that task succeeds it calls notifyDataSetChanged,
 * so getView runs again and finds the image cached. The row's operation button carries its
 * position as a tag. A click registers a DownloadAsyncTask in MarketApplication, records a
 * downloading entry in the database and starts the task, unless one already exists for that
 * goods_id.
 */
package cn.zaldanex.market.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.zaldanex.market.DownloadAsyncTask;
import cn.zaldanex.market.MarketApplication;
import cn.zaldanex.market.R;
import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.models.DownloadInfo;
import cn.zaldanex.market.models.GoodsInfo;
import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.Constants;

public class GoodsListAdapter extends BaseListAdapter<GoodsInfo> {

	/**
	 * Captured from the parent on the first inflation; the click listener reads it to reach the
	 * application and the database.
	 */
	private Context context;

	/**
	 * Viewholder
	 */
	class ViewHolder {
		ImageView iv_icon;
		TextView tv_app_title;
		TextView tv_price;
		RatingBar rbar_rank;
		Button btn_operation;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			context = parent.getContext();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.common_list_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_app_icon);
			holder.btn_operation = (Button) convertView
					.findViewById(R.id.btn_operation);
			holder.tv_app_title = (TextView) convertView
					.findViewById(R.id.tv_app_title);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_app_price);
			holder.rbar_rank = (RatingBar) convertView
					.findViewById(R.id.rbar_rank);

			// One listener pair is shared by every row; which item was clicked comes from the
			// position tag set at the end of getView.
			holder.btn_operation.setOnClickListener(listener);
			holder.btn_operation.setOnTouchListener(touchListener);
			
			cm = getCacheMgr(convertView.getContext());
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GoodsInfo info = getItem(position);
		holder.tv_app_title.setText(info.goods_name);
		holder.tv_price.setText(CommonUtil.processPrice(info.price, context
				.getString(R.string.free)));
		// Falls back to 0 stars when numbers is empty or not parseable; for example "3.5" gives
		// 3.5 stars.
		float rate = 0f;
		if (!TextUtils.isEmpty(info.numbers)) {
			try {
				rate = Float.parseFloat(info.numbers);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		holder.rbar_rank.setRating(rate);

		setupImage(cm, holder.iv_icon, info);

		// Reset on every bind because a recycled view may now show a different position.
		holder.btn_operation.setTag(position);
		return convertView;
	}

	/**
	 * 操作按键触摸事件
	 */
	final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.btn_bg_on);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.btn_bg_off);
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the click listener still fires after
			// the background swap.
			return false;
		}
	};

	/**
	 * 操作按键点击事件
	 */
	final View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MarketApplication app = (MarketApplication) context
					.getApplicationContext();
			// The tag holds the Integer position, which is turned back into an index through its
			// string form.
			GoodsInfo info = getItem(Integer.valueOf(v.getTag().toString()));
			// At most one task per goods_id: clicks while a task is registered for it do nothing.
			if (app.getDownloadTask(info.goods_id) == null) {
				DownloadAsyncTask downloadTask = new DownloadAsyncTask(context
						.getApplicationContext());
				// Registered before the database write and execute, so a quick second click
				// already finds it.
				app.addDownloadTask(info.goods_id, downloadTask);
				DBHelper db = new DBHelper(context.getApplicationContext());
				DownloadInfo down_info = new DownloadInfo();
				down_info.goods_id = info.goods_id;
				down_info.goods_name = info.goods_name;
				down_info.icon = info.default_image;
				down_info.package_name = info.package_name;
				down_info.status = Constants.STATUS_DOWNLOADING;
				db.insertDownloadRecord(down_info);
				db.cleanup();
				// The task receives goods_id and goods_name as its parameters.
				downloadTask.execute(info.goods_id, info.goods_name);
			}
		}
	};

	/**
	 * Shows the cached icon if there is one; otherwise it shows a placeholder and may start one
	 * background fetch.
	 */
	private void setupImage(CacheManager cm, ImageView iv, GoodsInfo info) {
		Bitmap bm = null;
		String imageUrl = "http://www.market.example/" + info.default_image;
		bm = cm.getCacheImage(CacheManager.TYPE_APP, imageUrl);
		if (bm != null) {
			iv.setImageBitmap(bm);
		} else {
			iv.setImageResource(R.drawable.app_empty_icon);
			// The loading flag stops duplicate fetches for the same item. load_fail_count is
			// raised by ImageAsyncTask on each miss, so counts 0, 1 and 2 allow a retry, and at 3
			// the placeholder stays for good.
			if (!info.loading && info.load_fail_count < 3) {
				info.loading = true;
				// Passing the adapter makes the task call notifyDataSetChanged on success rather
				// than set one ImageView.
				ImageAsyncTask task = new ImageAsyncTask(
						GoodsListAdapter.this, CacheManager.TYPE_APP);
				task.execute(cm, imageUrl, info);
			}
		}
	}
}
