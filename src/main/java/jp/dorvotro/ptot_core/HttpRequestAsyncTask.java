package jp.dorvotro.ptot_core;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Runs HttpRequest off the UI thread; postHttp runs on the background thread only for 200, and the
 * other callbacks run on the UI thread.
 */
public class HttpRequestAsyncTask extends AsyncTask<Void, Void, String> {

	public interface AsyncTaskCallback {
		void preExecute();
		void postExecute(int responseCode, String responseMessage);
		void postHttp(String responseMessage) throws Exception;
		void cancel();
	}

	/** Activity */
	protected Context m_Activity;
	/** レスポンスステータス */
	protected int m_responseCode;
	/** コールバックメソッド */
	protected AsyncTaskCallback m_callback;

	/** リクエストしたAPIの名前 */
	protected String m_api;
	/** リクエストするJSONデータ */
	protected JSONObject m_postJson;

	public HttpRequestAsyncTask(Context activity, String api, JSONObject postJson, AsyncTaskCallback callback) {
		m_Activity = activity;
		m_callback = callback;

		m_api = api;
		m_postJson = postJson;
	}

	/*
	 *  (non Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		//----- ＵＩスレッドを使用して事前処理 -----
		m_callback.preExecute();
	}

	/*
	 *  (non Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(Void... params) {

		HttpRequest http = new HttpRequest(m_Activity);
		//----- サーバーにPOSTリクエストをセット -----
		m_responseCode = http.postRequest(m_api, m_postJson, 0);
		//----- レスポンスステータスを判定 -----
		if (m_responseCode == HttpURLConnection.HTTP_OK) {
			//----- バックグラウンドスレッドでコールバック処理を呼び出し -----
			try {
				// A failure in postHttp is reported to postExecute as status 0 (no usable answer),
				// so the caller does not take it for success.
				m_callback.postHttp(http.m_responseString);
			} catch (Exception e) {
				m_responseCode = 0;
			}
		}

		// On non-200 responses this holds the server's "info" text or an empty string.
		return http.m_responseString;
	}

	/*
	 *  (non Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String responseString) {

		super.onPostExecute(responseString);

		//----- ＵＩスレッドを使用して事後処理 -----
		m_callback.postExecute(m_responseCode, responseString);
	}

	/*
	 *  (non Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {

		super.onCancelled();

		//----- ＵＩスレッドを使用してキャンセル時処理 -----
		m_callback.cancel();
	}

}
