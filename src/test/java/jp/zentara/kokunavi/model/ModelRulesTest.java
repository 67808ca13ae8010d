/*
 * Tests the question model and the master, user, progress-status and exam data helpers against
 * master data installed before each test. setUp fills the shared fields, and each test calls a
 * helper and compares its result with fixed ids, texts or counts. options takes a snapshot of a
 * question's option slots so texts can be followed through a reordering. assertOnlyCorrect then
 * checks that checkAnswer accepts exactly the slots now holding the correct texts. storeExam7
 * stores one exam with three unanswered questions, which two tests build on.
 */
package jp.zentara.kokunavi.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.dorvotro.ptot_core.AppTestSupport;
import jp.dorvotro.stubserver.ExamServer;

/** Rules of the model: option orders, keyword search, progress, review totals, stars, exam totals. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Question ids in the installed master data, each chosen for the shape the assertions need.
     * TWO_ANSWERS has five options with the first and third correct. FOUR_OPTIONS is reordered
     * through order4Options, TRUE_FALSE has only ○ and ×, and FIXED_ORDER gets null from
     * randomize4choice.
     */
    static final int TWO_ANSWERS = 42113031, FOUR_OPTIONS = 40112003, TRUE_FALSE = 40113016, FIXED_ORDER = 42112035;
    /**
     * Delivery time stored with exam 7 by storeExam7 and expected back unchanged from getExam.
     */
    static final Timestamp DELIVERED = Timestamp.valueOf("2026-10-01 09:00:00");
    ExamServer server;
    Context context;
    MasterDataHelper master;

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
        // Master data is installed before the helper is fetched, so its queries see the question
        // rows these tests use.
        AppTestSupport.installMaster();
        context = AppTestSupport.context();
        master = MasterDataHelper.getInstance(context);
    }

    @Test
    public void randomizeMovesEachAnswerWithItsOptionText() {
        // The loop repeats so that many shuffled orders are checked, not only one that happens to
        // leave options in place.
        for (int n = 0; n < 20; n++) {
            // A fresh Question is fetched each round because randomize rearranges its option
            // fields in place; before keeps the stored order.
            Question q = master.getQuestion(TWO_ANSWERS);
            String[] before = options(q);
            int[] r = q.randomize();
            assertArrayEquals(new int[]{1, 2, 3, 4, 5}, sorted(r));
            // r[i] is the 1-based slot where original option i+1 landed, so before[i] must now sit
            // at index r[i]-1; for example, r[0] = 3 means the first original text is now in slot
            // 3.
            for (int i = 0; i < 5; i++) assertEquals(before[i], options(q)[r[i] - 1]);
            assertOnlyCorrect(q, before[0], before[2]);

            q = master.getQuestion(TWO_ANSWERS);
            // randomize4choice shuffles only the first four slots, so r is a permutation of 1..4
            // and the fifth text stays where it was.
            r = q.randomize4choice();
            assertArrayEquals(new int[]{1, 2, 3, 4}, sorted(r));
            assertEquals(before[4], q.option_text_5);
            assertOnlyCorrect(q, before[0], before[2]);
        }
        Question tf = master.getQuestion(TRUE_FALSE);
        // A true/false question is never shuffled: randomize and orderOptions both return null,
        // and ○ and × stay in slots 1 and 2.
        assertNull(tf.randomize());
        assertNull(tf.orderOptions("2,1"));
        assertArrayEquals(new String[]{"○", "×", null, null, null}, options(tf));
        assertTrue(tf.checkAnswer(1));
        Question fixed = master.getQuestion(FIXED_ORDER);
        // This question refuses the four-choice shuffle, and its first option keeps the stored
        // text.
        assertNull(fixed.randomize4choice());
        assertEquals("腹痛を伴う38℃台の発熱", fixed.option_text_1);
    }

    @Test
    public void storedOrdersPutOptionsInSlotsAndAnswersFollow() {
        Question q = master.getQuestion(TWO_ANSWERS);
        String[] before = options(q);
        // An empty stored order applies nothing and returns null.
        assertNull(q.orderOptions(""));
        // The fifth entry is derived from the four given.
        assertArrayEquals(new int[]{2, 4, 1, 5, 3}, q.orderOptions("2,4,1,5"));
        // Slot k receives original option order[k]: slot 1 gets option 2, slot 2 gets option 4,
        // slot 3 gets option 1 and slot 4 gets option 5. The unused 3 fills slot 5, giving
        // {2,4,1,5,3}.
        assertArrayEquals(new String[]{before[1], before[3], before[0], before[4], before[2]}, options(q));
        assertOnlyCorrect(q, before[0], before[2]);
        // Originals 1 and 3, the correct ones, now sit in slots 3 and 5.
        assertTrue(q.checkAnswer(3) && q.checkAnswer(5));

        Question four = master.getQuestion(FOUR_OPTIONS);
        // Only the first four entries of the order are applied and returned, so the trailing 5 has
        // no effect and slot five stays null.
        assertArrayEquals(new int[]{3, 4, 1, 2}, four.order4Options("3,4,1,2,5"));
        assertArrayEquals(new String[]{"25〜30", "35〜40", "5〜8", "12〜20", null}, options(four));
        // Slot 4 now holds original option 2, the correct one, while slot 2 holds original option
        // 4.
        assertTrue(four.checkAnswer(4));
        assertFalse(four.checkAnswer(2));
    }

    @Test
    public void keywordsAreJoinedByAndOrOrAndMatchedLiterally() {
        // AND keeps questions that hold every keyword, OR those that hold any of them. Ids come
        // back in the helper's own order, not sorted.
        assertArrayEquals(new int[]{40113007, 42113042}, search("AND", "高齢者", "血圧"));
        assertArrayEquals(new int[]{40113004, 40113007, 40113012, 42113041, 42113042, 40112011, 42112034, 42112043},
                search("OR", "高齢者", "血圧"));
        // % and _ find only questions containing those characters, and a lone backslash finds
        // none. A search without matches returns null, not an empty array.
        assertArrayEquals(new int[]{40113004, 42113031, 42112044}, search("AND", "%"));
        assertArrayEquals(new int[]{40113014}, search("AND", "_"));
        assertNull(search("AND", "\\"));
        assertNull(search("AND", "透析"));
        // Only the true/false question holds this word, and searches leave true/false out.
        assertNull(search("AND", "アルコール製剤"));
    }

    @Test
    public void keywordSearchNarrowsByYearChapterOfItsTypeAndTaxonomy() {
        List<Integer> none = Collections.emptyList();
        List<Chapter> noChapter = Collections.emptyList();
        String[] word = {"高齢者"};
        assertArrayEquals(new int[]{40113007, 42113041, 42113042},
                master.getQuestionListByKeywords(word, "AND", List.of(2024), noChapter, none));
        // Each Chapter carries a type matching an id prefix (40 or 42), so chapter 5 counts only
        // under its own type.
        assertArrayEquals(new int[]{40113007, 42113041, 42113042, 42112043}, master.getQuestionListByKeywords(word, "AND",
                none, List.of(new Chapter(1, "人体の構造と機能", 40), new Chapter(5, "老年看護", 42)), none));
        // Chapter 5 paired with type 40 matches none of these questions, so the result is null.
        assertNull(master.getQuestionListByKeywords(word, "AND", none, List.of(new Chapter(5, "老年看護", 40)), none));
        assertArrayEquals(new int[]{42113041, 40112011},
                master.getQuestionListByKeywords(word, "AND", none, noChapter, List.of(Question.TAXONOMY_EASY)));
    }

    @Test
    public void studyProgressCountsEveryRowReviewProgressOnlyAnswers() {
        UserDataHelper user = UserDataHelper.getInstance(context);
        // The same answers and star go into sections 11 and 7, so the study and review counts
        // below are taken from identical rows.
        for (int section : new int[]{11, 7}) {
            user.setAnswerStatus(section, 40112003, AnswerStatus.CORRECT);
            user.setAnswerStatus(section, 40113004, AnswerStatus.INCORRECT);
            user.flipAnswerStar(section, 40113005);
        }
        user.updateProgress(11);
        // updateProgress counts every stored row as answered, star-only row included, giving total
        // 3, answered 3 and correct 1.
        assertProgress(user.getProgress(11), 3, 3, 1);

        storeExam7();
        user.updateReviewProgress(7);
        // With exam 7 stored, review progress reports total 3 but counts only the two rows with a
        // status as answered.
        assertProgress(user.getProgress(7), 3, 2, 1);
        // An exam without questions leaves its row alone.
        user.setProgress(8, 5, 4, 3);
        user.updateReviewProgress(8);
        assertProgress(user.getProgress(8), 5, 4, 3);
    }

    @Test
    public void reviewHistoryAddsUpEachAnswer() {
        UserDataHelper user = UserDataHelper.getInstance(context);
        assertNull(user.getReviewHistory());
        // Each call adds one answer: times are summed (30+45+5=80), questions counted (3) and
        // correct answers counted (2). Before any call, getReviewHistory returns null.
        user.setReviewHistory(30, true);
        user.setReviewHistory(45, false);
        user.setReviewHistory(5, true);
        ReviewHistory h = user.getReviewHistory();
        assertEquals(80, h.total_time_spent);
        assertEquals(3, h.number_of_questions);
        assertEquals(2, h.number_of_correct_answers);
    }

    @Test
    public void flipAnswerStarKeepsTheStatusAndAnswersKeepTheStar() {
        UserDataHelper user = UserDataHelper.getInstance(context);
        user.setAnswerStatus(7, 40112003, AnswerStatus.INCORRECT);
        // flipAnswerStar returns the new star value and leaves the status unchanged, and a later
        // setAnswerStatus keeps the star.
        assertTrue(user.flipAnswerStar(7, 40112003));
        assertStatus(user.getAnswerStatus(7, 40112003), AnswerStatus.INCORRECT, true);
        user.setAnswerStatus(7, 40112003, AnswerStatus.CORRECT);
        assertStatus(user.getAnswerStatus(7, 40112003), AnswerStatus.CORRECT, true);
        assertFalse(user.flipAnswerStar(7, 40112003));
        assertStatus(user.getAnswerStatus(7, 40112003), AnswerStatus.CORRECT, false);
        assertTrue(user.flipAnswerStar(7, 40113004));
        // Starring a question that has no row yet creates one with status 0.
        assertStatus(user.getAnswerStatus(7, 40113004), 0, true);

        // The study table (StudyQuestionActivity) keeps its status the same way.
        ProgressStatusDataHelper study = ProgressStatusDataHelper.getInstance(context);
        study.setProgressStatus(ProgressStatusDataHelper.TBL_STUDY, 40112003, ProgressStatusDataHelper.UNCORRECTED);
        assertTrue(study.flipAnswerStar(ProgressStatusDataHelper.TBL_STUDY, 40112003));
        ProgressStatus s = study.getProgressStatus(ProgressStatusDataHelper.TBL_STUDY, 40112003);
        assertEquals(ProgressStatusDataHelper.UNCORRECTED, s.status);
        assertTrue(s.star);
    }

    @Test
    public void studyProgressIsGroupedBySectionAndFilteredByStatus() {
        ProgressStatusDataHelper ps = ProgressStatusDataHelper.getInstance(context);
        String study = ProgressStatusDataHelper.TBL_STUDY;
        ps.setProgressStatus(study, 40112003, ProgressStatusDataHelper.CORRECTED);   // section 11
        ps.setProgressStatus(study, 40113004, ProgressStatusDataHelper.UNCORRECTED); // section 11
        ps.flipAnswerStar(study, 40113005);                                          // section 11, unanswered
        ps.setProgressStatus(study, 40112006, ProgressStatusDataHelper.CORRECTED);   // section 12
        ps.setProgressStatus(study, 40113007, ProgressStatusDataHelper.CORRECTED);   // section 12
        ps.setProgressStatus(study, 40112011, ProgressStatusDataHelper.CORRECTED);   // chapter 2
        ps.setProgressStatus(ProgressStatusDataHelper.TBL_REVIEW, 40112008, ProgressStatusDataHelper.CORRECTED);

        SparseArray<Progress> list = ps.getProgressList(study, Question.TECH_TYPE_NS_REQ, 1);
        assertEquals(2, list.size());
        // getProgressList leaves total at 0 and counts only rows with a status. Section 11 gives
        // answered 2 (the star-only row is left out) and correct 1; chapter 2 and the review-table
        // row are not grouped.
        assertProgress(list.get(11), 0, 2, 1);
        assertProgress(list.get(12), 0, 2, 2);

        // The ids are out of order and include a review-table question; results come back in
        // ascending order and drawn only from the study table.
        int[] ids = {40113007, 40112003, 40113005, 40112006, 40113004, 40112008};
        // The filter takes several forms, as these calls show: a full condition, a status
        // constant, a clause that begins with AND, or empty for every stored row among the ids.
        assertArrayEquals(new int[]{40112003, 40112006, 40113004, 40113007}, ps.getAnswerQuestionIdList(study, ids, "status>0"));
        assertArrayEquals(new int[]{40113004}, ps.getAnswerQuestionIdList(study, ids, ProgressStatusDataHelper.UNCORRECTED));
        assertArrayEquals(new int[]{40113005}, ps.getAnswerQuestionIdList(study, ids, " AND star=1"));
        assertArrayEquals(new int[]{40112003, 40112006, 40113004, 40113005, 40113007}, ps.getAnswerQuestionIdList(study, ids, ""));
        // A filter that matches nothing yields an empty array here, unlike keyword search, which
        // yields null.
        assertArrayEquals(new int[0], ps.getAnswerQuestionIdList(ProgressStatusDataHelper.TBL_REVIEW, ids, "status=2"));
    }

    @Test
    public void updateExamRecountsTheAnswersOfItsQuestions() {
        ExamDataHelper exams = storeExam7();
        // Each status update recounts exam 7 from its question rows: one correct and one incorrect
        // answer give answered 2 and correct 1.
        exams.updateExamQuestionStatus(7, 40112003, ExamQuestion.CORRECT, "[2]");
        exams.updateExamQuestionStatus(7, 40113004, ExamQuestion.INCORRECT, "[3]");
        Exam exam = exams.getExam(7);
        assertEquals("第7回", exam.exam_name);
        assertEquals(DELIVERED, exam.delivery_datetime);
        assertEquals(3, exam.total_question_count);
        assertEquals(2, exam.answered_count);
        assertEquals(1, exam.correct_answered_count);
        ExamQuestion q = exams.getExamQuestion(7, 40113004);
        assertEquals(2, q.question_number);
        // A question row keeps its number and its stored option order, while answers holds the
        // value from the latest update.
        assertEquals("4,3,2,1", q.options_order);
        assertEquals("[3]", q.answers);

        // Changing an answer from incorrect to correct leaves answered at 2 and raises correct to
        // 2, so the counts are recomputed rather than added to.
        exams.updateExamQuestionStatus(7, 40113004, ExamQuestion.CORRECT, "[1]");
        exam = exams.getExam(7);
        assertEquals(2, exam.answered_count);
        assertEquals(2, exam.correct_answered_count);
    }

    private ExamDataHelper storeExam7() {
        ExamDataHelper exams = ExamDataHelper.getInstance(context);
        // Exam 7 starts with three questions and zero answered and correct counts, and each
        // question row starts unanswered with no answers.
        exams.setExam(7, "第7回", 3, 0, 0, DELIVERED);
        exams.setExamQuestion(7, 40112003, 1, "2,4,1,3", ExamQuestion.UNANSWERD, null);
        exams.setExamQuestion(7, 40113004, 2, "4,3,2,1", ExamQuestion.UNANSWERD, null);
        exams.setExamQuestion(7, 40113005, 3, "1,2,3,4", ExamQuestion.UNANSWERD, null);
        return exams;
    }

    private int[] search(String op, String... words) {
        // Empty year, chapter and taxonomy lists apply no narrowing.
        return master.getQuestionListByKeywords(words, op, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    private static String[] options(Question q) {
        // Slot k of the question is index k-1 of the returned array.
        return new String[]{q.option_text_1, q.option_text_2, q.option_text_3, q.option_text_4, q.option_text_5};
    }

    private static int[] sorted(int[] a) {
        // Sorts a copy, so the order returned by randomize stays intact for the slot checks.
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    /** checkAnswer accepts exactly the slots that now hold the correct texts. */
    private static void assertOnlyCorrect(Question q, String... correct) {
        String[] now = options(q);
        for (int slot = 1; slot <= 5; slot++) {
            // checkAnswer must be true exactly when the slot's current text is one of the correct
            // texts; the message names the text and the slot that disagree.
            assertEquals(now[slot - 1] + " in slot " + slot, Arrays.asList(correct).contains(now[slot - 1]), q.checkAnswer(slot));
        }
    }

    private static void assertProgress(Progress p, int total, int answered, int correct) {
        // Compares all three counts at once, so a failure shows every value.
        assertArrayEquals(new int[]{total, answered, correct}, new int[]{p.total_question_count, p.answered_count, p.correct_answered_count});
    }

    private static void assertStatus(AnswerStatus s, int status, boolean star) {
        assertEquals(status, s.status);
        assertEquals(star, s.star);
    }
}
