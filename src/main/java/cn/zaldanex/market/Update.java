/*
 * Shows an update dialog for a version named in the launching intent's extras, and downloads the
 * file at the given path when the user asks. The dialog's button click starts a DownloadTask. The
 * task fetches the file through HttpUtil.getFileByUrl and feeds progress to the progress bar
 * through publishProgress. When the file exists, it opens the file with ActivityUtil.openAPK and
 * finishes. The cancel button marks the task's progress callback as cancelled, cancels the task
 * and closes the activity. The fields pbar and btn_download are set only when the dialog is built,
 * and the listener and the task both depend on them.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zaldanex.market.util.ActivityUtil;
import cn.zaldanex.market.util.Constants;
import cn.zaldanex.market.util.HttpUtil;

import java.io.File;

public class Update extends Activity {

	private static final String CLASSTAG = Update.class.getSimpleName();

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; sendToast
	 * uses it so the background download can show toasts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final static int ALERTDIALOG = 1;
	/**
	 * Null until the first download starts; kept so the cancel button can stop the running task.
	 */
	private DownloadTask mTask;
	private String path;
	private String description;
	private String version;
	private Button btn_download;
	private ProgressBar pbar;

	/**
	 * Set by the background task only when HttpUtil returns a File.
	 */
	private File mFile;

	/**
	 * Safe to call from doInBackground because the Toast itself is created inside the posted
	 * Runnable.
	 */
	private final void sendToast(final CharSequence text) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(Update.this.getApplicationContext(), text,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras no dialog is shown, and path, description and version stay null.
		if (bundle != null) {
			path = bundle.getString("path");
			description = bundle.getString("description");
			version = bundle.getString("version");
			showDialog(ALERTDIALOG);
		}
	}

	/**
	 * Besides building the dialog, this stores pbar and btn_download in fields, which the click
	 * listener and DownloadTask later read.
	 */
	private Dialog createUpdateDialog(int iconId, CharSequence title,
			CharSequence message) {
		View mView = getLayoutInflater().inflate(R.layout.update_dialog, null);
		TextView tv_desc = (TextView) mView.findViewById(R.id.tv_desc);
		pbar = (ProgressBar) mView.findViewById(R.id.pbar_download);
		tv_desc.setText(message);
		btn_download = (Button) mView.findViewById(R.id.dialog_btn1);
		btn_download.setOnClickListener(listener);
		Button btn_cancel = (Button) mView.findViewById(R.id.dialog_btn2);
		btn_cancel.setOnClickListener(listener);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(iconId).setTitle(title).setView(mView);
		return builder.create();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_btn1:
				Button btn = (Button) v;
				// A download starts only while the button shows the dialog_btn1 text;
				// onPostExecute restores that text when a run ends.
				if (getString(R.string.dialog_btn1).equals(btn.getText()
						.toString())) {
					DownloadTask task = new DownloadTask();
					task.execute();
					mTask = task;
					pbar.setProgress(0);
					// Max stays 0 until the first progress callback supplies the real total.
					pbar.setMax(0);
					pbar.setVisibility(View.VISIBLE);
					// Disabled so a second task can't start while one runs; onPostExecute enables
					// it again.
					btn_download.setEnabled(false);
				}
				break;
			case R.id.dialog_btn2:
				if (mTask != null) {
					// Sets the cancel flag on the callback object handed to HttpUtil.getFileByUrl
					// as well as cancelling the AsyncTask.
					mTask.mProgressUpdate.isCanneled = true;
					mTask.cancel(true);
				}
				Update.this.finish();
				break;
			}
		}
	};

	private class DownloadTask extends AsyncTask<String, Integer, Void> {

		/**
		 * Bridges HttpUtil's callback into AsyncTask progress: publishProgress(length, total)
		 * arrives in onProgressUpdate on the UI thread as values[0] = length and values[1] =
		 * total.
		 */
		private HttpUtil.ProgressUpdate mProgressUpdate = new HttpUtil.ProgressUpdate() {

			public void doUpdateProgress(int length, int total) {
				publishProgress(length, total);
			}
		};

		@Override
		protected void onCancelled() {
			// Covers cancellation that does not come through the cancel button.
			mProgressUpdate.isCanneled = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Stays 0 when the result is a File or null, so neither error toast is chosen then.
			int down_status = 0;

			String apkUrl = "http://www.market.example/" + path;
			Object obj = HttpUtil.getFileByUrl(Update.this.getApplicationContext(), apkUrl, mProgressUpdate);
			if (obj instanceof File) {
				mFile = (File) obj;
			} else if (obj != null) {
				// Any non-File result is read as an integer status through its toString, so it
				// must print as a number.
				down_status = Integer.valueOf(obj.toString());
			}
			if(Constants.ERROR_NO_SPACE == down_status) {
				sendToast("存储空间不足");
			}else if(Constants.ERROR_FILE_NOT_FOUND == down_status) {
				sendToast("要下载的文件不存在");
			}

			// Only a file that exists on disk is opened, and the activity then closes itself.
			if (mFile != null && mFile.exists()) {
				ActivityUtil.openAPK(mFile,Update.this.getApplicationContext());
				Update.this.finish();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Null checks because both views exist only after createUpdateDialog has run.
			if (btn_download != null) {
				btn_download.setText(R.string.dialog_btn1);
				btn_download.setEnabled(true);
			}
			if (pbar != null) {
				pbar.setVisibility(View.GONE);
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (pbar != null) {
				int total = values[1];
				int progress = values[0];
				pbar.setMax(total);
				pbar.setProgress(progress);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ALERTDIALOG:
			dialog = createUpdateDialog(R.drawable.ic_dialog_flag, version
					+ getString(R.string.update_txt), description);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
