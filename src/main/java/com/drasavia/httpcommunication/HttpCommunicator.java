/*
 * Sends form or query-string requests over HTTP on background threads and hands each reply to one
 * shared receiver. A public call such as post or get creates a new single-use AsyncTask for its
 * verb and passes it the parameter map. The task's doInBackground builds the request from mUrl,
 * runs it on its own DefaultHttpClient and packs the outcome into a map. onPostExecute then
 * unpacks that map on the main thread into receive or onError. POST and PUT send the map as a
 * UTF-8 form body, while GET and DELETE append it to the URL as a query string. mUrl is read only
 * when a task runs and the receiver only when it finishes, so changing either affects requests
 * that have not yet reached that point.
 */
package com.drasavia.httpcommunication;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP 통신을 통해 메시지를 전달하며 RESTful하게 동작할 수 있도록 한다.
 * 
 * 
 */
public class HttpCommunicator {
	// Constants for Message Receiver
	private static final String RES_RESULT = "result";
	/**
	 * Result codes stored under RES_RESULT; onPostExecute switches on them, so they must stay
	 * distinct compile-time int constants.
	 */
	private static final int RES_RESULT_SUCC = 1;
	private static final int RES_RESULT_FAIL = 0;
	/**
	 * Map keys shared by doInBackground and onPostExecute of every task: the reply text goes under
	 * RES_MSG, while a failure stores the task's message id under RES_ERR_ID and the exception
	 * text under RES_ERR_MSG.
	 */
	private static final String RES_MSG = "resmsg";
	private static final String RES_ERR_ID = "errid";
	private static final String RES_ERR_MSG = "errmsg";
	/**
	 * Id reported to onError when a request was started without one; success replies carry no id
	 * at all, so an id only comes back on failure.
	 */
	public static final int DEFAULT_MSG_ID = -1;
	/** 데이터베이스에 연결하는 URL  */
	private String mUrl;
	/** 데이터베이스에 접속한 후 전달받은 결과를 처리하는 수신자 */
	private IResponseReceiver mIResponseReceiver;

	/**
	 * 이 클래스를 초기화한다.
	 * 
	 * @param url 연결하고자 하는 URL
	 * @param responseReceiver 데이터베이스에 접속한 후 전달받은 결과를 처리하는 수신자
	 */
	public HttpCommunicator(String url, IResponseReceiver responseReceiver) {
		mUrl = url;
		if(mUrl != null) {
			if(!mUrl.endsWith("/")) {
				mUrl += "/";
			}
		} else {
			System.out.println("***URL is null");
		}
		mIResponseReceiver = responseReceiver;

	}

	/**
	 * HTTP로 POST방식으로 전송한다. 요청 메시지는 폼 데이터로 본문에 담는다.
	 * 
	 * @param params 요청 메시지(Map<String, String> 형태)
	 */
	public void post(Map<String, String> params) {
		// Each call creates a new task because an AsyncTask instance can be executed only once;
		// the call returns at once and the reply arrives later through the receiver.
		new Post().execute(params);
	}

	/**
	 * HTTP로 POST방식으로 전송한다. 요청 메시지는 폼 데이터로 본문에 담는다.
	 * 
	 * @param msgId 요청 메시지 아이디
	 * @param params 요청 메시지(Map<String, String> 형태)
	 */
	public void post(int msgId, Map<String, String> params) {
		// The id is kept by this task alone and comes back only through onError, so concurrent
		// calls can be told apart only when they fail.
		new Post(msgId).execute(params);
	}

	/**
	 * Restful 형식에 따라 URL을 만들어 수행한다.
	 * @param httpParams 요청 메시지
	 */
	public void get(Map<String, String> httpParams) {
		// With no id, a failure is reported to onError as DEFAULT_MSG_ID, which is -1.
		new Get().execute(httpParams);
	}

	/**
	 * Restful 형식에 따라 URL을 만들어 수행한다.
	 * @param msgId 요청 메시지 아이디
	 * @param httpParams 요청 메시지
	 */
	public void get(int msgId, Map<String, String> httpParams) {
		new Get(msgId).execute(httpParams);
	}

	/**
	 * HTTP로 PUT방식으로 전송한다. 요청 메시지는 폼 데이터로 본문에 담는다.
	 * 
	 * @param params 요청 메시지(Map<String, String> 형태)
	 */
	public void put(Map<String, String> params) {
		new Put().execute(params);
	}

	/**
	 * HTTP로 PUT방식으로 전송한다. 요청 메시지는 폼 데이터로 본문에 담는다.
	 * 
	 * @param msgId 요청 메시지 아이디
	 * @param params 요청 메시지(Map<String, String> 형태)
	 */
	public void put(int msgId, Map<String, String> params) {
		new Put(msgId).execute(params);
	}

	/**
	 * Restful 형식에 따라 URL을 만들어 수행한다.
	 * 
	 * @param params 요청 메시지(Map<String, String> 형태)
	 */
	public void delete(Map<String, String> params) {
		new Delete().execute(params);
	}

	/**
	 * Restful 형식에 따라 URL을 만들어 수행한다.
	 * 
	 * @param msgId 요청 메시지 아이디
	 * @param params 요청 메시지(Map<String, String> 형태)
	 */
	public void delete(int msgId, Map<String, String> params) {
		new Delete(msgId).execute(params);
	}

	/**
	 * 연결하고자 하는 URL을 갱신한다.
	 * 
	 * @param newUrl 연결하고자 하는 URL
	 */
	public void setUrl(String newUrl) { mUrl = newUrl; }

	/**
	 * 연결하고자 하는 URL을 불러온다.
	 * 
	 * @return 연결하고자 하는 URL
	 */
	public String getUrl() { return mUrl; }

	/**
	 * 데이터베이스에 접속한 후 전달받은 결과를 처리하는 수신자를 등록한다.
	 * 
	 * @param dbReceiveListener 데이터베이스에 접속한 후 전달받은 결과를 처리하는 수신자
	 */
	public void registerReceiveListener(IResponseReceiver dbReceiveListener) {
		// Replaces the single receiver used by every task; a task started earlier but finishing
		// after this call reports to the new receiver.
		mIResponseReceiver = dbReceiveListener;
	}

	/**
	 * Performs one PUT against mUrl with the map sent as an application/x-www-form-urlencoded
	 * UTF-8 body; apart from the verb and log text it runs the same steps as Post.
	 */
	private class Put extends AsyncTask<Map<String, String>, Integer, Map<String, Object>> {
		/** 메시지 아이디 */
		private int msgId;

		/**
		 * 기본값으로 아이디를 설정한다,
		 */
		public Put() { msgId = DEFAULT_MSG_ID; }

		/**
		 * 지정한 메시지 아이디를 생성자를 통해 설정한다.
		 */
		public Put(int id) { msgId = id; }

		/**
		 * Runs on a background thread; only params[0] is used, so extra maps passed to execute are
		 * ignored.
		 */
		@Override
		protected Map<String, Object> doInBackground(Map<String, String>... params) {
			Map<String, String> httpParams = params[0];
			
			// A fresh client per task means no connections are shared between requests; the
			// finally block shuts it down whether the request succeeded or failed.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPut httpPut = new HttpPut(mUrl);
			List<NameValuePair> requestMsg = makeMessage(httpParams);

			Map<String, Object> result = new HashMap<String, Object>();

			try {

				System.out.println("**attempting PUT to " + mUrl);
				System.out.println("**sending message: " + requestMsg.toString());
				// Pairs are encoded as UTF-8 and joined with "&" in the map's iteration order,
				// e.g. {id: "3"} gives the body id=3.
				httpPut.setEntity(new UrlEncodedFormEntity(requestMsg, "utf-8"));
				
				// execute returns normally for any HTTP status, so a 404 or 500 reply still goes
				// to receive as a success with its body; only I/O or protocol failures reach the
				// catch blocks.
				HttpResponse response = httpClient.execute(httpPut);
				
				System.out.println("**PUT successfully.");
				
				// The response body is read as UTF-8 whatever charset the server declares; line
				// breaks are dropped, so a multi-line reply arrives as one joined string. A reply
				// with no body, such as 204 No Content, arrives as an empty string.
				if (response.getEntity() == null) response.setEntity(new StringEntity(""));
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String resMsg = "";
				while (true) {
					String responseMsg = br.readLine();
					if (responseMsg == null) {
						break;
					}
					resMsg += responseMsg;
				}
				
				//Note: must be same key and value as below
				result.put(RES_RESULT, RES_RESULT_SUCC);
				result.put(RES_MSG, resMsg);
				
				System.out.println("***RESPONSE MESSAGE: " + resMsg);
				
			} catch (UnsupportedEncodingException e) {
				// This catch and the next must stay before the IOException catch: both exception
				// types are IOException subclasses, and catching IOException first would make them
				// unreachable and stop compilation.
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				// getMessage can return null, and that null is passed to onError as is.
				result.put(RES_ERR_MSG, e.getMessage());
				
				System.out.println("**put error: " + e.getMessage());
			} catch (ClientProtocolException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				
				System.out.println("**put error: " + e.getMessage());
			} catch (IOException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				
				System.out.println("**put error: " + e.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			return result;
		}
		
		/**
		 * Runs on the main thread after doInBackground; each path above stores RES_RESULT as an
		 * autoboxed Integer, which the cast and intValue below rely on.
		 */
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				int rId = ((Integer) result.get(RES_RESULT)).intValue();

				switch (rId) {
				case RES_RESULT_SUCC:
					String resMsg = (String) result.get(RES_MSG);
					// The receiver is read here, not when the request began, so one must be
					// registered by the time the task finishes.
					mIResponseReceiver.receive(resMsg);
					break;

				case RES_RESULT_FAIL:
					int errId = ((Integer) result.get(RES_ERR_ID)).intValue();
					String errMsg = (String) result.get(RES_ERR_MSG);
					mIResponseReceiver.onError(errId, errMsg);
					break;

				default:
					break;
				}
			}
		}
		
		/**
		 * Turns each map entry into one form pair in the map's iteration order; an empty map
		 * yields an empty body. Post keeps an identical copy of this method.
		 */
		private List<NameValuePair> makeMessage(Map<String, String> params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<String> keys = params.keySet();
			for (String key : keys) {
				nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
			}
			return nameValuePairs;
		}
	}
	/**
	 * Performs one GET whose parameters travel only in the URL built by makeMessage; no body is
	 * sent.
	 */
	private class Get extends AsyncTask<Map<String, String>, Integer, Map<String, Object>> {
		/** 메시지 아이디 */
		private int msgId;

		public Get() { msgId = DEFAULT_MSG_ID; }

		public Get(int id) { msgId = id; }

		@Override
		protected Map<String, Object> doInBackground(Map<String, String>... params) {
			Map<String, Object> result = new HashMap<String, Object>();
			Map<String, String> httpParams = params[0];
			// The query URL is built before the try, so the first log line prints the base URL
			// while the request goes to the full query URL.
			String requestMsg = makeMessage(mUrl, httpParams);

			HttpClient client = new DefaultHttpClient();

			try {
				System.out.println("**attempting GET to " + mUrl);
				System.out.println("**sending message: " + requestMsg);

				// HttpGet parses the string as a URI here; the trailing "&" left by makeMessage
				// stays part of the request.
				HttpGet httpGet = new HttpGet(requestMsg);
				HttpResponse response = client.execute(httpGet);

				System.out.println("**GET successfully.");

				if (response.getEntity() == null) response.setEntity(new StringEntity(""));
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String resMsg = "";
				while(true) {
					String responseMsg = br.readLine();
					if (responseMsg == null) break;
					resMsg += responseMsg;
				}
				result.put(RES_RESULT, RES_RESULT_SUCC);
				result.put(RES_MSG, resMsg);

				System.out.println("***RESPONSE MESSAGE: " + resMsg);
			} catch (MalformedURLException e) {
				// MalformedURLException is an IOException subclass, so it must be caught before
				// the general IOException below.
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				System.out.println("**error: " + e.getMessage());
			} catch (IOException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				System.out.println("**error: " + e.getMessage());
			} finally {
				client.getConnectionManager().shutdown();
			}

			return result;
		}


		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				int rId = ((Integer) result.get(RES_RESULT)).intValue();

				switch (rId) {
				case RES_RESULT_SUCC:
					String resMsg = (String) result.get(RES_MSG);
					mIResponseReceiver.receive(resMsg);
					break;

				case RES_RESULT_FAIL:
					int errId = ((Integer) result.get(RES_ERR_ID)).intValue();
					String errMsg = (String) result.get(RES_ERR_MSG);
					mIResponseReceiver.onError(errId, errMsg);
					break;

				default:
					break;
				}
			}
		}

		private String makeMessage(String url, Map<String, String> params) {
			String data = url;
			if(!url.endsWith("?")) {
				data = url + "?";
			}
			Set<String> keys = params.keySet();
			for (String key : keys) {
				String k = URLUtil.getInstance().encodingURL(key);
				String v = URLUtil.getInstance().encodingURL(params.get(key));
				data += k + "=" + v + "&";
			}
			return data;
		}
	}

	/**
	 * HTTP로 메시지 전송하는 부분을 AsyncTask를 이용하여 처리한다.
	 * 
	 * 
	 */
	private class Post extends AsyncTask<Map<String, String>, Integer, Map<String, Object>> {
		/** 메시지 아이디 */
		private int msgId;

		public Post() { msgId = DEFAULT_MSG_ID; }

		public Post(int id) { msgId = id; }

		@Override
		protected Map<String, Object> doInBackground(Map<String, String>... params) {
			Map<String, String> httpParams = params[0];
			
			HttpClient httpClient = new DefaultHttpClient();
			// The target is mUrl exactly as stored, with no query string; all parameters go in the
			// body set below.
			HttpPost httpPost = new HttpPost(mUrl);
			List<NameValuePair> requestMsg = makeMessage(httpParams);
			Map<String, Object> result = new HashMap<String, Object>();
			
			try {
				System.out.println("**attempting POST to " + mUrl);
				System.out.println("**sending message: " + requestMsg.toString());
				httpPost.setEntity(new UrlEncodedFormEntity(requestMsg, "utf-8"));
				
				HttpResponse response = httpClient.execute(httpPost);
				
				System.out.println("**POST successfully.");
				
				// An absent entity is replaced with an empty one, so getContent below always has a
				// stream to read.
				if (response.getEntity() == null) response.setEntity(new StringEntity(""));
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String resMsg = "";
				while (true) {
					String responseMsg = br.readLine();
					if (responseMsg == null) break;
					// Concatenation copies the whole text for each line read, so the cost grows
					// with the square of the line count for long multi-line replies.
					resMsg += responseMsg;
				}
				
				//Note: must be same key and value as below
				result.put(RES_RESULT, RES_RESULT_SUCC);
				result.put(RES_MSG, resMsg);
				
				System.out.println("***RESPONSE MESSAGE: " + resMsg);
				
			} catch (UnsupportedEncodingException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				
				System.out.println("**post error: " + e.getMessage());
			} catch (ClientProtocolException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				
				System.out.println("**post error: " + e.getMessage());
			} catch (IOException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());
				
				System.out.println("**post error: " + e.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			return result;
		}
		
		/**
		 * RES_RESULT_SUCC goes to receive, RES_RESULT_FAIL to onError, and any other code is
		 * dropped without a callback.
		 */
		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				int rId = ((Integer) result.get(RES_RESULT)).intValue();

				switch (rId) {
				case RES_RESULT_SUCC:
					String resMsg = (String) result.get(RES_MSG);
					mIResponseReceiver.receive(resMsg);
					break;

				case RES_RESULT_FAIL:
					int errId = ((Integer) result.get(RES_ERR_ID)).intValue();
					String errMsg = (String) result.get(RES_ERR_MSG);
					mIResponseReceiver.onError(errId, errMsg);
					break;

				default:
					break;
				}
			}
		}
		
		private List<NameValuePair> makeMessage(Map<String, String> params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<String> keys = params.keySet();
			for (String key : keys) {
				nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
			}
			return nameValuePairs;
		}
	}

	/**
	 * Performs one DELETE with its parameters in the query string, built exactly as in Get; only
	 * the verb and the log text differ.
	 */
	private class Delete extends AsyncTask<Map<String, String>, Integer, Map<String, Object>> {
		/** 메시지 아이디 */
		private int msgId;

		public Delete() { msgId = DEFAULT_MSG_ID; }

		public Delete(int id) { msgId = id; }

		@Override
		protected Map<String, Object> doInBackground(Map<String, String>... params) {

			Map<String, String> httpParams = params[0];

			HttpClient httpClient = new DefaultHttpClient();
			String requestMsg = makeMessage(mUrl, httpParams);
			Map<String, Object> result = new HashMap<String, Object>();

			try {

				System.out.println("**attempting DELETE to " + mUrl);
				System.out.println("**sending message: " + requestMsg);
				// The request goes to the query URL built from the map, so even an empty map
				// targets mUrl followed by "?".
				HttpDelete httpDelete = new HttpDelete(requestMsg);
				HttpResponse response = httpClient.execute(httpDelete);

				System.out.println("**DELETE successfully.");

				if (response.getEntity() == null) response.setEntity(new StringEntity(""));
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String resMsg = "";
				while (true) {
					String responseMsg = br.readLine();
					if (responseMsg == null) {
						break;
					}
					resMsg += responseMsg;
				}

				//Note: must be same key and value as below
				result.put(RES_RESULT, RES_RESULT_SUCC);
				result.put(RES_MSG, resMsg);

				System.out.println("***RESPONSE MESSAGE: " + resMsg);

			} catch (UnsupportedEncodingException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());

				System.out.println("**delete error: " + e.getMessage());
			} catch (ClientProtocolException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());

				System.out.println("**delete error: " + e.getMessage());
			} catch (IOException e) {
				result.put(RES_RESULT, RES_RESULT_FAIL);
				result.put(RES_ERR_ID, msgId);
				result.put(RES_ERR_MSG, e.getMessage());

				System.out.println("**delete error: " + e.getMessage());
			} finally {
				// Shutting down in finally releases this task's connections even when one of the
				// catches above ran.
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		protected void onPostExecute(Map<String, Object> result) {
			if (result != null) {
				int rId = ((Integer) result.get(RES_RESULT)).intValue();

				switch (rId) {
				case RES_RESULT_SUCC:
					String resMsg = (String) result.get(RES_MSG);
					mIResponseReceiver.receive(resMsg);
					break;

				case RES_RESULT_FAIL:
					int errId = ((Integer) result.get(RES_ERR_ID)).intValue();
					String errMsg = (String) result.get(RES_ERR_MSG);
					mIResponseReceiver.onError(errId, errMsg);
					break;

				default:
					break;
				}
			}
		}

		/**
		 * Identical to Get's makeMessage; a change to the query format must be made in both so
		 * that GET and DELETE URLs stay alike.
		 */
		private String makeMessage(String url, Map<String, String> params) {
			String data = url;
			if(!url.endsWith("?")) {
				data = url + "?";
			}
			Set<String> keys = params.keySet();
			for (String key : keys) {
				String k = URLUtil.getInstance().encodingURL(key);
				String v = URLUtil.getInstance().encodingURL(params.get(key));
				data += k + "=" + v + "&";
			}
			return data;
		}
	}
}
