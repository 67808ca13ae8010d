/*
 * Sends JSON POST requests to a server API and returns the HTTP status. It keeps the response
 * body, or the "info" text of an error body, in m_responseString for the caller to read after the
 * call. The constructor picks the base URL from string resources. postRequest adds system_id to
 * the caller's JSON, writes it as UTF-8, and on an IOException or a 403 calls itself again with a
 * higher failure count until it gives up with -1. Each call first clears m_responseString, so one
 * instance holds only the latest response. The static isOnline check of the active network is what
 * the services use before posting.
 */
package jp.dorvotro.ptot_core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

	/** コンテキスト */
	private Context context;

	/** レスポンスボディに含まれる文字列 */
	public String m_responseString;

	//
	// サーバー環境定義
	//
	// 本番環境
	static final String SERVER_URI = "https://www.exam-service.example/api/";
	// テスト環境
	static final String SERVER_URI_TEST = "https://test.exam-service.example/api/";

	// サーバーURL
	private String m_server_url = SERVER_URI;

	//
	// サーバーAPI定義
	//
	static final String AUTHENTICATION_API = "authenticate.php";
	static final String ACTIVATE_API = "activate.php";
	static final String GET_EXAMINATIONS_API = "getExaminations.php";
	static final String POST_SET_DEVICE_TOKEN_API = "setDeviceToken.php";
	static final String POST_EXAM_RESULTS_API = "postExamResults.php";
	static final String POST_REVIEW_RESULTS_API = "postReviewResults.php";

	//
	// リトライ回数定義
	//
	static final int MAX_CONNECTIONS = 5;
	
	/**
	 * コンストラクタ：接続先のサーバーURLを設定
	 * 
	 * @param context コンテキスト
	 */
	public HttpRequest(Context context) {

		this.context = context;

		//----- サーバーURLを ハードウェア→プロパティ(strings.xml) から取得 -----
		m_server_url = this.context.getString(R.string.test_url).equals("1") ? SERVER_URI_TEST : SERVER_URI;
		// A non-empty server_url resource overrides both hosts; otherwise a test_url of "1"
		// selects the test host.
		if (!this.context.getString(R.string.server_url).isEmpty()) m_server_url = this.context.getString(R.string.server_url);
	}

	//
	// リモートWebサーバーPOSTリクエスト処理
	//
	public int postRequest(String api, JSONObject post_json, int failures) {
		//-----------------------------------------------------
		//  戻り値：レスポンスステータスコードを返す
		//
		//      404,500などを含む各ステータスコード
		//
		//  特殊戻り値：
		//      -1 再接続回数超過
		//-----------------------------------------------------

		//----- レスポンス文字列を初期化 -----
		m_responseString = "";
		
		//----- HttpURLConnectionのインスタンスを初期化 -----
		HttpURLConnection conn = null;
		//----- レスポンスステータスを初期化 -----
		int resultCode = 0;
		//----- 再接続回数＞MAXの場合 -----
		if (failures > MAX_CONNECTIONS) {
			//----- HttpURLConnectionのインスタンスを切断 -----
			disconnect(conn);
			//----- エラーステータスを返す -----
			return -1;
		}
		// Callers start with failures 0 and each retry adds one, so requests run with failures 0
		// through 5 and the call made with 6 returns -1 before connecting. system_id is put into
		// the caller's own JSONObject, and repeating the put on a retry overwrites the same key.
		try {
			//----- リクエスト用のJSONデータにsystem_idをセット -----
			post_json.put("system_id", context.getString(R.string.system_id));

			//----- リクエスト用のJSONデータを文字型に変換 -----
			String data = post_json.toString();

			//----- apiをパーラメータ化したURLからHttpURLConnectionのインスタンスを取得 -----
			URL url = new URL(m_server_url + api);
			// Only the base URL is logged, not the API name or the body.
			Log.v("###", "url:" + m_server_url);

			// openConnection does not connect yet. The timeout, method, streaming mode and headers
			// below have to be set before connect().
			conn = (HttpURLConnection) url.openConnection();
			//----- HttpsURLConnectionのTimeout値をセット -----
			conn.setConnectTimeout(5000);
			//----- HttpURLConnectionのリクエストメソッドをPOSTにセット -----
			conn.setRequestMethod("POST");
			//----- HttpURLConnectionの入力をTRUEにセット -----
			conn.setDoInput(true);
			//----- HttpURLConnectionの出力をTRUEにセット -----
			conn.setDoOutput(true);
			//----- 消費メモリを節約するためにFixedLengtheStreamingMode設定を行う -----
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			//----- HttpURLConnectionのContent-TypeをJSON形式にセット -----
			conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");
			//----- 接続を開始 -----
			conn.connect();

			//----- リクエストデータを出力 -----
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			// The body is written as UTF-8 bytes to match the charset named in the Content-Type
			// header.
			os.write(data.getBytes("UTF-8"));
			os.flush();
			// Closing the output stream completes the request body before getResponseCode waits
			// for the reply.
			os.close();

			//----- レスポンスステータス取得 -----
			resultCode = conn.getResponseCode();
			//----- レスポンスステータスを判定 -----
			if (resultCode == HttpURLConnection.HTTP_OK)
			{
				//----- リクエストに成功した時の処理 -----
				//----- 入力ストリームがNULLでない場合 -----
				if (conn.getInputStream() != null)
				{
					//----- レスポンスボディを文字列で取得 -----
					m_responseString = InputStreamToString(conn.getInputStream());
				}
			}
			else
			{
				// failures is at most 5 here, because larger values returned before the try, so
				// every 403 is retried. The finally block still runs once the recursive call
				// returns.
				if (resultCode == HttpURLConnection.HTTP_FORBIDDEN && failures <= MAX_CONNECTIONS)
				{
					//----- HttpURLConnectionのインスタンスを切断 -----
					disconnect(conn);
					//----- エラー出力 -----
					Log.e("###", "failures:" + failures + "---(response_code:403)");
					//----- 再度リクエストを発行する -----
					return postRequest(api, post_json, failures + 1);
				}

				//----- エラーストリームを文字列で取得 -----
				String message = InputStreamToString(conn.getErrorStream());

				// A non-empty error body is parsed as a JSON object with "info" and "message". If
				// parsing fails, the JSONException handler logs it and resultCode is still
				// returned.
				if (message.length() > 0)
				{
					//----- エラーメッセージをJSON自動解釈 -----
					JSONObject jsn = new JSONObject(message);

					//----- レスポンスデータのINFOをメンバ変数のresponseにセット -----
					m_responseString = jsn.getString("info");

					Log.v("###", "HTTP:RESPONSE_CODE:" + conn.getResponseCode() + " RESPONSE_MESSAGE+INFO:" + jsn.getString("message") + ":" + m_responseString);
				}
			}
		}
		catch(JSONException ex){
			//----- エラー出力 -----
			Log.e("###", ex.toString());
		}
		catch(SocketTimeoutException ex){
			//----- エラー出力 -----
			Log.e("###", ex.toString());
		}
		catch(IOException ex){
			// SocketTimeoutException is an IOException, but its earlier handler catches it, so a
			// connect timeout returns 0 instead of retrying. Any other IOException is retried with
			// failures + 1.
			if (failures <= MAX_CONNECTIONS)
			{
				//----- HttpURLConnectionのインスタンスを切断 -----
				disconnect(conn);
				//----- エラー出力 -----
				Log.e("###", "failures:" + failures + "---" + ex.toString());
				//----- 再度リクエストを発行する -----
				return postRequest(api, post_json, failures + 1);
			}
			//----- エラー出力 -----
			Log.e("###", ex.toString());
		} finally {
			//----- HttpURLConnectionのインスタンスを切断 -----
			disconnect(conn);
		}

		//----- レスポンスステータスを返す -----
		return resultCode;
	}
	//
	// HttpURLConnectionのインスタンスを切断
	//
	void disconnect(HttpURLConnection conn) {
		//----- HttpURLConnectionのインスタンスがNULLでない場合 -----
		if (conn != null) 
			conn.disconnect();
	}

	//
	// InputStreamを文字型に変換
	//
	static String InputStreamToString(InputStream in) throws IOException {
		// A missing error stream yields an empty string, which the caller takes as "no error
		// details".
		if (in == null) return "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine strips line breaks, so a multi-line body is joined with no separators. The
		// reader decodes with the platform default charset.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}
	
	//
	// オンライン判定
	//
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }
}
