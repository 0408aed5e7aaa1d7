/*
 * Imports a database snapshot from XML through SAX callbacks, with startElement acting as a
 * three-stage state machine kept in mode. Stage 0 reads the database element's updated stamp,
 * aborts the whole parse by throwing if it matches the stored one, and otherwise stores it. A
 * tables element opens stage 1, where each element defines a table and its columns. A rows element
 * opens stage 2, where each element is written as a row. The stage never goes back, so definitions
 * must come before rows.
 */
package com.obnolix.learnexperiment.parser;

import android.util.Log;

import com.obnolix.learnexperiment.model.Persistent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentParser extends DefaultHandler {
	private int mode;
	/**
	 * Stamp of the previous import, read in stage 0 and compared in stage 2; if it fails to parse,
	 * the stack trace is printed and the old value stays.
	 */
	private Date fecha_anterior;
	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public ContentParser() {
		super();
		mode = 0; // Viendo tabla
	}

	@Override
	public void startDocument () {}

	@Override
	public void endDocument () {}

	@Override
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException {
		if (mode == 0) {
			// Nos aseguramos de que es el primer valor
			if (localName.equals("database")) {
				
				// Obtenemos la fecha de la base de datos actual
				Persistent actualizacion = new Persistent("actualizacion");
				Persistent fecha = actualizacion.getAll().get(0);
				try {
					fecha_anterior = dateformat.parse(fecha.get("fecha"));
				} catch (Exception e) {
					 e.printStackTrace();
				}
				// Stamps are compared as exact strings, so any textual difference counts as new
				// data; the thrown SAXException propagates out of the parse as the "nothing to do"
				// signal.
				if (fecha.get("fecha").equals(atts.getValue("updated"))) {
					// Damos por sentado que la base de datos esta actualizada, y lanzamos una excepcion para interrumpir el parseado
					throw new SAXException("Database already updated");
				} else {
					Log.d("database", "Si que actualiza");
					// Actualizamos la fecha de actualización
					fecha.set("fecha", atts.getValue("updated"));
					fecha.updateAll();
				}
			} else if (localName.equals("tables")) {
				mode = 1; // Viendo columnas de tabla
			}
		} else if (mode == 1) {
			if (localName.equals("rows")) {
				mode = 2; // Viendo row de una tabla
			} else {
				// The element name is the table name; attributes give column names with their SQL
				// types.
				Persistent.query("create table if not exists " + localName + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
				// La tabla todavía no existe, tendremos que añadir las columnas conforme vayamos necesitándolas
				for (int i = 0; i < atts.getLength(); i++) {
					try {
						// A failed column add is ignored so that columns already present do not
						// stop the import.
						Persistent.query("ALTER TABLE " + localName + " ADD " + atts.getQName(i) + " " + atts.getValue(i));
					} catch (Exception e) {}
				}
			}
		} else if (mode == 2) {
			Persistent row = new Persistent(localName, Integer.parseInt(atts.getValue("id")));
			Date fecha_modificacion = null;
			try {
				// An absent attribute, the literal text null, or an unparsable date leaves
				// fecha_modificacion null, which lets the row through below.
				if (atts.getValue("updated") != null && !atts.getValue("updated").contentEquals("null"))
					fecha_modificacion = dateformat.parse(atts.getValue("updated"));
			} catch (Exception e) {}
			// Short-circuiting runs compareTo only for an existing row with a parsed date; such a
			// row is kept unless it changed after the previous import.
			if (!row.exist() || fecha_modificacion == null || fecha_modificacion.compareTo(fecha_anterior) > 0) {
				// Si no lo tenemos en la tabla o han habido modificaciones posteriores a lo que tenemos
				if ((row.get("id") == null || row.get("updated") == null || !row.get("updated").equals(atts.getValue("updated")))) {
					// Si tenemos el row pero no está actualizado
					for (int i = 0; i < atts.getLength(); i++) {
						// Agregamos a row los valores recibidos
						if (!atts.getValue(i).equals(""))
							row.set(atts.getQName(i), atts.getValue(i));
					}
					row.save();
				}
			}
		}
	}
	
	@Override
	public void characters (char ch [], int start, int length) {}
		
	@Override
	public void endElement (String uri, String localName, String qName)
	throws SAXException {
		if (localName.equals("rows") && mode==2) {
		}
	}
}
