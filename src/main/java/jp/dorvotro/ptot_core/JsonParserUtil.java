/*
 * Turns API response bodies into stored state. Activation credentials go to SharedPreferences, an
 * examinations array becomes Exam and ExamQuestion records saved through a single insertExams
 * call, and a successful review-results post clears the review history. The methods are static and
 * package-private, and they pass JSON and date parse errors up to the caller instead of catching
 * them. The authentication and exam-result parsers do nothing.
 */
package jp.dorvotro.ptot_core;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.zentara.kokunavi.model.Exam;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.ExamQuestion;
import jp.zentara.kokunavi.model.UserDataHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//////////////////////////////////////////////////////////////////////
//
// 各APIでのレスポンスであるJSONデータのパースクラス
//
//////////////////////////////////////////////////////////////////////
public class JsonParserUtil {
	//
	// 認証
	//
	static void parseAuthentication(Context context, String responseString) {

	}

	//
	// アクティベート
	//
	static void parseActivate(Context context, String responseString) throws JSONException {

		//----- レスポンスデータをパース -----
		JSONObject response = new JSONObject(responseString);
		//----- レスポンスデータよりmessageを取得 -----
		String message = response.getString("message");
		//------ レスポンスデータよりユーザーＩＤを取得 -----
		String user_id = response.getString("user_id");
		//------ レスポンスデータよりパスワードを取得 -----
		String password = response.getString("password");

		//----- シェアードプリファレンスＯＰＥＮ -----
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		//------ パスワードをセット -----
		settings.edit().putString("password", password).apply();
		//----- ユーザーＩＤをセット -----
		settings.edit().putString("user_id", user_id).apply();
	}

	//
	// 一括配信
	//
	@SuppressWarnings("deprecation")
	static void parseGetExaminationJson(Context context, String responseString) throws JSONException, ParseException {

		//----- JSONレスポンスデータをパース -----
		JSONArray jsonArray = new JSONArray(responseString);
		//----- 配信されたエグザムの数はJSONオブジェクトの長さで取得 -----

		//----- 受け皿を作成-----
		ArrayList<Exam> exams = new ArrayList<>();
		//----- 受け皿を作成 -----
		ArrayList<ExamQuestion> questions = new ArrayList<>();

		// Each array element is one exam object with exam_id, exam_name, delivery_date and
		// questions, where questions holds JSON array text. A missing key or a bad date throws out
		// of the method, and since insertExams runs only after the loop, nothing from that
		// response is saved.
		for (int j=0; j<jsonArray.length(); j++ ) {
			//----- エグザムＪＳＯＮデータを取得 -----
			JSONObject json_exam_data = jsonArray.getJSONObject(j);

			//----- エグザムデータを新規作成-----
			Exam exam = new Exam();

			//-----  JSONエグザムデータからエグザムＩＤをエグザムデータにセット -----
			exam.exam_id = json_exam_data.getInt("exam_id");
			//-----  JSONエグザムデータからエグザム名称をエグザムデータにセット -----
			exam.exam_name = json_exam_data.getString("exam_name");
			//-----  合計問題数の初期化 -----
			exam.total_question_count = 0;
			//-----  解答数の初期化 -----
			exam.answered_count = 0;
			//-----  正解数の初期化 -----
			exam.correct_answered_count = 0;
			//-----  JSONエグザムデータから配信日をエグザムデータにセット-----
			SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd H:m:s");
			// The pattern uses the device's default zone, e.g. "2020-01-02 3:04:5" parses with
			// minute 4 and second 5.
			Long time = format.parse(json_exam_data.getString("delivery_date")).getTime();
			// The exam goes into the list before its questions are counted. The list holds the
			// same object, so the later total_question_count increments still reach insertExams.
			exam.delivery_datetime = new Timestamp(time);
			//-----  JSONエグザムデータから問題群を取得-----
			JSONArray json_questions_array = new JSONArray(json_exam_data.getString("questions"));
			//-----  ExamData配列にエグザムデータを追加 -----
			exams.add(exam);

			//-----  問題数分ループ -----
			for (int k=0; k<json_questions_array.length(); k++) {
				//-----  JSONQuestionsDataから問題データを取得 -----
				JSONObject json_question_data = json_questions_array.getJSONObject(k);
				//-----  問題データを新規作成 -----
				ExamQuestion question = new ExamQuestion();
				//-----  JSONエグザムデータからエグザムＩＤをエグザムデータにセット -----
				question.exam_id = exam.exam_id;
				//-----  JSON問題データから問題ＩＤを問題データにセット -----
				question.question_id = json_question_data.getInt("question_id");
				//-----  JSON問題データから問題番号を問題データにセット -----
				question.question_number = k + 1;
				//-----  JSON問題データからオプションオーダーを文字型に変換 -----
				String options_order_string = new JSONArray(json_question_data.getString("options_order")).toString();
				//-----  JSON問題データからオプションオーダーを問題データにセット -----
				question.options_order = options_order_string;
				// オプションオーダーのフォーマットを整える　例）"[3,4,1,2]" → "3,4,1,2"
				question.options_order = question.options_order.replace("[", "");
				// Questions are numbered from 1 in array order. options_order is parsed and
				// re-serialized by JSONArray, which drops spaces, so "[3, 4, 1, 2]" becomes
				// "[3,4,1,2]" and then "3,4,1,2". String elements would keep their quotes, for
				// example "\"a\",\"b\"".
				question.options_order = question.options_order.replace("]", "");
				question.options_order = question.options_order.trim();
				 //-----  問題データのステータスに（未出題）をセット -----
				question.status = ExamQuestion.UNANSWERD;
				//-----  ExamDataＱ配列に問題データを追加 -----
				questions.add(question);
				//-----  合計問題数をカウント -----
				exam.total_question_count++;
			}
		}
		// ExamData 保存
		ExamDataHelper.getInstance(context).insertExams(exams, questions);
	}

	//
	// 試験結果登録
	//
	static void parsePostExamResults(Context context, String responseString) {

	}

	//
	// 復習結果登録
	//
	static void parsePostReviewResults(Context context, String responseString) {

		//----- 復習履歴テーブルを削除 -----
		UserDataHelper.getInstance(context).deleteReviewHistoryData();
	}
}
