/*
 * Setup screen for a new shooting session. The user picks a bow type and a distance from button
 * groups, or types a custom distance, and sets the rounds, the arrows per round, a name and a
 * target type. beginShooting fills in defaults for blank fields, inserts the row into registros
 * through Ctx, and opens Score with the new row id. The database is opened in onResume and closed
 * after Score starts, so coming back to this screen reconnects it.
 */
package py.com.mambo.zartan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OfflineMenu extends AppCompatActivity {
    Ctx ctx;
    EditText competitionName;
    ArrayList<Button> distanceButtonsArray;
    /**
     * Stays "" until a bow button is tapped. Its value is the tapped button's tag.
     */
    String bowChosen;
    /**
     * Defaults to "18". A tapped distance button's tag replaces it, and any typed distance
     * overrides both in beginShooting.
     */
    String distanceChosen;
    ArrayList<ImageButton> bowButtonsArray;
    NumberPicker totalRoundNumberPicker;
    SeekBar arrowsSeekBar;
    TextView arrowsTextView;
    EditText distanceEditText;
    EditText targetTypeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_menu);
        ctx = new Ctx(this);
        bowChosen = "";
        distanceChosen = "18";
        competitionName = (EditText) findViewById(R.id.competition_name);
        targetTypeEditText = (EditText) findViewById(R.id.targetTypeEditText);
        Calendar cal = Calendar.getInstance();
        Date dateRepresentation = cal.getTime();
        // The current date and time in this format is shown as the hint and becomes the name if
        // the field is left empty.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:mm");
        String cdate = formatter.format(dateRepresentation);
        competitionName.setHint(cdate);

        totalRoundNumberPicker = (NumberPicker) findViewById(R.id.totalRoundPicker);
        // Rounds can be from 1 to 30, with 10 preselected.
        totalRoundNumberPicker.setMinValue(1);
        totalRoundNumberPicker.setMaxValue(30);
        totalRoundNumberPicker.setValue(10);

        arrowsSeekBar = (SeekBar) findViewById(R.id.arrowSeekBar);
        // Arrows per round range from 0 to 10, starting at 3.
        arrowsSeekBar.setMax(10);
        arrowsSeekBar.setProgress(3);
        arrowsTextView = (TextView) findViewById(R.id.arrowsTextView);
        arrowsSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    arrowsTextView.setText(progress + "");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Letting go at 0 bumps the bar to 1. This also fires onProgressChanged, so
                    // the label shows 1.
                    if (seekBar.getProgress() == 0)
                        seekBar.setProgress(1);
                }
            }
        );

        ImageButton compundButton = (ImageButton) findViewById(R.id.compundButton);
        ImageButton recurveButton = (ImageButton) findViewById(R.id.recurveButton);
        ImageButton otherBowButton = (ImageButton) findViewById(R.id.otherBowButton);
        bowButtonsArray = new ArrayList<>();
        bowButtonsArray.add(compundButton);
        bowButtonsArray.add(recurveButton);
        bowButtonsArray.add(otherBowButton);

        Button distance18Button = (Button) findViewById(R.id.distance18);
        Button distance50Button = (Button) findViewById(R.id.distance50);
        Button distance70Button = (Button) findViewById(R.id.distance70);
        distanceButtonsArray = new ArrayList<>();
        distanceButtonsArray.add(distance18Button);
        distanceButtonsArray.add(distance50Button);
        distanceButtonsArray.add(distance70Button);

        distanceEditText = (EditText) findViewById(R.id.otherDistanceEditText);
        distanceEditText.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing a custom distance clears the preset buttons. chooseDistance empties
                    // this field after selecting a button, and that empty text is ignored here, so
                    // the new selection stays.
                    if(s.toString().length()>0){
                        unselectDistanceButton();
                    }
                }
            }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // beginShooting closes the database, so returning to this screen must reopen it.
        ctx.connectDb();
    }

    public void unselectBowButton() {
        for (ImageButton button : bowButtonsArray){
            button.setSelected(false);
        }
    }
    /**
     * The bow buttons behave as one group: all are cleared, then only the tapped one is marked.
     */
    public void chooseBow(View view) {
        unselectBowButton();
        view.setSelected(true);
        bowChosen = view.getTag().toString();
        Log.d("bowchose", bowChosen);
    }
    public void unselectDistanceButton() {
        for (Button button : distanceButtonsArray){
            button.setSelected(false);
        }
    }
    /**
     * Clearing the text field keeps a stale custom distance from overriding the chosen button in
     * beginShooting.
     */
    public void chooseDistance(View view) {
        unselectDistanceButton();
        view.setSelected(true);
        distanceEditText.setText("");
        distanceChosen = view.getTag().toString();
        Log.d("distanceChosen", distanceChosen);
    }

    /**
     * For example, a blank name, a blank target type, typed distance "30", 12 rounds and 6 arrows
     * store the hint date, "triple vertical", "30", "12" and "6". The bow type stays "" if none
     * was picked.
     */
    public void beginShooting(View view){
        Map<String,String> insertMap = new HashMap<>();
        String nombre = competitionName.getText().toString();
        if(nombre.length()==0)
        {
            nombre = competitionName.getHint().toString();
        }
        String targetType = targetTypeEditText.getText().toString();
        if(targetType.length()==0)
        {
            targetType = "triple vertical";
        }
        String inputDistance = distanceEditText.getText().toString();
        if (inputDistance.length()>0)distanceChosen = inputDistance;
        insertMap.put("nombre",nombre);
        insertMap.put("tipo",bowChosen);
        insertMap.put("distancia",distanceChosen);
        insertMap.put("tipo_blanco",targetType);
        insertMap.put("rondas",totalRoundNumberPicker.getValue()+"");
        insertMap.put("flechas",arrowsSeekBar.getProgress()+"");
        // The returned id is the table's latest sequence value, which is passed to Score as
        // "registro_id".
        int lastInsertedId = ctx.executeQueryWithMap(insertMap,"registros");
        Intent mainIntent = new Intent(getApplicationContext(),Score.class);
        mainIntent.putExtra("registro_id",lastInsertedId);
        startActivity(mainIntent);
        // The insert and the id lookup are already finished, so the database is closed after Score
        // is started.
        ctx.closeDB();
    }
}
