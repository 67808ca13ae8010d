/*
 * Uploads stored review-history totals when its alarm fires. After the credential check it reads
 * the review history and stops if there is none; otherwise it posts total time, question count and
 * correct count along with the stored user id and password. On 200, JsonParserUtil deletes the
 * review history so the same totals are not sent again. A 401 removes this service's alarm, while
 * going offline or receiving any other status re-arms it for one hour later at the stored
 * interval. A request code of its own keeps this alarm separate from the examination alarm.
 */
package jp.dorvotro.ptot_core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;

import jp.zentara.kokunavi.model.ReviewHistory;
import jp.zentara.kokunavi.model.UserDataHelper;

import org.json.JSONObject;

public class PostReviewResultsIntentService extends IntentService {

	public PostReviewResultsIntentService() {
		super("PostReviewResultsIntentService"); // デバッグ用 Extra
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		//
		// 情報登録：復習結果登録
		//
		try {
			//
			// 認証情報確認
			//
			if (!Util.validated_user(this)) return;

			//----- 復習履歴データを取得する -----
			ReviewHistory review_history = UserDataHelper.getInstance(this).getReviewHistory();
			//----- もし登録する項目がなければ、処理を終了する -----
			if (review_history == null) return;
			
			//----- ＯＦＦライン処理(1h後 / complete処理)に進む -----
			if(!HttpRequest.isOnline(this)) {
				// The online check comes after the empty-history check, so with nothing to send
				// the alarm is left as it is and no network is needed.
				reschedule();
				return;
			}

			//----- シェアードプリファレンスＯＰＥＮ -----
			SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

			// Exceptions in this block are only logged. The alarm keeps its current schedule, and
			// the history remains for the next run.
			try {
				//----- JSONリクエストデータ作成 -----
				JSONObject postJson = new JSONObject();
				//----- JSONリクエストデータにユーザＩＤを設定 -----
				postJson.put("user_id", settings.getString("user_id", settings.getString("user_id", "")));
				//----- JSONリクエストデータにパスワードを設定 -----
				postJson.put("password", settings.getString("password", ""));
				//----- JSONリクエストデータに合計時間を設定 -----
				postJson.put("total_time_spent", review_history.total_time_spent);
				//----- JSONリクエストデータに解答数を設定 -----
				postJson.put("number_of_questions", review_history.number_of_questions);
				//----- JSONリクエストデータに正解数を設定 -----
				postJson.put("number_of_correct_answers", review_history.number_of_correct_answers);

			
				//----- サーバーに対して、HTTPリクエストメッセージ送信 -----
				HttpRequest http = new HttpRequest(this);
				// 400 and the default branch act the same way. -1 from exhausted retries and 0
				// from a timeout also land in the default branch.
				int response_code = http.postRequest(HttpRequest.POST_REVIEW_RESULTS_API, postJson, 0);
				//----- レスポンスステータス判定 -----
				switch(response_code)
				{
				//----- success -----
				case HttpURLConnection.HTTP_OK:
					//----- JSONをパース -----
					JsonParserUtil.parsePostReviewResults(getApplicationContext(), http.m_responseString);
					//----- 処理終了 -----
					break;
				//----- invalid request error -----
				case HttpURLConnection.HTTP_BAD_REQUEST:
					//----- リスケジュールして処理を終了 -----
					reschedule();
					break;
				//----- authentication error -----
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					//----- 定期処理を登録解除して終了 -----
					cancelSchedule();
					// Only the review-results alarm is cancelled; the examination alarm uses a
					// different request code and is untouched.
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

		//----- 定期処理を１時間後に再登録して終了 -----
		FetchScheduler fs = new FetchScheduler(getBaseContext());

		//----- シェアードプリファレンスＯＰＥＮ -----
		SharedPreferences settings = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

		//----- 起動間隔を取得  -----
		long fetch_schedule = settings.getLong("fetch_schedule", FetchScheduler.DEF_FETCH_SCHEDULE);

		//----- 1時間後にリスケジュールして処理を終了 -----
		fs.set(PostReviewResultsIntentService.class , System.currentTimeMillis() + (1000 * 60 * 60), FetchScheduler.REQUEST_CODE_POSTREVIEWRESULTS, fetch_schedule);
	}

	//
	// スケジュールの解除
	//
	private void cancelSchedule() {

		//----- 定期処理を登録解除して終了 -----
		FetchScheduler fs = new FetchScheduler(getBaseContext());
		// The class and request code must match the ones reschedule passes to set, or the alarm is
		// not found.
		fs.cancel(PostReviewResultsIntentService.class , FetchScheduler.REQUEST_CODE_POSTREVIEWRESULTS);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
