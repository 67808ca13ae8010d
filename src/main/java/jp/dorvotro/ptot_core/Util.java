/*
 * Static helpers with no shared mutable state; every method works only on its arguments and the
 * constant tables at the top of the class. The int-array helpers filter, reorder, shuffle and join
 * arrays, and array_sub and sort_array both use array_has for membership tests. The other helpers
 * open links, pick build-specific behaviour from the package name, run scale animations on views,
 * write JPEG files, and read or clear the user_id and password entries in the preferences file
 * named after the package. Methods that cast the Context to Activity need an Activity to be
 * passed.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import jp.zentara.kokunavi.model.AnswerStatus;

public class Util {
    /**
     * isPaidApp matches the running package name exactly against these entries, so a name that
     * differs in any character counts as not paid.
     */
    static private final String[] paidPackageNameList = {
            "jp.dorvotro.takudrill_st_app",
            "jp.dorvotro.takudrill_rt_app",
            "jp.dorvotro.takudrill_am_app",
            "jp.dorvotro.takudrill_ns_app",
            "jp.dorvotro.takudrill_hfi_app",

            "jp.dorvotro.takudrill_jt_app",
            "jp.dorvotro.takudrill_pt_app",
            "jp.dorvotro.takudrill_ot_app",
            "jp.dorvotro.cm_app",
            "jp.dorvotro.jr_app",
            "jp.dorvotro.jrk_app",
            "jp.dorvotro.ot_app",
            "jp.dorvotro.pa_app",
            "jp.dorvotro.pt_app",

    };
    static private final String[] options4PackageNameList = {
    };
    /**
     * Scale factors shared by the button animations: pressing shrinks a view to 95%, and releasing
     * grows it from 95% to 101%, both measured from the view's centre.
     */
    private static final float BUTTON_ANIME_BASE_SIZE = 1.00f;
    private static final float BUTTON_ANIME_UP_SIZE = 1.01f;
    private static final float BUTTON_ANIME_DOWN_SIZE = 0.95f;
    /**
     * Button press and release animations last 3 ms; the correct-answer pulse uses 200 ms per run.
     */
    private static final long BUTTON_ANIME_DURATION = 3;
    private static final long CORRECT_BUTTON_ANIME_DURATION = 200;

    /**
     * 配列の比較を行う。配列aから配列bの要素を除去。<br>
     * array_sub(int[] {1,2,3,4}, int[] {2,4})<br>
     * → int[] {1,3}<br>
     */
    public static int[] array_sub(int[] a, int[] b){
        // nullか要素数が0の場合、処理しない。
        if (a == null || a.length == 0 || b == null || b.length == 0) return a;
        // The result is sized for the worst case, where nothing is removed, and is then trimmed to
        // index. For example, a={1,2,2,5} and b={2} give {1,5}, because every copy of a removed
        // value is dropped. When a or b is null or empty, a itself is returned, not a copy.
        int[] res = new int[a.length];
        int index = 0;
        for (int value : a){
            if (! array_has(b, value)){
                res[index] = value;
                index++;
            }
        }
        int[] new_res = new int[index];
        System.arraycopy(res, 0, new_res, 0, index);
        return new_res;
    }

    /**
     * 配列valuesにtargetが含まれているか検索。
     * @param values	検索対象の値リスト
     * @param target	検索する値
     * @return	含まれているならtrue、そうでないならfalseを返す。
     */
    public static boolean array_has(int[] values, int target){
        // A linear scan, so callers looping over another array pay length(a) × length(b)
        // comparisons.
        if (values != null && values.length > 0){
            for (int value : values){
                if (value == target) return true;
            }
        }
        return false;
    }

    /**
     * 配列aのうち配列bに含まれる要素を、aの順で抜き出す。
     */
    public static int[] sort_array(int[] a, int[] b){
        // nullか要素数が0の場合、処理しない。
        if (a == null || a.length == 0 || b == null || b.length == 0) return null;
        // Unlike array_sub, empty or null input gives null here, not a. Example: a={5,3,9,3} and
        // b={3,9} give {3,9,3}, keeping a's order and its duplicates.
        int index = 0;
        // Sized to a.length: every element of a may match, duplicates included.
        int[] res = new int[a.length];
        for (int value : a){
            if (array_has(b, value)){
                res[index] = value;
                index++;
            }
        }
        int[] new_res = new int[index];
        System.arraycopy(res, 0, new_res, 0, index);
        return new_res;
    }

    /**
     * SparseArrayからキーを抜き出して配列として返す。
     * @return int[]
     */
    public static int[] extract_keys(SparseArray<AnswerStatus> sparse_array){
        // Returns null, not an empty array, when there are no entries. SparseArray keeps keys
        // sorted, so the result is in ascending key order.
        if (sparse_array == null || sparse_array.size() == 0) return null;
        int[] res = new int[sparse_array.size()];
        for (int i = 0; i < sparse_array.size(); i++){
            res[i] = sparse_array.keyAt(i);
        }
        return res;
    }

    /**
     * 数字型配列からnot 0 をカウントする。
     */
    public static int count_nonzero(int[] array){
        // Returns 0 both for a null or empty array and for an array of zeros, so callers cannot
        // tell these cases apart.
        if (array == null || array.length == 0) return 0;
        int count = 0;
        for (int value : array){
            if (value != 0) count++;
        }
        return count;
    }

    /**
     * 配列の要素をランダムに入れ替える（引数の配列自体を変更する）。
     */
    public static int[] randomize(int[] array)
    {
        // Null or empty input returns null. Otherwise the same array object is shuffled in place
        // and returned, and a new Random is made on each call.
        if(array == null || array.length == 0){ return null;}
        Random rand = new Random();
        for(int i=0; i<array.length; i++){
            // Each position swaps with an index drawn from i onward, so every permutation is
            // equally likely.
            int rndval = i + rand.nextInt(array.length - i);
            int tmp = array[i];
            array[i] = array[rndval];
            array[rndval] = tmp;
        }
        return array;
    }

    /**
     * int配列をカンマ区切りで結合した文字列を返す。
     * @param ids int配列
     */
    public static String join_ids(int[] ids){
        // Example: {3,7,12} gives "3,7,12"; a single element gives no comma; null or empty gives
        // "".
        if (ids == null || ids.length == 0) return "";
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < ids.length; i++){
            if (i > 0) data.append(",");
            data.append(ids[i]);
        }
        return data.toString();
    }

    /**
     * 確認ダイアログを表示し、ウェブページを開く
     */
    public static void openWWW(final Context context, String url) {
        // The URI is parsed once, before the dialog opens, so the "はい" handler captures it.
        final Uri uri = Uri.parse(url);

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("確認")
                .setMessage("ブラウザを起動しサイトへ接続します。よろしいですか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Runs only when the user picks "はい"; "いいえ" has no listener and just
                        // closes the dialog. The context must be an Activity for this cast to
                        // work.
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        ((Activity)context).startActivity(it);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();

    }

    /**
     * Googleプレイストアを開く。無い場合はブラウザで開く。
     */
    public static void openBrowser(Context context, String url){
        final Uri uri = Uri.parse(url);
        try {
            // This lookup succeeds only when the com.android.vending package is installed;
            // otherwise it throws NameNotFoundException, and the catch block takes the browser
            // path.
            context.getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_META_DATA);
            Intent intent = new Intent();
            intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            // FLAG_ACTIVITY_NEW_TASK makes the target open in its own task rather than on top of
            // the caller's stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            ((Activity)context).startActivity(intent);
        } catch (PackageManager.NameNotFoundException e){
            Intent intent = new Intent();
            // If this explicit browser activity is absent on the device, any app that views the
            // address is asked instead.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            // resolveActivity returns null when no installed activity matches this explicit
            // component, and clearing the component then makes the intent implicit.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent.setComponent(null);
            }
            ((Activity)context).startActivity(intent);
        }
    }

    /**
     * パッケージ名から有料アプリか判断
     */
    public static boolean isPaidApp(Context context) {
        // 有料アプリの場合、trueを返す。
        String package_name = context.getPackageName();
        // Returns on the first match; with no match, or for a package missing from the list, the
        // result is false.
        for(int i=0; i < paidPackageNameList.length; i++){
            if(paidPackageNameList[i].equals(package_name)){
                return true;
            }
        }
        return false;
    }

    /**
     * パッケージ名からオプション追加アプリか判断
     */
    public static boolean isOptions4App(Context context) {
        // オプション追加アプリの場合、trueを返す。
        String package_name = context.getPackageName();
        // Works the same way as isPaidApp, but against options4PackageNameList; while that list
        // has no entries, this always returns false.
        for(int i=0; i < options4PackageNameList.length; i++){
            if(options4PackageNameList[i].equals(package_name)){
                return true;
            }
        }
        return false;
    }

    /**
     * 拡大縮小アニメーション
     */
    public static void scaleAnimation(View promptView, float beforeSize, float afterSize, long duration, int count, boolean fill){
        // Pivot 0.5/0.5 relative to the view scales it around its centre. Sizes are scale factors,
        // so 1.0 is the view's normal size.
        Animation anime = new ScaleAnimation(beforeSize, afterSize, beforeSize, afterSize, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anime.setDuration(duration);
        anime.setRepeatCount(count);
        // The inner animation always keeps its end state; whether the view stays scaled afterwards
        // is decided by the set's fill flag below.
        anime.setFillAfter(true);
        AnimationSet animeSet = new AnimationSet(true);
        animeSet.addAnimation(anime);
        // The caller's fill flag applies only to the set. With false, the view snaps back to
        // normal size when the animation ends.
        animeSet.setFillAfter(fill);
        promptView.startAnimation(animeSet);
    }

    /**
     * ボタンを押した際のアニメーション
     */
    public static void buttonDownAnimation(View promptView){
        Animation anime = new ScaleAnimation(BUTTON_ANIME_BASE_SIZE, BUTTON_ANIME_DOWN_SIZE, BUTTON_ANIME_BASE_SIZE, BUTTON_ANIME_DOWN_SIZE, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anime.setDuration(BUTTON_ANIME_DURATION);
        anime.setRepeatCount(0);
        anime.setFillAfter(true);
        AnimationSet animeSet = new AnimationSet(true);
        animeSet.addAnimation( anime );
        // The set keeps its end state so the view stays at 95% after the press, until
        // buttonUpAnimation or another animation replaces it.
        animeSet.setFillAfter(true);
        promptView.startAnimation(animeSet);
    }

    /**
     * ボタンを離した際のアニメーション
     */
    public static void buttonUpAnimation(View promptView){
        // Starts from the pressed size (0.95), not from 1.0, so the release follows on from
        // buttonDownAnimation without a jump.
        Animation anime = new ScaleAnimation(BUTTON_ANIME_DOWN_SIZE, BUTTON_ANIME_UP_SIZE, BUTTON_ANIME_DOWN_SIZE, BUTTON_ANIME_UP_SIZE, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anime.setDuration(BUTTON_ANIME_DURATION);
        anime.setRepeatCount(0);
        anime.setFillAfter(true);
        AnimationSet animeSet = new AnimationSet(true);
        animeSet.addAnimation(anime);
        // With no fill, the view goes back to its normal size after briefly reaching 101%.
        animeSet.setFillAfter(false);
        promptView.startAnimation(animeSet);
    }

    /**
     * 正解ボタンを押した際のアニメーション
     */
    public static void correctButtonAnimation(View promptView){
        Animation anime = new ScaleAnimation(BUTTON_ANIME_DOWN_SIZE, BUTTON_ANIME_UP_SIZE, BUTTON_ANIME_DOWN_SIZE, BUTTON_ANIME_UP_SIZE, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anime.setDuration(CORRECT_BUTTON_ANIME_DURATION);
        // A repeat count of 1 plays the pulse twice, about 400 ms in total.
        anime.setRepeatCount(1);
        anime.setFillAfter(true);
        AnimationSet animeSet = new AnimationSet(true);
        animeSet.addAnimation(anime);
        promptView.startAnimation(animeSet);
    }

    /**
     * JPEG画像をローカルストレージに保存する。
     *
     * @param context コンテキスト
     * @param filename ファイル名
     * @param bitmap BitMapデータ
     * @return ファイルのパス文字列
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws IllegalArgumentException bitmapがnull
     */
    public static String saveJpegLocalStorage(Context context, String filename, Bitmap bitmap)
            throws IOException, IllegalArgumentException {
        // openFileOutput writes into getFilesDir(), so this string points to the file that is
        // written below. The filename must not contain a path separator.
        String path = context.getFilesDir() + File.separator + filename;
        BufferedOutputStream stream = null;
        try {
            // MODE_PRIVATE: MODE_WORLD_READABLE throws SecurityException from Android 7 on.
            FileOutputStream fstream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            stream = new BufferedOutputStream(fstream);
            // Quality 100 is the highest JPEG setting. A null bitmap throws here, and the catch
            // block closes the stream before rethrowing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Throwable e) {
            try {
                stream.close();
            } catch (Exception e1) {
            }
            throw e;
        }
        // A failure while closing, which also flushes the buffer, is reported as a null return
        // instead of an exception.
        try {
            stream.close();
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * JPEG画像を外部ストレージに保存する。
     *
     * @param context コンテキスト
     * @param filename ファイル名
     * @param bitmap BitMapデータ
     * @return ファイルのパス文字列
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws IllegalArgumentException bitmapがnull
     */
    public static String saveJpegExternalStorage(Context context, String filename, Bitmap bitmap)
            throws IOException, IllegalArgumentException {
        BufferedOutputStream stream = null;

        // 保存先ディレクトリ作成
        createDir(context.getExternalFilesDir(null).getPath());

        // 保存ファイルパス
        String path = context.getExternalFilesDir(null) + File.separator + filename;

        try {
            // Unlike the internal version, this opens the file by its full path, and an existing
            // file of the same name is overwritten.
            FileOutputStream fstream = new FileOutputStream(path);
            stream = new BufferedOutputStream(fstream);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Throwable e) {
            try {
                stream.close();
            } catch (Exception e1) {
            }
            throw e;
        }

        try {
            stream.close();
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 引数のディレクトリを作成する。
     *
     * @param dir_full_path: ディレクトリの絶対パス
     * @return true: 作成完了, false: 既に存在するので作成していない
     */
    public static boolean createDir(String dir_full_path){
        File file = new File(dir_full_path);
        // mkdir creates only the last path element, so it also returns false when a parent
        // directory is missing.
        if (!file.exists()){
            return file.mkdir();
        }else{
            return false;
        }
    }

    /**
     * Deletes every file in app-private internal storage, then every entry in the app's external
     * files directory. File.delete does not remove a directory that still has contents.
     */
    public static void deleteFiles(Context context){
        // ローカルストレージ
        String[] files = context.fileList();
        for(String file: files){
            context.deleteFile(file);
        }

        // 外部ストレージ
        File dir = new File(context.getExternalFilesDir(null).getPath());
        for(File file: dir.listFiles()){
            file.delete();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as ready; read-only mounts and every other state give false.
     */
    public static boolean isSdCardReady() {
        // 外部メモリ(SD等)が認識されているかを返す。
        String state =  Environment.getExternalStorageState();
        if ( state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * プログレスバーのカラーを取得する。
     */
    public static ArrayList getProgressColors(Context context) {
        // 正解・不正解の色
        return new ArrayList<Integer>(Arrays.asList(
                Util.getColor(context, R.color.correct_color),
                Util.getColor(context, R.color.not_correct_color)
        ));
    }

    /**
     * 正解の文字色を指定する
     * @param text 表示する文字列
     * @return `HTML`
     */
    public static Spanned colorCorrectText(Context context, String text){
        // 表示の文字列「正解」以降の色を指定する。
        int correct_index = text.indexOf("正解");
        // With no "正解" in the text, it is still passed through Html.fromHtml, so any markup in it
        // is interpreted either way.
        if (correct_index < 0){
            return Html.fromHtml(text);
        } else {
            // The color resource is read as a string. substring(3,9) drops the first three
            // characters, so a value written as #ffRRGGBB yields RRGGBB. Example: "第1問 正解です" keeps
            // "第1問 " as is and colors "正解です" through the end of the text.
            String text_color = context.getResources().getString(R.color.correct_color);
            return Html.fromHtml(
                    String.format("%s<font color=\"#%s\">%s</font>",
                            text.substring(0, correct_index),
                            text_color.substring(3, 9),
                            text.substring(correct_index)
                    )
            );
        }
    }

    public static void showToast(Context context, String message) {
        // The application context is used so the toast is not tied to the lifetime of the calling
        // Activity.
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    public static void showToastLong(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void setBackground(View target, Drawable drawable) {
        target.setBackground(drawable);
    }

    public static int getColor(Context context, int resource_id){
        return ContextCompat.getColor(context, resource_id);
    }

    /**
     * ユーザーが有効か判定する。IDとpasswordが抜けている場合falseを返す。
     * @param context ApplicationContext
     * @return	true: 有効
     */
    public static boolean validated_user(Context context){
        // All three user methods share the preferences file named after the package, under the
        // keys user_id and password.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String user_id = pref.getString("user_id", "");
        String password = pref.getString("password", "");
        // Returns true only when both values are non-empty; an absent key reads as "" and counts
        // as empty.
        if (TextUtils.isEmpty(user_id) || TextUtils.isEmpty(password)){
            return false;
        } else {
            return true;
        }
    }



    /**
     * ユーザーIDが保存されているか確認
     */
    public static boolean is_activate(Context context){
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String user_id = pref.getString("user_id", "");
        // Checks only user_id, so this can be true while validated_user is false.
        if (TextUtils.isEmpty(user_id))
            return false;
        else
            return true;
    }

    /**
     * preferencesのパスワードを初期化する
     */
    public static void reset_activate(Context context){
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Only the password is removed, so after this call is_activate still returns true and
        // validated_user returns false. apply() updates memory at once and writes to disk in the
        // background.
        pref.edit().remove("password").apply();
    }

}
