/*
 * Sends one HTTP request per call through a shared singleton and turns the reply into an Out
 * object or a subclass of it. request uses GET when there is no body and POST when there is one,
 * and it applies 20-second connect and read timeouts. A 200–209 body is parsed by Gson into the
 * given class, and the HTTP status is stored on the result. RequestTask runs request on a
 * background thread through AsyncTask. Back on the main thread, it closes the optional progress
 * dialog and then hands the result to its listener.
 */
package com.ic.web;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.ic.helper.HelperRequest;
import com.ic.objects.Out;
import com.ic.util.AppUtil;
import com.ic.util.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Web {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 20000;

	private static final Web instance = new Web();

	private final Gson jsonMarshaller = new GsonBuilder().create();

	public static Web getInstance() {
		return instance;
	}

	/**
	 * Synchronized on the singleton, so calls made through getInstance run one at a time.
	 * httpStatus holds the server status, or CONNECTION_TIMEOUT_ERROR on a connect or read
	 * timeout. Other caught exceptions are logged and return null when they occur before a result
	 * object exists.
	 */
	public synchronized Out request(String url, Object requestObj, Class<? extends Out> responseClass) {
		String responseClassName = "";
		String requestClassName = "";
		// Class names are looked up only in debuggable builds, so other builds log empty names. A
		// GET logs the response class name in place of a request name.
		if (AppUtil.isDebuggable()) {
			responseClassName = responseClass.getSimpleName();
			requestClassName = requestObj != null ? requestObj.getClass().getSimpleName() : responseClassName;
		}

		Out output = null;

		// Only spaces are escaped, so "a b" becomes "a%20b".
		url = url.replaceAll(" ", "%20");
		HttpUriRequest rawRequest;
		// A null body means GET and any body means POST, which is why the HttpPost casts below
		// hold.
		if (requestObj == null) {
			rawRequest = new HttpGet(url);
		} else {
			rawRequest = new HttpPost(url);
		}

		try {
			if (requestObj != null) {
				// A String body is sent unchanged as UTF-8 form-urlencoded text. Any other object is
				// serialized by Gson and sent as JSON.
				if (requestObj instanceof String) {
					StringEntity se = new StringEntity(((String) requestObj), "UTF-8");
					rawRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					((HttpPost) rawRequest).setEntity(se);
					L.v("JSON request String entity data -> %s", requestObj);
				} else {
					String jsonData = jsonMarshaller.toJson(requestObj);
					L.d("%s request url -> %s", requestClassName, url);
					if (jsonData != null) {
						// Bodies of 40000 characters or more are logged as their first 40000
						// characters only; the full JSON is still sent.
						L.v("%s (%s) request data -> %s", requestClassName, url, jsonData.length() < 40000 ? jsonData : "Very big JSON -> " + jsonData.substring(0, 40000));
					}
					((HttpPost) rawRequest).setEntity(new JsonEntity(jsonData));
				}
			}

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
			HttpClient client = new DefaultHttpClient(httpParameters);
			// Read timeout; the connect timeout was already set through httpParameters.
			client.getParams().setParameter("http.socket.timeout", TIMEOUT);
			HttpResponse response = client.execute(rawRequest);

			int codeStatus = response.getStatusLine().getStatusCode();
			L.d("%s (%s) status -> %s", requestClassName, url, codeStatus);

			// Integer division lets only 200–209 through: 204 / 10 is 20, but 210 / 10 is 21, so a
			// 210 reply gets no parsed body.
			if ((codeStatus / 10) == 20) {
				String responceJsonString = EntityUtils.toString(response.getEntity(), "UTF-8");

				if (responceJsonString.startsWith("[")) {// root element is JsonArray without name
					// A top-level array such as [1,2] becomes {"list" : [1,2]}, so the response
					// class needs a field named list to receive it.
					responceJsonString = "{\"list\" : " + responceJsonString + "}";
					L.d("root element is nameless JsonArray, was wrapped in JsonObject");
				}

				L.v("%s (%s) response data -> %s", responseClassName, url, responceJsonString);

				output = jsonMarshaller.fromJson(responceJsonString, responseClass);
			}
			// A reply outside 200–209, or a body Gson maps to null, still yields a bare Out
			// carrying only the status.
			if (output == null) {
				output = new Out();
			}
			output.httpStatus = codeStatus;
			// Closes this call's connection, also when a non-2xx body was left unread.
			client.getConnectionManager().shutdown();
		} catch (ConnectTimeoutException e) {
			// Both timeout types return a fresh Out rather than null, so callers can tell a
			// timeout from other failures by httpStatus.
			return getConnectionError();
		} catch (SocketTimeoutException e) {
			return getConnectionError();
		} catch (UnsupportedEncodingException e) {
			L.e(e);
		} catch (IOException e) {
			L.e(e);
		} catch (JsonSyntaxException e) {
			L.e(e);
		} catch (IllegalStateException e) {
			L.e(e);
		} catch (JsonParseException e) {
			L.e(e);
		} catch (NullPointerException e) {
			L.e(e);
		} catch (Exception e) {
			L.e(e);
		}

		return output;
	}

	/**
	 * Builds the timeout result: an Out whose httpStatus is CONNECTION_TIMEOUT_ERROR.
	 */
	private Out getConnectionError() {
		Out out = new Out();
		out.httpStatus = HelperRequest.CONNECTION_TIMEOUT_ERROR;
		return out;
	}

	public static interface RequestTaskCompleteListener<R> {

		void onTaskComplete(Out result);

	}

	/**
	 * The execute parameters are ignored; the task uses only what its constructor stored and runs
	 * request once through the shared Web singleton.
	 */
	public static class RequestTask<R> extends AsyncTask<String, Void, Out> {

		private String url;
		private Object requestData;
		private RequestTaskCompleteListener<? extends Out> listener;
		private Class<? extends Out> responseClass;
		private ProgressDialog pd;

		public RequestTask(String url, Object requestData, Class<? extends Out> responseClass, ProgressDialog pd, RequestTaskCompleteListener<? extends Out> listener) {
			super();

			this.url = url;
			this.requestData = requestData;
			this.listener = listener;
			this.responseClass = responseClass;
			this.pd = pd;
		}

		@Override
		protected Out doInBackground(String... params) {
			return getInstance().request(url, requestData, responseClass);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Out result) {
			// Runs on the main thread: the dialog is dismissed before the listener sees the
			// result, and a null listener is skipped.
			AppUtil.dismissProgressDialog(pd);
			if (listener != null) {
				((RequestTaskCompleteListener<R>) listener).onTaskComplete(result);
			}
		}

	}

}
