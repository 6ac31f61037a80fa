/*
 * Shows the apps installed on the device, each with its icon, name, version and a button that
 * starts uninstalling that package. On every resume an InstallListTask reads the apps off the main
 * thread and fills the adapter. If nothing comes back, the screen switches to its empty state.
 * Rows reuse their views through a holder, and the uninstall button finds its package through the
 * view tag.
 */
package cn.zaldanex.market;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zaldanex.market.adapter.BaseListAdapter;
import cn.zaldanex.market.models.AppInfo;
import cn.zaldanex.market.util.ActivityUtil;

import java.util.List;

public class AppInstallList extends BaseListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_list);
		getListView().setOnItemClickListener(this);
		setListAdapter(new InstallListAdapter());
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		InstallListTask task = new InstallListTask();
		// The arguments must be a Context followed by a Boolean, in the order doInBackground casts
		// them; false is passed as the system-package flag.
		task.execute(getApplicationContext(), false);
	}


	/**
	 * The base class calls this on resume when the adapter is empty; here it does nothing, because
	 * the task started in onResume supplies the data.
	 */
	@Override
	protected void loadListData(int offset, int limit) {
	}
	
	class InstallListAdapter extends BaseListAdapter<AppInfo> {

		/**
		 * Swaps the button background between pressed and released states; returning false lets
		 * the click listener still receive the tap.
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
				default: //do nothing
				}
				return false;
			}
		};
		
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the package name set in getView for the row's current item.
				String packageName = v.getTag().toString();
				ActivityUtil.uninstallApp(AppInstallList.this, packageName);
			}
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A new row is inflated only when nothing can be recycled; its child views are looked
			// up once and kept in the holder stored as the row's tag.
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.install_list_item, null);
				vh = new ViewHolder();
				convertView.setTag(vh);
				vh.iv_icon = (ImageView)convertView.findViewById(R.id.iv_app_icon);
				vh.tv_name = (TextView)convertView.findViewById(R.id.tv_app_title);
				vh.tv_version = (TextView)convertView.findViewById(R.id.tv_app_version);
				vh.btn_operation = (Button)convertView.findViewById(R.id.btn_operation);
				vh.btn_operation.setOnClickListener(listener);
				vh.btn_operation.setOnTouchListener(touchListener);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			AppInfo info = getItem(position);
			vh.iv_icon.setImageDrawable(info.appIcon);
			vh.tv_name.setText(info.name);
			// The label resource is written first and the version name appended after it, so a
			// null version shows only the label.
			vh.tv_version.setText(parent.getContext().getText(R.string.item_app_version));
			if(info.versionName != null)
				vh.tv_version.append(info.versionName);
			// The tag is set on every bind because a recycled button may still carry an earlier
			// row's package.
			vh.btn_operation.setTag(info.packageName);
			return convertView;
		}
		
		class ViewHolder {
			ImageView iv_icon;
			TextView tv_name;
			TextView tv_version;
			Button btn_operation;
		}
	}
	
	class InstallListTask extends AsyncTask<Object, Void, List<AppInfo>> {
		
		@Override
		protected List<AppInfo> doInBackground(Object... params) {
			Context cx = (Context)params[0];
			Boolean isSysPack = (Boolean)params[1];
			return ActivityUtil.getInstalledApps(cx, isSysPack);
		}
		
		@Override
		protected void onPostExecute(List<AppInfo> result) {
			// A null or empty result shows the empty state with both the loading view and the
			// retry button hidden, keeping the current empty text.
			if(result != null && result.size() > 0) {
				InstallListAdapter adapter = (InstallListAdapter)getListAdapter();
				adapter.recyle();//clear list data
				adapter.add(result, true);
			} else {
				toggleLoad2Empty(null, true, true);
			}
		}
		
	}
}
