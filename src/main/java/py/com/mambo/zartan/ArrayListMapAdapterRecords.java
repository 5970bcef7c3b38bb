/*
 * Lists stored records, one map per row, for a history screen. A row whose "nombre" is
 * "@separador@" becomes a dark grey heading that shows its "distancia" and has no delete button.
 * Any other row shows the name, opens a summary dialog when tapped, and offers a delete button
 * that asks for confirmation first. Deleting removes the registros row and then calls
 * refreshListView on the context cast to History, so the adapter must be built with that activity.
 * showDialog totals the record's scores into a summary, and its continue button opens Score for
 * the record.
 */
package py.com.mambo.zartan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ArrayListMapAdapterRecords extends BaseAdapter{
    private Ctx ctx;
    private ArrayList<Map<String, String>> mData = new ArrayList();
    private Context mContext;
    private int registroId;
    private int cantidadElementos;

    /**
     * The given list backs getCount, getItem and getView directly. The database opened here serves
     * both the delete action and showDialog.
     */
    public ArrayListMapAdapterRecords(Context context, ArrayList<Map<String, String>> data) {
        this.mContext = context;
        ctx = new Ctx(context);
        ctx.connectDb();
        mData = data;    
    }
    @Override
    public int getCount() {
        return mData.size();
    }
 
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // Declared final because the click listeners below capture it.
        final Map<String, String> tableMap = mData.get(pos);
        String nombre = tableMap.get("nombre");
        LinearLayout layoutRow = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.record_row, null);
        TextView nameTextView = (TextView) layoutRow.findViewById(R.id.recordName);
        ImageButton deleteButton = (ImageButton) layoutRow.findViewById(R.id.deleteRecord);
        // nombre must be non-null, otherwise equals throws a NullPointerException.
        if(nombre.equals("@separador@")){
            String distancia = tableMap.get("distancia");
            // A distance of "1" is shown as the offline_other string instead of the raw value.
            if(distancia.equals("1")){
                distancia = mContext.getResources().getString(R.string.offline_other);
            }    
            nameTextView.setText(distancia);
            nameTextView.setGravity(Gravity.CENTER);
            nameTextView.setTextColor(Color.WHITE);
            layoutRow.setBackgroundColor(Color.DKGRAY);
            // Separator rows get no click listener, so tapping them does nothing.
            deleteButton.setVisibility(Button.GONE);
        }else{
            nameTextView.setText(nombre);
            
            layoutRow.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    showDialog(tableMap);
                }
            });
            
            deleteButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    AlertDialog alertDialog;

                    alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle(mContext.getResources().getString(R.string.record_confirmation));
                    alertDialog.setMessage(mContext.getResources().getString(R.string.record_confirmation_message));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.record_accept_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The record's id is concatenated into the delete statement. The cast
                            // on the next line throws ClassCastException if mContext is not a
                            // History.
                            ctx.db.executeQuery("delete from registros where id="+tableMap.get("id"));
                            ((History)mContext).refreshListView();
                            dialog.dismiss();
                        }
                    });
                    
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.record_cancel_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                } 
                            });
                    alertDialog.show();
                }
            });
        }
        
        return layoutRow;
    }
    public void showDialog(final Map<String, String> tableMap){
        final Dialog resumeDialog;
        resumeDialog = new Dialog(mContext);
        Log.d("tableMap", tableMap.toString());
        
        // The query has no ORDER BY, so lastRound ends up as the ronda of whichever row the query
        // returns last.
        ArrayList<Map<String, String>> scoreArray = ctx.queryList("select * from scores where registro_id="+tableMap.get("id"));
        int arrowsCounter = 0;
        int scoreSum = 0;
        int xCounter = 0;
        int puntaje;
        int lastRound = 0;
        for(Map<String, String> scoreMap : scoreArray){
            arrowsCounter++;
            puntaje = Integer.parseInt(scoreMap.get("puntaje"));
            scoreSum += puntaje;
            // An X (11) adds only 10 to the sum and is counted separately. Example: scores 11, 9,
            // 0 give sum 19, xCounter 1, 3 arrows and an average of 6.33.
            if(puntaje == 11){
                scoreSum -= 1;
                xCounter += 1;
            }
            lastRound = Integer.parseInt(scoreMap.get("ronda"));
        }
        float summaryAverage;
        // With no scores yet the average stays 0 rather than dividing by zero.
        if(arrowsCounter == 0){
            summaryAverage = 0;
        }else{
            summaryAverage = scoreSum*1.0f/arrowsCounter;
        }
        
        int totalRounds = Integer.parseInt(tableMap.get("rondas"));
        int totalArrows = Integer.parseInt(tableMap.get("flechas"));
        // The maximum assumes 10 points per arrow, so 6 rounds of 6 arrows gives 360.
        int totalScore = totalRounds*totalArrows*10;
        
        // Copies the dialog's current window attributes and widens them to full width. They are
        // applied only after show() at the end of this method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(resumeDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        resumeDialog.setContentView(R.layout.resume_dialog);
        resumeDialog.setTitle(mContext.getResources().getString(R.string.record_summary));
        
        TextView recordNameTextView = (TextView) resumeDialog.findViewById(R.id.recordListName);
        // Each label keeps the layout's own text and then appends ": " and the value in bold. For
        // example, a label "Name" with value Foo becomes "Name: <b>Foo</b>", which Html.fromHtml
        // renders.
        recordNameTextView.setText(Html.fromHtml(recordNameTextView.getText() + ": " + "<b>"+tableMap.get("nombre")+"</b>"));
        
        TextView bowTypeTextView = (TextView) resumeDialog.findViewById(R.id.recordListBowType);
        bowTypeTextView.setText(Html.fromHtml(bowTypeTextView.getText() + ": " + "<b>"+tableMap.get("tipo")+"</b>"));
        
        TextView distanceTextView = (TextView) resumeDialog.findViewById(R.id.recordListDistance);
        distanceTextView.setText(Html.fromHtml(distanceTextView.getText() + ": " + "<b>"+tableMap.get("distancia")+"</b>"));
        
        TextView arrowPerRoundTextView = (TextView) resumeDialog.findViewById(R.id.recordListArrows);
        arrowPerRoundTextView.setText(Html.fromHtml(arrowPerRoundTextView.getText() + ": " + "<b>"+ (totalArrows)+"</b>"));
        
        TextView targetTypeTextView = (TextView) resumeDialog.findViewById(R.id.recordListTargetType);
        targetTypeTextView.setText(Html.fromHtml(targetTypeTextView.getText() + ": " + "<b>"+tableMap.get("tipo_blanco")+"</b>"));
        
        TextView dateTextView = (TextView) resumeDialog.findViewById(R.id.recordListDate);
        dateTextView.setText(Html.fromHtml(dateTextView.getText() + ": " + "<b>"+tableMap.get("fecha")+"</b>"));
        
        TextView currentRoundTextView = (TextView) resumeDialog.findViewById(R.id.recordCurrentRoundTextView);
        // This reads, for example, "3 <record_of> 10", where record_of is a string resource.
        String currentRoundString = lastRound + " "+ mContext.getResources().getString(R.string.record_of) +" "+ totalRounds;
        currentRoundTextView.setText(Html.fromHtml(currentRoundTextView.getText() + ": " + "<b>"+currentRoundString+"</b>"));
        
        TextView scoreTextView = (TextView) resumeDialog.findViewById(R.id.recordScore);
        String currentScoreString = scoreSum + " "+ mContext.getResources().getString(R.string.record_of) +" "+ totalScore;
        scoreTextView.setText(Html.fromHtml(scoreTextView.getText() + ": " + "<b>"+currentScoreString+"</b>"));
        
        TextView averageTextView = (TextView) resumeDialog.findViewById(R.id.recordAverageTextView);
        // The average is shown with two decimals, using the default locale's format.
        averageTextView.setText(Html.fromHtml(averageTextView.getText() + ": " + "<b>"+ String.format("%.2f", summaryAverage) +"</b>"));
        
        TextView firedArrowsTextView = (TextView) resumeDialog.findViewById(R.id.recordFiredArrows);
        firedArrowsTextView.setText(Html.fromHtml(firedArrowsTextView.getText() + ": " + "<b>"+arrowsCounter+"</b>"));
        
        TextView xTextView = (TextView) resumeDialog.findViewById(R.id.recordXTextView);
        xTextView.setText(Html.fromHtml(xTextView.getText() + ": " + "<b>"+xCounter+"</b>"));
        
        Button continueButton = (Button) resumeDialog.findViewById(R.id.resumeContinueButton);
        continueButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(mContext, Score.class);
                // The id is passed as an int extra, so "id" must parse as an integer.
                mainIntent.putExtra("registro_id", Integer.parseInt(tableMap.get("id")));
                mContext.startActivity(mainIntent);
                
                // The database is closed after Score starts, and this dialog is left open.
                ctx.closeDB();
                
            }
        });
        
        Button cancelButton = (Button) resumeDialog.findViewById(R.id.resumeCancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                resumeDialog.dismiss();
            }
        });
        
        resumeDialog.show();
        // Set after show() so the width overrides the window's default layout.
        resumeDialog.getWindow().setAttributes(lp);
    }
}
