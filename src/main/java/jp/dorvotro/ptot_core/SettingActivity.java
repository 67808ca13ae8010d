/*
 * Settings screen that routes button clicks through onButtonClick, which switches on the clicked
 * view's tag string. The actions are: clear review or self-study history after a confirmation
 * dialog, store the is_notify choice, show the app version, open the support page, go to
 * activation, or copy the master database again. The touch listeners only animate presses and
 * return false, so the click still reaches the view's normal handling. The master refresh button
 * appears only while the package-named preferences hold master_update_error = 1. The history
 * resets and the refresh end by bringing up TitleActivity with FLAG_ACTIVITY_CLEAR_TOP and
 * finishing this screen, while activation does the same with ActivateActivity.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.ProgressStatusDataHelper;
import jp.zentara.kokunavi.model.UserDataHelper;

public class SettingActivity extends Activity {

	/**
	 * Replaced on every master_refresh click, because an AsyncTask instance can be executed only
	 * once.
	 */
	private RefreshMasterDBAsyncTask task;
	public ProgressDialog progressDialog;
	/**
	 * Kept so that a second tap on the notify button while this dialog is still showing opens no
	 * second copy.
	 */
	AlertDialog dialog;
	int item_which;

	static Exception error;
	static Boolean TestCompletion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// Press feedback only: Util animates the view on down and on up. Returning false leaves
		// the event unconsumed, so the view's click handling still runs afterwards.
		findViewById(R.id.reset_button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Util.buttonDownAnimation(findViewById(R.id.reset_button));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					Util.buttonUpAnimation(findViewById(R.id.reset_button));
				}
				return false;
			}
		});

		findViewById(R.id.reset_study_button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Util.buttonDownAnimation(findViewById(R.id.reset_study_button));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					Util.buttonUpAnimation(findViewById(R.id.reset_study_button));
				}
				return false;
			}
		});

        // Hidden unconditionally, independent of any stored preference.
        findViewById(R.id.push_button).setVisibility(View.GONE);

		findViewById(R.id.Button01).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Util.buttonDownAnimation(findViewById(R.id.Button01));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					Util.buttonUpAnimation(findViewById(R.id.Button01));
				}
				return false;
			}
		});

		findViewById(R.id.Button03).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Util.buttonDownAnimation(findViewById(R.id.Button03));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					Util.buttonUpAnimation(findViewById(R.id.Button03));
				}
				return false;
			}
		});

		// 利用者登録ボタン
		findViewById(R.id.activate_button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Util.buttonDownAnimation(findViewById(R.id.activate_button));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					Util.buttonUpAnimation(findViewById(R.id.activate_button));
				}
				return false;
			}
		});

		// This is the same package-named preference file that both InitDBAsyncTask and
		// RefreshMasterDBAsyncTask write. A missing key reads as 0, so the refresh button stays
		// hidden until a failed copy stores 1.
		SharedPreferences data = this.getSharedPreferences(this.getApplicationContext().getPackageName(), MODE_PRIVATE);
		int master_update_error = data.getInt("master_update_error", 0);
		if(master_update_error == 1 ) {
			findViewById(R.id.master_refresh_button).setVisibility(View.VISIBLE);
			findViewById(R.id.master_refresh_button).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						Util.buttonDownAnimation(findViewById(R.id.master_refresh_button));
					}
					else if(event.getAction() == MotionEvent.ACTION_UP){
						Util.buttonUpAnimation(findViewById(R.id.master_refresh_button));
					}
					return false;
				}
			});
		}
		else {
			findViewById(R.id.master_refresh_button).setVisibility(View.GONE);
		}
	}

	public void onButtonClick(View v) {
		// Every view routed here needs a tag, because getTag() is dereferenced at once. A tag that
		// matches no branch does nothing.
		if (v.getTag().equals("back")) {
			finish();
		}
		else if (v.getTag().equals("reset")) {
			AlertDialog.Builder ad;
			ad = new AlertDialog.Builder(this);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			ad.setTitle("確認");
			ad.setMessage("復習履歴情報を初期化します。よろしいですか？");
			ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					///////////////// DBのdeleteAllDataを呼ぶ
					UserDataHelper helper = UserDataHelper.getInstance(getApplicationContext());
					// The review reset clears the user database and the review_progress_status
					// table. The self-study reset below clears only study_progress_status.
					helper.deleteAllData();
					ProgressStatusDataHelper psdb = ProgressStatusDataHelper.getInstance(getApplicationContext());
					psdb.deleteAllData("review_progress_status");
					//// タイトルに返る
					Intent i = new Intent(getApplicationContext(), TitleActivity.class);
					// CLEAR_TOP reuses an existing TitleActivity in the task and removes the
					// activities above it. This screen then finishes itself.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			});
			ad.setNegativeButton("いいえ", null);
			ad.show();
		}
		else if (v.getTag().equals("reset_study")) {
			AlertDialog.Builder ad;
			ad = new AlertDialog.Builder(this);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			ad.setTitle("確認");
			ad.setMessage("自習履歴情報を初期化します。よろしいですか？");
			ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ProgressStatusDataHelper psdb = ProgressStatusDataHelper.getInstance(getApplicationContext());
					psdb.deleteAllData("study_progress_status");
					//// タイトルに返る
					Intent i = new Intent(getApplicationContext(), TitleActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			});
			ad.setNegativeButton("いいえ", null);
			ad.show();
		}
		else if (v.getTag().equals("notify")) {

			// The same dialog object is checked, so repeated taps while it is open return early.
			if (dialog != null && dialog.isShowing()) {
				return;
			}
			// Index 0 means enabled and index 1 disabled. is_notify defaults to true, so on a
			// fresh install flag is 0 and the first item starts checked.
			final String sls_items[] ={"有効","無効"};
			item_which = -1;
			int flag = 0;
			if (this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName(), MODE_PRIVATE).getBoolean("is_notify", true) == true) {
				flag = 0;
			}
			else {
				flag = 1;
			}

			dialog = new AlertDialog.Builder(this)
					// タイトルを設定
					.setTitle("通知")
					// リストを設定(2つ目の引数は選択済みアイテムのインデックス）
					.setSingleChoiceItems(sls_items, flag, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
							// Selecting item 0 stores true and item 1 stores false. The choice is
							// saved and the dialog closes at once, with no OK button.
							editor.putBoolean("is_notify", which == 0);
							editor.apply();

							dialog.dismiss();
						}
					})
					// Cancel（否定）ボタンを設定
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// Cancel leaves is_notify as it was, and AlertDialog closes itself after
						// the button click.
						public void onClick(DialogInterface dialog, int which) {
							item_which = -1;
						}
					})
					.create();
			dialog.show();
		}
		else if (v.getTag().equals("push")) {
			dialogPush();
		}
		else if (v.getTag().equals("support")) {
			Util.openWWW(this, this.getString(R.string.support_url));
		}

		else if (v.getTag().equals("about")) {
			String verName ;
			// If the package lookup throws, the about text shows the fallback version 0.9 instead.
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				verName = packageInfo.versionName;
			} catch (Exception e) {
				verName = "0.9";
			}
			AlertDialog.Builder ad;
			ad = new AlertDialog.Builder(this);
			ad.setIcon(android.R.drawable.ic_dialog_info);
			ad.setTitle("このアプリについて");
			// R.string.about is used as a format string whose placeholder receives verName.
			ad.setMessage(getString(R.string.app_name) + "\n" + String.format(getString(R.string.about), verName));
			ad.setPositiveButton("閉じる", null);
			ad.show();
		}
		else if (v.getTag().equals("activate")) {
			Intent i = new Intent(getApplicationContext(), ActivateActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		else if (v.getTag().equals("master_refresh")) {
			// The task holds this activity only weakly, so a collected activity makes the task
			// return without copying.
			task = new RefreshMasterDBAsyncTask(this);
			task.execute();
		}
	}

	public static void dialogPush() {
	}

    /**
     * Copies the master database from assets again off the UI thread and records the new version
     * and the error flag in preferences. When it finishes, it shows its message and returns to
     * TitleActivity.
     */
    static class RefreshMasterDBAsyncTask extends AsyncTask<Void, Void, String> {
        // WeakReference で Activity を保持する
        WeakReference<Activity> activityReference;
        public RefreshMasterDBAsyncTask(Activity activity) {
            super();
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(Void... params) {
            // If the activity is already gone, no copy happens and the empty result suppresses the
            // toast.
            final Activity activity = activityReference.get();
            if (activity == null) {
                return "";
            }
            MasterDataHelper dbhelper = MasterDataHelper.getInstance(activity);
            String err_string = "";

            SharedPreferences data = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
            // The flag is cleared before copying, so a copy that passes the size check leaves the
            // refresh button hidden on the next visit.
            data.edit().putInt("master_update_error", 0 ).apply();

            Log.v("###", "[refresh] copying master.db");
            try {
                long sz = dbhelper.copyDataBaseFromAsset();
                // The version is read back from the copied database and stored even when the size
                // check below fails.
                String master_version = String.valueOf(dbhelper.getVersion());
                data.edit().putString("master_version", master_version).apply();

                // A returned size below 500000 counts as a failed copy. For example, sz = 120000
                // returns a message with the size and version and stores flag 1, so the refresh
                // button shows again.
                if( sz < 500000 ){
                    err_string = "データの更新が正しく行われませんでした";
                    err_string += "\nDBサイズ＝" + sz;
                    err_string += "\nmaster_version＝" + master_version;
                    data.edit().putInt("master_update_error", 1 ).apply();
                    Log.v("###", "[refresh] DB copy failed." + err_string);
                    return err_string;
                }

            } catch (Exception ex) {
                Log.e("###", "[refresh] DB copy failed.");
                // The error flag stays at 0 on this path, because it was cleared above and not set
                // again. An exception without a message is reported by its name.
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            Log.v("###", "[refresh] done master.db");
            // Success also returns a non-empty text, so this task, unlike the splash's init task,
            // shows a toast when the copy worked.
            return "更新されました";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            final Activity activity = activityReference.get();
            // Cancellation also leads back to TitleActivity with CLEAR_TOP.
            Intent intent = new Intent(activity, TitleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            final Activity activity = activityReference.get();
            // A finished or collected activity gets neither the toast nor the navigation.
            if (activity != null && !activity.isFinishing()){
                if (!result.isEmpty()) {
                    // On the UI thread, runOnUiThread runs the Runnable at once, so the toast is
                    // created before the activity finishes below.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Every refresh that completes, failed or not, leaves settings for TitleActivity.
                Intent intent = new Intent(activity, TitleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
