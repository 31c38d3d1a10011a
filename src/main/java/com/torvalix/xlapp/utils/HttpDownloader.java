/*
 * Fetches data over HTTP with HttpURLConnection, either as text read line by line or as a file
 * written through FileUtils from the stream getInputStreamFromUrl opens. Every call overwrites the
 * shared url field.
 */
package com.torvalix.xlapp.utils;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载文件的类
 */
public class HttpDownloader {
	private URL url = null;

	/**
	 * 根据提供的url下载文本
	 *
	 * @param urlStr
	 * @return String
	 */

	public String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			// readLine drops line terminators and none are re-added, so "a\nb" comes back as "ab";
			// on any failure the text read so far, often empty, is returned.
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}

	/**
	 * 根据提供的url下载文件
	 *
	 * @param urlStr
	 * @param path
	 * @param fileName
	 * @return int -1 下载失败, 0 下载成功, 1 已存在
	 */

	public int downFile(String urlStr, String path, String fileName) {
		Logger.d("开始文件下载url=" + urlStr + "\npath=" + path + "\nfileName=" + fileName);
		InputStream inputStream = null;
		int flag = -1;// 下载失败

		try {
			FileUtils fileUtils = new FileUtils();
			// path and fileName are joined directly, so path must end with a separator; an
			// existing file returns 1 and nothing is fetched.
			if (fileUtils.isFileExist(path + fileName)) {
				return 1;// 已下载
			} else {
				inputStream = getInputStreamFromUrl(urlStr);
				File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);
				// A null result from write2SDFromInput gives -1; an exception anywhere also leaves
				// flag at -1.
				if (resultFile == null) {
					return flag;// 下载失败
				}
			}
			Logger.d("下载完成");
			flag = 0;// 下载成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 获取url的输入流
	 *
	 * @param urlStr
	 * @return InputStream
	 */

	public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException {
		url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// The caller owns the returned stream and must close it.
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
	}
}
