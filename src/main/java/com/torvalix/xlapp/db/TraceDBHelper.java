/*
 * Stores GPS tracks in a local SQLite database. trace_main holds one header row per track.
 * trace_item holds its points, linked by mid. member_location holds member positions, keyed by
 * member id in mid. Each method opens the writable database on first use, keeps it in sql with the
 * isopen flag, and reuses it until close(). The read methods turn rows into TraceMain or
 * MyOverlayItem objects. Point rows whose coordinates don't parse, or are zero, are dropped.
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

public class TraceDBHelper extends SQLiteOpenHelper {
	private final static String t = "TraceDBHelper";	
	/**
	 * Also used by getDatabasePath(), so both the helper and that method point at the same file.
	 */
	private static final String dbname = "trace.db";
	/**
	 * The three table names are joined into the create statements when the class loads, so the
	 * created schema and the queries below only match while these names stay the same.
	 */
	private static String trace_main= "trace_main";
	private static String trace_item= "trace_item";
	private static String member_location= "member_location"; 
	//轨迹文件
    private final static String sql_create_location_table1=
            "create table IF NOT EXISTS "+trace_main+"(id integer primary key autoincrement," +
            "begin_time varchar(100),"+
            "end_time varchar(100),"+
            "mi varchar(100),"+
            "memo varchar(300),"+
            "lineType integer DEFAULT (0),"+//轨迹显示模式
            "desc varchar(1000),"+
            "isload integer DEFAULT (0),"+
            "isbackups integer DEFAULT (0)"+
            ");"+
                    "CREATE  INDEX MAIN.[index_isload] On [trace_main] ([isload] );";
    	//轨迹点数据
    private final static String sql_create_location_table2=
            "create table IF NOT EXISTS "+trace_item+"(id integer primary key autoincrement,"
            		+ "mid integer not null,"
            		+ "time varchar(100) not null,"
            		+ "lat varchar(100) not null,"
            		+ "lon varchar(100) not null,"
            		+ "alt varchar(100) not null,"
            		+ "speed decimal DEFAULT (0),"
            		+ "content varchar(100),"
            		+ "ptype varchar(100) not null,"
            		+ "photoPath varchar(100),"
            		+ "markerStyle integer DEFAULT (0)"
            		+ "); "
                    + "CREATE INDEX MAIN.[index_mid] On [trace_item] ([mid] ASC);"
                    + "CREATE INDEX MAIN.[i_ti_ptype] On [trace_item] ([ptype] ASC);";
    	
    //队友点数据
    private final static String sql_create_member_location=
            "create table IF NOT EXISTS "+member_location+"(id integer primary key autoincrement," +
            		"mid integer not null,"+
        		"time varchar(100) not null,"+
                "lat varchar(100) not null,"+
                "lon varchar(100) not null,"+
                "alt varchar(100) not null,"+
                "speed decimal DEFAULT (0),"+
                "content varchar(100),"+
                "ptype varchar(100) not null,"+
                "photoPath varchar(100),"+
                "markerStyle integer DEFAULT (0)"+
                "); " +
                "CREATE INDEX MAIN.[ind_t_mid] On [temp_location] ([mid] ASC);";
    /**
     * Kept only so getDatabasePath() can resolve the file location.
     */
    private Context ctx;
    
    /**
     * Shared handle for every method. It stays null until the first lazy open, so methods that use
     * it without opening need an earlier opening call.
     */
    private SQLiteDatabase sql=null;
    /**
     * True once sql holds a handle opened by this class. close() resets it, so the next call opens
     * a fresh one.
     */
    private boolean isopen=false;
    /**
     * Version 1 is passed to SQLiteOpenHelper. Because onUpgrade only logs, raising this number
     * would leave existing tables unchanged.
     */
    public TraceDBHelper(Context context) {
		// 当调用getWritableDatabase() 
        // 或者 getReadableDatabase()方法之后 
        // 如果 当前数据库不存在的话，就创建一个新的数据库
    	super(context, dbname, null, 1);
    	ctx=context;
    
	}
	
	public File getDatabasePath()
	{
		return ctx.getDatabasePath(dbname);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each create statement is logged before it runs, which makes the generated SQL visible
		// when table creation fails.
		Logger.d(sql_create_location_table1);
		Logger.d(sql_create_location_table2);
		Logger.d(sql_create_member_location);
		// All three use IF NOT EXISTS, so running them against a database that already has the
		// tables leaves existing rows alone.
		db.execSQL(sql_create_location_table1);
		db.execSQL(sql_create_location_table2);
		db.execSQL(sql_create_member_location);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the versions are logged. A schema change released with a higher version needs its
		// ALTER or copy steps added here.
		Logger.d("oldVersion="+oldVersion+", newVersion="+newVersion);
	}
	
	public SQLiteDatabase beginTransaction()
	{
		// Lazy open pattern repeated in every data method: the first call gets the writable
		// database and later calls reuse the cached handle.
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		// Android transactions nest, so a caller may begin again while one is open. Each begin
		// needs a matching endTransaction().
		sql.beginTransaction();
		return sql;
	}
	
	/**
	 * Precondition: beginTransaction() must have been called on this instance first. Otherwise sql
	 * is still null and this throws.
	 */
	public void setTransactionSuccessful()
	{
		sql.setTransactionSuccessful();
	}
	
	public void endTransaction()
	{
		// Commits if setTransactionSuccessful() was called since the matching begin, otherwise
		// rolls back every change made in between.
		sql.endTransaction();
	}
	
	/**
	 * Runs caller-built SQL on the shared handle and opens it first if needed. No result is
	 * returned.
	 */
	public void exeSql(final String ssql)
	{
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		 sql.execSQL(ssql);
	}
	
	/**
	 * Starts a new track header with only begin_time and memo. lineType, isload and isbackups take
	 * their column defaults of 0, and the other columns stay null. Returns the new row id.
	 */
	public int insertMain(String memo,String beginTime)
	{
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("begin_time", beginTime);
		values.put("memo", memo);
		sql.insert(trace_main, null, values); // 执行插入操作
		
		// LAST_INSERT_ROWID() is tracked per connection, so on this shared handle it yields the id
		// of the insert just above.
		Cursor cur=sql.rawQuery("select LAST_INSERT_ROWID() " , null);
		cur.moveToFirst();
		int id=cur.getInt(0);
		cur.close();
		Logger.d("insertMain id="+id);
		return id;
	}
	
	/**
	 * Same as the two-argument overload, but also fills end_time and mi, for a track whose end is
	 * already known.
	 */
	public int insertMain(String memo,String beginTime,String endTime,String mi)
	{
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("begin_time", beginTime);
		values.put("memo", memo);
		values.put("end_time", endTime);
		values.put("mi", mi);
		sql.insert(trace_main, null, values); // 执行插入操作
		
		Cursor cur=sql.rawQuery("select LAST_INSERT_ROWID() " , null);
		cur.moveToFirst();
		int id=cur.getInt(0);
		cur.close();
		Logger.d("insertMain id="+id);
		return id;
	}
	
	/**
	 * Null string arguments leave their columns unchanged, but lineType is always written. For
	 * example, updateMain(5, null, "t", null, null, 2, null) changes only end_time and lineType of
	 * row 5.
	 */
	public void updateMain(int id,String startTime,String endTime,String memo,String mi,
                       int lineType,String desc)
	{
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		if(endTime!=null) values.put("end_time", endTime);
		if(memo!=null) values.put("memo", memo);
		if(mi!=null) values.put("mi", mi);
		if(startTime!=null) values.put("begin_time", startTime);
		values.put("lineType", lineType);
		if(desc!=null) values.put("desc", desc);
		sql.update(trace_main, values, "id=?", new String[]{id+""});
	}
	
	/**
	 * Sets the isbackups flag of one header. A missing id simply updates no row.
	 */
	public void updateMainIsBackup(int mainId,int isbackup)
	{
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("isbackups", isbackup);
		
		sql.update(trace_main, values, "id=?", new String[]{mainId+""});
	}
	
	/**
	 * Writes every stored field of item under track mainId, then copies the new id and mainId back
	 * into item. The same object can then be passed to updatePoint or deletePoint. lat, lon and
	 * alt land in varchar columns, so SQLite keeps them as text, and the readers parse them back.
	 */
	public int insertPoint(int mainId,MyOverlayItem item)
	{
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("mid", mainId);
		values.put("time", item.time);
		values.put("lat", item.lat);
		values.put("lon", item.lon);
		values.put("alt", item.alt);
		values.put("speed", item.speed);
		values.put("content", item.content);
		values.put("ptype", item.pType);
		values.put("photoPath", item.photoPath);
		values.put("markerStyle", item.markerStyle);
		sql.insert(trace_item, null, values); // 执行插入操作
		
		Cursor cur=sql.rawQuery("select LAST_INSERT_ROWID() " , null);
		cur.moveToFirst();
		int id=cur.getInt(0);
		cur.close();
		
		item.id=id;
		item.mid=mainId;
		return id;
	}
	
    /**
     * Checks whether any row exists for memberId. If one does, every row with that mid gets the
     * new position; if not, one row is inserted. content is never written here, so an update keeps
     * the text set by updateMemberForMid and a fresh insert leaves it null.
     */
    public void insertOrUpdateMemberPoint(int memberId,MyOverlayItem item)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		boolean isupdate=false;
		String []col={"id"};
		// Only the id column is fetched, because the cursor serves purely as an existence check.
		Cursor cur=sql.query(member_location, col, "mid="+memberId, null, null, null, null);
		if(cur.moveToFirst())
			isupdate=true;
		cur.close();
		ContentValues values=new ContentValues();
		values.put("time", item.time);
		values.put("lat", item.lat);
		values.put("lon", item.lon);
		values.put("alt", item.alt);
		values.put("speed", item.speed);
		values.put("ptype", item.pType);
		values.put("photoPath", item.photoPath);
		values.put("markerStyle", item.markerStyle);
		if(isupdate){
			sql.update(member_location, values, "mid=?", new String[]{memberId+""});
		}else{
			// mid is added only for the insert path, since the update already selects rows by it.
			values.put("mid", memberId);
			sql.insert(member_location, null, values); // 执行插入操作
		}

    }
    
    /**
     * Empties member_location completely. Track tables are untouched.
     */
    public void deleteMemeberPoint()
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
    	String s="delete from "+member_location;
        sql.execSQL(s);
    }
    
    /**
     * Removes all rows stored for one member id.
     */
    public void delMemberForMid(int memberId)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}    
		String s="delete from "+member_location+" where mid="+memberId;
        sql.execSQL(s);
    }
    
    /**
     * Changes only content on the rows of this member. If the member has no row yet, nothing is
     * stored.
     */
    public void updateMemberForMid(int memberId,String content)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("content", content);
		sql.update(member_location, values, "mid=?", new String[]{memberId+""});
		Logger.d("updateMemberForMid memberId="+memberId+", content="+content);
    }
    
    /**
     * Returns member positions in id order, with the same row filtering as the track point
     * readers.
     */
    public List<MyOverlayItem> queryMember()
    {
        List<MyOverlayItem> list=new ArrayList<MyOverlayItem>();
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","mid","time","lat","lon","alt","content","ptype","photoPath","markerStyle","speed"};
        Cursor cur=sql.query(member_location, col, null, null, null, null, "id asc");
        while (cur.moveToNext()) {
        	//必须判断正确点，否则导致fc
        	double lat,lon,alt;
	        try {
	        	// parseDouble throws on a null column as well as on non-numeric text. The catch
	        	// handles both, so such a row is logged and skipped instead of ending the loop.
	        	// alt must also parse, even though it isn't checked for zero.
	        	lat=Double.parseDouble(cur.getString(3));
	        	lon=Double.parseDouble(cur.getString(4));
	        	alt=Double.parseDouble(cur.getString(5));
	        	// A row whose stored lat is "0" parses to 0.0 and is dropped here. Any point lying
	        	// exactly on latitude 0 or longitude 0 is therefore never returned.
	        	if(lat==0 || lon==0)
	        		continue;
		    }
		    catch(Exception e)
		    {
		        	Logger.d("Double.parseDouble error.");
		        	continue;
		    }
        	// The map position comes from the parsed values, and the title is left empty.
        	MyOverlayItem entity = new MyOverlayItem(new LatLng(lat,lon), "");
            entity.id = cur.getInt(0);
            entity.mid=cur.getInt(1);
            entity.time=cur.getString(2);
        	entity.lat=lat;
        	entity.lon=lon;
        	entity.alt=alt;
        	entity.content=cur.getString(6);
        	entity.pType=cur.getString(7);
        	entity.photoPath=cur.getString(8);
        	entity.markerStyle=cur.getInt(9);
        	// speed is read with getDouble because its column is numeric, unlike the text
        	// coordinate columns.
        	entity.speed=cur.getDouble(10);
        	list.add(entity);
        }
        cur.close();
    	return list;
    }
    
    /**
     * Same insert as insertPoint, but it neither fetches the new id nor changes item. That skips
     * one query per point when copying many points.
     */
    public void insertPointNoId(int mainId,MyOverlayItem item)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("mid", mainId);
		values.put("time", item.time);
		values.put("lat", item.lat);
		values.put("lon", item.lon);
		values.put("alt", item.alt);
		values.put("speed", item.speed);
		values.put("content", item.content);
		values.put("ptype", item.pType);
		values.put("photoPath", item.photoPath);
		values.put("markerStyle", item.markerStyle);
		sql.insert(trace_item, null, values); // 执行插入操作
    }
    
    /**
     * Changes only content, photoPath and markerStyle of the row whose id is item.id. Position and
     * time stay as first written, so item.id must come from insertPoint or a query.
     */
    public void updatePoint(MyOverlayItem item)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("content", item.content);
		values.put("photoPath", item.photoPath);
		values.put("markerStyle", item.markerStyle);
		sql.update(trace_item, values, "id=?", new String[]{item.id+""});
    }
    
    /**
     * Always returns a TraceMain. When no row matches, it is returned as freshly constructed, so
     * callers can't detect a missing track by null.
     */
    public TraceMain getMainById(int id)
    {
    	TraceMain entity=new TraceMain();
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","begin_time","end_time","mi","memo","lineType","desc","isload","isbackups"};
        Cursor cur=sql.query(trace_main, col, "id="+id, null, null, null, null);
        // id is the primary key, so at most one row matches and moveToLast lands on it if present.
        if(cur.moveToLast()){
        	entity.id = cur.getInt(0);
        	entity.beginTime=cur.getString(1);
        	entity.endTime=cur.getString(2);
        	entity.mi=cur.getString(3);
        	entity.memo=cur.getString(4);
        	entity.lineType=cur.getInt(5);
        	entity.desc=cur.getString(6);
        	entity.isload=cur.getInt(7);
        	entity.isbackups=cur.getInt(8);
        }
        cur.close();
    	return entity;
    }
    
    /**
     * Lists every header, newest first, because of the descending id order. Nothing is filtered.
     */
    public List<TraceMain> getMainAll()
    {
        List<TraceMain> list=new ArrayList<TraceMain>();
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","begin_time","end_time","mi","memo","lineType","desc","isload","isbackups"};
        Cursor cur=sql.query(trace_main, col, null, null, null, null, "id desc");
        while (cur.moveToNext()) {
        	TraceMain entity = new TraceMain();
            entity.id = cur.getInt(0);
            entity.beginTime=cur.getString(1);
            entity.endTime=cur.getString(2);
            entity.mi=cur.getString(3);
            entity.memo=cur.getString(4);
            entity.lineType=cur.getInt(5);
            entity.desc=cur.getString(6);
            entity.isload=cur.getInt(7);
            entity.isbackups=cur.getInt(8);
        	list.add(entity);
        }
        cur.close();
    	return list;
    }
    
    /**
     * "isLoad" reaches the isload column because SQLite column names are case-insensitive.
     */
    public void setTraceMainLoad(int mainId,int isLoad)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
		ContentValues values=new ContentValues();
		values.put("isLoad", isLoad);
		sql.update(trace_main, values, "id=?", new String[]{mainId+""});
    }
    
    /**
     * Points of one track in insertion order, dropping rows with unparsable or zero coordinates.
     */
    public List<MyOverlayItem> getPointByMainId(int mid)
    {
        List<MyOverlayItem> list=new ArrayList<MyOverlayItem>();
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","mid","time","lat","lon","alt","content","ptype","photoPath","markerStyle","speed"};
        Cursor cur=sql.query(trace_item, col, "mid="+mid, null, null, null, "id asc");
        while (cur.moveToNext()) {
        	//必须判断正确点，否则导致fc
        	double lat,lon,alt;
	        try {
	        	lat=Double.parseDouble(cur.getString(3));
	        	lon=Double.parseDouble(cur.getString(4));
	        	alt=Double.parseDouble(cur.getString(5));
	        	if(lat==0 || lon==0)
	        		continue;
		    }
		    catch(Exception e)
		    {
		        	Logger.d("Double.parseDouble error.");
		        	continue;
		    }
        	MyOverlayItem entity = new MyOverlayItem(new LatLng(lat,lon), "");
            entity.id = cur.getInt(0);
            entity.mid=cur.getInt(1);
            entity.time=cur.getString(2);
        	entity.lat=lat;
        	entity.lon=lon;
        	entity.alt=alt;
        	entity.content=cur.getString(6);
        	entity.pType=cur.getString(7);
        	entity.photoPath=cur.getString(8);
        	entity.markerStyle=cur.getInt(9);
        	entity.speed=cur.getDouble(10);
        	list.add(entity);
        }
        cur.close();
    	return list;
    }
    
    /**
     * Adds a ptype filter, bound as an argument. String.valueOf turns a null ptype into the text
     * "null", which matches only rows storing that literal text.
     */
    public List<MyOverlayItem> getPointByType(int mid,String ptype)
    {
        List<MyOverlayItem> list=new ArrayList<MyOverlayItem>();
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","mid","time","lat","lon","alt","content","ptype","photoPath","markerStyle","speed"};
        Cursor cur=sql.query(trace_item, col, "mid="+mid+" and ptype=?", new String[]{String.valueOf(ptype)}, null, null, "id asc");
        while (cur.moveToNext()) {
        	//必须判断正确点，否则导致fc
        	double lat,lon,alt;
	        try {
	        	lat=Double.parseDouble(cur.getString(3));
	        	lon=Double.parseDouble(cur.getString(4));
	        	alt=Double.parseDouble(cur.getString(5));
	        	if(lat==0 || lon==0)
	        		continue;
		    }
		    catch(Exception e)
		    {
		        	Logger.d("Double.parseDouble error.");
		        	continue;
		    }
        	MyOverlayItem entity = new MyOverlayItem(new LatLng(lat,lon), "");
            entity.id = cur.getInt(0);
            entity.mid=cur.getInt(1);
            entity.time=cur.getString(2);
        	entity.lat=lat;
        	entity.lon=lon;
        	entity.alt=alt;
        	entity.content=cur.getString(6);
        	entity.pType=cur.getString(7);
        	entity.photoPath=cur.getString(8);
        	entity.markerStyle=cur.getInt(9);
        	entity.speed=cur.getDouble(10);
        	list.add(entity);
        }
        cur.close();
    	return list;
    }

    /**
     * Returns the open cursor, and the caller must close it. Rows are unfiltered. Column indexes
     * follow the col array, for example 3 for lat and 10 for speed.
     */
    public Cursor getPointCurByMainId(int mid)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","mid","time","lat","lon","alt","content","ptype","photoPath","markerStyle","speed"};
        Cursor cur=sql.query(trace_item, col, "mid="+mid, null, null, null, "id asc");
    	return cur;
    }
    
    /**
     * Returns the track's points up to and including id. For example, for points with ids 10 to 20
     * and id=15, rows 10 to 15 come back.
     */
    public List<MyOverlayItem> getPointByMainId(int mid,int id)
    {
        List<MyOverlayItem> list=new ArrayList<MyOverlayItem>();
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String []col={"id","mid","time","lat","lon","alt","content","ptype","photoPath","markerStyle","speed"};
        Cursor cur=sql.query(trace_item, col, "mid="+mid+" and id <= "+id, null, null, null, "id asc");
        while (cur.moveToNext()) {
        	//必须判断正确点，否则导致fc
        	double lat,lon,alt;
	        try {
	        	lat=Double.parseDouble(cur.getString(3));
	        	lon=Double.parseDouble(cur.getString(4));
	        	alt=Double.parseDouble(cur.getString(5));
	        	if(lat==0 || lon==0)
	        		continue;
		    }
		    catch(Exception e)
		    {
		        	Logger.d("Double.parseDouble error.");
		        	continue;
		    }
        	MyOverlayItem entity = new MyOverlayItem(new LatLng(lat,lon), "");
            entity.id = cur.getInt(0);
            entity.mid=cur.getInt(1);
            entity.time=cur.getString(2);
        	entity.lat=lat;
        	entity.lon=lon;
        	entity.alt=alt;
        	entity.content=cur.getString(6);
        	entity.pType=cur.getString(7);
        	entity.photoPath=cur.getString(8);
        	entity.markerStyle=cur.getInt(9);
        	entity.speed=cur.getDouble(10);
        	list.add(entity);
        }
        cur.close();
    	return list;
    }
    
    /**
     * Removes the header first, then its points, as two separate statements. Callers who need both
     * deletes to apply or neither can wrap the call between beginTransaction() and
     * endTransaction().
     */
    public void deleteMain(int id)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String s="delete from "+trace_main+" where id="+id;
        sql.execSQL(s);

        s="delete from "+trace_item+" where mid="+id;
        sql.execSQL(s);
    }
    
    /**
     * Deletes a single point by its own row id.
     */
    public void deletePoint(int id)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String s="delete from "+trace_item+" where id="+id;
        sql.execSQL(s);
    }

    /**
     * Deletes every point of a track but keeps its header row, so the track can be refilled under
     * the same id.
     */
    public void deletePointByMainId(int mainId)
    {
		if(!isopen){
			isopen=true;
			sql=this.getWritableDatabase();
		}
        String s="delete from "+trace_item+" where mid="+mainId;
        sql.execSQL(s);
    }
    
	@Override
	public void close()
	{
		// Only a handle opened through this class is closed. Clearing isopen makes the next data
		// call reopen the database.
		if(isopen){
			sql.close();
			isopen=false;
		}
	}
}
