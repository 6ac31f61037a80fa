/*
 * Shows a full-screen gallery of app screenshots whose relative paths arrive in the launching
 * intent, opening at the requested position. Each path is wrapped in an UploadFile and handed to
 * the gallery adapter. The adapter looks each image up in cache type 2; on a miss it shows a
 * placeholder and starts a background task that fetches the image into that cache. A successful
 * fetch refreshes the adapter so the gallery redraws from the cache. A failed fetch raises the
 * item's load_fail_count instead.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.zaldanex.market.adapter.BaseListAdapter;
import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.models.UploadFile;
import cn.zaldanex.market.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 截图浏览页面
 * 
 */
public class Screenshot extends Activity {

    /** 图片浏览 */
    private Gallery mGallery;

    /**
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置要显示的view
        setContentView(R.layout.app_screenshot);

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Screenshot.this.finish();
            }
        });
        
        mGallery = (Gallery) findViewById(R.id.gallery);
        // 获取传递过来的图片列表
        Intent it = getIntent();
        String[] urls = it.getStringArrayExtra(Constants.EXTRA_SCREENSHOT_LIST);
        // If no position extra was passed, the gallery opens at the first screenshot.
        int position = it.getIntExtra(Constants.EXTRA_POSITION, 0);

        // 初始化图片列表
        GalleryListAdapter adapter = new GalleryListAdapter();
        List<UploadFile> list = new ArrayList<UploadFile>();
        for (String url : urls) {
            UploadFile file = new UploadFile();
            file.file_path = url;
            list.add(file);
        }
        adapter.add(list, false);
        // 设置适配对象
        mGallery.setAdapter(adapter);
        // The selection is set after the adapter is attached, because the gallery needs its items
        // before it can select one.
        mGallery.setSelection(position);
    }

    /**
     * 截图列表
     * 
     */
    class GalleryListAdapter extends BaseListAdapter<UploadFile> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv;
            if (convertView == null) {
                Context cx = parent.getContext();
                View view = LayoutInflater.from(cx).inflate(R.layout.screenshot_item, null);
                // The cache manager is fetched only when a new view is inflated; recycled views
                // reuse the one already stored in cm.
                cm = getCacheMgr(cx);
                iv = (ImageView) view;
                // Each item fills the gallery, and FIT_CENTER scales the screenshot without
                // changing its aspect ratio.
                iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
                        Gallery.LayoutParams.FILL_PARENT));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                iv = (ImageView) convertView;
            }

            UploadFile info = getItem(position);
            // 图片链接
            String imageUrl = "http://www.market.example/" + info.file_path;

            // 2 是截图所用的缓存类型
            Bitmap bm = cm.getCacheImage(2, imageUrl);

            if (bm != null) {
                iv.setImageBitmap(bm);
            } else {
                iv.setImageResource(R.drawable.app_empty_icon);
                // Retries are capped. At counts 0, 1 and 2 a fetch starts; once the count reaches
                // 3 only the placeholder is shown.
                if (info.load_fail_count < 3) {
                    ImageAsyncTask task = new ImageAsyncTask();
                    task.execute(cm, imageUrl, info);
                }
            }

            return iv;
        }

    }

    /**
     * 下载图片
     * 
     */
    class ImageAsyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // The argument order must match the execute call in getView: cache manager, URL, then
            // item.
            CacheManager cm = (CacheManager) params[0];
            String imageUrl = (String) params[1];
            UploadFile info = (UploadFile) params[2];

            // 把图片添加到缓存中
            cm.addImageToCache(2, imageUrl);
            // Success is judged by reading the image back from the cache, not by any result from
            // the add call.
            Bitmap bm = cm.getCacheImage(2, imageUrl);

            boolean success = bm != null;
            if (!success) {
                info.load_fail_count++;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Refreshing makes getView run again, and this time it finds the bitmap in the
                // cache. After a failure nothing is refreshed, so the placeholder stays.
                BaseAdapter adapter = (BaseAdapter) mGallery.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }

    }

}
