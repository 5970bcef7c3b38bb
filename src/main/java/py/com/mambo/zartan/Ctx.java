/*
 * Shared helper used by the app's screens for SQLite access, saving maps in preferences, server
 * calls and small UI tasks. Database calls go through db, so connectDb must run before queryList,
 * querySingleton, archiveReport, executeQueryWithMap or closeDB. Maps are stored as JSON strings
 * in the "zartan" preferences, and the same preferences hold the server credentials and the
 * session. login starts loginTask, which calls login_app off the main thread and stores the
 * returned session id, and getData then sends that id as "sid". Every server request goes through
 * runHttpRequest, which retries and times out.
 */
package py.com.mambo.zartan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context clase genérica, con métodos útiles usados en toda la app
 */
public class Ctx {
    /**
     * Stays null until connectDb runs; every query helper below calls it directly.
     */
    DBHandler db;
    /**
     * One preferences file holds saved maps, server_user and server_password, and the session_id
     * and expire values written by loginTask.
     */
    public SharedPreferences preferences;
    Context _context;
    int screenHeight;
    Resources resources;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateFormat;
    /**
     * Base address for requests; getData and login_app add "/" and the method name to it.
     */
    String serverUrl = "https://scores.example";
    /**
     * Static, so a loaded Typeface is shared by every Ctx instance and kept for the life of the
     * process, keyed by asset path.
     */
    static Map<String, Typeface> mFonts = new HashMap<>();

    public Ctx(Context context) {
        this.preferences = context.getSharedPreferences("zartan", Context.MODE_MULTI_PROCESS);
        Locale locale = new Locale("es_PY");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
        this._context = context;
    }

    /**
     * connectDb establece la conexión a la base de datos sqlite
     */
    public void connectDb() {
        // createDataBase runs before openDataBase. An IOException from creation becomes an Error,
        // and an SQLException from opening is passed on unchanged.
        db = new DBHandler(_context);
        try {
            db.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        try {
            db.openDataBase();
        } catch(SQLException sqle){
            throw sqle;
        }
    }
    /**
     * Needs an earlier connectDb; otherwise db is null.
     */
    public void closeDB(){
        db.close();
    }

    /**
     * The scale factor is densityDpi / 160. For example, at 480 dpi the factor is 3, so 16 dp
     * gives 48 px.
     */
    public static float convertDpToPixel(float dp , Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    /**
     * Inverse of convertDpToPixel, rounded to the nearest int. For example, 50 px at 320 dpi gives
     * 50 / 2 = 25 dp.
     */
    public static int convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        int dp = Math.round(px / (resources.getDisplayMetrics().densityDpi / 160f));
        return dp;
    }
    public int getScreenHeight() {
        return screenHeight;
    }
    public Resources getResources() {
        return resources;
    }
    //modifica formato fecha
    public String changeDateFormat(String inputPattern, String outputPattern, String dateInput) {
        // Both formats use the default locale. If dateInput does not match inputPattern, the
        // ParseException is only printed and the method returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(inputPattern);
        SimpleDateFormat sdf2 = new SimpleDateFormat(outputPattern);
        String result = null;
        try {
            Date date = sdf.parse(dateInput);
            result = sdf2.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //inputPattern, outputPattern son los formatos y dateInput es un string representando fecha en formato inputPattern

        return result;
    }

    /**
     * The font is created from assets only on its first request; later calls return the cached
     * object.
     */
    public static Typeface getTypeface(Context context, String font) {
        if (!mFonts.containsKey(font))
            mFonts.put(font, Typeface.createFromAsset(context.getAssets(), font));
        return mFonts.get(font);
    }

    public void saveMap(Map<String, ?> inputMap, String dataset){
        //discard stored entries of older ids before saving
        int idcounter = Integer.parseInt(inputMap.get("alarmIDcounter").toString());
        Log.d("idcounter", idcounter+"");
        while (idcounter>1){
            idcounter --;
            if(inputMap.get(""+idcounter) != null)
                inputMap.remove(""+idcounter);
            if(inputMap.get("tomado_"+idcounter) != null)
                inputMap.remove("tomado_"+idcounter);
        }
        if (preferences != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = preferences.edit();
            // The removal is committed on its own, and then the new JSON string is put and
            // committed in a second write.
            editor.remove(dataset).commit();
            editor.putString(dataset, jsonString);
            editor.commit();
        }

    }
    /**
     * Works like saveMap with two differences. When the dataset name contains "tomado", nothing is
     * pruned and alarmIDcounter is not needed. Otherwise only the plain numeric keys are pruned,
     * never the "tomado_" ones.
     */
    public void modifyMap(Map<String, Object> inputMap, String dataset){
        //discard stored entries of older ids before saving
        if (!dataset.contains("tomado")){
            int idcounter = Integer.parseInt(inputMap.get("alarmIDcounter").toString());
            Log.d("idcounter", idcounter+"");
            while (idcounter>1){
                idcounter --;
                if(inputMap.get(""+idcounter) != null)
                    inputMap.remove(""+idcounter);
            }
        }
        if (preferences != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(dataset).commit();
            editor.putString(dataset, jsonString);
            editor.commit();
        }else{
            Log.d("prefernces null", "no se pudo guardar nada en preferences porque es null");
        }
    }
    /**
     * A missing dataset falls back to "{}" and gives an empty map. Values come back as org.json
     * types, such as Integer or nested JSONObject, not converted. A parse failure is printed and
     * the map is returned empty.
     */
    public Map<String, Object> loadMap(String dataset){
        Map<String, Object> outputMap = new HashMap<>();
        try{
            if(preferences != null)
            {
                String jsonString = preferences.getString(dataset, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    Object value = jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }

    public ArrayList<Map<String,String>> queryList(String query){
        return db.queryList(query);
    }
    public Map<String,String> querySingleton(String query){
        return db.querySingleton(query);
    }

    /**
     * Each value becomes a quoted literal with its single quotes doubled, and null becomes SQL
     * null. Column names and the table name are placed in the SQL as given. For example, {nota:
     * "it's"} gives: insert into t (nota) values ('it''s').
     */
    public void archiveReport(Map<String,String> data, String table){
        Set<String> keys = data.keySet();
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
            String key = i.next();
            String value = data.get(key);
            columns.add(key);
            // escape single quotes so the value stays a SQL literal
            values.add(value == null ? "null" : "'"+value.replace("'", "''")+"'");
        }
        String columnsString = implode(columns);
        String valuesString = implode(values);
        String sql = "insert into "+table+" ("+columnsString+") values ("+valuesString+")";
        db.executeQuery(sql);
    }

    /**
     * Does the same insert as archiveReport, then returns the seq stored in SQLITE_SEQUENCE for
     * this table, which is the last id issued there. If the table has no row in SQLITE_SEQUENCE,
     * the result is 0.
     */
    public int executeQueryWithMap(Map<String,String> data, String table){
        Set<String> keys = data.keySet();
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
            String key = i.next();
            String value = data.get(key);
            columns.add(key);
            // escape single quotes so the value stays a SQL literal
            values.add(value == null ? "null" : "'"+value.replace("'", "''")+"'");
        }
        String columnsString = implode(columns);
        String valuesString = implode(values);
        String sql = "insert into "+table+" ("+columnsString+") values ("+valuesString+")";
        db.executeQuery(sql);
        ArrayList<Map<String,String>> lastInsertedMapArray = queryList("SELECT * from SQLITE_SEQUENCE");
        int lastInsertedId = 0;
        for (Map<String,String> rowMap : lastInsertedMapArray){
            if (rowMap.get("name").equals(table)){
                lastInsertedId = Integer.parseInt(rowMap.get("seq"));
                break;
            }
        }
        return lastInsertedId;
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". The stream is closed once it
     * has been read.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( inputStream));
        String result = "";
        String line = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }

    /**
     * Changes the caller's list: every "" and null is removed, and so is the first element. For
     * example, ["a", "", "b"] returns "a, b" and leaves the list as ["b"]. An empty or all-blank
     * list gives "".
     */
    public static String implode(ArrayList<String> array) {
        // Implode ArrayList if it contains useful data
        array.removeAll(Arrays.asList("", null));
        String retval;
        if (array.isEmpty()) {
            retval = "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(array.remove(0));
            for (String string : array) {
                builder.append(", ");
                builder.append(string);
            }
            retval = builder.toString();
        }
        return retval;
    }
    /**
     * Adds the stored session id as "sid" to the body, or "" before any login. The body is POSTed
     * as JSON with Basic auth built from "user:password", so user "u" and password "p" give "Basic
     * dTpw". The result is the response body, or null if any step throws.
     */
    public String getData(String method, JSONObject obj){
        // make POST request to the given method path
        String responseString = null;
        String url = serverUrl + "/"+method;
        Log.d("url getdata", url);

        try {
            obj.put("sid", preferences.getString("session_id", ""));
        }catch (JSONException e){
            e.printStackTrace();
        }

        try {

            HttpPost httpPost = new HttpPost(url);
            String beforeEncode = preferences.getString("server_user", "")+":"+preferences.getString("server_password", "");
            // NO_WRAP keeps the encoded credentials on one line so they fit in a single header
            // value.
            String encoded = Base64.encodeToString(beforeEncode.getBytes(), Base64.NO_WRAP);
            String auth = "Basic "+encoded;
            httpPost.setHeader("Authorization", auth);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            StringEntity params = new StringEntity(obj.toString(),"UTF-8");
            httpPost.setEntity(params);
            responseString = runHttpRequest(httpPost);

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return responseString;
    }

    /**
     * Returns at once. The session id only reaches preferences later, when onPostExecute runs.
     */
    public void login(){
        loginTask loginTask = new loginTask();
        loginTask.execute();
    }

    /**
     * Same request shape as getData, but with an empty JSON body and no sid. It runs
     * synchronously, which is why loginTask calls it from its background thread.
     */
    public String login_app(){
        String responseString = null;
        String url = serverUrl + "/"+"login_app";
        JSONObject obj = new JSONObject();
        try {
            HttpPost httpPost = new HttpPost(url);
            String beforeEncode = preferences.getString("server_user", "")+":"+preferences.getString("server_password", "");
            String encoded = Base64.encodeToString(beforeEncode.getBytes(), Base64.NO_WRAP);
            String auth = "Basic "+encoded;
            httpPost.setHeader("Authorization", auth);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            StringEntity params = new StringEntity(obj.toString(),"UTF-8");
            httpPost.setEntity(params);
            responseString = runHttpRequest(httpPost);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return responseString;
    }

    public String runHttpRequest(HttpPost mainhttpPost) throws IOException{
        IOException savedIOException = null;


        // Both the connect and the read timeout are 30 seconds, so one attempt can take up to
        // about a minute.
        final Integer timeoutConnection = 30000;
        final Integer timeoutSocket = 30000;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParams);

        // up to three attempts; the last IOException, or one for the last status, is thrown
        for (int i = 0; i < 3; i++){
            HttpPost tempPost = null;
            try{
                // Each attempt sends a fresh copy of the request, so a copy aborted after a bad
                // status leaves the next attempt unaffected.
                tempPost = (HttpPost) mainhttpPost.clone();
                HttpResponse response = client.execute(tempPost);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d("statusCode", statusCode+"");
                // For example, statuses 500, 500, 200 return the third body, while 500, a timeout,
                // then 404 throw IOException("status 404").
                if (statusCode == 200) {
                    BasicResponseHandler responseHandler = new BasicResponseHandler();
                    String responseString = responseHandler.handleResponse(response);
                    // The connection manager is shut down after the body is read, so this client
                    // is used for one call only.
                    client.getConnectionManager().shutdown();
                    return responseString;
                } else {
                    tempPost.abort();
                    savedIOException = new IOException("status " + statusCode);
                }
            } catch (IOException e){
                Log.d("error request", e.toString());
                savedIOException = e;
            } catch (CloneNotSupportedException e){
                e.printStackTrace();
            }
        }
        client.getConnectionManager().shutdown();
        throw  savedIOException;
    }
    /**
     * Runs login_app on a background thread and handles the reply on the main thread. A null reply
     * becomes "respuesta null", which then fails JSON parsing in onPostExecute.
     */
    private class loginTask extends AsyncTask<String,Integer,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String response = login_app();
            if (response == null){
                response = "respuesta null";
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", values[0]+"");
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The reply must carry "id" and "expire". If either is missing, or the text is not
                // JSON, the exception is printed and nothing is written.
                JSONObject jsonObject = new JSONObject(result);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("session_id", jsonObject.getString("id"));
                editor.putString("expire", jsonObject.getString("expire"));
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works only when the context given to the constructor is an Activity; otherwise the cast
     * fails.
     */
    public void goBack(View view) {
        ((Activity) _context).finish();
    }

    public void goMenu(View view){
        Intent mainIntent = new Intent(_context,MainActivity.class);
        // NEW_TASK together with CLEAR_TASK opens MainActivity as the only screen in a new task.
        // The current activity is then finished as well.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(mainIntent);
        ((Activity) _context).finish();
    }

    public String unescape(String column){
        // The regex matches a literal backslash followed by "n", and the replacement yields a real
        // line break. For example, the text a\nb becomes "a", a newline, then "b".
        String output = column.replaceAll("\\\\n", "\\\n");
        return output;
    }

    public Drawable getDrawableWithString(String drawableString){

        // An unknown name gives id 0, and getDrawable then throws Resources.NotFoundException.
        int imageResource = _context.getResources().getIdentifier(drawableString, "drawable", _context.getPackageName());
        Drawable image = _context.getResources().getDrawable(imageResource);
        return image;
    }
}
