/*
 * Maps rows of any SQLite table to objects whose column values are kept as strings, all sharing
 * one static database handle. initDatabase must run first, directly or through a Context
 * constructor or the Context variant of getValue, because every other method uses that handle.
 * Read methods build SQL from the table name and caller fragments and copy each result row into a
 * new Persistent; save, insert, update and the deletes write back by the "id" column.
 */
package com.obnolix.learnexperiment.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obnolix.helpers.DataBaseHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Persistent implements Serializable, Parcelable {
	private static final long serialVersionUID = 2282349974842286267L;
    /**
     * Set once by initDatabase and shared by every instance and static method; until then it is
     * null and calls on it throw NullPointerException.
     */
    private static SQLiteDatabase db;
	private static DataBaseHelper dh = null;

	/**
	 * Every column value is held as a string whatever its SQLite type; getInt and getIntValue
	 * parse it back.
	 */
	private ContentValues values = new ContentValues();
	private String table = "";

	public Persistent( String table ) {
		this.table = table;
	}

	public Persistent( String table, int id ) {
		this.table = table;
		loadById(id);
	}

	public Persistent( Context context, String table ) {
		initDatabase( context );
		this.table = table;
	}

	public Persistent( Context context, String table, int id ) {
		initDatabase( context );
		this.table = table;
 	    loadById( id );
	}

	/**
	 * Copies every column of the row with this id into values; if no row matches, values stay
	 * unchanged, and if several do, later rows overwrite earlier ones.
	 */
	public void loadById( int id ) {
		Cursor cursor = db.query( table, null, "id=?", new String[] {""+id}, null, null, null);
		if (cursor.moveToFirst()) {
 	        do {
 	           for( int i=0; i<cursor.getColumnCount(); i++ ){
	        	   this.set( cursor.getColumnName(i), cursor.getString(i) );
	           }

 	        } while (cursor.moveToNext());
 	    }
		if (cursor != null && !cursor.isClosed()) {
 	        cursor.close();
 	    }		
	}

	public static void query( String sql ) {
		db.execSQL(sql);
	}

	/**
	 * Only the first call builds the helper, copies the bundled database into place if it is
	 * missing and opens the helper's read-only handle; the writable handle used here is then taken
	 * once. A copy IOException is only printed and opening still goes ahead.
	 */
	public static void initDatabase( Context context ) {
		if( dh == null ) {
            Log.d("database", "Vamos a crear el DatabaseHelper");
			dh = new DataBaseHelper( context );
			try {
                Log.d("database", "Vamos a crear la base de datos");
				dh.createDataBase();
                Log.d("database", "Hemos creado la base de datos");
			} catch (IOException e) {
				e.printStackTrace();
			}
            Log.d("database", "Vamos a abrir la base de datos");
			dh.openDataBase();
		}
		if( db == null ) {
            Log.d("database", "Vamos a obtener la base de datos de escritura");
			db = dh.getWritableDatabase();
            Log.d("database", "getReadableDatabase");
		}
	}

	public String getTable(){
		return table;
	}

	public void remove(String key) {
		values.remove( key );
	}
	public String get(String key){
		return values.getAsString(key);
	}

	public Integer getInt(String key){
		// Gives 0 for an absent or null column, unlike getIntValue which gives null; non-numeric
		// text throws NumberFormatException.
		return values.getAsString(key)==null ? Integer.valueOf(0) : Integer.valueOf(values.getAsString(key));
	}

	public Integer getConfigInt(String key){
		List<Persistent> l = this.getAll();
		return l.size() >0 ? Integer.parseInt( l.get(0).get(key) ) : 0;
	}

	public void set( String key, String data ){
		values.put( key, data );
	}
	public void setInt( String key, Integer data ){
		values.put( key, data.toString() );
	}

	public static Integer getIntValue( String clave, String tabla, String where, Context c ) {
		String cadena = getValue( clave, tabla, where, c );
		// The text "null" counts as missing too, so a SQL NULL and a stored "null" string both
		// give null.
		return cadena==null || cadena.equals("null") ? null : Integer.valueOf( cadena );
	}

	public static Integer getIntValue( String clave, String tabla, String where ) {
		String cadena = getValue( clave, tabla, where );
		return cadena==null || cadena.equals("null") ? null : Integer.valueOf( cadena );
	}

	public static Long getLongValue( String clave, String tabla, String where ) {
		String cadena = getValue( clave, tabla, where );
		return cadena == null || cadena.equals("null") ? null : Long.valueOf( cadena );
	}

	/**
	 * Returns the first column of the first matching row; no row and a NULL value both give null.
	 * The where text goes into the statement as given, so its literals must already be quoted.
	 */
	public static String getValue( String clave, String tabla, String where, Context c ) {
		String ret=null;

		initDatabase( c );

		Cursor cursor = db.rawQuery("select " + clave + " from " + tabla + " where " + where + " limit 1", null);
		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return ret;
	}

	public static String getValue( String clave, String tabla, String where ) {
		String ret=null;

		Cursor cursor = db.rawQuery("select " + clave + " from " + tabla + " where " + where + " limit 1", null);
		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return ret;
	}
	
	 public List<Persistent> carga( String select ) {
		return carga( select, null );
	}

	 private List<Persistent> carga( String select, String[] args ) {
		List<Persistent> data = new ArrayList<Persistent>();

	    Cursor cursor = db.rawQuery(select, args);
	    if (cursor.moveToFirst()) {
	        do {
	           // Each row is labelled with this object's table name whatever tables the SQL reads,
	           // so a later save or update targets that table.
	           Persistent nuevo = new Persistent(this.table);
	           for( int i=0; i<cursor.getColumnCount(); i++ ){
	        	   nuevo.set( cursor.getColumnName(i), cursor.getString(i) );
	           }
	           data.add(nuevo);
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()) {
	        cursor.close();
	    }
	    
	    return data;
	}


	public static void execute( String query ) {
		db.execSQL( query );
	}

	 /**
	  * Like carga but static, labelling each row with the given table and binding no arguments.
	  */
	 public static List<Persistent> cargaStatic( String table, String select ) {
		List<Persistent> data = new ArrayList<Persistent>();

	    Cursor cursor = db.rawQuery( select, null );
	    if (cursor.moveToFirst()) {
	        do {
	           Persistent nuevo = new Persistent( table );
	           for( int i=0; i<cursor.getColumnCount(); i++ ){
	        	   nuevo.set( cursor.getColumnName(i), cursor.getString(i) );
	           }
	           data.add( nuevo );
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()) {
	        cursor.close();
	    }
	    
	    return data;
	}

	 /**
	  * Null parts are left out; e.g. getRows("t", "a=1", null, "5") runs "select * from t where
	  * a=1 limit 5".
	  */
	 public static List<Persistent> getRows( String table, String where, String order, String limit ) {
		 String query = "select * from " + table;
		 if( where != null )
			 query += " where " + where;
		 if( order != null )
			 query += " order by " + order;
		 if( limit != null )
			 query += " limit " + limit;
		 return cargaStatic( table, query );
	 }

	 public static Persistent getRow( String table, String where, String order ) {
		 List<Persistent> result = getRows( table, where, order, "1" );

		 if( result.size() > 0 ) {
			 return result.get(0);
		 } else {
		 	return null;
		 }
	 }

	public List<Persistent> getAll(){
		return carga( "select * from " + table );
	}

	public List<Persistent> getOrdered( String order ){
		return carga( "select * from " + table + " order by " + order );
	}

	public List<Persistent> getWhere( String where, String order ){
		return carga( "select * from " + table + " where " + where + " order by " + order );
	}

	public List<Persistent> getWhere( String where ){
		return carga( "select * from " + table + " where " + where );
	}
	/**
	 * The value is bound as a parameter and needs no quoting; the form below pastes value into the
	 * SQL, so text there must carry its own quotes.
	 */
	public List<Persistent> getBy( String key, String data ){
		return carga( "select * from " + table + " where " + key + "=?", new String[] { data } );
	}
	public List<Persistent> getBy( String key, String value, String orden ){
		return carga( "select * from " + table + " where " + key + "=" + value + " order by "+orden );
	}
	
	/**
	 * A row counts as existing only if this object has an id and a row with that id is in the
	 * table.
	 */
	public boolean exist() {
		boolean existe = false;
		if( this.get("id") != null ) {
		    Cursor cursor = db.rawQuery("select count(*) from " + table + " where id=?", new String[] { this.get("id") });
		    if (cursor.moveToFirst()) {
		    	if( cursor.getInt(0) > 0 )
		    		existe = true;
		    }
		    cursor.close();
		}

	    return existe;
	}
	public static boolean exist( String tabla, String where ) {
		boolean existe = false;
		Cursor cursor = db.rawQuery("select count(*) from "+tabla+" where "+where, null);
		if (cursor.moveToFirst()) {
	    	if( cursor.getInt(0) > 0 )
	    		existe = true;
		}
		cursor.close();
	    return existe;
	}
	public boolean exist( String where ) {
		boolean existe = false;
		Cursor cursor = db.rawQuery("select count(*) from "+table+" where "+where, null);
		if (cursor.moveToFirst()) {
	    	if( cursor.getInt(0) > 0 )
	    		existe = true;
		}
		cursor.close();
	    return existe;
	}
	
	/**
	 * Inserts when no row has this id and stores the new rowid as id, so a second save updates
	 * that row; otherwise updates it with all current values.
	 */
	public void save() {
		if( this.exist() == false ) {
			setInt( "id", (int)db.insert( table, null, values ));
		} else {
			db.update( table, values, "id=?", new String[] { this.get("id") } );
		}
	}
	
	/**
	 * Copies each cursor row into a new Persistent of this table, calling save after each column
	 * is added, and closes the cursor at the end.
	 */
	public void load( Cursor cursor ) {
		if (cursor.moveToFirst()) {
	        do {
	           Persistent nuevo = new Persistent(this.table);
	           for( int i=0; i<cursor.getColumnCount(); i++ ){
	        	   nuevo.set( cursor.getColumnName(i), cursor.getString(i) );
	        	   nuevo.save();
	           }
	        } while (cursor.moveToNext());
	    }
		if (cursor != null && !cursor.isClosed()) {
	        cursor.close();
	    }
	}

	/**
	 * ids is a comma-separated list placed inside not in (...); e.g. "1,2,5" keeps rows 1, 2 and 5
	 * and deletes all others.
	 */
	public void deleteOthers( String ids ) {
		db.delete( table, "id not in (" + ids + ")", null);
	}
	public void deleteWhere( String where ) {
		db.delete( table, where, null);
	}
	public void deleteAll() {
		db.delete( table, null, null);
	}
	public void insert(){
		this.setInt( "id", (int)db.insert( table, null, values ));
	}
	public void update(){
		db.update( table, values, "id=?", new String[] { this.get("id") } );
	}
	public void update( ContentValues values ){
		db.update( table, values, "id=?", new String[] { this.get("id") } );
	}
	/**
	 * Changes every row matching where, not only this object's row; updateAll below applies this
	 * object's values to the whole table.
	 */
	public void update( ContentValues values, String where ){
		db.update( table, values, where, null );
	}
	public void updateAll(){
		db.update( table, values, null, null );
	}

	/**
	 * Pair with endTransaction, which always marks the transaction successful before ending it, so
	 * every transaction closed through it is committed.
	 */
	public static void beginTransaction() {
		db.beginTransaction();
	}
	public static void endTransaction(){
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes values then table; the Parcel constructor reads them back in this same order, so both
	 * must change together.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable( values, flags );
		out.writeString( table );
	}
	public Persistent(Parcel in) {
		values = in.readParcelable( null );
		table = in.readString();
	}

	public static final Parcelable.Creator<Persistent> CREATOR = new Parcelable.Creator<Persistent>() {
		     @Override
		     public Persistent createFromParcel(Parcel in) {
		         return new Persistent(in);
		     }

		     @Override
		     public Persistent[] newArray(int size) {
		         return new Persistent[size];
		     }
	};
}
