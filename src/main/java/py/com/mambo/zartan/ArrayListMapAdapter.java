/*
 * Draws one horizontal row per round of a single scoring record. Each time a row is requested it
 * queries the scores table for round pos+1 and builds one centered text cell per score. The cells
 * share the row width equally, and the text gets smaller as a round holds more scores. The
 * constructor fixes the row count, and getScoreText turns each stored number into its label.
 */
package py.com.mambo.zartan;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ArrayListMapAdapter extends BaseAdapter{
    /**
     * Database helper; the connection is opened in the constructor and queried on every getView
     * call.
     */
    private Ctx ctx;
    private ArrayList<Map<String, String>> mData = new ArrayList();
    private Context mContext;
    /**
     * Record whose scores are shown; it goes straight into each round's query.
     */
    private int registroId;
    /**
     * Number of rows, i.e. rounds, returned as-is by getCount.
     */
    private int cantidadElementos;

    public ArrayListMapAdapter(Context context, int registroId,
            int cantidadElementos) {
        this.mContext = context;
        ctx = new Ctx(context);
        ctx.connectDb();
        this.registroId = registroId;
        this.cantidadElementos = cantidadElementos;
    }
             
    @Override
    public int getCount() {
        return cantidadElementos;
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
        // Positions are zero-based and rounds one-based, so row 0 shows ronda 1. convertView is
        // ignored, so each call runs a fresh query and inflates a new row.
        ArrayList<Map<String, String>> scoreArray = ctx.queryList("select * from scores where registro_id="+registroId+" and ronda="+(pos+1)+" order by orden asc");
        
        LinearLayout linearLayoutRow = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.table_row, null);
        // The weight sum equals the cell count and each cell has weight 1.0, so with 6 scores each
        // cell gets 1/6 of the width.
        linearLayoutRow.setWeightSum(scoreArray.size());
        int fontSize;
        // Up to 5 scores use Large, 6 or 7 use Medium, and 8 or more use Small. fontSize holds a
        // style resource id, not a pixel size.
        if(scoreArray.size() < 6){
            fontSize = android.R.style.TextAppearance_Large;
        }else if(scoreArray.size() < 8){
            fontSize = android.R.style.TextAppearance_Medium;
        }else{
            fontSize = android.R.style.TextAppearance_Small;
        }
        
        for (int i = 0; i < scoreArray.size(); i++){
            Map<String, String> tableMap = scoreArray.get(i);
            TextView scoreTextView = new TextView(mContext);
            scoreTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT, 1.0f));
            // puntaje must parse as an int, or parseInt throws NumberFormatException.
            scoreTextView.setText(getScoreText(Integer.parseInt(tableMap.get("puntaje"))));
            scoreTextView.setTextAppearance(mContext, fontSize);
            scoreTextView.setTextColor(Color.BLACK);
            scoreTextView.setGravity(Gravity.CENTER);
            scoreTextView.setTag(i);
            linearLayoutRow.addView(scoreTextView);
        }
        
        
        return linearLayoutRow;
    }
    
    /**
     * 0 maps to "M", 11 maps to "X", and any other value becomes its decimal text, e.g. 7 gives
     * "7".
     */
    public String getScoreText(int scoreNumber){
        String scoreText;
        switch (scoreNumber){
            case 0:
                scoreText = "M";
                break;
            case 11:
                scoreText = "X";
                break;
            default:
                scoreText = scoreNumber+"";
        }
        return scoreText;
    }
}
