/*
 * Runs on an IntentService worker thread when the examination alarm fires. It checks the stored
 * credentials, then posts the user id, the password and the exam_id of the newest exam on the
 * device to the examinations API, and hands a 200 body to JsonParserUtil to store the exams it
 * contains. Offline state and failed statuses re-arm the alarm for one hour later at the stored
 * interval, while a 401 removes the alarm altogether. The "user_id", "password" and
 * "fetch_schedule" values come from the package-named SharedPreferences file, which
 * PostReviewResultsIntentService reads the same way.
 */
package jp.dorvotro.ptot_core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;

import jp.zentara.kokunavi.model.Exam;
import jp.zentara.kokunavi.model.ExamDataHelper;

import org.json.JSONObject;

public class GetExaminationIntentService extends IntentService {

	public GetExaminationIntentService() {
		super("GetExaminationIntentService"); // デバッグ用 Extra
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			//
			// 認証情報確認
			//
			if (!Util.validated_user(this)) return;

			//----- ＯＦＦライン処理(1h後 / complete処理)に進む -----
			if(!HttpRequest.isOnline(this)) {
				// Offline: no request is tried, and the alarm is re-armed for an hour from now.
				reschedule();
				return;
			}

			//----- 端末内の最新examのexam_idを取得 -----
			Exam latest_exam = ExamDataHelper.getInstance(this).getLatestExam();

			//----- シェアードプリファレンスＯＰＥＮ -----
			SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

			// Request or parse failures in this block are only logged and do not reschedule, so
			// for example a malformed 200 body leaves the alarm as it was. When no exam is stored
			// yet, immediate_delivery_id is sent as an empty string.
			try {
				//----- JSONリクエストデータ作成 -----
				JSONObject postJson = new JSONObject();

				//----- JSONリクエストデータにユーザＩＤを設定 -----
				postJson.put("user_id", settings.getString("user_id", ""));
				//----- JSONリクエストデータにパスワードを設定 -----
				postJson.put("password", settings.getString("password", ""));
				//----- JSONリクエストデータに即時配信ＩＤ(端末内の最新のexam_id)を設定 -----
				postJson.put("immediate_delivery_id", latest_exam != null?latest_exam.exam_id : "");						

				//----- サーバーに対して、HTTPリクエストメッセージ送信 -----
				HttpRequest http = new HttpRequest(this);
				// postRequest retries IOExceptions and 403 responses by itself and returns -1 once
				// those retries run out. It returns 0 when a JSON error or timeout stopped it
				// before a status was read, and 0 falls into the default branch.
				int response_code = http.postRequest(HttpRequest.GET_EXAMINATIONS_API, postJson, 0);
				//----- レスポンスステータスを判定 -----
				switch(response_code) {
				//----- success -----
				case HttpURLConnection.HTTP_OK:
					//----- JSONをパース -----
					JsonParserUtil.parseGetExaminationJson(getApplicationContext(), http.m_responseString);
					//----- 処理終了 -----
					break;
				//----- no content -----
				case HttpURLConnection.HTTP_NO_CONTENT:
					//----- 処理終了 -----
					break;
				//----- invalid request error -----
				case -1:
					//----- リスケジュールして処理を終了 -----
					reschedule();
					// -1 means postRequest gave up after its retries; like other failures, it
					// reschedules.
					break;
				//----- authentication error -----
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					//----- 定期処理を登録解除して終了 -----
					cancelSchedule();
					// On 401 the alarm is removed and not re-armed, so fetching stops until
					// something else schedules it again.
					break;
				//----- other errors  -----
				default:
					//----- リスケジュールして処理を終了 -----
					reschedule();
					break;
				}
			} catch(Exception ex) {
				Log.e("###", ex.toString());
			}
		} catch (Exception ex) {
			Log.e("###", ex.toString());
		}
	}

	//
	// 中断スケジュール設定
	//
	private void reschedule() {

		//----- シェアードプリファレンスＯＰＥＮ -----
		SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

		//----- 起動間隔を取得  -----
		long fetch_schedule = settings.getLong("fetch_schedule", FetchScheduler.DEF_FETCH_SCHEDULE);

		//----- 1時間後にリスケジュールして処理を終了 -----
		FetchScheduler fs = new FetchScheduler(getBaseContext());
		// The first run is one hour (3,600,000 ms) from now, then every fetch_schedule ms; with
		// the default interval that gives runs 1 h, 7 h and 13 h later. The shared request code
		// makes this replace the existing alarm.
		fs.set(GetExaminationIntentService.class , System.currentTimeMillis() + (1000 * 60 * 60), FetchScheduler.REQUEST_CODE_GETEXAMINATION, fetch_schedule);
	}

	//
	// スケジュールの解除
	//
	private void cancelSchedule() {

		//----- 定期処理を登録解除して終了 -----
		FetchScheduler fs = new FetchScheduler(getBaseContext());
		fs.cancel(GetExaminationIntentService.class , FetchScheduler.REQUEST_CODE_GETEXAMINATION);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
