/*
 * Drives a round-by-round score entry screen for one registro row. onCreate loads that row's
 * arrows per round and round count, replays any saved scores through initializeScores, builds one
 * slot view per arrow and calls startNextRound. Pad buttons fill the slots through scorePressed,
 * deletePressed clears the last one, and enterPressed saves a full round to the scores table and
 * calls startNextRound again, which refreshes the totals, the history list and the round label.
 * arrowCount, roundCount and the running totals are state shared by these handlers, and termino,
 * set after the last round, blocks further input; the finished sheet can be shared as an image
 * through Facebook's ShareDialog.
 */
package py.com.mambo.zartan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Score extends AppCompatActivity {

    /**
     * Database helper; every read of registros and scores and every insert into scores goes
     * through it.
     */
    Ctx ctx;

    /**
     * Row of the registros table for registroId; its flechas and rondas columns size the session.
     */
    Map<String, String> registroMap;

    ListView scoreListView;
    TextView currentTotalTextView;
    TextView totalScoreTextView;
    TextView totalAvgTextView;
    TextView xTextView;
    TextView arrowsTextView;
    LinearLayout currentScoreLayout;

    int registroId;
    /**
     * Arrows per round, read from the flechas column; it is also the number of slot views added to
     * currentScoreLayout.
     */
    int cantFlechas;
    /**
     * Arrows entered in the current round, which is also the tag of the next slot to fill; it runs
     * from 0 to cantFlechas.
     */
    int arrowCount = 0;
    /**
     * Rounds allowed, from the rondas column; once roundCount passes it the session ends.
     */
    int totalRoundCount = 0;
    /**
     * Counts completed rounds until startNextRound increments it; after that it is the 1-based
     * number of the round being entered and is stored as ronda.
     */
    int roundCount = 0;

    /**
     * Header totals; totalScore counts an X as 10, while totalXCount tallies X hits separately.
     */
    float totalAvg = 0;
    int totalScore = 0;
    int totalArrowCount = 0;
    int totalXCount = 0;

    /**
     * Set once the last round is saved; scorePressed, deletePressed and enterPressed do nothing
     * while it is true.
     */
    boolean termino = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);

        // Initializes the Facebook SDK, which the ShareDialog in shareScore relies on.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        ctx = new Ctx(this);
        ctx.connectDb();

        Intent thisIntent = getIntent();
        // A missing extra gives id 0.
        this.registroId = thisIntent.getIntExtra("registro_id", 0);

        //Get registro information
        registroMap = ctx.querySingleton("select * from registros where id="+ registroId);
        Log.d("registroMap", registroMap.toString());

        //Get current reigistro's scores to initialize values
        cantFlechas = Integer.parseInt(registroMap.get("flechas"));
        // rondas, like flechas, must hold an integer string, or parseInt throws
        // NumberFormatException.
        totalRoundCount = Integer.parseInt(registroMap.get("rondas"));
        ArrayList<Map<String,String>> scoreArray = ctx.queryList("select * from scores where registro_id="+ registroId);
        // Replays saved arrows so a reopened record resumes after the last stored round.
        if(scoreArray.size() > 0) {
            initializeScores(scoreArray);
        }

        LinearLayout numbersPadLayout = (LinearLayout) findViewById(R.id.numberPad);
        // Every Button under numberPad is routed to scorePressed, so each button's label becomes
        // the entered value.
        addListener(numbersPadLayout);

        //Instantiate the views
        totalScoreTextView = (TextView) findViewById(R.id.scores_total);
        totalAvgTextView = (TextView) findViewById(R.id.scores_avg);
        xTextView = (TextView) findViewById(R.id.x_qty);
        arrowsTextView = (TextView) findViewById(R.id.scores_arrows);
        currentTotalTextView = (TextView) findViewById(R.id.scores_current_total);
        scoreListView = (ListView) findViewById(R.id.scoresListView);
        currentScoreLayout =  (LinearLayout) findViewById(R.id.currentScoreLayout);

        // The weight sum equals the slot count and each slot has weight 1, so the slots split the
        // row evenly.
        currentScoreLayout.setWeightSum(cantFlechas);

        for (int i = 0; i < cantFlechas ;i++) {

            TextView scoreTextView = new TextView(getApplicationContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            scoreTextView.setLayoutParams(params);
            scoreTextView.setText("-");
            scoreTextView.setTextAppearance(this, android.R.style.TextAppearance_Large);
            scoreTextView.setTextColor(Color.BLACK);
            scoreTextView.setGravity(Gravity.CENTER);
            // The Integer tag is the slot's position; scorePressed and deletePressed find a slot
            // by comparing it with arrowCount.
            scoreTextView.setTag(i);

            currentScoreLayout.addView(scoreTextView);
        }

        // Shows the totals and opens round 1, or the round after the saved ones.
        startNextRound();

    }

    @Override
    protected void onResume() {
        super.onResume();    // Always call the superclass method first

    }

    //Add listeners to all buttons
    public void addListener(View v){
        // Walks the view tree depth-first: a ViewGroup is recursed into, and each Button leaf gets
        // a listener that calls scorePressed.
        if(v instanceof ViewGroup){
            ViewGroup topView =(ViewGroup)v;
            for(int i = 0; i < topView.getChildCount(); i++){
                addListener(topView.getChildAt(i));
            }
        }
        else{
            if(v instanceof Button){

                Button scoreButton = (Button) v;
                scoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        scorePressed(view);
                    }
                });
            }
        }
    }

    /**
     * Writes the pressed button's label into the slot whose tag equals arrowCount and advances
     * arrowCount. Once all slots are filled arrowCount equals cantFlechas, no tag matches, and the
     * press is ignored.
     */
    public void scorePressed(View view) {
        if(!this.termino) {
            Button button = (Button) view;
            String valorPresionado = button.getText().toString();

            if (arrowCount <= cantFlechas) {

                for (int i = 0; i < cantFlechas; i++) {

                    TextView textView = (TextView) currentScoreLayout.getChildAt(i);

                    // getTag returns the Integer set in onCreate and arrowCount is autoboxed, so
                    // equals compares the values.
                    if (textView.getTag().equals(arrowCount)) {
                        textView.setText(valorPresionado);
                        arrowCount++;
                        return;
                    }

                }
            }
        }
    }

    /**
     * Decrementing first makes arrowCount point at the last filled slot, which is reset to the
     * dash; nothing happens when no arrow has been entered yet.
     */
    public void deletePressed(View view) {

        if(!this.termino && arrowCount != 0) {
            arrowCount--;
            for (int i = 0; i < cantFlechas; i++) {

                TextView textView = (TextView) currentScoreLayout.getChildAt(i);

                if (textView.getTag().equals(arrowCount)) {
                    textView.setText("-");
                    return;
                }

            }
        }
    }

    public void enterPressed(View view) {
        if(!this.termino) {
            //Verificar si completo la cuenta de flechas
            if (arrowCount < cantFlechas) {
                // With 6 arrows per round and 4 entered, the dialog reports 2 missing and the
                // round stays open.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.information))
                        .setMessage((cantFlechas - arrowCount) + " " + getResources().getString(R.string.arrow_missing))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                dialog.show();
            } else {

                int currentRoundScore = 0;
                for (int i = 0; i < cantFlechas; i++) {

                    TextView textView = (TextView) currentScoreLayout.getChildAt(i);
                    String puntajeString = textView.getText().toString();
                    // Pad labels are mapped to numbers: X to 11, M to 0, digits to themselves.
                    int puntajeInt = getScoreNumber(puntajeString);

                    currentRoundScore += puntajeInt;

                    // An X adds 11 and then takes one back, so it counts 10 toward the total: X,
                    // 9, M gives 11 + 9 + 0 - 1 = 19 plus one more X hit.
                    if (puntajeInt == 11) {
                        this.totalXCount++;
                        currentRoundScore--;
                    }

                    // One scores row is inserted per arrow, keeping 11 for an X so a later reload
                    // can recount X hits.
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("registro_id", "" + registroId);
                    values.put("puntaje", "" + puntajeInt);
                    values.put("ronda", "" + roundCount);
                    // orden keeps the arrow's position within its round.
                    values.put("orden", "" + i);

                    ctx.executeQueryWithMap(values, "scores");
                }

                this.totalScore += currentRoundScore;

                // Clears the slots and refreshes the totals, and may end the session.
                startNextRound();
            }
        }
    }

    //X is stored as 11 so it can be counted; it is worth 10 in the total
    public int getScoreNumber(String puntajeString){
        int puntajeInt = 0;
        switch (puntajeString) {
            case "X":
                puntajeInt = 11;
                break;
            case "M":
                puntajeInt = 0;
                break;
            default:
                // Any other label must be an integer string, or parseInt throws
                // NumberFormatException.
                puntajeInt = Integer.parseInt(puntajeString);
                break;
        }

        return puntajeInt;
    }

    public void startNextRound() {
        //Calcular el avg

        this.totalArrowCount = roundCount * cantFlechas;
        // Before the increment below, roundCount counts completed rounds: 3 rounds of 6 arrows
        // totaling 150 give totalArrowCount 18 and an average of 150 / 18 = 8.33.
        this.totalAvg = (0f + totalScore) / (0f + totalArrowCount);

        // Before any round 0f / 0f yields NaN, so the average is forced to 0.
        if(totalArrowCount == 0) {
            this.totalAvg = 0f;
        }

        // From here roundCount is the round being entered.
        roundCount ++;
        arrowCount = 0;

        for (int i = 0; i < cantFlechas; i++) {
            ((TextView) currentScoreLayout.getChildAt(i)).setText("-");
        }

        totalScoreTextView.setText(getResources().getString(R.string.scores_total) + ": " + totalScore);
        totalAvgTextView.setText(getResources().getString(R.string.scores_avg) + ": " + String.format("%.2f", totalAvg));
        xTextView.setText(getResources().getString(R.string.scores_qty) + ": " + totalXCount);
        arrowsTextView.setText(getResources().getString(R.string.scores_arrows) + ": " + totalArrowCount);

        if(roundCount > 1) {
            // The adapter gets the number of completed rounds, and the list is scrolled to its
            // last item so the latest round is visible.
            ArrayListMapAdapter listMapAdapter = new ArrayListMapAdapter(this, registroId, (roundCount - 1));
            scoreListView.invalidateViews();
            scoreListView.setAdapter(listMapAdapter);
            scoreListView.setSelection(scoreListView.getCount() - 1);

        }

        // With rondas 10, saving round 10 makes roundCount 11, which ends the session: the share
        // prompt appears and termino locks input.
        if(roundCount > totalRoundCount){

            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.share))
                    .setMessage((getResources().getString(R.string.share_score)))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            shareScore();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info);

            dialog.show();
            termino = true;
        } else {
            // Shows the current round against the total, e.g. 3/10.
            currentTotalTextView.setText(getResources().getString(R.string.scores_current_total) + ": " + roundCount + "/" + totalRoundCount);
        }
    }

    /**
     * Captures shareLayout as a bitmap through its drawing cache, with a white background set
     * first so the image has no transparent areas. It then passes the bitmap to Facebook's
     * ShareDialog in automatic mode and restores the transparent background.
     */
    public void shareScore() {
        LinearLayout id = (LinearLayout)findViewById(R.id.shareLayout);
        id.setBackgroundColor(Color.WHITE);
        id.setDrawingCacheEnabled(true);
        id.buildDrawingCache();
        Bitmap bitmap = id.getDrawingCache();

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

        id.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Builds a full-width menu dialog with share and back-to-main buttons; the size params copied
     * here are applied only after show, at the end of the method.
     */
    public void menuPressed(View view) {

        final Dialog menuDialog = new Dialog(this);

        // Add content to the dialog and show:

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(menuDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        menuDialog.setContentView(R.layout.menu_dialog);
        menuDialog.setTitle("Menu");


        //CONFIGURAR BOTONES DEL DIALOG
        Button shareButton = (Button) menuDialog.findViewById(R.id.menuDialogShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScore();
            }
        });

        Button backToMainMenuButton = (Button) menuDialog.findViewById(R.id.menuDialogBackToMain);
        backToMainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, so MainActivity starts as its
                // only screen.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                menuDialog.dismiss();
                finish();
            }
        });

        menuDialog.show();
        menuDialog.getWindow().setAttributes(lp);
    }

    /**
     * Rebuilds totals from saved per-arrow rows: each row adds its puntaje, with 11 counted as 10
     * and tallied as an X. The ronda of the last row returned becomes roundCount, so the order of
     * the query's rows decides where play resumes; startNextRound then recomputes the arrow count
     * and average from these values.
     */
    public void initializeScores(ArrayList<Map<String,String>> scores) {
        int lastRound = 0;
        //Each row holds the score of a single arrow
        for(Map<String,String> score : scores) {
            int currentRoundScore = 0;
            int puntaje = Integer.parseInt(score.get("puntaje"));

            currentRoundScore += puntaje;

            if (puntaje == 11) {
                this.totalXCount++;
                currentRoundScore--;
            }

            this.totalScore += currentRoundScore;
            //Avg de esta ronda
            float currentRoundAvg = (0f + currentRoundScore) / (0f + this.cantFlechas);
            if(roundCount == 1) {
                this.totalAvg = currentRoundAvg;
            } else {
                this.totalAvg = (this.totalAvg + currentRoundAvg)/ (2f);
            }

            lastRound = Integer.parseInt(score.get("ronda"));
        }

        this.roundCount = lastRound;
    }



}
