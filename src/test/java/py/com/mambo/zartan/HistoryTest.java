/*
 * Drives the History activity over sessions written straight to the database. It covers list
 * order, the summary dialog and its totals, resuming into Score, and deletion behind a
 * confirmation. Rows are read by asking the list adapter for a fresh view, so clicks reach the
 * listeners that getView attaches.
 */
package py.com.mambo.zartan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static py.com.mambo.zartan.ScoreTest.saveRegistro;
import static py.com.mambo.zartan.ScoreTest.saveScore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    Ctx ctx;

    @Before
    public void connect() {
        ctx = new Ctx(RuntimeEnvironment.getApplication());
        // Opens the database before any rows are saved, since saveRegistro writes through ctx.
        ctx.connectDb();
    }

    static View row(History history, int position) {
        ListView list = history.findViewById(R.id.recordsListView);
        // A null convertView makes the adapter inflate a new row on each call, and position must
        // be below getCount().
        return list.getAdapter().getView(position, null, list);
    }

    static String name(History history, int position) {
        return ((TextView) row(history, position).findViewById(R.id.recordName)).getText().toString();
    }

    static String line(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSessionsByDistanceDescending() {
        saveRegistro(ctx, "Sala", 18, 10, 3);
        saveRegistro(ctx, "Campo", 70, 10, 3);
        saveRegistro(ctx, "Club", 50, 10, 3);
        History history = Robolectric.buildActivity(History.class).setup().get();
        assertEquals(3, ((ListView) history.findViewById(R.id.recordsListView)).getAdapter().getCount());
        // Distances 70, 50 and 18 give Campo, Club, Sala: the order of descending distancia, not
        // of insertion.
        assertEquals("Campo", name(history, 0));
        assertEquals("Club", name(history, 1));
        assertEquals("Sala", name(history, 2));
    }

    @Test
    public void summaryShowsTheSessionAndContinueOpensScore() {
        int id = saveRegistro(ctx, "Liga", 70, 2, 3);
        // orden counts from 0 within a round, and 11 is how an X is stored.
        saveScore(ctx, id, 1, 0, 11);
        saveScore(ctx, id, 1, 1, 9);
        saveScore(ctx, id, 1, 2, 0);
        History history = Robolectric.buildActivity(History.class).setup().get();
        // Clicking a row opens the summary dialog for that session.
        row(history, 0).performClick();

        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals("Nombre: Liga", line(summary, R.id.recordListName));
        assertEquals("Arco: Recurvo", line(summary, R.id.recordListBowType));
        assertEquals("Distancia: 70", line(summary, R.id.recordListDistance));
        assertEquals("Flechas por ronda: 3", line(summary, R.id.recordListArrows));
        assertEquals("Tipo de blanco: triple vertical", line(summary, R.id.recordListTargetType));
        // The date comes from the fecha column default, in SQLite's local datetime format.
        assertTrue(line(summary, R.id.recordListDate).matches("Fecha: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Only round 1 has saved scores, out of rondas 2.
        assertEquals("Ronda: 1 de 2", line(summary, R.id.recordCurrentRoundTextView));
        // 19 counts the X as 10 (10 + 9 + 0), and 60 is 2 rounds × 3 arrows × 10.
        assertEquals("Puntaje: 19 de 60", line(summary, R.id.recordScore));
        // 19 / 3 = 6.333, shown with two decimals.
        assertEquals("Promedio: 6.33", line(summary, R.id.recordAverageTextView));
        assertEquals("Flechas disparadas: 3", line(summary, R.id.recordFiredArrows));
        // Only the score of 11 counts as an X.
        assertEquals("X: 1", line(summary, R.id.recordXTextView));

        summary.findViewById(R.id.resumeContinueButton).performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(Score.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("registro_id", 0));
        Score score = Robolectric.buildActivity(Score.class, started).setup().get();
        // Score resumes at the first round without saved scores, here round 2 of 2.
        assertEquals("Ronda: 2/2", ((TextView) score.findViewById(R.id.scores_current_total)).getText().toString());

        // Back in the list, a session with no scores yet averages 0; Cancel closes its summary.
        saveRegistro(ctx, "Nueva", 18, 10, 3);
        // The list is rebuilt from the database. Nueva at 18 m sorts after Liga at 70 m, which
        // puts it at position 1.
        history.refreshListView();
        row(history, 1).performClick();
        summary = ShadowDialog.getLatestDialog();
        // With no fired arrows the average shows as 0.00 rather than failing on a division by
        // zero.
        assertEquals("Promedio: 0.00", line(summary, R.id.recordAverageTextView));
        summary.findViewById(R.id.resumeCancelButton).performClick();
        assertFalse(summary.isShowing());
    }

    @Test
    public void deleteAsksFirstAndAcceptRemovesTheSession() {
        saveRegistro(ctx, "Campo", 70, 10, 3);
        saveRegistro(ctx, "Sala", 18, 10, 3);
        History history = Robolectric.buildActivity(History.class).setup().get();
        ListView list = history.findViewById(R.id.recordsListView);

        row(history, 0).findViewById(R.id.deleteRecord).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Borrar esta sesión?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal and any posted list update run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // Cancelling leaves both sessions in place.
        assertEquals(2, list.getAdapter().getCount());

        row(history, 0).findViewById(R.id.deleteRecord).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting removes row 0, Campo at 70 m, both from the list and from registros.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sala", name(history, 0));
        assertEquals(1, ctx.queryList("select * from registros").size());
    }
}
