/*
 * Network helpers for an Android client: a connectivity check, a GET that returns the whole body
 * as text, a resumable APK download that appends to a partial file, and an image fetch that saves
 * to a file and then decodes it. The two downloaders report through a ProgressUpdate callback, and
 * getFileByUrl also polls that callback's isCanneled flag after each chunk, deleting the partial
 * file once it is set. Most failures are logged and turned into null, false or the negative codes
 * from Constants instead of being thrown.
 */
package cn.zaldanex.market.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {

	public static Boolean isNetworkAvailable(Context context) {
	    final ConnectivityManager connectivity = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A missing connectivity service gives null info, so the method returns false instead of
	    // throwing.
	    final NetworkInfo info = connectivity == null ? null : connectivity
	            .getActiveNetworkInfo();
	    if (info != null && info.isConnected()) {
	    	// roaming connections count as available too
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Concatenates the body line by line, so line breaks are dropped ("a\nb" becomes "ab"). It
	 * returns null on any failure, including timeouts, while a non-200 response still returns its
	 * body.
	 */
	public static String getContentByURL(final String url){
		final HttpParams httpParameters = new BasicHttpParams();
		String content = null;
		
		// Set the timeout in milliseconds until a connection is established.
		final int timeoutConnection = 30 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		final int timeoutSocket = 30 * 1000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 1024 * 4);
		HttpClientParams.setRedirecting(httpParameters, true);

        final HttpClient c = new DefaultHttpClient(httpParameters);
        BufferedReader reader = null;
        final StringBuilder builder = new StringBuilder();
        try {
			final HttpResponse response = c.execute(new HttpGet(url));
			final HttpEntity entity = response.getEntity();
			// With no entity the result is an empty string, not null.
			if(entity != null && builder != null){
				reader = new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}
			}
			content = builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A new client is built on every call, and shutting down its connection manager
			// releases that client's sockets.
			c.getConnectionManager().shutdown();
		}
		return content;
	}
	
	/**
	 * Returns a File when the download is complete, Integer ERROR_FILE_NOT_FOUND or
	 * ERROR_NO_SPACE, or null for a non-HTTP URL, an unexpected status, a cancellation or an
	 * exception. The callback is dereferenced in the finally block, so it must not be null.
	 */
	public static Object getFileByUrl(Context context, String urlStr, ProgressUpdate callback){
		if (!URLUtil.isNetworkUrl(urlStr)) {
			return null;
        } else {
        	File file = null;
        	InputStream instream = null;
    		FileOutputStream fos = null;
    		boolean isSdcard = ActivityUtil.hasSDCard();
    		
        	HttpClient httpClient = null;
        	try {
        		// The name comes from the URL's hashCode, so the same URL maps to the same file on
        		// every call, which is what lets a later call resume. The hash can be negative,
        		// giving a leading minus sign, and two URLs can share a name.
        		String filename = urlStr.hashCode() + ".apk";
    			
        		if (isSdcard) {
        			file = new File(Constants.downloadFolder, filename);// 本地文件路径
					File dir = file.getParentFile();
					if(!dir.exists()){
						dir.mkdirs();
					}
            		if(file != null && !file.exists()){
            			file.createNewFile();
    				}
					// Append mode keeps the bytes from earlier attempts, and their length becomes
					// the resume offset.
					fos = new FileOutputStream(file, true);
				}else{
					fos = context.openFileOutput(filename, Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
					// The File object is built separately because openFileOutput returns only a
					// stream, and the length is needed below.
					file = new File(context.getFilesDir(), filename);// 本地文件路径
				}
        		
        		//add http parameters
        		final HttpParams httpParameters = new BasicHttpParams();
        		// Set the timeout in milliseconds until a connection is established.
        		final int timeoutConnection = 30 * 1000;
        		HttpConnectionParams.setConnectionTimeout(httpParameters,
        				timeoutConnection);
        		// Set the default socket timeout (SO_TIMEOUT)
        		// in milliseconds which is the timeout for waiting for data.
        		final int timeoutSocket = 30 * 1000;
        		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        		HttpConnectionParams.setSocketBufferSize(httpParameters, 1024 * 4);
        		HttpClientParams.setRedirecting(httpParameters, true);
        		httpClient = new DefaultHttpClient(httpParameters);
        		
        		final HttpGet httpRequest = new HttpGet(urlStr);             
        		// Resume offset: with 1,000,000 bytes already on disk the request sends "Range:
        		// bytes=1000000-".
        		long mCurSize = file.length();
        		int downloadedSize = (int) mCurSize;
        		// 重点,断点续传下载
        		httpRequest.addHeader("Range", "bytes=" + mCurSize + "-");
        		
        		//取得HTTP response
        		final HttpResponse httpResponse = httpClient.execute(httpRequest);
        		final int status = httpResponse.getStatusLine().getStatusCode();
        		// 404 maps to the error code, 416 counts as complete, 200 restarts from zero, 206
        		// continues, and any other status returns null.
        		if (status == HttpStatus.SC_NOT_FOUND) {
        			return Constants.ERROR_FILE_NOT_FOUND;
        		} else if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
        			// nothing lies past the bytes already saved: the file is whole
        			return file;
        		} else if (status == HttpStatus.SC_OK) {
        			// the server ignored Range and sends the whole file: start it again
        			fos.getChannel().truncate(0);
        			// The offsets are reset so that progress counts from zero against the full
        			// length.
        			mCurSize = 0;
        			downloadedSize = 0;
        		} else if (status != HttpStatus.SC_PARTIAL_CONTENT) {
        			return null;
        		}
        		final HttpEntity entity = httpResponse.getEntity();
        		// Only the bytes still to come are checked against free space, and an unknown
        		// length (-1) never fails the check.
        		long size = entity.getContentLength();// 本次下载文件大小, -1 when the server doesn't say
        		long availSize = -1;
        		if(isSdcard){
        			availSize = MemoryStatus.getAvailableExternalMemorySize();
        		}else{
        			availSize = MemoryStatus.getAvailableInternalMemorySize();
        		}
        		if(size > availSize){
    				return Constants.ERROR_NO_SPACE;
    			}
        		// A zero-length body returns the existing file unchanged.
        		if(0 != size){
        			byte[] tmp = new byte[1024 * 4];
                	int l = -1;       
                	instream = entity.getContent();
                	// Each pass appends one chunk and flushes it; cancellation is checked only
                	// after a chunk, and end of stream returns the file.
                	do{
                		if ((l = instream.read(tmp)) != -1) {       
    	            		// 把数据写入文件
                			fos.write(tmp, 0, l);
    	            		downloadedSize += l;
	            			fos.flush();
	            			if (-1 != size) {
	            				// Progress is the bytes on disk against the offset plus this
	            				// response's length: resuming at 1,000 with 9,000 bytes left
	            				// reports out of 10,000. Nothing is reported when the length is
	            				// unknown.
	            				callback.doUpdateProgress(downloadedSize, (int) (mCurSize + size));
	            			}
                		}else{
                			fos.flush();
                			return file;
                		}
                	}while(!callback.isCanneled);
                	// Reached only on cancellation; the finally block then deletes the file.
                	return null;
        		}else{
        			return file;
        		}
        	}
        	catch (FileNotFoundException e) {
        		e.printStackTrace();
        		// A file that can't be opened maps to the same code as an HTTP 404.
        		return Constants.ERROR_FILE_NOT_FOUND;
        	}
        	catch (Exception e) {
				e.printStackTrace();
        	}finally{
        		if(instream != null){
    				try {
    					instream.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
        		if(httpClient != null){
        			httpClient.getConnectionManager().shutdown();
        		}
        		if(fos != null){
            		try {
    					fos.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
            	}
        		// Deleting on cancellation means the next call starts from zero instead of
        		// resuming.
        		if(callback.isCanneled){
        			if(file != null && file.exists()){
            			file.delete();
            		}
        		}
        	}
        	// Reached after any other caught exception.
        	return null;
        }
	}

	
	/**
	 * Overwrites the given file with the download, then decodes it; a failed download gives null,
	 * and decoding data that isn't an image can also give null.
	 */
	public static Bitmap getImageByURL(File file, String urlStr, ProgressUpdate callback){
		final boolean isDowned = downloadFile(urlStr, file, callback);
		if(isDowned){
			return BitmapFactory.decodeFile(file.getPath());
		}else{
			return null;
		}
	}

	private static boolean downloadFile(String urlStr, File file, ProgressUpdate callback) {
	    InputStream inputStream = null;
	    // Fixed headroom so that two connect steps can be reported as 1 and 2 out of 200 before
	    // the body's size is known.
	    int total = 200;
	    FileOutputStream fos = null;
	    try {
	        final URL url = new URL(urlStr);
	        final URLConnection conn = url.openConnection();
	        conn.setConnectTimeout(35 * 1000);
	        conn.setReadTimeout(55 * 1000);
	        if(callback != null){
            	callback.doUpdateProgress(1, total);
            }
	        conn.connect();
	        inputStream = conn.getInputStream();
	        if(callback != null){
            	callback.doUpdateProgress(2, total);
            }
	        int size = conn.getContentLength();
	        int innerSize = 4096;
	        // An unknown length (-1) falls back to 4096 so that the reported total stays positive.
	        if(size < 0) size = innerSize;
	        
	    	final File dir = file.getParentFile();
			if(dir != null && !dir.exists()){
				dir.mkdirs();
			}
			file.createNewFile();
			// Not in append mode, so any earlier content is replaced.
			fos = new FileOutputStream(file);
	        final byte[] tmp = new byte[innerSize];
    		int l = -1;
    		while ((l = inputStream.read(tmp)) != -1) {       
    			// 把数据写入文件
    			fos.write(tmp, 0, l);
    			fos.flush();
    			if(callback != null){
                	// Passes this chunk's length, not a running sum, against 200 plus the size: a
                	// 4096-byte image gives a total of 4296. This differs from getFileByUrl, which
                	// reports cumulative bytes.
                	callback.doUpdateProgress(l, total + size);
                }
    		}
    		fos.flush();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    } finally {
	    	if(fos != null){
	    		try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(inputStream != null){
	    		try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    // True only after the whole stream is copied; an exception returns false and leaves the
	    // partial file on disk.
	    return true;
	}

	/**
	 * Callers implement doUpdateProgress and set isCanneled to true to make getFileByUrl stop
	 * after its current chunk and delete the partial file.
	 */
	public static abstract class ProgressUpdate{
		public boolean isCanneled;
		/**
		 * Both callers pass byte counts here, not percentages.
		 */
		public abstract void doUpdateProgress(int percent, int total);
	}
	
}
