/*
 * Fetches records over HTTP GET and turns the XML reply into objects of one class by reflection.
 * getList builds the URL and runs processRequest, which parses the buffered body through this
 * handler. An element named like the class creates a new object, and each closing element copies
 * its trimmed text into the newest object's field with the same name, ignoring case. The list,
 * fields and tag stack are shared by the callbacks, so one handler parses one document at a time.
 */
package cn.zaldanex.market.xml;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ModelHandler<T> extends AbstractHandler {

	private final Stack<String> tagStack = new Stack<String>();
	private List<T> mResult = new ArrayList<T>();
	private StringBuilder builder = new StringBuilder();
	private Class<T> mClass;
	private Field[] mFields;

	public ModelHandler(Class<T> clazz) {
		mClass = clazz;
		mFields = clazz.getDeclaredFields();
	}

	/**
	 * 
	 * @param method
	 * @param param
	 * @return
	 */
	public List<T> getList(String method, HashMap<String, String> param) {
		StringBuilder builder = new StringBuilder("http://service.appstore.example:9999/Service.asmx/");
		String url = builder.append(method).toString();
		int result = processRequest(url, param);
		// A failed request or parse gives null. Otherwise it returns the list made by the last
		// startDocument, which may be empty.
		return -1 == result ? null : mResult;
	}

	/**
	 * process request
	 * 
	 * @param url
	 * @param paramV
	 * @return
	 */
	private int processRequest(String url, HashMap<String, String> paramV) {
		HttpParams httpParams = new BasicHttpParams();
		StringBuilder builder = new StringBuilder(url);
		if (null != paramV) {
			int count = paramV.size();
			// A null or empty map adds no '?' and leaves the URL bare.
			if (count > 0) {
				builder.append("?");
			}
			Iterator<Entry<String, String>> iterator = paramV.entrySet().iterator();

			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				// Values are URL-encoded, and order follows the HashMap. For example, {a=1 2} gives
				// "?a=1+2&".
				builder.append(entry.getKey()).append("=");
				builder.append(URLEncoder.encode(String.valueOf(entry.getValue()))).append("&");
			}
		}
		// Connection settigns
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		// Reads time out after 30000 ms, like connecting, and redirects are followed.
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 4096);
		HttpClientParams.setRedirecting(httpParams, true);
		// Create default HTTP client
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			// Prepare GET request to the url specified
			HttpGet httpGet = new HttpGet(builder.toString());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Get entity of the request
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
			// Get contents of the entity
			InputStream is = bufHttpEntity.getContent();
			// Process XML response
			if (this.parse(is)) {
				// Returns 0 only when the whole reply parsed. A parse error or any thrown
				// exception ends in -1.
				return 0;
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Runs on success and failure alike and closes the client's connections, after the
			// body has already been parsed.
			httpClient.getConnectionManager().shutdown();

		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	/**
	 * 设置实体类属性
	 * 
	 * @param text
	 *            属性内容
	 */
	private void setText(String text) {
		// The tag being closed is still on top, since endElement pops only after this call.
		String tagName = tagStack.peek();
		Object tempObj = null;
		int size = mResult.size();
		// Text seen before the first record element has no object to go to and is dropped.
		if (size > 0) {
			tempObj = mResult.get(size - 1);
		}
		try {
			if (tempObj != null) {
				// obj 不为空才进行赋值
				Field f = null;
				for (Field field : mFields) {
					// For example, a closing <Name> fills a field declared as name.
					if (field.getName().equalsIgnoreCase(tagName)) {
						f = field;
						break;
					}
				}
				if (f != null) {
					f.setAccessible(true);
					// 只支持String类型的赋值
					f.set(tempObj, text);
				}
			}
		} catch (Exception e) {
			// A failed set, such as on a non-String field, is printed and parsing goes on.
			e.printStackTrace();
		}

	}

	public void endDocument() throws SAXException {
		mFields = null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		this.setText(builder.toString().trim());
		// Cleared after each end, so the next element starts with empty text.
		builder.setLength(0);
		tagStack.pop();
	}

	@Override
	public boolean parse(String xmlStr) {
		try {
			AbstractHandler.parserXml(this, xmlStr);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean parse(InputStream inStream) {
		try {
			AbstractHandler.parserXml(inStream, this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void startDocument() throws SAXException {
		// Each document gives its own list, with the fields that endDocument let go.
		mResult = new ArrayList<T>();
		mFields = mClass.getDeclaredFields();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (mClass.getSimpleName().equalsIgnoreCase(localName)) {
			try {
				// Needs an accessible no-argument constructor. If creation fails, nothing is added
				// and later text goes to the previous record, if any.
				mResult.add(mClass.newInstance());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Every opened tag is pushed so setText can see which element is closing.
		tagStack.push(localName);
	}

}
