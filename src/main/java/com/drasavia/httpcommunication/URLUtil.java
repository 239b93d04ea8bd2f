package com.drasavia.httpcommunication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL에 담을 문자열을 UTF-8로 인코딩한다.
 * 
 * 
 */
public class URLUtil {
	/** 공유하는 인스턴스 */
	private static final URLUtil INSTANCE = new URLUtil();

	private URLUtil() { }

	/**
	 * 공유하는 인스턴스를 불러온다.
	 * 
	 * @return URLUtil 인스턴스
	 */
	public static URLUtil getInstance() { return INSTANCE; }

	/**
	 * 문자열을 URL 형식으로 인코딩한다.
	 * 
	 * @param text 인코딩할 문자열
	 * @return UTF-8로 인코딩한 문자열
	 */
	public String encodingURL(String text) {
		try {
			// Form encoding: a space becomes "+" and reserved or non-ASCII characters become UTF-8
			// percent escapes, e.g. "a b&c=d" gives "a+b%26c%3Dd".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(e);
		}
	}
}
