/*
 * Stores areas in the SQLite database area.db: one area_main row per area, with begin and end
 * times, mi, memo and area, and any number of area_item point rows linked to it through mid. Every
 * public data method opens a writable database on first use through the isopen flag and keeps it
 * in sql for later calls. close releases it and resets the flag, so the next call reopens it.
 * Insert methods return the new row id, read back with LAST_INSERT_ROWID on the same connection,
 * and the point queries rebuild MyOverlayItem objects from the stored text columns.
 */
package com.torvalix.xlapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.mapapi.model.LatLng;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.map.MyOverlayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AreaDBHelper extends SQLiteOpenHelper {
    private final static String dbname = "area.db";
    private final static String t = "TraceDBHelper";
    /**
     * Kept only to resolve the database file path in getDatabasePath.
     */
    private Context ctx;

    public AreaDBHelper( Context c) {
        super(c, dbname, null,2);
        this.ctx = c;
    }

    public File getDatabasePath(){
        return ctx.getDatabasePath(dbname);
    }

    private static String trace_main = "area_main";
    private static String trace_item = "area_item";

    private static final String sql_create_location_table1 = "create table IF NOT EXISTS "+trace_main+"("
            + "id integer primary key autoincrement,"
            + "begin_time varchar(100),"
            + "end_time varchar(100),"
            + "mi varchar(100),"
            + "memo varchar(300),"
            + "area varchar(100)"
            + ");";

    /**
     * Point rows: mid holds the area_main id they belong to, and lat, lon and alt are stored as
     * text and parsed back to double when read.
     */
    private static final String sql_create_location_table2 = "create table IF NOT EXISTS "+trace_item+"("
            + "id integer primary key autoincrement,"
            + "mid integer not null,"
            + "time varchar(100) not null,"
            + "lat varchar(100) not null,"
            + "lon varchar(100) not null,"
            + "alt varchar(100) not null,"
            + "content varchar(100),"
            + "ptype varchar(100) not null,"
            + "photoPath varchar(100) "
            + ");";

    /**
     * Shared connection for all methods; valid only while isopen is true.
     */
    private SQLiteDatabase sql = null;
    private boolean isopen = false;

    /**
     * Runs only when area.db does not exist yet; IF NOT EXISTS keeps the statements harmless if
     * the tables are already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(sql_create_location_table1);
        Logger.d(sql_create_location_table2);
        db.execSQL(sql_create_location_table1);
        db.execSQL(sql_create_location_table2);
    }

    /**
     * Makes no schema change, so a database created at an older version keeps its existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Creates an area with only begin_time and memo set; end_time, mi and area stay null until
     * updateMain fills them.
     */
    public int insertMain(String memo,String beginTime){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("begin_time", beginTime);
        values.put("memo", memo);
        sql.insert(trace_main, null, values);
        // LAST_INSERT_ROWID is per connection, so reading it on the same sql object right after
        // insert yields this row's id, e.g. 12 if the highest id ever used was 11.
        Cursor cur = sql.rawQuery("select LAST_INSERT_ROWID() ", null);
        cur.moveToFirst();
        int id = cur.getInt(0);
        cur.close();

        Logger.d("insertMain id="+id);
        return id;
    }
    /**
     * Creates a complete area row in one call, for when all values are already known.
     */
    public int insertMain(String memo,String beginTime,String endTime,String mi,String area) {
        if (!isopen) {
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("begin_time", beginTime);
        values.put("memo", memo);
        values.put("end_time", endTime);
        values.put("mi", mi);
        values.put("area", area);

        sql.insert(trace_main, null, values);
        Cursor cur = sql.rawQuery("select LAST_INSERT_ROWID() ", null);
        cur.moveToFirst();
        int id = cur.getInt(0);
        cur.close();

        Logger.d("insertMain id=" + id);
        return id;
    }

    /**
     * Partial update: a null argument leaves its column as it is, e.g. updateMain(3, null, t,
     * null, null, null) changes only end_time of row 3; if every argument is null the
     * ContentValues is empty, which SQLiteDatabase.update rejects with an exception.
     */
    public void updateMain( int id,String startTime,String endTime,String memo,String mi,String area){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        if(endTime!=null)        values.put("end_time", endTime);
        if(memo!=null)        values.put("memo", memo);
        if(mi!=null)        values.put("mi", mi);
        if(startTime!=null)        values.put("begin_time", startTime);
        if(area!=null)        values.put("area", area);
        sql.update(trace_main, values, "id=?",new String[]{""+id});
    }

    /**
     * Stores the point under mainId and writes the generated id and mainId back into item, so the
     * same object can later be passed to updatePoint or used with deletePoint.
     */
    public int insertPoint(int mainId,MyOverlayItem item){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("mid", mainId);
        values.put("time", item.time);
        values.put("lat", item.lat);
        values.put("lon", item.lon);
        values.put("alt", item.alt);
        values.put("content", item.content);
        values.put("ptype", item.pType);
        values.put("photoPath", item.photoPath);
        sql.insert(trace_item, null, values);
        Cursor cur = sql.rawQuery("select LAST_INSERT_ROWID() ", null);
        cur.moveToFirst();
        int id = cur.getInt(0);
        cur.close();

        item.id = id;
        item.mid = mainId;
        Logger.d("insertPoint id="+id);
        return id;
    }
    /**
     * Rewrites only content and photoPath of the row matching item.id; position, time and type
     * stay as inserted.
     */
    public void updatePoint(MyOverlayItem item){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("content", item.content);
        values.put("photoPath", item.photoPath);

        sql.update(trace_item, values, "id=?",new String[]{""+item.id});
    }

    /**
     * If no row has this id, the cursor is empty and a TraceMain with default field values is
     * returned instead of null; id is the primary key, so moveToLast reaches the single match.
     */
    public TraceMain  getMainById(int id) {
        TraceMain entity = new TraceMain();
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }

        String col[]={"id","begin_time","end_time","mi","memo","area"};
        Cursor cur = sql.query(trace_main,col,"id="+id,null,null,null,null);
        if (cur.moveToLast()) {
            entity.id = cur.getInt(0);
            entity.beginTime = cur.getString(1);
            entity.endTime = cur.getString(2);
            entity.mi = cur.getString(3);
            entity.memo = cur.getString(4);
            entity.area = cur.getString(5);
        }
        cur.close();

        return entity;
    }
    /**
     * All areas in ascending id order, which is creation order because ids autoincrement; an empty
     * table yields an empty list.
     */
    public List<TraceMain> getMainAll() {
        List<TraceMain> list = new ArrayList<TraceMain>();
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }

        String col[]={"id","begin_time","end_time","mi","memo","area"};
        Cursor cur = sql.query(trace_main,col,null,null,null,null,"id asc");
        while (cur.moveToNext()) {
            TraceMain entity = new TraceMain();
            entity.id = cur.getInt(0);
            entity.beginTime = cur.getString(1);
            entity.endTime = cur.getString(2);
            entity.mi = cur.getString(3);
            entity.memo = cur.getString(4);
            entity.area = cur.getString(5);
            list.add(entity);
        }
        cur.close();

        return list;
    }

    /**
     * Points of one area in ascending id order; lat, lon and alt are parsed with
     * Double.parseDouble, which throws NumberFormatException on text that is not a number.
     */
    public List<MyOverlayItem>  getPointByMainId(int mid) {
        List<MyOverlayItem> list = new ArrayList<MyOverlayItem>();
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }

        String col[]={"id","mid","time","lat","lon","alt","content","ptype","photoPath"};
        Cursor cur = sql.query(trace_item,col,"mid="+mid,null,null,null,"id asc");

        while (cur.moveToNext()) {
            double lat = Double.parseDouble(cur.getString(3));
            double lon = Double.parseDouble(cur.getString(4));
            // The marker position is built from the parsed coordinates, which are also copied into
            // the lat and lon fields.
            MyOverlayItem entity = new MyOverlayItem(new LatLng(lat, lon), "");
            entity.id = cur.getInt(0);
            entity.mid = cur.getInt(1);
            entity.time = cur.getString(2);
            entity.lat = lat;
            entity.lon = lon;
            entity.alt = Double.parseDouble(cur.getString(5));
            entity.content = cur.getString(6);
            entity.pType = cur.getString(7);
            entity.photoPath = cur.getString(8);
            list.add(entity);
        }
        cur.close();

        return list;
    }
    /**
     * Same as the other overload but stops at point id, inclusive: for points 5, 7 and 9 of the
     * area and id 7, it returns 5 and 7.
     */
    public List<MyOverlayItem>  getPointByMainId(int mid,int id) {
        List<MyOverlayItem> list = new ArrayList<MyOverlayItem>();
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }

        String col[]={"id","mid","time","lat","lon","alt","content","ptype","photoPath"};
        Cursor cur = sql.query(trace_item,col,"mid="+mid+" and id <= "+id,null,null,null,"id asc");

        while (cur.moveToNext()) {
            double lat = Double.parseDouble(cur.getString(3));
            double lon = Double.parseDouble(cur.getString(4));
            MyOverlayItem entity = new MyOverlayItem(new LatLng(lat, lon), "");
            entity.id = cur.getInt(0);
            entity.mid = cur.getInt(1);
            entity.time = cur.getString(2);
            entity.lat = lat;
            entity.lon = lon;
            entity.alt = Double.parseDouble(cur.getString(5));
            entity.content = cur.getString(6);
            entity.pType = cur.getString(7);
            entity.photoPath = cur.getString(8);
            list.add(entity);
        }
        cur.close();

        return list;
    }

    /**
     * Deletes the area row and then every point whose mid matches it, so no points are left
     * referring to the removed area.
     */
    public void deleteMain(int id){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        String s = "delete from "+trace_main +" where id="+id;
        sql.execSQL(s);
        s = "delete from "+trace_item +" where mid="+id;
        sql.execSQL(s);
    }
    /**
     * Removes one point by its own id; the owning area row is untouched.
     */
    public void deletePoint(int id){
        if(!isopen){
            isopen = true;
            sql = this.getWritableDatabase();
        }
        String s = "delete from "+trace_item +" where id="+id;
        sql.execSQL(s);
    }

    /**
     * Closes only a connection this helper opened; resetting isopen makes the next data call open
     * a fresh one.
     */
    public void close(){
        if(isopen){
            sql.close();
            isopen=false;
        }
    }
}
