/*
 * Stores archery sessions in SQLite. Each row of registros describes one session, and scores holds
 * that session's arrows, linked by registro_id and placed by ronda and orden. SQLiteOpenHelper
 * creates both tables on the first open of the database. The query helpers hand rows back as maps
 * of column name to text.
 */
package py.com.mambo.zartan;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * DBHandler maneja la base de datos sqlite de la app: registros y los puntajes de cada flecha
 */
public class DBHandler extends SQLiteOpenHelper {
    private static final String DB_NAME = "zartan.db";

    public DBHandler(Context context) {
        // This is version 1, and onUpgrade runs only when this number rises.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // When an insert leaves fecha out, SQLite fills it at insert time with local time as
        // "YYYY-MM-DD HH:MM:SS".
        db.execSQL("create table registros (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, tipo TEXT, distancia INTEGER, "
                + "tipo_blanco TEXT, rondas INTEGER, flechas INTEGER, fecha TEXT DEFAULT (datetime('now', 'localtime')))");
        db.execSQL("create table scores (id INTEGER PRIMARY KEY AUTOINCREMENT, registro_id INTEGER, ronda INTEGER, "
                + "orden INTEGER, puntaje INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //crea la base y sus tablas si aún no existe
    public void createDataBase() throws IOException {
        // Opening the helper is what runs onCreate when the database file does not exist yet.
        getReadableDatabase();
    }

    public void openDataBase() throws SQLException {
        getWritableDatabase();
    }

    public ArrayList<Map<String,String>> queryList(String query) {
        ArrayList<Map<String,String>> rows = new ArrayList<>();
        // The query is run with no bound arguments, so the string must be complete SQL.
        Cursor cursor = getWritableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            Map<String,String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString returns integer columns as their decimal text and a NULL column as
                // null. When column names repeat, the later column overwrites the earlier one in
                // the map.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public Map<String,String> querySingleton(String query) {
        ArrayList<Map<String,String>> rows = queryList(query);
        // Returns the first row, or an empty map rather than null when nothing matches.
        return rows.isEmpty() ? new HashMap<String,String>() : rows.get(0);
    }

    public void executeQuery(String query) {
        // Meant for statements that return no rows.
        getWritableDatabase().execSQL(query);
    }
}
