/*
 * Checks five groups of helper rules: Util's array filters, JsonParserUtil's storing of exams and
 * account data, HttpRequestAsyncTask's handling of a success callback that throws, HttpRequest's
 * retries and error text, and the full-width digit conversion. For the HTTP rules,
 * aimedAtTinyServer starts a local HttpServer whose handler counts attempts per API in attempts
 * and keeps each request body in bodies. It then points an HttpRequest at that server by setting
 * its private server URL field. tearDown stops that server after any test that started one, while
 * the other tests use the stub exam server from setUp.
 */
package jp.dorvotro.ptot_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.Exam;
import jp.zentara.kokunavi.model.ExamDataHelper;
import jp.zentara.kokunavi.model.ExamQuestion;

/** Rules of Util, JsonParserUtil, HttpRequest and StudyWordsSearchActivity's digit conversion. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Stub exam server; the 401 test counts the activate.php posts it received.
     */
    ExamServer server;
    /**
     * Null unless aimedAtTinyServer ran, which is why tearDown checks it.
     */
    HttpServer tiny;
    /**
     * The handler runs on the HttpServer's thread, hence a concurrent map; each value counts calls
     * for one API name, starting at 1.
     */
    final Map<String, Integer> attempts = new ConcurrentHashMap<>();
    /**
     * Bodies in arrival order; the handler adds to the list under a lock on the list itself.
     */
    final List<String> bodies = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppTestSupport.fresh();
    }

    @After
    public void tearDown() {
        // Stops with no delay, so the port is freed before the next test.
        if (tiny != null) tiny.stop(0);
    }

    @Test
    public void arraySubAndSortArrayKeepTheOrderOfTheFirstList() {
        // array_sub drops every element of a that occurs in the second array and keeps the rest in
        // a's order, duplicates included. {5,1,1,3,4} minus {3,9} gives {5,1,1,4}, and 9, absent
        // from a, changes nothing.
        int[] a = {5, 1, 1, 3, 4};
        assertArrayEquals(new int[]{5, 1, 1, 4}, Util.array_sub(a, new int[]{3, 9}));
        assertArrayEquals(new int[0], Util.array_sub(a, new int[]{1, 3, 4, 5}));
        // An empty or null second array returns a itself, not a copy.
        assertSame(a, Util.array_sub(a, new int[0]));
        assertSame(a, Util.array_sub(a, null));

        // sort_array keeps the elements of a found in b, in a's order: 5 and 3 from {3,5,9} give
        // {5,3}. A match repeated in a is kept each time, so b={1} yields {1,1}. No match gives an
        // empty array, while an empty b or a null a gives null.
        assertArrayEquals(new int[]{5, 3}, Util.sort_array(a, new int[]{3, 5, 9}));
        assertArrayEquals(new int[0], Util.sort_array(a, new int[]{9}));
        assertNull(Util.sort_array(a, new int[0]));
        assertNull(Util.sort_array(null, new int[]{1}));
        // more matches in a than b has elements
        assertArrayEquals(new int[]{1, 1}, Util.sort_array(a, new int[]{1}));
    }

    @Test
    public void aSuccessCallbackThatFailsIsNotReportedAsSuccess() throws Exception {
        // authenticate.php answers 200 with a body that is no exam list
        final int[] status = {-2};
        // status starts at -2, so the wait below ends once postExecute has stored a code.
        new HttpRequestAsyncTask(AppTestSupport.context(), "authenticate.php",
                new JSONObject().put("user_id", ExamServer.USER_ID).put("password", ExamServer.PASSWORD),
                new HttpRequestAsyncTask.AsyncTaskCallback() {
                    public void preExecute() {}
                    public void postHttp(String result) throws Exception {
                        // The authenticate.php body is not an exam list, so parsing throws inside
                        // postHttp.
                        JsonParserUtil.parseGetExaminationJson(AppTestSupport.context(), result);
                    }
                    public void postExecute(int code, String result) { status[0] = code; }
                    public void cancel() {}
                }).execute();
        AppTestSupport.waitFor(() -> status[0] != -2);
        // The code is 0 rather than the HTTP 200: an exception from postHttp turns the reported
        // code into 0.
        assertEquals(0, status[0]);
    }

    @Test
    public void parseGetExaminationJsonStoresExamsOrAllOrNothing() throws Exception {
        ExamDataHelper exams = ExamDataHelper.getInstance(AppTestSupport.context());
        // One exam with two questions; question_number follows each question's place in the list,
        // 1 and 2.
        JsonParserUtil.parseGetExaminationJson(AppTestSupport.context(), "[{\"exam_id\":7,\"exam_name\":\"第7回\","
                + "\"delivery_date\":\"2026-10-01 9:30:0\",\"questions\":["
                + "{\"question_id\":42113031,\"options_order\":[3,5,1,2,4]},{\"question_id\":40112003,\"options_order\":[2,4,1,3]}]}]");
        Exam exam = exams.getExam(7);
        assertEquals("第7回", exam.exam_name);
        // The unpadded hour, minute and second parse to the same Timestamp as the zero-padded
        // form.
        assertEquals(Timestamp.valueOf("2026-10-01 09:30:00"), exam.delivery_datetime);
        assertEquals(2, exam.total_question_count);
        assertEquals(0, exam.answered_count);
        assertEquals(0, exam.correct_answered_count);
        SparseArray<ExamQuestion> questions = exams.getExamQuestionList(7);
        assertEquals(2, questions.size());
        ExamQuestion first = questions.get(42113031), second = questions.get(40112003);
        assertEquals(1, first.question_number);
        // options_order is stored as its numbers joined by commas.
        assertEquals("3,5,1,2,4", first.options_order);
        assertEquals(2, second.question_number);
        assertEquals("2,4,1,3", second.options_order);
        assertEquals(ExamQuestion.UNANSWERD, second.status);

        // A later exam without its questions: the whole answer is refused, the valid exam too.
        try {
            // Exam 8 has an empty questions list and exam 9 has none at all, and the parse throws
            // JSONException.
            JsonParserUtil.parseGetExaminationJson(AppTestSupport.context(), "[{\"exam_id\":8,\"exam_name\":\"第8回\","
                    + "\"delivery_date\":\"2026-11-01 9:00:0\",\"questions\":[]},{\"exam_id\":9,\"exam_name\":\"第9回\","
                    + "\"delivery_date\":\"2026-12-01 9:00:0\"}]");
            fail("no questions must throw");
        } catch (JSONException expected) {
        }
        // No exam above 7 is stored, not even exam 8, which came before the bad one, so the parse
        // stores all or nothing.
        assertNull(exams.getExamList("exam_id>7"));
    }

    @Test
    public void parseActivateStoresTheAccountOnlyFromAWholeAnswer() throws Exception {
        try {
            // A reply lacking message throws even though user_id and password are present.
            JsonParserUtil.parseActivate(AppTestSupport.context(), "{\"user_id\":\"u1\",\"password\":\"p1\"}");
            fail("no message must throw");
        } catch (JSONException expected) {
        }
        // Nothing from the failed reply reaches the preferences.
        assertEquals("", AppTestSupport.prefs().getString("user_id", ""));

        JsonParserUtil.parseActivate(AppTestSupport.context(), "{\"message\":\"OK\",\"user_id\":\"u1\",\"password\":\"p1\"}");
        assertEquals("u1", AppTestSupport.prefs().getString("user_id", ""));
        assertEquals("p1", AppTestSupport.prefs().getString("password", ""));
    }

    @Test
    public void postRequestRetriesOn403AndGivesUpAfterSixAttempts() throws Exception {
        HttpRequest http = aimedAtTinyServer();
        // retry.php answers 403 to attempts 1 to 3 and 200 to the fourth, so postRequest returns
        // 200 after four tries and keeps that body.
        assertEquals(200, http.postRequest("retry.php", new JSONObject().put("user_id", "u1"), 0));
        assertEquals(4, (int) attempts.get("retry.php"));
        assertEquals("{\"ok\":true}", http.m_responseString);
        // The fourth body is the successful one; it carries the caller's user_id plus a system_id
        // taken from resources.
        JSONObject sent = new JSONObject(bodies.get(3));
        assertEquals("u1", sent.getString("user_id"));
        assertEquals(AppTestSupport.context().getString(R.string.system_id), sent.getString("system_id"));

        // forbidden.php always answers 403: after six attempts postRequest gives up with -1 and an
        // empty response string.
        assertEquals(-1, http.postRequest("forbidden.php", new JSONObject(), 0));
        assertEquals(6, (int) attempts.get("forbidden.php"));
        assertEquals("", http.m_responseString);
    }

    @Test
    public void postRequestKeepsTheErrorInfoOfOtherStatuses() throws Exception {
        HttpRequest http = aimedAtTinyServer();
        // A 500 with a JSON body returns after one attempt, with the info field as the response
        // string.
        assertEquals(500, http.postRequest("error.php", new JSONObject(), 0));
        assertEquals("只今メンテナンス中です。", http.m_responseString);
        assertEquals(1, (int) attempts.get("error.php"));
        // Not JSON: the status stays, the text is empty.
        assertEquals(500, http.postRequest("broken.php", new JSONObject(), 0));
        // broken.php's HTML body is not JSON, so the status is still returned but the response
        // string is empty.
        assertEquals("", http.m_responseString);

        // A 401 from the server the setting names (a wrong password) is one attempt, not retried.
        // In fixed-length streaming mode the JDK drops a 401's body (HttpRetryException inside
        // getResponseCode, no error stream), so its info is not read; no screen shows it.
        HttpRequest real = new HttpRequest(AppTestSupport.context());
        // The stub rejects the wrong password with 401, and exactly one post reaches it.
        assertEquals(401, real.postRequest("activate.php",
                new JSONObject().put("user_id", ExamServer.USER_ID).put("user_password", "wrong"), 0));
        assertEquals(1, server.received("activate.php").size());
    }

    @Test
    public void convertNumericFromFullToHalfChangesOnlyFullWidthDigits() {
        // Built without setup: the conversion is called on an activity that was never created.
        StudyWordsSearchActivity a = Robolectric.buildActivity(StudyWordsSearchActivity.class).get();
        assertEquals("第112回 問12", a.convertNumericFromFullToHalf("第１１２回 問１２"));
        // Only full-width digits change; the half-width 2, the % and the full-width letters stay
        // as they are.
        assertEquals("SpO2 90%未満 ＡＢ", a.convertNumericFromFullToHalf("SpO2 ９０%未満 ＡＢ"));
        assertEquals("血圧", a.convertNumericFromFullToHalf("血圧"));
    }

    /** An HttpRequest whose server address (the server_url setting) names a tiny local server. */
    private HttpRequest aimedAtTinyServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        tiny = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiny.createContext("/api/", ex -> {
            // substring(5) strips the leading /api/, five characters, leaving the API name such as
            // retry.php.
            String api = ex.getRequestURI().getPath().substring(5);
            // merge returns the updated count, so n is this call's attempt number, 1 on the first
            // call.
            int n = attempts.merge(api, 1, Integer::sum);
            synchronized (bodies) {
                bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            int status = 200;
            String body = "{\"ok\":true}";
            // retry.php fails while n is 1 to 3 and succeeds from n = 4.
            if (api.equals("forbidden.php") || (api.equals("retry.php") && n <= 3)) {
                status = 403;
                body = "";
            } else if (api.equals("error.php")) {
                status = 500;
                body = "{\"info\":\"只今メンテナンス中です。\",\"message\":\"Internal Server Error\"}";
            } else if (api.equals("broken.php")) {
                status = 500;
                body = "<html>error</html>";
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer treats length -1 as no body and 0 as chunked, so an empty body is sent as
            // -1.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        tiny.start();
        HttpRequest http = new HttpRequest(AppTestSupport.context());
        // m_server_url is private. Reflection swaps it so that each API name is appended to the
        // local server's /api/ path.
        Field url = HttpRequest.class.getDeclaredField("m_server_url");
        url.setAccessible(true);
        url.set(http, "http://127.0.0.1:" + tiny.getAddress().getPort() + "/api/");
        return http;
    }
}
