/*
 * Runs a study session over the question ids passed in the launching intent, showing one question
 * at a time and recording answers. setQuestion loads a question from MasterDataHelper, resets the
 * shared views and starts the study timer. Option taps go through onOptionButtonClick, which
 * grades once enough options are pressed; showAnswer then stores the status through UserDataHelper
 * and marks the position in answerd_list and correct_list. Navigation comes from tagged buttons,
 * horizontal swipes that click the next or back button, and the back key, and finishTerm hands the
 * totals to ResultActivity. The timer fields are shared by the lifecycle callbacks and grading, so
 * time spent paused is left out of the recorded time.
 */
package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.zentara.kokunavi.model.AnswerStatus;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.ExamQuestion;
import jp.zentara.kokunavi.model.MasterDataHelper;
import jp.zentara.kokunavi.model.Question;
import jp.zentara.kokunavi.model.UserDataHelper;

/**
 * Holds the session position, the loaded question and the per-position results in fields;
 * onSaveInstanceState and onRestoreInstanceState carry most of them across recreation.
 */
public class QuestionActivity extends Activity {

    // 無料版にロックする問題数
    private static final int MAX_OF_QUESTIONS_FOR_FREE_APP = 10;

    // 履修時間記録
    protected long timeStart;
    protected long timeEnd;
    /**
     * Milliseconds counted toward the current question: startTimer zeroes it, while pauseTimer and
     * endTimer add the span since timeStart.
     */
    protected long timeSpent;

    // 開始時のパラメータ
    boolean isAnswerd;

    /**
     * Section key for every star, answer-status and exam-order lookup, read from the intent with 0
     * as the default.
     */
    int section_id;
    String chapter_name;
    String section_name;
    /**
     * Question ids in session order; current_position indexes it, and its length sizes
     * answerd_list and correct_list and the "n/total" counter.
     */
    int[] question_id_list;

    /**
     * One slot per position, nonzero once that position has been graded; finishTerm reports how
     * many slots are nonzero.
     */
    int[] answerd_list;
    int[] correct_list;
    boolean option_randomize;

    /**
     * Starts at 0 as a field default, so a fresh session opens on the first id; prev clamps it at
     * 0 and next stops at the last index.
     */
    int current_position;

    // Question Data
    Question question_data;

    // Options Randomized Array
    int[] randomize_map;
    /**
     * Options shown for the current question: 2 for true/false, 4 when option_text_5 is null,
     * otherwise 5; for a calculation question setQuestion leaves the earlier value in place.
     */
    int option_count;  // Display Option Count

    // for Gesture
    private static final int ANIMATION_DURATION = 250;
    /**
     * Built once in onCreate and fed by the touch listeners on both the scroll view and the
     * question image.
     */
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View
        if (Util.isOptions4App(this) == true) {
            // 選択肢：４つのデザイン
            setContentView(R.layout.activity_question4);
        } else {
            // 選択肢：４つ、５つのデザイン
            setContentView(R.layout.activity_question);
        }

        // Show IntentData
        Intent intent = getIntent();
        // Missing extras fall back to defaults: section_id 0 and option_randomize false.
        if (intent != null) {
            chapter_name = getIntent().getStringExtra("chapter_name");
            section_id = getIntent().getIntExtra("section_id", 0);
            section_name = getIntent().getStringExtra("section_name");
            question_id_list = getIntent().getIntArrayExtra("question_id_list");
            // Randomize Options'Order
            option_randomize = getIntent().getBooleanExtra("option_randomize", false);
        }

        // The result arrays are sized from the id list before the first question loads, so the
        // list extra must be present; Java zero-fills them, so no position counts as answered yet.
        answerd_list = new int[question_id_list.length];
        correct_list = new int[question_id_list.length];
        // Loads the first id because current_position is still 0 here; onRestoreInstanceState may
        // later replace it with the saved position.
        setQuestion(question_id_list[current_position]);

        // set touch listener
        LinearLayout optionGroup = (LinearLayout) this.findViewById(R.id.option_button_group);
        for (int i=0; i<optionGroup.getChildCount(); i++) {
            Button btn = (Button) optionGroup.getChildAt(i);
            // Only press and release animations; returning false lets the touch continue to the
            // button's normal click handling.
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Util.buttonDownAnimation(view);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Util.buttonUpAnimation(view);
                    }
                    return false;
                }
            });
        }

        // Gesture
        gestureDetector = initGestureDetector();

        // Set gesture listener to the scroll view
        ScrollView sv = (ScrollView)findViewById(R.id.main_scroll);
        // The scroll view's touches go to the shared detector, so a horizontal fling anywhere on
        // the question page can change the question.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // pass the events to the gesture detector
                // a return value of true means the detector is handling it
                // a return value of false means the detector didn't
                // recognize the event
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        // Set gesture listener to the image view
        SubsamplingScaleImageView iv = (SubsamplingScaleImageView)findViewById(R.id.question_image);
        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // ズーム時にGESTUREを無効にする
                SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) view;
                Log.d("###", "scale:" + Float.toString(imageView.getScale()));
                // At scale 0.5 or below the image counts as unzoomed and touches go to the
                // detector; above it, returning false leaves the touch to the image view so
                // panning a zoomed image does not flip questions.
                if (imageView.getScale() > 0.5){
                    // ズームが0.5より大きければGESTUREを使わずホバーを効かせる
                    Log.d("###", "false");
                    return false;
                }

                // pass the events to the gesture detector
                // a return value of true means the detector is handling it
                // a return value of false means the detector didn't
                // recognize the event
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // Only moves timeStart, so the time between onPause and this call is not added to
        // timeSpent.
        resumeTimer();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Adds the time since the last start or resume, so a question's time is kept when the user
        // leaves and returns.
        pauseTimer();
    }

    /**
     * Dispatches on the view's tag string, so the buttons must carry the tag "prev", "next",
     * "menu" or "enter"; any other tag does nothing.
     */
    public void onButtonClick(View view) {
        if (view.getTag().equals("prev")) {
            // On the first question prev reloads the same question, which clears its answered
            // state and restarts its timer.
            current_position = Math.max(0, current_position - 1);
            setQuestion(question_id_list[current_position]);
        } else if (view.getTag().equals("next")) {
            // Next on the last question asks for confirmation before leaving, whereas enter on the
            // last question leaves at once.
            if (current_position >= question_id_list.length-1) {
                finishTerm(true);
            } else {
                current_position++;
                setQuestion(question_id_list[current_position]);
            }
        }else if (view.getTag().equals("menu")) {
            // build an alertdialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Indexes 0 to 2 of these labels match the which values handled in onClick below.
            String[] item = {"付箋をつける", "共有する", "学習終了"};

            // The first label switches between adding and removing the note, following the stored
            // star for the current id.
            if (getStatusStar(question_id_list[current_position])){
                item[0] = "付箋をはずす";
            }

            builder.setItems(item, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                if (which == 0){
                    // PostIt
                    Boolean status = flipAnswerStar(question_id_list[current_position]);
                    // flipAnswerStar returns the new stored state, so the sticky-note image
                    // follows it directly.
                    findViewById(R.id.postit_image).setVisibility( status ? View.VISIBLE : View.INVISIBLE);
                }else if (which == 1){
                    // Sharing
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    // The shared text is the info line, the question text and the numbered
                    // options; a four-option question gives "1:a, 2:b, 3:c, 4:d" as its last line.
                    String s1 = ((TextView)findViewById(R.id.info_text)).getText().toString();
                    String s2 = question_data.question_text;
                    StringBuilder s = new StringBuilder();
                    // True/false lists two options, calculation lists none, and other types list
                    // four or five, by app mode and option_count; the texts come from the stored
                    // fields in their stored order.
                    if (question_data.question_type == Question.QUESTION_TYPE_TF) {
                        s.append("1:" + question_data.option_text_1 + ", ");
                        s.append("2:" + question_data.option_text_2);
                    } else if (question_data.question_type == Question.QUESTION_TYPE_CALC) {
                    } else {
                        // 選択肢：４つのデザイン
                        if (Util.isOptions4App(QuestionActivity.this) == true || option_count == 4) {
                            s.append("1:" + question_data.option_text_1 + ", ");
                            s.append("2:" + question_data.option_text_2 + ", ");
                            s.append("3:" + question_data.option_text_3 + ", ");
                            s.append("4:" + question_data.option_text_4);
                        } else {
                            s.append("1:" + question_data.option_text_1 + ", ");
                            s.append("2:" + question_data.option_text_2 + ", ");
                            s.append("3:" + question_data.option_text_3 + ", ");
                            s.append("4:" + question_data.option_text_4 + ", ");
                            s.append("5:" + question_data.option_text_5);
                        }
                    }

                    if (question_data.image_name != null) {
                        if (question_data.image_name.length() > 0) {
                            // The asset image is saved again as JPEG under the same name with
                            // ".png" replaced by ".jpg", on external storage when Util reports the
                            // card ready and in local storage otherwise.
                            Bitmap b = getAssetImage(question_data.image_name);
                            String imagePath = null;
                            String jpg_image_name = question_data.image_name.replace(".png", ".jpg");
                            try {
                                imagePath = Util.isSdCardReady() ?
                                        Util.saveJpegExternalStorage(QuestionActivity.this, jpg_image_name, b) :
                                        Util.saveJpegLocalStorage(QuestionActivity.this, jpg_image_name, b);
                            } catch (IOException e) {
                                e.printStackTrace();
                                imagePath = null;
                            }
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("image/jpg");
                            // An image that could not be saved is left out; the text is still shared.
                            if (imagePath != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                            }
                        }
                    }
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, s1 + "\n" + s2 + "\n\n" + s);
                    // The info line doubles as the message subject.
                    intent.putExtra(Intent.EXTRA_SUBJECT, s1);
                    // The chooser lets the user pick the app that receives the share.
                    startActivity(Intent.createChooser(intent, "共有"));
                }else if (which == 2){
                    // End
                    finishTerm(false);
                }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // Cancelable by back and by an outside touch, so dismissing the menu changes nothing.
            dialog.show();

        }else if (view.getTag().equals("enter")) {
            // Enter on the last question goes straight to the results, skipping the confirmation
            // that next shows.
            if (current_position >= question_id_list.length-1) {
                finishTerm(false);
            } else {
                Button btn = (Button) findViewById(R.id.next_button);
                // Clicking next_button reuses whatever click handling that button has instead of
                // calling setQuestion here.
                btn.performClick();
            }
        }
    }

    /**
     * Each tap flips a Boolean tag on the button; grading happens only when the number of pressed
     * options reaches question_data.correct_count.
     */
    public void onOptionButtonClick(View view) {
        // Ignored once graded or once the exposition is visible, which also covers an answer
        // revealed with the show-answer button.
        if (isAnswerd || findViewById(R.id.exposition_text).getVisibility() == View.VISIBLE) {
            return;
        }

        // A null tag reads as unpressed; setQuestion sets every tag to false, so null appears only
        // before that.
        Boolean flag = (Boolean)view.getTag();
        if (flag == null) flag = false;
        flag = !flag;
        view.setTag(flag);
        Util.setBackground(view, getDrawableResource(flag ? R.drawable.bg_option_button_pressed : R.drawable.bg_option_button_default));

        // Turning a button off never grades; it can only hide the enter button.
        if (!flag) {
            // Turning button off.
            LinearLayout optionGroup = (LinearLayout) this.findViewById(R.id.option_button_group);
            for (int i=0; i<optionGroup.getChildCount(); i++) {
                Button btn = (Button) optionGroup.getChildAt(i);
                Boolean tmp = (Boolean) btn.getTag();
                if (tmp != null && tmp) {
                    // Exist any pressed button
                    return;
                }
                // The enter button is hidden only when the scan reaches the fifth child (index 4)
                // without finding a pressed button before it.
                if ( i == 4 ) {
                    Button enterBtn = (Button) this.findViewById(R.id.enter_button);
                    enterBtn.setVisibility(View.GONE);
                }
            }
            return;
        }

        // Turned to ON.
        ArrayList<Integer> arrayList = getSelectedNumbers();
        // Example: with correct_count 2 the first press gives size 1 and returns, the second gives
        // size 2 and grades; after that isAnswerd blocks further taps.
        if (arrayList.size() == question_data.correct_count) {
            Boolean correct = true;
            if (arrayList != null && arrayList.size() > 0) {
                // We have answer.
                for (int num : arrayList) {
                    // Every pressed number must pass checkAnswer, so a single wrong 1-based
                    // position marks the whole answer incorrect.
                    if (question_data.checkAnswer(num) == false) {
                        correct = false;
                    }
                }
            }
            // 履修時間記録
            endTimer();
            // Check Registered or Temporary User
            if (Util.validated_user(this)) {
                // Set RealHistory
                setHistory(correct);
            }

            // Update view
            showAnswer(correct);
        }
    }

    /**
     * Calculation questions have no option buttons, so this button grades them as correct and
     * records them; for other types it only reveals the answer and records neither status, history
     * nor the per-position arrays.
     */
    public void onShowAnswerButtonClick(View view){
        // Show Answer Exposition_text only
        if(isAnswerd){
            return;
        }

        if(question_data.question_type == Question.QUESTION_TYPE_CALC){
            // Picture Question Type
            Boolean correct = true;
            // 履修時間記録
            endTimer();
            // Check Registered or Temporary User
            if (Util.validated_user(this)) {
                // Set RealHistory
                UserDataHelper helper = UserDataHelper.getInstance(QuestionActivity.this);
                // Same history call as setHistory, made after endTimer so timeSpent includes this
                // question's time.
                helper.setReviewHistory(timeSpent, correct);
            }

            // Update view
            showAnswer(correct);
        }else{
            // Update view
            showAnswerOnly();
        }
    }

    /**
     * Stores the time and result; callers run endTimer first so timeSpent is final, and call this
     * only for a validated user.
     */
    protected void setHistory(boolean correct) {
        UserDataHelper helper = UserDataHelper.getInstance(QuestionActivity.this);
        helper.setReviewHistory(timeSpent, correct);
    }

    /**
     * Fills the result banner, highlights the answers, stores the status and marks this position,
     * then sets isAnswerd so option taps stop.
     */
    protected void showAnswer(boolean correct) {
        TextView view = (TextView)findViewById(R.id.result_text);
        view.setVisibility(View.VISIBLE);
        view.setText(this.getString(correct ? R.string.correct : R.string.incorrect));
        view.setTextColor(Util.getColor(this, correct ? R.color.correct_text_fg : R.color.incorrect_text_fg));
        view.setBackgroundColor(Util.getColor(this, correct ? R.color.correct_text_bg : R.color.incorrect_text_bg));

        showAnswerSub();

        // update answer
        int qid = question_id_list[current_position];
        // The stored status is keyed by section and question id, so it follows the question across
        // sessions, unlike the two arrays.
        updateResult(qid, correct);
        // Storing the id rather than 1 keeps a slot nonzero only after an answer. A position can be
        // answered again after moving back to it, so the correct slot follows the latest answer.
        answerd_list[current_position] = qid;
        correct_list[current_position] = correct ? qid : 0;

        isAnswerd = true;
    }

    /**
     * Reveal path without grading: the banner shows the exposition label, nothing is recorded and
     * isAnswerd stays false.
     */
    protected void showAnswerOnly() {
        TextView view = (TextView)findViewById(R.id.result_text);
        view.setVisibility(View.VISIBLE);
        view.setText(this.getString(R.string.exposition));
        view.setTextColor(Util.getColor(this, R.color.exposition_text_fg));
        view.setBackgroundColor(Util.getColor(this, R.color.exposition_text_bg));

        showAnswerSub();
    }

    /**
     * Shared by both reveal paths: disables the show-answer button, marks the correct options,
     * shows the exposition and enter button, then scrolls.
     */
    protected void showAnswerSub() {
        // Disable Show Answer　Button
        findViewById(R.id.show_answer).setEnabled(false);

        // Show Answer Group.
        Boolean isCorrect;
        // For true/false questions no option is highlighted and the scroll target is the result
        // banner instead of the option list.
        if (question_data.question_type == Question.QUESTION_TYPE_TF) {
            isCorrect = true;
        } else {
            isCorrect = false;
        }

        LinearLayout optionGroup = (LinearLayout) this.findViewById(R.id.option_button_group);
        // Show Answer Button on/off
        if (!isCorrect) {
            for (int i = 0; i < optionGroup.getChildCount(); i++) {
                // checkAnswer takes the 1-based position i + 1; a correct option the user pressed
                // gets the pressed-correct background, an unpressed one the plain correct
                // background.
                Boolean ok = question_data.checkAnswer(i + 1);
                if (ok) {
                    Button btn = (Button) optionGroup.getChildAt(i);
                    Boolean pressed = (Boolean) btn.getTag();
                    Util.correctButtonAnimation(optionGroup.getChildAt(i));
                    Util.setBackground(btn, getDrawableResource(pressed != null && pressed ? R.drawable.bg_option_button_pressed_correct : R.drawable.bg_option_button_correct));
                }
            }
        }

        // OptionText highlight
        if (!isCorrect) {
            TableLayout tableLayout = (TableLayout) this.findViewById(R.id.option_list);
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                // Rows are matched by the same 1-based position, and the number cell of each
                // correct row is tinted.
                Boolean ok = question_data.checkAnswer(i + 1);
                if (ok) {
                    TableRow row = (TableRow) tableLayout.getChildAt(i);
                    TextView numberText = (TextView) row.getChildAt(0);
                    numberText.setBackgroundColor(Util.getColor(this, R.color.correct_option_text_bg));
                }
            }
        }

        // Expositon text.
        Boolean showExposition = true;
        // The exposition shows when there is exposition text or a percentage of 0 or more;
        // setQuestion already set its text, so only visibility changes here.
        if (question_data.exposition_text != null || question_data.percentage >= 0) {
        } else {
            showExposition = false;
        }
        if (showExposition) {
            // Show
            TextView view = (TextView) findViewById(R.id.exposition_text);
            view.setVisibility(View.VISIBLE);
        } else {
            // Hide
            TextView view = (TextView) findViewById(R.id.exposition_text);
            view.setVisibility(View.GONE);
        }

        Button nextButton = (Button)findViewById(R.id.enter_button);
        nextButton.setVisibility(View.VISIBLE);

        // 正解表示位置までスクロールする
        final boolean isTrueFalseFinal = isCorrect;
        ScrollView sv = (ScrollView)findViewById(R.id.main_scroll);

        // Posted so the scroll runs after layout, when the target's getTop is known; the
        // Runnable's fields are looked up when it is created.
        sv.post(new Runnable() {
            // ②実際にスクロールさせたいViewのインスタンスを保持しておく
            ScrollView sv = (ScrollView) findViewById(R.id.main_scroll);
            View tgt = findViewById(isTrueFalseFinal ? R.id.result_text : R.id.option_list);

            @Override
            public void run() {
                // ③保持しておいたViewをターゲット指定して, そこまでスクロールさせる
                sv.smoothScrollTo(0, tgt.getTop());
            }
        });
    }

    /**
     * A question with no stored status counts as having no star.
     */
    protected boolean getStatusStar(int question_id){
        UserDataHelper helper = UserDataHelper.getInstance(QuestionActivity.this);
        AnswerStatus item = helper.getAnswerStatus(section_id, question_id);
        if (item != null) {
            return item.star;
        } else {
            return false;
        }
    }

    protected Boolean flipAnswerStar(int question_id) {
        UserDataHelper helper = UserDataHelper.getInstance(QuestionActivity.this);
        return helper.flipAnswerStar(section_id, question_id);
    }

    /**
     * Status is stored for this section and id, replacing any earlier result for the question.
     */
    protected void updateResult(int id, boolean isCorrect) {
        UserDataHelper helper = UserDataHelper.getInstance(QuestionActivity.this);
        // 1: correct, 2: incorrect
        int status = isCorrect ? AnswerStatus.CORRECT : AnswerStatus.INCORRECT;
        helper.setAnswerStatus(section_id, id, status);
    }

    /**
     * Builds randomize_map: a random order when the session asked for one and the question allows
     * it (randomize_type nonzero), otherwise the order stored in the exam data; the four-option
     * variants apply in the four-option app or when option_count is 4.
     */
    protected void setRandomizeMap(Question q) {
        ExamDataHelper helper = ExamDataHelper.getInstance(this);
        // The exam question is looked up on every call, but its options_order is read only on the
        // fixed-order branch.
        ExamQuestion examQuestion = helper.getExamQuestion(section_id, q.id);

        if (option_randomize && q.randomize_type != 0) {
            if (Util.isOptions4App(this) == false && option_count != 4) {
                // normal random order
                randomize_map = q.randomize();
            } else {
                // 4 choice only
                randomize_map = q.randomize4choice();
            }
        } else {
            if (Util.isOptions4App(this) == false && option_count != 4) {
                randomize_map = q.orderOptions(examQuestion.options_order);
            } else {
                randomize_map = q.order4Options(examQuestion.options_order);
            }
        }
    }

    /**
     * Loads and shows one question and resets all answer state; it is the only place that starts
     * the timer and clears isAnswerd.
     */
    public void setQuestion(int question_id) {
        MasterDataHelper helper = MasterDataHelper.getInstance(QuestionActivity.this);
        Question question = helper.getQuestion(question_id);
        // question_data is assigned before the null check, so it stays null until another question
        // loads. The dialog cannot be cancelled, so the user leaves through one of its buttons.
        question_data = question;
        // Read before the null check, but hasStar is used only on the success path.
        boolean hasStar = getStatusStar(question_id);

        // Show Question
        if (question == null){
            // Master Data Not Found Exception ==================================================
            new AlertDialog.Builder(QuestionActivity.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.no_question_title) + question_id)
            .setMessage(getString(R.string.no_question_message))
            .setCancelable(false)
            .setNegativeButton("スキップして次の問題へ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Skip moves on like next, but on the last question it leaves without
                    // confirmation; each missing id in a row shows its own dialog.
                    if (current_position >= question_id_list.length-1) {
                        finishTerm(false);
                    } else {
                        current_position++;
                        setQuestion(question_id_list[current_position]);
                    }
                    return;
                }
            })
            .setPositiveButton("学習を終了して戻る", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishTerm(false);
                    return;
                }
            })
            .show();
            return;
        }
        // Reset
        // Show Question
        TextView view = (TextView)findViewById(R.id.exposition_text);
        // Hides everything a previous answer revealed, since the same views are reused for every
        // question.
        view.setVisibility(View.GONE);
        view = (TextView)findViewById(R.id.result_text);
        view.setVisibility(View.GONE);
        Button btn = (Button)findViewById(R.id.enter_button);
        btn.setVisibility(View.GONE);
        findViewById(R.id.show_answer).setVisibility(View.VISIBLE);
        findViewById(R.id.show_answer).setEnabled(true);

        // スクロールを一番上に戻す
        ScrollView sv = (ScrollView)findViewById(R.id.main_scroll);
        // Posted so the return to the top runs after the new content is laid out.
        sv.post(new Runnable() {
            ScrollView sv = (ScrollView) findViewById(R.id.main_scroll);
            @Override
            public void run() {
                sv.scrollTo(0,0);
            }
        });

        // Switch View
        boolean isTorF;
        // Three layouts: true/false shows tf_button_group, calculation shows neither group and no
        // option list, and other types show the option buttons.
        if (question_data.question_type == Question.QUESTION_TYPE_TF) {
            isTorF = true;
        } else {
            isTorF = false;
        }
        if (question_data.question_type == Question.QUESTION_TYPE_CALC) {
            // Picture question type
            LinearLayout l = (LinearLayout) findViewById(R.id.option_button_group);
            l.setVisibility(View.GONE);
            l = (LinearLayout) findViewById(R.id.tf_button_group);
            l.setVisibility(View.GONE);

        } else {
            LinearLayout l = (LinearLayout) findViewById(R.id.option_button_group);
            l.setVisibility(isTorF ? View.GONE : View.VISIBLE);
            l = (LinearLayout) findViewById(R.id.tf_button_group);
            l.setVisibility(isTorF ? View.VISIBLE : View.GONE);

            // hide / choice 5
            if(!isTorF){
                // A null fifth text hides the fifth button and row; a five-option question shows
                // them again.
                if(question_data.option_text_5 == null){
                    option_count = 4;
                    btn = (Button)findViewById(R.id.option_button_5);
                    btn.setVisibility(View.GONE);
                    TableRow row = (TableRow)findViewById(R.id.option_text_5);
                    row.setVisibility(View.GONE);
                }else{
                    option_count = 5;
                    btn = (Button)findViewById(R.id.option_button_5);
                    btn.setVisibility(View.VISIBLE);
                    TableRow row = (TableRow)findViewById(R.id.option_text_5);
                    row.setVisibility(View.VISIBLE);
                }
            }else{
                option_count = 2;
            }
        }

        // Randomize options
        setRandomizeMap(question);

        // Reset button color
        LinearLayout ll = (LinearLayout) findViewById(R.id.option_button_group);
        // Every tag goes back to false in both groups, so getSelectedNumbers and
        // onOptionButtonClick see no pressed button.
        for (int i=0; i<ll.getChildCount(); i++) {
            ll.getChildAt(i).setTag(false);
            Util.setBackground(ll.getChildAt(i), getDrawableResource(R.drawable.bg_option_button_default));
        }
        ll = (LinearLayout) findViewById(R.id.tf_button_group);
        for (int i=0; i<ll.getChildCount(); i++) {
            ll.getChildAt(i).setTag(false);
            Util.setBackground(ll.getChildAt(i), getDrawableResource(R.drawable.bg_option_button_default));
        }

        isAnswerd = false;

        // Update Text
        String title_text = (section_name.length() == 0) ? chapter_name : section_name;
        ((TextView) findViewById(R.id.title_text)).setText(title_text);

        // The sticky-note image follows the stored star; INVISIBLE keeps its space in the layout.
        findViewById(R.id.postit_image).setVisibility(hasStar ? View.VISIBLE : View.INVISIBLE);
        ((TextView)findViewById(R.id.question_text)).setText(question.question_text);
        // A null exposition becomes empty text; a percentage of 65 appends "\n【正答率65%】" ("%%"
        // prints a literal percent), and a negative percentage appends nothing.
        String s_exp = question_data.exposition_text != null ? question_data.exposition_text : "";
        if (question_data.percentage >= 0) {
            s_exp = String.format("%s\n【正答率%d%%】", s_exp, question_data.percentage);
        }
        ((TextView)findViewById(R.id.exposition_text)).setText(s_exp);

        // ４つのデザイン
        String[] option_text_list;
        // Four texts in the four-option app or when option_count is 4, otherwise five; each goes
        // to the table row at the same index.
        if( Util.isOptions4App(this) == false && option_count != 4){
            option_text_list = new String[]{
                    question.option_text_1, question.option_text_2, question.option_text_3, question.option_text_4, question.option_text_5
            };
        }else{
            option_text_list = new String[]{
                    question.option_text_1, question.option_text_2, question.option_text_3, question.option_text_4
            };
        }

        TableLayout t = (TableLayout)findViewById(R.id.option_list);
        // Rows are still filled for calculation questions, though the table is hidden for them.
        t.setVisibility(isTorF == false && question.question_type != Question.QUESTION_TYPE_CALC ? View.VISIBLE : View.GONE);
        if (isTorF == false) {
            TableRow row;
            TextView tv1, tv2;
            int counter = 0;
            for (String s : option_text_list) {
                row = (TableRow) t.getChildAt(counter);
                tv1 = (TextView) row.getChildAt(0);
                tv2 = (TextView) row.getChildAt(1);

                // The number cell shows the 1-based position, and any tint left from a previous
                // answer is cleared.
                tv1.setText(String.valueOf(counter + 1));
                tv2.setText(s);
                tv1.setBackgroundColor(Color.TRANSPARENT);

                counter++;
            }
        }

        ((TextView)findViewById(R.id.count_text)).setText((current_position+1) + "/" + question_id_list.length);

        String title_sub = makeSubTitleString(question);
        ((TextView)findViewById(R.id.info_text)).setText(title_sub);

        // A null or empty image name, or an asset that fails to open, gives null and hides the
        // image view.
        Bitmap bitmap = getAssetImage(question.image_name);
        SubsamplingScaleImageView siv = (SubsamplingScaleImageView)findViewById(R.id.question_image);
        if (bitmap != null) {
            setImageView(siv, bitmap);
        }
        siv.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);

        // タイマー開始
        startTimer();
    }

    /**
     * Reads from the assets folder under "images/"; any failure is logged and gives null.
     */
    Bitmap getAssetImage(String name) {
        if (name != null && name.length() > 0) {
            AssetManager mAssetManager = getResources().getAssets();
            String filePath = "images/" + name;
            try {
                InputStream in = mAssetManager.open(filePath);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap;
            } catch (Exception e) {
                Log.e("###", e.toString());
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Both sides are scaled by the same factor and truncated to int, with filtering off.
     */
    public static Bitmap getZoomedImage(Bitmap image, float magnification) {
        int w = (int) (image.getWidth() * magnification);
        int h = (int) (image.getHeight() * magnification);
        return Bitmap.createScaledBitmap(image, w, h, false);
    }

    /**
     * The factor is screen width / bitmap width * 2, so the image becomes twice the screen width;
     * a 1080 px screen and a 540 px bitmap give r = 4 and a 2160 px wide bitmap, which shown at
     * screen width is a scale of 0.5.
     */
    void setImageView(SubsamplingScaleImageView imageView, Bitmap bitmap) {
		Display  disp = this.getWindowManager().getDefaultDisplay();
		Point  point = new Point();
		disp.getSize(point);
		float  r = (float) point.x / bitmap.getWidth() * 2;
        imageView.setImage(ImageSource.bitmap(getZoomedImage(bitmap, r)));
    }

    /**
     * The header depends on technical_type; a past-exam question gives "count回 year年 type 午前
     * 問題番号:n", and every header ends with the taxonomy stars.
     */
    protected String makeSubTitleString(Question q){
        StringBuilder sb = new StringBuilder();
        if (q.technical_type == Question.TECH_TYPE_HFI || q.technical_type == Question.TECH_TYPE_RFHFI) {
            sb.append(q.chapter_name + " ");
            sb.append("問:" + q.question_number);
        } else if (q.technical_type == Question.TECH_TYPE_JT_MOGI) {
            sb.append(q.count + "回 ");
            sb.append("問:" + q.question_number);
        } else {
            sb.append(q.count + "回 ");
            sb.append(q.year + "年 ");
            sb.append(UtilString.get_technical_type_name(q.technical_type) + " ");
            sb.append((q.ampm_type == Question.AM ? "午前" : "午後") + " ");
            sb.append("問題番号:" + q.question_number);
        }

        String s = "";
        for (int i = 3; i > 0; i--) {
            if(i <= q.taxonomy){
                s += "★";
            }else{
                s += "　";
            }
        }
        sb.append(" [" + s + "]");
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour without calling super: back always asks before
        // leaving.
        finishTerm(true);
    }

    /**
     * With confirm true only a dialog is shown, and "はい" calls back with false; with false it
     * starts ResultActivity with the totals at once, and nothing here calls finish().
     */
    void finishTerm(Boolean confirm) {
        if (confirm) {
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("確認")
            .setMessage("学習を終了します。よろしいですか？")
            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishTerm(false);
                }
            })
            .setNegativeButton("いいえ", null)
            .show();
            return;
        }

        // move to result activity
        Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
        intent.putExtra("section_id", section_id);
        intent.putExtra("number_of_questions", question_id_list.length);
        // Positions never graded, or only revealed, stay zero and are not counted.
        intent.putExtra("number_of_answers", Util.count_nonzero(answerd_list));
        intent.putExtra("number_of_corrects", Util.count_nonzero(correct_list));
        startActivity(intent);
    }

    // utils

    ArrayList<Integer> getSelectedNumbers() {
        // 1-based positions of the pressed buttons in ascending order, taken from the true/false
        // group for true/false questions and from the option group otherwise.
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        LinearLayout optionGroup = (LinearLayout) this.findViewById(
                question_data.question_type == Question.QUESTION_TYPE_TF ? R.id.tf_button_group : R.id.option_button_group);
        for (int i = 0; i < optionGroup.getChildCount(); i++) {
            Boolean tmp = (Boolean) optionGroup.getChildAt(i).getTag();
            if (tmp != null && tmp) {
                arrayList.add(i+1);
            }
        }
        return arrayList;
    }

    int[] getRandomizeArray() {
        // Hands the positions 1 to 5 to Util.randomize.
        int[] arr = {1,2,3,4,5};
        return Util.randomize(arr);
    }

    // 画面状態のパラメータを保存します
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // chapter_name and section_name are not saved; onCreate reads them from the intent again
        // on recreation.
        outState.putBoolean("isAnswerd", isAnswerd);
        outState.putInt("section_id", section_id);
        outState.putIntArray("question_id_list", question_id_list);
        outState.putInt("current_position", current_position);
        outState.putBoolean("option_randomize", option_randomize);
        outState.putIntArray("answerd_list", answerd_list);
        outState.putIntArray("correct_list", correct_list);
    }

    // 保存したパラメータを復元します
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate, so the values restored here replace the fresh arrays
        // onCreate built and the question it loaded at position 0.
        section_id = savedInstanceState.getInt("section_id");
        question_id_list = savedInstanceState.getIntArray("question_id_list");
        current_position = savedInstanceState.getInt("current_position");
        option_randomize = savedInstanceState.getBoolean("option_randomize");
        answerd_list = savedInstanceState.getIntArray("answerd_list");
        correct_list = savedInstanceState.getIntArray("correct_list");

        // This reloads the question, which resets isAnswerd to false and clears any pressed
        // buttons, so isAnswerd is restored after it: an answered question stays answered.
        setQuestion(question_id_list[current_position]);
        isAnswerd = savedInstanceState.getBoolean("isAnswerd");

    }

    // Gesture

    private GestureDetector initGestureDetector() {
        return new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    private SwipeDetector swipeDetector = new SwipeDetector();

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                           float velocityY) {
                        try {
                            // Flings are tested for down and up first, and those do nothing; a
                            // left swipe leads to the next question and a right swipe to the
                            // previous one.
                            if (swipeDetector.isSwipeDown(e1, e2, velocityY)) {
                                // top to bottom swipe
                            } else if (swipeDetector.isSwipeUp(e1, e2, velocityY)) {
                                // bottom to top swipe
                            } else if (swipeDetector.isSwipeLeft(e1, e2, velocityX)) {
                                // right to left swipe.
                                int w = getWidth();
                                View targetObject = findViewById(R.id.main_scroll);
                                TranslateAnimation slideA =
                                        new TranslateAnimation(1, -w, 1, 0);
                                AlphaAnimation alphaA =
                                        new AlphaAnimation(0.9f, 0.0f);
                                AnimationSet animationSet = new AnimationSet(true);
                                animationSet.addAnimation(slideA);
                                animationSet.addAnimation(alphaA);
                                animationSet.setDuration(ANIMATION_DURATION);
                                animationSet.setRepeatCount(0);
                                animationSet.setFillAfter(false);
                                animationSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Animation終了時に実行するメソッドを呼ぶ
                                        Button btn = (Button) findViewById(R.id.next_button);
                                        // Clicking on animation end means the question changes
                                        // only after the slide has finished.
                                        btn.performClick();
                                        return;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                targetObject.startAnimation(animationSet);

                            } else if (swipeDetector.isSwipeRight(e1, e2, velocityX)) {
                                // left to right swipe
                                int w = getWidth();
                                View targetObject = findViewById(R.id.main_scroll);
                                TranslateAnimation slideA =
                                        new TranslateAnimation(1, w, 1, 0);
                                AlphaAnimation alphaA =
                                        new AlphaAnimation(0.9f, 0.0f);
                                AnimationSet animationSet = new AnimationSet(true);
                                animationSet.addAnimation(slideA);
                                animationSet.addAnimation(alphaA);
                                animationSet.setDuration(ANIMATION_DURATION);
                                animationSet.setRepeatCount(0);
                                animationSet.setFillAfter(false);
                                animationSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {}

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Animation終了時に実行するメソッドを呼ぶ
                                        Button btn = (Button) findViewById(R.id.back_button);
                                        // A right swipe clicks back_button once its slide ends.
                                        btn.performClick();
                                        return;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });

                                targetObject.startAnimation(animationSet);
                            }
                        } catch (Exception e) {
                            // Any exception while detecting or animating is swallowed; both paths
                            // return false, so the fling is never consumed.
                            return false;
                        }
                        return false;
                    }

                });
    }


    // 履修時間を計算します
    protected void startTimer() {
        // Starting a question throws away any time left over from the previous one.
        timeStart = System.currentTimeMillis();
        timeEnd = 0;
        timeSpent = 0;
    }

    /**
     * Adds the time since the latest start or resume: start at 0 s, pause at 10 s (10 s spent),
     * resume at 60 s and answer at 65 s gives 15 s.
     */
    protected void endTimer() {
        timeEnd = System.currentTimeMillis();
        timeSpent += (timeEnd - timeStart);
    }

    /**
     * Moves only the start mark and keeps the accumulated time.
     */
    protected void resumeTimer() {
        timeStart = System.currentTimeMillis();
    }

    protected void pauseTimer() {
        long curTime = System.currentTimeMillis();
        timeSpent += curTime - timeStart;
        timeEnd = 0;
    }

    public Drawable getDrawableResource(int resource_id) {
        return getDrawable(resource_id);
    }

    /**
     * Screen width in pixels, used as the distance of the swipe animations.
     */
    public int getWidth() {
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);
        return point.x;

    }
}
