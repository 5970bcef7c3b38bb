/*
 * Checks the two ways out of a finished session. The final prompt's positive button renders the
 * score layout to a bitmap and starts a Facebook activity. The menu's back option returns to
 * MainActivity on a cleared task.
 */
package py.com.mambo.zartan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static py.com.mambo.zartan.ScoreTest.openScore;
import static py.com.mambo.zartan.ScoreTest.press;
import static py.com.mambo.zartan.ScoreTest.saveRegistro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    static Score scoredSession() {
        Ctx ctx = new Ctx(RuntimeEnvironment.getApplication());
        ctx.connectDb();
        // One round of two arrows, so entering X and 9 finishes the session and shows the prompt.
        Score score = openScore(saveRegistro(ctx, "Liga", 70, 1, 2));
        press(score, "X", "9", "enter");
        return score;
    }

    @Test
    public void finalPromptSharesAPictureOfTheScore() {
        Score score = scoredSession();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work that the positive button posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap picture = score.findViewById(R.id.shareLayout).getDrawingCache();
        // A drawing cache with nonzero size shows the layout was drawn for sharing.
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
        Intent started = shadowOf(score).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void menuGoesBackToTheMainMenuWithAClearedTask() {
        Score score = scoredSession();
        score.findViewById(R.id.menuButton).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        View back = menu.findViewById(R.id.menuDialogBackToMain);
        back.performClick();

        Intent started = shadowOf(score).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Exactly these flags are set, so the new task starts with MainActivity alone and Score
        // cannot be reached with back.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // Score also finishes itself.
        assertTrue(score.isFinishing());
    }
}
