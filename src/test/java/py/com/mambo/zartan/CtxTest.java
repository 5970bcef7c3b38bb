/*
 * Checks Ctx against a local ScoresServer. Login must store a session id and an expiry in
 * preferences, and getData must send that id with each request. It also checks dp/pixel conversion
 * and how saved maps are trimmed when stored. Each test gets a server on a fresh port, with an
 * account that matches the credentials written into Ctx's preferences.
 */
package py.com.mambo.zartan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import scoresserver.ScoresServer;

@RunWith(RobolectricTestRunner.class)
public class CtxTest {
    Context context = RuntimeEnvironment.getApplication();
    ScoresServer server;
    Ctx ctx;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() then reports the port actually bound.
        server = new ScoresServer(0, "arquero:flecha");
        ctx = new Ctx(context);
        ctx.serverUrl = server.url();
        // commit() writes synchronously, so the credentials are stored before any test body runs.
        ctx.preferences.edit().putString("server_user", "arquero").putString("server_password", "flecha").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginKeepsTheSessionThatGetDataSends() throws Exception {
        ctx.login();
        // Waits at most 200 × 25 ms, about 5 s, for the session id, idling the main looper each
        // time so work posted back to it can run.
        for (int i = 0; i < 200 && ctx.preferences.getString("session_id", null) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A new Ctx reads the id, showing that it was persisted in preferences and not just held
        // by ctx.
        String sessionId = new Ctx(context).preferences.getString("session_id", null);
        assertNotNull(sessionId);
        assertNotNull(ctx.preferences.getString("expire", null));

        JSONObject answer = new JSONObject(ctx.getData("scores", new JSONObject().put("ronda", 2)));
        assertEquals("scores", answer.getString("method"));
        // The server echoes the posted JSON, so this shows getData added the stored sid alongside
        // the caller's ronda.
        assertEquals(sessionId, answer.getJSONObject("request").getString("sid"));
        assertEquals(2, answer.getJSONObject("request").getInt("ronda"));
    }

    @Test
    public void requestWithoutASessionIsRefusedAndEndsInNull() throws Exception {
        // Without a login the server answers 403, and getData turns that into null.
        assertNull(ctx.getData("scores", new JSONObject().put("ronda", 2)));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pixelsConvertToDpAndBack() {
        // xhdpi has density 2, so 50 dp is 100 px and 100 px is 50 dp.
        assertEquals(100f, Ctx.convertDpToPixel(50, context), 0f);
        assertEquals(50, Ctx.convertPixelsToDp(100, context));
    }

    @Test
    public void savedMapLoadsBackWithoutOlderNumberedEntries() {
        Map<String, Object> alarms = new HashMap<>();
        alarms.put("alarmIDcounter", 3);
        alarms.put("1", "a");
        alarms.put("2", "b");
        alarms.put("tomado_2", true);
        alarms.put("3", "c");
        ctx.saveMap(alarms, "alarms");
        Map<String, Object> loaded = new Ctx(context).loadMap("alarms");
        // With alarmIDcounter at 3, only the counter and entry "3" survive; "1", "2" and
        // "tomado_2" are dropped.
        assertEquals(new HashSet<>(Arrays.asList("alarmIDcounter", "3")), loaded.keySet());
        assertEquals("c", loaded.get("3"));

        // modifyMap keeps the numbered entries of a "tomado" dataset, and drops those of others.
        Map<String, Object> taken = new HashMap<>();
        taken.put("1", true);
        ctx.modifyMap(taken, "tomado");
        assertEquals(true, ctx.loadMap("tomado").get("1"));
        alarms.put("1", "a");
        alarms.put("tomado_1", true);
        ctx.modifyMap(alarms, "alarms");
        // "1", "2" and "tomado_2" go while "tomado_1" stays, once the tomado dataset holds "1" as
        // true.
        assertEquals(new HashSet<>(Arrays.asList("alarmIDcounter", "tomado_1", "3")), ctx.loadMap("alarms").keySet());
    }
}
