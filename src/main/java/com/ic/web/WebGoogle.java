/*
 * Sends one HTTP request per call through its own singleton and turns the reply into an OutGoogle
 * object or a subclass of it. It follows the same path as Web.request: GET without a body, POST
 * with one, Gson parsing of a 200–209 body, and the status copied onto the result. It sets only a
 * 60-second read timeout and has no separate timeout result, so timeouts are logged like any other
 * IO failure. RequestTask wraps request in an AsyncTask and passes the result to its listener
 * after closing the progress dialog.
 */
package com.ic.web;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.ic.objects.OutGoogle;
import com.ic.util.AppUtil;
import com.ic.util.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebGoogle {

	private static final WebGoogle instance = new WebGoogle();

	public static final int STATUS_OK = 0;

	private final Gson jsonMarshaller = new GsonBuilder().create();

	public static WebGoogle getInstance() {
		return instance;
	}

	/**
	 * Synchronized on this singleton, which is separate from Web's, so a Web call and a WebGoogle
	 * call can overlap. Any caught exception is logged and gives null when it occurs before the
	 * result object exists.
	 */
	public synchronized OutGoogle request(String url, Object requestObj, Class<? extends OutGoogle> responseClass) {
		String responseClassName = "";
		String requestClassName = "";
		// Names are resolved only in debuggable builds; a GET reuses the response class name as
		// its request name.
		if (AppUtil.isDebuggable()) {
			responseClassName = responseClass.getSimpleName();
			requestClassName = requestObj != null ? requestObj.getClass().getSimpleName() : responseClassName;
		}

		OutGoogle output = null;

		// Only spaces are escaped before the URI is built.
		url = url.replaceAll(" ", "%20");
		HttpUriRequest rawRequest;
		// A null body selects GET and any other body selects POST, which is why the HttpPost casts
		// below hold.
		if (requestObj == null) {
			rawRequest = new HttpGet(url);
		} else {
			rawRequest = new HttpPost(url);
		}

		try {
			if (requestObj != null) {
				if (requestObj instanceof String) {
					StringEntity se = new StringEntity(((String) requestObj), "utf-8");
					rawRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					((HttpPost) rawRequest).setEntity(se);
					L.v("JSON request String entity data -> %s", requestObj);
				} else {
					String jsonData = jsonMarshaller.toJson(requestObj);
					L.d("%s request url -> %s", requestClassName, url);
					if (jsonData != null) {
						// Bodies of 40000 characters or more are cut to 40000 for the log only;
						// the full JSON is still sent.
						L.v("%s (%s) request data -> %s", requestClassName, url, jsonData.length() < 40000 ? jsonData : "Very big JSON -> " + jsonData.substring(0, 40000));
					}
					((HttpPost) rawRequest).setEntity(new JsonEntity(jsonData));
				}
			}

			// No connect timeout is set here; the 60000 ms value applies to socket reads.
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.socket.timeout", 60000);
			HttpResponse response = client.execute(rawRequest);

			int codeStatus = response.getStatusLine().getStatusCode();
			L.d("%s (%s) status -> %s", requestClassName, url, codeStatus);

			// Only 200–209 pass: 201 / 10 is 20, but 210 / 10 is 21.
			if ((codeStatus / 10) == 20) {
				String responceJsonString = EntityUtils.toString(response.getEntity(), "utf-8");

				if (responceJsonString.startsWith("[")) {// root element is JsonArray without name
					// A nameless top-level array such as [{...}] becomes {"list" : [{...}]}, so
					// the response class must declare a list field.
					responceJsonString = "{\"list\" : " + responceJsonString + "}";
					L.d("root element is nameless JsonArray, was wrapped in JsonObject");
				}

				L.v("%s (%s) response data -> %s", responseClassName, url, responceJsonString);

				output = jsonMarshaller.fromJson(responceJsonString, responseClass);
			}
			// A reply that was not parsed, or that parsed to null, still returns an OutGoogle
			// carrying the status.
			if (output == null) {
				output = new OutGoogle();
			}
			output.httpStatus = codeStatus;
			// Closes this call's connection, also when a non-2xx body was left unread.
			client.getConnectionManager().shutdown();
		} catch (UnsupportedEncodingException e) {
			L.e(e);
		} catch (IOException e) {
			// Connect and read timeouts are IOException subclasses, so they land here and leave
			// output null.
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

	public static interface GoogleRequestTaskCompleteListener<R> {

		void onTaskComplete(OutGoogle result);

	}

	/**
	 * Ignores the execute parameters and runs request with the values given to its constructor.
	 */
	public static class RequestTask<R> extends AsyncTask<String, Void, OutGoogle> {

		private String url;
		private Object requestData;
		private GoogleRequestTaskCompleteListener<? extends OutGoogle> listener;
		private Class<? extends OutGoogle> responseClass;
		private ProgressDialog pd;

		public RequestTask(String url, Object requestData, Class<? extends OutGoogle> responseClass, ProgressDialog pd, GoogleRequestTaskCompleteListener<? extends OutGoogle> listener) {
			super();

			this.url = url;
			this.requestData = requestData;
			this.listener = listener;
			this.responseClass = responseClass;
			this.pd = pd;
		}

		@Override
		protected OutGoogle doInBackground(String... params) {
			return getInstance().request(url, requestData, responseClass);
		}

		@Override
		protected void onPostExecute(OutGoogle result) {
			// On the main thread, closes the dialog and then passes the result, which may be null,
			// to the listener.
			AppUtil.dismissProgressDialog(pd);
			listener.onTaskComplete(result);
		}

	}

}
