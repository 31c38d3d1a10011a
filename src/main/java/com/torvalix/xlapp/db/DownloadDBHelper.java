/*
 * Persists map download jobs in the SQLite database download.db, table nowdownload: name, server
 * URL, destination file, temp folder, zoom range, a north/west/south/east box, progress and an
 * isFinish flag. Every data method opens a writable connection on first use, keeps it in sql and
 * reuses it until close. The transaction methods wrap that same connection so a caller can group
 * several exeSql or insert calls. The required order is beginTransaction, then the work, then
 * setTransactionSuccessful, and endTransaction last.
 */
package com.torvalix.xlapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.map.openmap.DownloadEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadDBHelper extends SQLiteOpenHelper {
    private final static String dbname = "download.db";
    private final static String t = "TraceDBHelper";
    private Context ctx;

    public DownloadDBHelper( Context c) {
        super(c, dbname, null,1);
        this.ctx = c;
    }

    public File getDatabasePath(){
        return ctx.getDatabasePath(dbname);
    }

    private static String trace_main = "nowdownload";

    /**
     * Zoom, bounds, progress and isFinish default to 0 when an insert leaves them out.
     */
    private static final String sql_create_location_table1 = "create table IF NOT EXISTS "+trace_main+"("
            + "id integer primary key autoincrement,"
            + "name varchar(100),"
            + "pServerURL varchar(300),"
            + "pDestinationFile varchar(300),"
            + "pTempFolder varchar(300),"
            + "pMinZoom integer DEFAULT (0),"
            + "pMaxZoom integer DEFAULT (0),"
            + "pNorth decimal DEFAULT (0),"
            + "pWest decimal DEFAULT (0),"
            + "pSouth decimal DEFAULT (0),"
            + "pEast decimal DEFAULT (0),"
            + "progress integer DEFAULT (0),"
            + "isFinish integer DEFAULT (0)"
            + ");";

    private SQLiteDatabase sql = null;
    private boolean isopen = false;

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(sql_create_location_table1);
        db.execSQL(sql_create_location_table1);
    }

    /**
     * Only logs the versions; no schema change is made.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d("oldVersion="+oldVersion+", newVersion="+newVersion);
    }

    /**
     * Starts a transaction on the shared connection, opening it if needed, and returns it so the
     * caller can run statements directly.
     */
    public SQLiteDatabase beginTransaction(){
        if (!isopen) {
            isopen = true;
            sql = this.getWritableDatabase();
        }
        sql.beginTransaction();
        return sql;
    }
    /**
     * Uses sql without opening it, so it must follow beginTransaction; endTransaction then
     * commits, while ending without this call rolls the work back.
     */
    public void setTransactionSuccessful(){
        sql.setTransactionSuccessful();
    }
    public void endTransaction(){
        sql.endTransaction();
    }
    /**
     * Runs any single SQL statement on the shared connection; no result is returned.
     */
    public void exeSql(String ssql) {
        if (!isopen) {
            isopen = true;
            sql = this.getWritableDatabase();
        }
        sql.execSQL(ssql);
    }

    /**
     * Inserts every field of the entity and stores the generated id back into item.id.
     */
    public int insertMain(DownloadEntity item){
        if (!isopen) {
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("name", item.name);
        values.put("pServerURL", item.pServerURL);
        values.put("pDestinationFile", item.pDestinationFile);
        values.put("pTempFolder", item.pTempFolder);
        values.put("pMinZoom", item.pMinZoom);
        values.put("pMaxZoom", item.pMaxZoom);
        values.put("pNorth", item.pNorth);
        values.put("pWest", item.pWest);
        values.put("pSouth", item.pSouth);
        values.put("pEast", item.pEast);
        values.put("progress", item.progress);
        values.put("isFinish", item.isFinish);
        sql.insert(trace_main, null, values);
        Cursor cur = sql.rawQuery("select LAST_INSERT_ROWID() ", null);
        cur.moveToFirst();
        int id = cur.getInt(0);
        cur.close();
        item.id = id;
        Logger.d("insertMain id=" + id);
        return id;
    }

    /**
     * Changes only the progress column of the job with this id; other columns keep their values.
     */
    public void updateMain( int id,int progress){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        sql.update(trace_main, values, "id=?",new String[]{""+id});
    }

    /**
     * Returns an entity with default values when no job has this id.
     */
    public DownloadEntity getMainById(int id) {
        DownloadEntity entity = new DownloadEntity();
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }

        String col[]={"id","name","pServerURL","pDestinationFile","pTempFolder",
                "pMinZoom","pMaxZoom","pNorth","pWest","pSouth","pEast","progress","isFinish"};
        Cursor cur = sql.query(trace_main,col,"id="+id,null,null,null,null);
        if (cur.moveToLast()) {
            entity.id = cur.getInt(0);
            entity.name = cur.getString(1);
            entity.pServerURL = cur.getString(2);
            entity.pDestinationFile = cur.getString(3);
            entity.pTempFolder = cur.getString(4);
            entity.pMinZoom = cur.getInt(5);
            entity.pMaxZoom = cur.getInt(6);
            entity.pNorth = cur.getDouble(7);
            entity.pWest = cur.getDouble(8);
            entity.pSouth = cur.getDouble(9);
            entity.pEast = cur.getDouble(10);
            entity.progress = cur.getInt(11);
            entity.isFinish = cur.getInt(12);
        }
        cur.close();

        return entity;
    }
    /**
     * Newest jobs come first because of id desc; isFinish is not selected here, so entities in
     * this list carry DownloadEntity's default for it.
     */
    public List<DownloadEntity> getMainAll() {
        List<DownloadEntity> list = new ArrayList<DownloadEntity>();
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }

        String col[]={"id","name","pServerURL","pDestinationFile","pTempFolder",
                "pMinZoom","pMaxZoom","pNorth","pWest","pSouth","pEast","progress"};
        Cursor cur = sql.query(trace_main,col,null,null,null,null,"id desc");

        while (cur.moveToNext()) {
            DownloadEntity entity = new DownloadEntity();
            entity.id = cur.getInt(0);
            entity.name = cur.getString(1);
            entity.pServerURL = cur.getString(2);
            entity.pDestinationFile = cur.getString(3);
            entity.pTempFolder = cur.getString(4);
            entity.pMinZoom = cur.getInt(5);
            entity.pMaxZoom = cur.getInt(6);
            entity.pNorth = cur.getDouble(7);
            entity.pWest = cur.getDouble(8);
            entity.pSouth = cur.getDouble(9);
            entity.pEast = cur.getDouble(10);
            entity.progress = cur.getInt(11);
            list.add(entity);
        }
        cur.close();

        return list;
    }

    /**
     * Removes the job row only; no files named in it are touched by this method.
     */
    public void deleteMain(int id){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        String s = "delete from "+trace_main +" where id="+id;
        sql.execSQL(s);
    }

    /**
     * Closes the connection only if this helper opened it, and resets isopen so later calls reopen
     * it.
     */
    public void close(){
        if(isopen){
            sql.close();
            isopen=false;
        }
    }
}
