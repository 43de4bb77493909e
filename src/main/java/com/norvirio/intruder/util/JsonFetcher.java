package com.norvirio.intruder.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream, text and result are static fields shared across instances and calls. Each call clears
 * them first, so a failure at any step gives null rather than an earlier call's result.
 */
public class JsonFetcher {

	static InputStream stream = null;
	static JSONObject json = null;
	static String data = "";

	/**
	 * The method must be exactly "POST" or "GET"; any other value sends nothing. Performs blocking
	 * network I/O on the calling thread.
	 */
	public JSONObject request(String url,String method,List<NameValuePair> params) {
		stream = null;
		data = "";
		json = null;
		try {
			DefaultHttpClient httpclient;
			HttpParams httpParameters = new BasicHttpParams();
			// Up to 3000 ms to connect and 3000 ms of silence while reading.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			if ("POST".equals(method)) {
				httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(url);
				// POST needs non-null params; GET accepts null and then sends no query string.
				httppost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				stream = entity.getContent();
			}else if ("GET".equals(method)) {
				httpclient = new DefaultHttpClient(httpParameters);
				 if(params!= null){
                    String paramString = URLEncodedUtils.format(params, "utf-8");
                    // Params follow a new '?', so the url must not already carry a query.
                    url += "?" + paramString;
                }
				HttpGet httpGet = new HttpGet(url);
				 
				HttpResponse httpResponse = httpclient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				stream = httpEntity.getContent();
			}
			

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The whole body is read line by line, with "\n" appended after each line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			data = sb.toString();

		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// try parse the string to a JSON object
		try {
			// A parse failure leaves json null, and null is returned.
			json = new JSONObject(data);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		return json;
	}
}
