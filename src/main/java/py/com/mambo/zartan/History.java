/*
 * Screen that lists the stored registros rows, ordered by distancia from largest to smallest, in a
 * ListView through ArrayListMapAdapterRecords. onCreate connects the database before the first
 * query.
 */
package py.com.mambo.zartan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class History extends AppCompatActivity {
    Ctx ctx;
    ListView recordsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ctx = new Ctx(this);
        ctx.connectDb();

        recordsListView = (ListView) findViewById(R.id.recordsListView);
        loadListView();
    }
    /**
     * Each call queries again and sets a new adapter, which is how refreshListView picks up
     * changes.
     */
    public void loadListView(){
        ArrayList<Map<String,String>> recordsArray = ctx.queryList("select * from registros order by distancia desc");
        Log.d("records",recordsArray.toString());
        ArrayListMapAdapterRecords arrayListMapAdapterRecords = new ArrayListMapAdapterRecords(this,recordsArray);
        recordsListView.setAdapter(arrayListMapAdapterRecords);
    }
    public void refreshListView(){
        recordsListView.invalidateViews();
        loadListView();
    }
}
