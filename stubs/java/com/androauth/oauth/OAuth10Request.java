/*
 * Each get or post runs execute on a new thread and posts the outcome to the main looper, so
 * params or a multipart entity must be set before the call. cancel only drops the answer; the
 * request still goes out.
 */
package com.androauth.oauth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.twotoasters.android.hoot.HootResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Stand-in for the OAuth client's OAuth 1.0a request. It is signed with HMAC-SHA1 by signpost (a
 * form body's parameters are signed too, a multipart body's are not), sent off the main thread and
 * answered on the main thread: onSuccess for 2xx, else onFailure (code 0 when no answer came).
 * A cancelled request answers nothing.
 */
public class OAuth10Request extends OAuthRequest {
	static final String TAG = "OAuth10Request";
	final String url;
	final OAuth10Token token;
	final OAuth10Service service;
	final OnRequestCompleteListener listener;
	Map<String, String> requestParams;
	MultipartEntity multipartEntity;
	volatile boolean cancelled;

	OAuth10Request(String url, OAuth10Token token, OAuth10Service service, OnRequestCompleteListener listener) {
		this.url = url;
		this.token = token;
		this.service = service;
		this.listener = listener;
	}

	public void setRequestParams(Map<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public void setMultipartEntity(MultipartEntity multipartEntity) {
		this.multipartEntity = multipartEntity;
	}

	public void get() {
		send(false);
	}

	public void post() {
		send(true);
	}

	public void cancel() {
		cancelled = true;
	}

	private void send(final boolean isPost) {
		new Thread(() -> {
			HootResult result = execute(isPost);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (cancelled)
					return;
				if (result.getResponseCode() >= 200 && result.getResponseCode() < 300)
					listener.onSuccess(result);
				else
					listener.onFailure(result);
			});
		}).start();
	}

	private HootResult execute(boolean isPost) {
		try {
			String form = requestParams == null ? "" : OAuth.formEncode(requestParams.entrySet());
			HttpURLConnection connection = (HttpURLConnection) new URL(isPost || form.isEmpty() ? url : url + "?" + form).openConnection();
			connection.setRequestMethod(isPost ? "POST" : "GET");
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(service.apiKey, service.apiSecret);
			consumer.setTokenWithSecret(token.getAccessToken(), token.getUserSecret());
			if (isPost && multipartEntity == null) {
				HttpParameters bodyParams = new HttpParameters();
				bodyParams.putAll(OAuth.decodeForm(form), true);
				consumer.setAdditionalParameters(bodyParams);
			}
			// Signed before the body's Content-Type is set: signpost would read a form body itself
			consumer.sign(connection);
			if (isPost) {
				connection.setRequestProperty("Content-Type", multipartEntity != null ? multipartEntity.getContentType().getValue() : OAuth.FORM_ENCODED);
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				if (multipartEntity != null)
					multipartEntity.writeTo(out);
				else
					out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new HootResult(code, in == null ? null : new String(in.readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "Request failed: " + url, e);
			return new HootResult(0, e.getMessage());
		}
	}
}
