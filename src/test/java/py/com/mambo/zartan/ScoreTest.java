/*
 * Follows a session from the setup screen through scoring to its end, with helpers that other
 * tests reuse. saveRegistro and saveScore write rows as the app does, openScore starts Score on a
 * session, and press taps the number pad. Scores are checked both on screen and in the scores
 * table. There an X is stored as 11 but adds 10 to the total, M is stored as 0, and orden counts
 * from 0 within each round.
 */
package py.com.mambo.zartan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    Ctx ctx;

    @Before
    public void connect() {
        ctx = new Ctx(RuntimeEnvironment.getApplication());
        ctx.connectDb();
    }

    /** Saves a session as OfflineMenu does and returns its id. */
    static int saveRegistro(Ctx ctx, String nombre, int distancia, int rondas, int flechas) {
        Map<String, String> registro = new HashMap<>();
        registro.put("nombre", nombre);
        registro.put("tipo", "Recurvo");
        // The map holds only strings, so numbers are written as text. The bow type and target type
        // are the same for every test session.
        registro.put("distancia", "" + distancia);
        registro.put("tipo_blanco", "triple vertical");
        registro.put("rondas", "" + rondas);
        registro.put("flechas", "" + flechas);
        // Returns the new row's id, which later queries and the registro_id extra refer to.
        return ctx.executeQueryWithMap(registro, "registros");
    }

    static void saveScore(Ctx ctx, int registroId, int ronda, int orden, int puntaje) {
        Map<String, String> score = new HashMap<>();
        score.put("registro_id", "" + registroId);
        score.put("ronda", "" + ronda);
        score.put("orden", "" + orden);
        score.put("puntaje", "" + puntaje);
        ctx.executeQueryWithMap(score, "scores");
    }

    static Score openScore(int registroId) {
        // Score picks the session to show from the registro_id extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Score.class).putExtra("registro_id", registroId);
        return Robolectric.buildActivity(Score.class, intent).setup().get();
    }

    /** Presses the pad's buttons by their text, then enter when asked. */
    static void press(Score score, String... keys) {
        for (String key : keys) {
            // Only "enter" and "delete" are special. Any other key must exactly match a pad
            // button's text, such as "X", "10" or "M".
            if (key.equals("enter")) {
                score.findViewById(R.id.enterButton).performClick();
            } else if (key.equals("delete")) {
                score.findViewById(R.id.deleteButton).performClick();
            } else {
                padButton(score.findViewById(R.id.numberPad), key).performClick();
            }
        }
    }

    static Button padButton(View view, String text) {
        // Depth-first search that returns the first Button whose text equals text, or null. Every
        // non-Button view it meets must be a ViewGroup, or the cast throws.
        if (view instanceof Button) {
            return ((Button) view).getText().toString().equals(text) ? (Button) view : null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            Button found = padButton(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of a layout's children, e.g. the arrow slots or one listed round. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Every child must be a TextView.
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static String text(Score score, int id) {
        return ((TextView) score.findViewById(id)).getText().toString();
    }

    static List<String> listedRound(Score score, int position) {
        ListView list = score.findViewById(R.id.scoresListView);
        // Builds a fresh row view for that round, where position 0 is round 1.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void setUpSavesSessionAndOpensScore() {
        OfflineMenu menu = Robolectric.buildActivity(OfflineMenu.class).setup().get();
        View compound = menu.findViewById(R.id.compundButton);
        View recurve = menu.findViewById(R.id.recurveButton);
        // Recurve and compound are exclusive choices, so selecting one deselects the other.
        recurve.performClick();
        assertTrue(recurve.isSelected());
        compound.performClick();
        assertTrue(compound.isSelected());
        assertFalse(recurve.isSelected());

        View distance50 = menu.findViewById(R.id.distance50);
        distance50.performClick();
        assertTrue(distance50.isSelected());
        ((EditText) menu.findViewById(R.id.otherDistanceEditText)).setText("30");
        // Typing another distance clears the preset selection, and 30 is the distance that gets
        // saved.
        assertFalse(distance50.isSelected());

        NumberPicker rounds = menu.findViewById(R.id.totalRoundPicker);
        // Defaults are 10 rounds and a seek bar progress of 3.
        assertEquals(10, rounds.getValue());
        rounds.setValue(4);
        SeekBar arrows = menu.findViewById(R.id.arrowSeekBar);
        assertEquals(3, arrows.getProgress());
        arrows.setProgress(0);
        // At progress 0 the label reads 1, not 0, once tracking stops.
        shadowOf(arrows).getOnSeekBarChangeListener().onStopTrackingTouch(arrows);
        assertEquals("1", ((TextView) menu.findViewById(R.id.arrowsTextView)).getText().toString());
        arrows.setProgress(6);
        // At progress 6 the label follows the change with no stop-tracking call.
        assertEquals("6", ((TextView) menu.findViewById(R.id.arrowsTextView)).getText().toString());

        String hint = ((EditText) menu.findViewById(R.id.competition_name)).getHint().toString();
        // The name field is left empty, so the hint becomes the saved nombre.
        menu.findViewById(R.id.beginButton).performClick();

        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(Score.class.getName(), started.getComponent().getClassName());
        int id = started.getIntExtra("registro_id", 0);
        Map<String, String> registro = ctx.querySingleton("select * from registros where id=" + id);
        assertEquals(hint, registro.get("nombre"));
        assertEquals("Compuesto", registro.get("tipo"));
        assertEquals("30", registro.get("distancia"));
        assertEquals("triple vertical", registro.get("tipo_blanco"));
        assertEquals("4", registro.get("rondas"));
        assertEquals("6", registro.get("flechas"));
        // fecha is filled even though no date was ever entered.
        assertNotNull(registro.get("fecha"));

        Score score = Robolectric.buildActivity(Score.class, started).setup().get();
        // There is one slot per arrow, so flechas 6 gives 6 children.
        assertEquals(6, ((ViewGroup) score.findViewById(R.id.currentScoreLayout)).getChildCount());
        assertEquals("Ronda: 1/4", text(score, R.id.scores_current_total));
    }

    @Test
    public void sessionIsScoredToItsEnd() {
        int id = saveRegistro(ctx, "Liga", 70, 2, 3);
        Score score = openScore(id);
        press(score, "X", "9", "M");
        // Slots fill from left to right with the key texts as typed.
        assertEquals(Arrays.asList("X", "9", "M"), texts(score.findViewById(R.id.currentScoreLayout)));
        press(score, "enter");

        ArrayList<Map<String, String>> rows = ctx.queryList("select * from scores where registro_id=" + id + " order by orden");
        assertEquals(3, rows.size());
        // Rows come back ordered by orden, so row 2 is the M: round 1, orden 2, puntaje 0.
        assertEquals("1", rows.get(2).get("ronda"));
        assertEquals("2", rows.get(2).get("orden"));
        assertEquals("11", rows.get(0).get("puntaje"));
        assertEquals("0", rows.get(2).get("puntaje"));
        // 10 + 9 + 0 = 19, and the average is 19 / 3 = 6.33.
        assertEquals("Total: 19", text(score, R.id.scores_total));
        assertEquals("Promedio: 6.33", text(score, R.id.scores_avg));
        assertEquals("X: 1", text(score, R.id.x_qty));
        assertEquals("Flechas: 3", text(score, R.id.scores_arrows));
        // Entering round 1 moves the counter to round 2 and resets the slots to "-".
        assertEquals("Ronda: 2/2", text(score, R.id.scores_current_total));
        assertEquals(Arrays.asList("-", "-", "-"), texts(score.findViewById(R.id.currentScoreLayout)));
        assertEquals(Arrays.asList("X", "9", "M"), listedRound(score, 0));

        press(score, "10", "10", "X", "enter");
        // Round 2 adds 10 + 10 + 10 = 30 for a total of 49. 49 / 6 = 8.166 rounds to 8.17, and the
        // second X makes the count 2.
        assertEquals("Total: 49", text(score, R.id.scores_total));
        assertEquals("Promedio: 8.17", text(score, R.id.scores_avg));
        assertEquals("X: 2", text(score, R.id.x_qty));
        assertEquals("Flechas: 6", text(score, R.id.scores_arrows));
        assertEquals(Arrays.asList("10", "10", "X"), listedRound(score, 1));
        // Finishing the last round brings up the share prompt.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // After the last round every press is ignored.
        press(score, "9", "delete", "enter");
        assertEquals(Arrays.asList("-", "-", "-"), texts(score.findViewById(R.id.currentScoreLayout)));
        assertEquals(6, ctx.queryList("select * from scores where registro_id=" + id).size());
        // No new dialog opened, since the same prompt is still the latest.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sessionResumesFromSavedScores() {
        int id = saveRegistro(ctx, "Liga", 70, 3, 2);
        saveScore(ctx, id, 1, 0, 11);
        saveScore(ctx, id, 1, 1, 8);
        // Opening reads the saved rows: round 1 of 3 is done, so play resumes at round 2.
        Score score = openScore(id);
        assertEquals("Ronda: 2/3", text(score, R.id.scores_current_total));
        // 10 + 8 = 18 and 18 / 2 = 9.00, with the 11 counted as 10 in the total and as the only X.
        assertEquals("Total: 18", text(score, R.id.scores_total));
        assertEquals("Promedio: 9.00", text(score, R.id.scores_avg));
        assertEquals("X: 1", text(score, R.id.x_qty));
        assertEquals("Flechas: 2", text(score, R.id.scores_arrows));
        assertEquals(Arrays.asList("X", "8"), listedRound(score, 0));
        press(score, "7", "7", "enter");
        assertEquals("Total: 32", text(score, R.id.scores_total));
        // 7 + 7 raises the total to 32 and moves play to round 3.
        assertEquals("Ronda: 3/3", text(score, R.id.scores_current_total));
        // The new round is saved as ronda 2, with one row per arrow.
        assertEquals(2, ctx.queryList("select * from scores where registro_id=" + id + " and ronda=2").size());

        // A session whose rounds are all saved opens at the share prompt.
        int done = saveRegistro(ctx, "Final", 70, 1, 1);
        saveScore(ctx, done, 1, 0, 10);
        // One round of one arrow, already saved, means this session is complete.
        openScore(done);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enterWithArrowsMissingAsksForThemAndPressesPastTheLastSlotAreIgnored() {
        Score score = openScore(saveRegistro(ctx, "Liga", 70, 2, 3));
        press(score, "7", "8", "enter");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Entering 2 of 3 arrows shows how many slots are still empty, and the round stays open.
        assertEquals("1 flechas faltantes", message.getText().toString());
        assertEquals("Ronda: 1/2", text(score, R.id.scores_current_total));

        press(score, "delete");
        // delete clears the last filled slot.
        assertEquals(Arrays.asList("7", "-", "-"), texts(score.findViewById(R.id.currentScoreLayout)));
        press(score, "5", "6", "X");
        // Presses after the slots are full do nothing, so the X is dropped.
        assertEquals(Arrays.asList("7", "5", "6"), texts(score.findViewById(R.id.currentScoreLayout)));
        press(score, "enter");
        // 7 + 5 + 6 = 18.
        assertEquals("Total: 18", text(score, R.id.scores_total));
    }
}
