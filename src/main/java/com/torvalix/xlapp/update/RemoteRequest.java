/*
 * Fetches an update descriptor over HTTP and turns it into ImageAndText items. checkVersion picks
 * the Chinese or English address by device language, downloads the text and hands it to the XML
 * parser; the first li entry becomes the result. Parsing reads optional page counters from
 * anywhere under the root and maps known child elements of every li to ImageAndText setters. Any
 * failure along the way ends in an empty ImageAndText instead of an exception.
 */
package com.torvalix.xlapp.update;

import android.content.Context;
import android.util.Log;

import com.torvalix.xlapp.utils.HttpTools;
import com.torvalix.xlapp.utils.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RemoteRequest
{
	// 远程地址
	public static final String url_check_version = "http://app.vendor.example/update/checkversion.txt";
	public static final String url_check_version_en = "http://app.vendor.example/update/checkversion_en.txt";
	
	
	/**
	 * 检测版本新的信息
	 * 
	 * @return ImageAndText
	 */
	public static ImageAndText checkVersion(Context ctx)
	{
		final String TAG = "RemoteRequest";
		// This object is returned unchanged when the request, the parse or a number field fails,
		// or when no li is found, so callers always get a non-null object whose fields may all be
		// empty.
		ImageAndText content = new ImageAndText();

		try {
			final String url;
			if(SystemUtil.isZh(ctx)){
				url = url_check_version;
			}else{
				url = url_check_version_en;
			}

			Log.d(TAG, "getContent url=" + url);

			String xml = HttpTools.doGet(url).toString();
			Log.d(TAG, xml);
			// An empty base path leaves the pic text as the image URL unchanged.
			RemoteList remoteList = parseXML(xml,"");
			if(remoteList.getList().size() > 0){
				// Only the first li is used; any later entries are ignored.
				content = remoteList.getList().get(0);
			}
		} catch (Exception e) {
			// This catch also receives the NumberFormatException that parseXML lets through when a
			// numeric element does not hold an integer.
			Log.e(TAG, "getContent 请求壁纸详情远程数据异常.", e);
		}
		return content;
	}

	public static final int TYPE_CATEGORY_NEW = 0;
	public static final int TYPE_CATEGORY_TOP = 1;
	public static final int TYPE_RECOMMEND = 2;
	public static final int TYPE_TOP = 3;
	public static final int TYPE_NEW = 4;
	public static final int TYPE_NOW = 5;
	public static final int TYPE_RANDOM = 6;
	public static final int TYPE_SUBJECT = 7;
	public static final int TYPE_ACTIVE_NEW = 10;
	public static final int TYPE_ACTIVE_TOP = 11;
	public static final int TYPE_TAG_SEARCH = 20;

	
	
	private static RemoteList parseXML(String content, String imgBasePath) {
		InputStream inputStream = null;
		try {
			// The text is re-encoded as GB2312 bytes. If that charset is missing, the stream stays
			// null, DocumentBuilder.parse rejects it with IllegalArgumentException, and the next
			// method catches that and answers with an empty RemoteList.
			inputStream = new ByteArrayInputStream(content.getBytes("gb2312"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return parseXML(inputStream, imgBasePath);
	}

	/**
	 * 解析XML文件
	 * 
	 * @param is
	 * @param imgBasePath
	 *            图片基本路径
	 * @return RemoteList
	 */
	private static RemoteList parseXML(InputStream is, String imgBasePath) {
		final String TAG = "RemoteRequest";

		RemoteList remoteList = new RemoteList();

		List<ImageAndText> list = new ArrayList<ImageAndText>();

		// 创建一个解析xml的工厂对象
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 解析xml
		DocumentBuilder builder;
		Document document;
		try {
			builder = factory.newDocumentBuilder();
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			document = builder.parse(is);
		} catch (Exception e) {
			Log.e(TAG, "parseXML error.", e);
			// On a parse failure the fresh RemoteList is returned without page values or items
			// being set.
			return remoteList;
		}

		Element rootElement = document.getDocumentElement();

		NodeList nowpage = rootElement.getElementsByTagName("nowpage");
		// A page value is read only when exactly one such element exists anywhere under the root;
		// its first child text is trimmed and parsed as an integer.
		if (nowpage != null && nowpage.getLength() == 1) {
			String value = nowpage.item(0).getFirstChild().getNodeValue()
					.trim();
			remoteList.setNowPage(Integer.parseInt(value));
		}
		// 取出总页数
		NodeList maxpage = rootElement.getElementsByTagName("maxpage");
		if (maxpage != null && maxpage.getLength() == 1) {
			String value = maxpage.item(0).getFirstChild().getNodeValue()
					.trim();
			remoteList.setMaxPage(Integer.parseInt(value));
		}
		// 图片总记录数
		NodeList record_count = rootElement.getElementsByTagName("record_count");
		if (record_count != null && record_count.getLength() == 1) {
			String value = record_count.item(0).getFirstChild()
					.getNodeValue().trim();
			remoteList.setRecordCount(Integer.parseInt(value));
		}

		// 取出li节点
		NodeList nodeList = rootElement.getElementsByTagName("li");

		// 循环解析xml
		for (int i = 0; i < nodeList.getLength(); i++) {
			ImageAndText imageAndText = new ImageAndText();

			Element liElement = (Element) nodeList.item(i);
			// 得到li元素的所有子节点
			NodeList itemNodeList = liElement.getChildNodes();

			for (int j = 0; j < itemNodeList.getLength(); j++) {
				Node itemNode = itemNodeList.item(j);
				String name = itemNode.getNodeName();

				// Only element children are mapped, so whitespace text between them is skipped. An
				// element with no child gives an empty string, which makes parseInt throw for the
				// count fields.
				if (Node.ELEMENT_NODE == itemNode.getNodeType()) {
					String value;
					if (itemNode.getFirstChild() == null) 
						value = "";
					else 
						value = itemNode.getFirstChild().getNodeValue();

					if (name.equals("id")) {
						imageAndText.setId(value);
					} else if (name.equals("name")) {
						imageAndText.setName(value);
					}else if (name.equals("pic")) {
						// A null base path is treated as empty, so the URL is the base path
						// followed by the element text.
						imageAndText.setImageUrl( (imgBasePath==null?"":imgBasePath) + value);
					}else if (name.equals("dpic")) {
						// dpic 不使用
					}else if (name.equals("like_count")) {
						imageAndText.setLikeCount(Integer.parseInt(value));
					}else if (name.equals("nolike_count")) {
						imageAndText.setNoLikeCount(Integer.parseInt(value));
					}else if (name.equals("use_count")) {
						imageAndText.setUseCount(Integer.parseInt(value));
					}else if (name.equals("click_count")) {
						imageAndText.setCount(Integer.parseInt(value));
					}else if (name.equals("date")) {
						imageAndText.setDate(value);
					}else if (name.equals("info")) {
						imageAndText.setInfo(value);
					}else if (name.equals("tags")) {
						imageAndText.setTags(value);
					}
				}
			}
			// Every li adds one item, even when none of its children are recognised.
			list.add(imageAndText);
		}

		remoteList.setList(list);
		
		if(is!=null){
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "关闭is异常", e);
			}
		}
		return remoteList;
	}
}
