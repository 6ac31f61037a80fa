/*
 * Fetches a JSON document with an HTTP GET and turns each object in its top-level "list" array
 * into a new instance of the given class by reflection. getList has processRequest fill a
 * StringBuilder with the response body, then has copyValue parse that body and assign each JSON
 * key to the declared field of the same name.
 */
package cn.zaldanex.market.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHandler<T> {
	private Class<T> mClass;
	
	public JSONHandler(Class<T> cls) {
		mClass = cls;
	}

	/**
	 * Returns null when the request fails, the body is empty or parsing fails; otherwise returns a
	 * list that may be empty.
	 */
	public List<T> getList(String url, HashMap<String, String> params) {
		ArrayList<T> list = null;
		StringBuilder builder = new StringBuilder(255);
		int result = processRequest(builder, "http://client.appstore.example/index.php", params);
		if (result == 0 && builder.length() > 0) {
			list = new ArrayList<T>();
			if (!copyValue(list, builder.toString()))
				return null;
		}
		return list;
	}
	
	/**
	 * Maps whitespace-only text or the trimmed text "null" to null, so " null " becomes null while
	 * "abc" is returned unchanged.
	 */
	private String filterStr(String value) {
		return (value != null && ("".equals(value.trim()) || "null".equals(value.trim()))) ? null : value;
	}

	private boolean copyValue(ArrayList<T> list, String json) {
		try {
			JSONTokener token = new JSONTokener(json);
			JSONObject object = new JSONObject(token);
			
			JSONArray array = null;
			try {
				array = object.optJSONArray("list");
				if (array == null)
					return false;
			} catch (Exception e) {
				return false;
			}

			int size = array.length();
			for (int i = 0; i < size; ++i) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					// Needs an accessible no-argument constructor; if instantiation throws, the
					// outer catch ends parsing and getList returns null.
					T entity = mClass.newInstance();
					Iterator<String> iter = obj.keys();
					while (iter.hasNext()) {
						String key = String.valueOf(iter.next());
						try {
							// getDeclaredField sees only fields declared on this class, not
							// inherited BaseInfo fields, and each value is set as a String or
							// null. A key with no matching field, or a field of another type, is
							// therefore logged and skipped.
							Field f = mClass.getDeclaredField(key);
							if (f != null)
								f.set(entity, filterStr(obj.optString(key)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Empty objects are not added, and elements that are not objects were already
					// skipped when optJSONObject returned null.
					if (obj.length() > 0)
						list.add(entity);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns 0 once the request executes, whatever the HTTP status, and -1 if anything throws;
	 * readLine drops line breaks from the appended body.
	 */
	private int processRequest(StringBuilder builder, String url, HashMap<String, String> params) {
		int result = -1;
		
		BufferedReader br = null;
		HttpParams connParams = new BasicHttpParams();
		StringBuilder requestURI = new StringBuilder(url);
		if (params != null) {
			if (params.size() > 0)
				requestURI.append("?");
			for (Map.Entry<String, String> entry: params.entrySet()) {
				String value = entry.getValue();
				// Entries with null or blank values are dropped and each kept pair ends in "&", so
				// {page=1, q=" "} yields "?page=1&"; HashMap order decides the order of the pairs.
				if (value != null && !"".equals(value.trim()))
					requestURI.append(entry.getKey()).append("=").append(value).append("&");
			}
		}
		// Set timeout period
		HttpConnectionParams.setConnectionTimeout(connParams, 30000);
		HttpConnectionParams.setSoTimeout(connParams, 30000);
		HttpConnectionParams.setSocketBufferSize(connParams, 4096);
		// Follow redirects
		HttpClientParams.setRedirecting(connParams, true);
		// New HttpClient object
		HttpClient client = new DefaultHttpClient(connParams);
		try {
			// Request URI
			HttpGet get = new HttpGet(requestURI.toString());
			// Response content entity
			HttpEntity entity = client.execute(get).getEntity();
			result = 0;
			// Read content
			if (entity != null && builder != null) {
				br = new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null)
					builder.append(line);
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	
}
