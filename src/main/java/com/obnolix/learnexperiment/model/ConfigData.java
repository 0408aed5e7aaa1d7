/*
 * Reads and writes named settings stored as text in the "valor" column of the "variable" table,
 * one row per "nombre", through Persistent. The Context variants open the shared database first,
 * and the others expect it already open.
 */
package com.obnolix.learnexperiment.model;

import android.content.Context;
import android.util.Log;

import com.obnolix.helpers.Fecha;

import java.util.List;

public class ConfigData {

	/**
	 * Doubles each single quote so the key fits inside the quoted nombre='...' filter; e.g. it's
	 * becomes it''s.
	 */
	private static String literal( String s ){
		return s == null ? null : s.replace( "'", "''" );
	}

	public static String get( String clave, Context c ){
		return Persistent.getValue( "valor", "variable", "nombre='"+literal(clave)+"'", c );
    }

	public static String get( String clave ){
		return Persistent.getValue( "valor", "variable", "nombre='"+literal(clave)+"'" );
	}
	
	public static Integer getInt( String clave, Context c ){
		return Persistent.getIntValue( "valor", "variable", "nombre='"+literal(clave)+"'", c );
    }

	public static Integer getInt( String clave ){
		return Persistent.getIntValue( "valor", "variable", "nombre='"+literal(clave)+"'" );
    }

	public static Long getLong( String clave ){
		return Persistent.getLongValue( "valor", "variable", "nombre='"+literal(clave)+"'" );
	}

	public static void set( String clave, String valor ){
		Persistent p = new Persistent( "variable" );
		// Reuses the first row with this name if there is one; otherwise save inserts a new row.
		List<Persistent> l = p.getWhere( "nombre='" +literal(clave)+"'" );
		if( l.size() > 0 ){
			p = l.get(0);
		} else {
			p.set( "nombre", clave );
		}
		p.set( "valor", valor );
		p.save();
	}

	public static void setInt( String clave, Integer valor ){
		set( clave, valor.toString() );
    }

	public static String getUserKey( Context c ) {

		String userKey = ConfigData.get( "userKey", c );
		Log.d("test", "userKey: "+userKey);
		if( userKey == null || userKey.length() == 0 ) {
			// The key is the local time to the second, on a 12-hour clock, followed by a random
			// number from 0 to 1000.
			userKey = Fecha.format("yyyyMMddhhmmss")+Math.round(Math.random()*1000);
			ConfigData.set( "userKey", userKey );
		}
		Log.d("test", "userKey: "+userKey);
		return userKey;
	}

}
