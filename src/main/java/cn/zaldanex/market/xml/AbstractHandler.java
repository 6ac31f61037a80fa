/*
 * Base for SAX handlers that fill themselves from XML. Subclasses supply the callbacks and two
 * parse methods. The static parserXml helpers build a namespace-aware reader, turn off external
 * entities, install the given handler and feed it a string or a stream. The handler gets all its
 * callbacks during that one parse call, so any state it builds is ready when the call returns.
 */
package cn.zaldanex.market.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractHandler extends DefaultHandler {
	public abstract boolean parse(String xmlStr);

	public static Map<String, Object> hash = new HashMap<String, Object>();

	/**
	 * 关闭外部实体解析（不支持该特性的解析器忽略）
	 */
	private static void disableExternalEntities(XMLReader xr) {
		// A reader that does not know a feature throws a SAXException subclass. Each feature is
		// caught on its own, so a failure on the first still tries the second.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			// 解析器不支持该特性
		}
		try {
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// 解析器不支持该特性
		}
	}

	/**
	 * 解析Xml
	 * 
	 * @param xmlStr
	 *            xml
	 * @throws Exception
	 */
	public static void parserXml(AbstractHandler baseHandler, String xmlStr)
			throws Exception {
		// Null or empty text returns at once, so no callback runs and the handler keeps whatever
		// state it had.
		if (xmlStr == null || xmlStr.length() == 0) {
			return;
		}
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the reader fill localName, which handlers can match on.
		spf.setNamespaceAware(true);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xr = saxParser.getXMLReader();
		disableExternalEntities(xr);
		xr.setContentHandler(baseHandler);
		StringReader read = new StringReader(xmlStr);
		try {
			// 开始解析
			xr.parse(new InputSource(read));
		} finally {
			read.close();
		}
	}

	/**
	 * 解析Xml
	 * 
	 * @param inStream
	 *            输入流
	 * @param baseHandler
	 *            BaseHandler
	 * @throws Exception
	 */
	public static void parserXml(InputStream inStream,
			AbstractHandler baseHandler) throws Exception {
		/**
		 * 得到一个解析XML的工厂
		 */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		/**
		 * 解析一个XML文档的对象
		 */
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xr = saxParser.getXMLReader();
		disableExternalEntities(xr);
		// The stream is not closed here, so the caller keeps ownership of it.
		xr.setContentHandler(baseHandler);
		/**
		 * 开始解析
		 */
		xr.parse(new InputSource(inStream));
	}

	/**
	 * 解析开始
	 */
	public abstract void startDocument() throws SAXException;

	/**
	 * 处理Element开始
	 */
	public abstract void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException;

	/**
	 * Redeclared abstract, so each subclass must give its own text handling instead of the
	 * DefaultHandler no-op.
	 */
	public abstract void characters(char[] ch, int start, int length)
			throws SAXException;

	public abstract void endElement(String uri, String localName, String qName)
			throws SAXException;

	public abstract boolean parse(InputStream inStream);

	public abstract void endDocument() throws SAXException;

}
