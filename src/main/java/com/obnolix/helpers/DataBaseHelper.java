package com.obnolix.helpers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a prebuilt SQLite file from the assets folder as the app database. It is copied on first
 * run and changed afterwards only by the steps in onUpgrade.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
 
    //The Android's default system path of your application database.
	// /data/data/[package_name]/databases/
    private static String DB_PATH = "/data/data/com.obnolix.learnexperiment.japanese1/databases/"; 
    private static String DB_NAME = "learnexperiment.sqlite";
    private SQLiteDatabase myDataBase; 
    private final Context myContext;
    public static boolean firstTime = false;
    
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DataBaseHelper(Context context) {
    	// Raising DATABASE_VERSION makes the framework call onUpgrade with the version stored in
    	// the file on the device.
    	super(context, DB_NAME, null, DATABASE_VERSION);
    	Log.d("database", "Creamos DatabaseHelper DATABASE_VERSION: "+DATABASE_VERSION);
        this.myContext = context;
        // Replaces the static default with this app's database folder. Because DB_PATH is
        // static, every later read of it uses the last context passed here.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent()+"/";
        Log.d("database", "DB_PATH: "+DB_PATH);
    }	
 
  /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{
    	Log.d("database", "Miramos si la base de datos existe");
    	// Any file that cannot be opened read-only counts as missing, so it is overwritten with
    	// the asset copy.
    	boolean dbExist = checkDataBase();
    	if(!dbExist){
    		Log.d("database", "No existe la base de datos, la obtenemos");
    		//By calling this method and empty database will be created into the default system path
               //of your application so we are gonna be able to overwrite that database with our database.
        	this.getReadableDatabase();
        	// The empty database is closed before the copy replaces its file
        	this.close();
    		Log.d("database", "Vamos a copiar la base de datos");
        	copyDataBase();
            // Stamps the copied file with the current version, whatever version the asset carries,
            // so that opening it again does not run onUpgrade over content that is already
            // current.
            SQLiteDatabase copia = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            copia.setVersion(DATABASE_VERSION);
            copia.close();
            Log.d("database", "Hemos copiado la base de datos");
    	}
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	  // Opening the file is the existence test. A missing or unreadable file raises an
    	  // exception, which is printed and treated as "does not exist".
    	  SQLiteDatabase checkDB = null;
    	  try{
    		Log.d("database", "Intentamos abrir la base de datos");
    	    String myPath = DB_PATH + DB_NAME;
    	    checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    		Log.d("database", "Si llegamos aquí es que existe");
    	  }catch(Exception e){
    	    e.printStackTrace();
    	  }
    	  if(checkDB != null){
    	    checkDB.close();
    	  }
    	  return checkDB != null;
    }
    
    

    /**
     * Copies the database from the local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDataBase() throws IOException{
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME);

    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;

    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);

    	//transfer bytes from the inputfile to the outputfile
        Log.d("database", "Empezamos a copiar la base de datos");
    	// Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the loop.
    	byte[] buffer = new byte[1024];
    	int length;
    	try {
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
    		Log.d("database", "Base de datos copiada");

    		myOutput.flush();
    	} finally {
    		//Close the streams
    		myOutput.close();
    		myInput.close();
    	}
    }
 
    /**
     * Keeps a separate read-only handle in myDataBase. Writes go through the helper's own writable
     * handle. Throws SQLException if the file is absent.
     */
    public void openDataBase() throws SQLException{
        Log.d("database", "Abriendo la base de datos");
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        Log.d("database", "Versión actual: "+myDataBase.getVersion());
        Log.d("database", "Base de datos abierta");
    }
 
    /**
     * Closes the read-only handle as well as the one the helper manages.
     */
    @Override
	public synchronized void close() {
    	    if(myDataBase != null)
    		    myDataBase.close();
    	    super.close();
	}

	private static final int DATABASE_VERSION = 13;
	@Override
	public void onCreate(SQLiteDatabase db) { 
        Log.d("database", "Creamos la base de datos");
        Log.d("database", "Versión actual: "+db.getVersion());
	}

	/**
	 * Actualizamos los campos y tablas de la base de datos en la actualización de la aplicación
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("database", "oldVersion: "+oldVersion+", newVersion: "+newVersion);
		// Cases fall through: an old version of 11 applies the 11 steps and then the 12 steps, and
		// 12 applies only the 12 steps. Any other old version gets no changes. The framework runs
		// onUpgrade inside a transaction, so a failing statement rolls back every step and leaves
		// the stored version unchanged.
		switch( oldVersion ) {
		  case 11: 
              Log.d("database", "cargamos 11");
              // ejercicios 10000: Recognize sentence, 10001: Order sentence
			  db.execSQL( "INSERT INTO ejercicio(id,nombre,trad_en,trad_es,pregunta,respuesta,pronuncia,	tipo,clase_palabra,		num_opciones,num_preguntas,num_nuevas,orden) VALUES (10000,'','Recognize sentence','Reconocer frase',3,0,1,	0,1,	2,10,4,8);" );
              db.execSQL( "INSERT INTO ejercicio(id,nombre,trad_en,trad_es,pregunta,respuesta,pronuncia,	tipo,clase_palabra,		num_opciones,num_preguntas,num_nuevas,orden) VALUES (10001,'','Order sentence','Ordenar frase',0,3,2,	2,1,	2,10,4,9);" );
              // SQLite reads a double-quoted token as a string literal only when no column has
              // that name. That is why values like "16" are stored as text here.
              db.execSQL( "UPDATE apartado SET orden=\"16\" WHERE id=11;" );
              db.execSQL( "UPDATE apartado SET orden=\"17\" WHERE id=16;" );
              db.execSQL( "UPDATE componente SET teoria=\"0\" WHERE id=216;" );
              db.execSQL( "UPDATE componente SET teoria=\"15\" WHERE id=226;" );
              db.execSQL( "UPDATE componente SET teoria=\"16\" WHERE id=238;" );
              db.execSQL( "UPDATE componente SET teoria=\"19\" WHERE id=267;" );
              db.execSQL( "UPDATE componente SET teoria=\"18\" WHERE id=282;" );
              db.execSQL( "UPDATE componente SET teoria=\"5\" WHERE id=306;" );
              db.execSQL( "UPDATE componente SET teoria=\"5\" WHERE id=308;" );
              db.execSQL( "UPDATE componente SET teoria=\"5\" WHERE id=321;" );
              db.execSQL( "UPDATE componente SET teoria=\"18\" WHERE id=324;" );
              db.execSQL( "UPDATE componente SET teoria=\"3\" WHERE id=332;" );
              db.execSQL( "UPDATE componente SET teoria=\"15\" WHERE id=334;" );
              db.execSQL( "UPDATE componente SET teoria=\"5\" WHERE id=336;" );
              db.execSQL( "UPDATE componente SET teoria=\"3\" WHERE id=338;" );
              db.execSQL( "UPDATE componente SET teoria=\"10\" WHERE id=340;" );
              db.execSQL( "UPDATE componente SET teoria=\"15\" WHERE id=342;" );
              db.execSQL( "UPDATE componente SET teoria=\"5\" WHERE id=344;" );
              db.execSQL( "UPDATE componente SET teoria=\"17\" WHERE id=1461;" );
              db.execSQL( "UPDATE componente SET teoria=\"17\" WHERE id=1464;" );
              db.execSQL( "UPDATE componente SET teoria=\"18\" WHERE id=1466;" );
              // Adds five components to termino 325 with orden 1 to 5. The ids are fixed, so
              // running these inserts again on the same data fails on the key.
              db.execSQL( "INSERT INTO componente(id,updated,termino,orden,componente,teoria) VALUES (\"2632\",\"2015-05-29 08:53:09\",\"325\",\"1\",\"326\",\"0\");" );
              db.execSQL( "INSERT INTO componente(id,updated,termino,orden,componente,teoria) VALUES (\"2633\",\"2015-05-29 08:53:18\",\"325\",\"2\",\"290\",\"15\");" );
              db.execSQL( "INSERT INTO componente(id,updated,termino,orden,componente,teoria) VALUES (\"2634\",\"2015-05-29 08:53:27\",\"325\",\"3\",\"319\",\"0\");" );
              db.execSQL( "INSERT INTO componente(id,updated,termino,orden,componente,teoria) VALUES (\"2635\",\"2015-05-29 08:53:33\",\"325\",\"4\",\"121\",\"5\");" );
              db.execSQL( "INSERT INTO componente(id,updated,termino,orden,componente,teoria) VALUES (\"2636\",\"2015-05-29 08:53:41\",\"325\",\"5\",\"122\",\"6\");" );
              db.execSQL( "UPDATE apartado_teoria SET descripcion_en=\"Indicates the main subject of the sentence. It is read as わ (wa), but is written as は (ha).\" WHERE id=3;" );
              db.execSQL( "UPDATE apartado_teoria SET titulo_es=\"が (ga) - partícula de objeto\",titulo_en=\"が (ga) - object particle\",descripcion_es=\"Indica el objeto sobre el que recae la acción del verbo\",descripcion_en=\"Indicate the object on which the verb action is applied\" WHERE id=15;");
              // Inside a double-quoted literal, a doubled "" stores a single quote mark. For
              // example, ""poder hacer algo"" is stored as "poder hacer algo" with the quotes.
              db.execSQL( "UPDATE apartado_teoria SET padre=\"4\",titulo_es=\"Forma potencial negativa (-emasen)\",titulo_en=\"Potential negative form (-emasen)\",descripcion_es=\"Para indicar \"\"poder hacer algo\"\" el verbo se conjuga con una sílaba terminada en \"\"e\"\" (れ,せ,け,べ,...). Si además se desea negar de manera educada se conjuga de nuevo con forma -ません (-masen). \",descripcion_en=\"To indicate \"\"be able to...\"\" the verb is conjugated with a syllable ending in \"\"e\"\" (れ, せ, け, べ, ...). If you also want to negate politely you use the -ません (masen) conjugation.\",orden=\"4\" WHERE id=16;");
              db.execSQL( "UPDATE apartado_teoria SET titulo_es=\"Forma educada (-masu)\",titulo_en=\"Polite form (-masu)\",descripcion_es=\"Si se desea hablar de manera educada se conjuga el verbo con forma -ます (-masu). \",descripcion_en=\"If you want to talk politely you use the -ます (masu) conjugation.\",orden=\"5\" WHERE id=17;");
              db.execSQL( "UPDATE apartado_teoria SET titulo_es=\"Forma educada negativa (-masen)\",titulo_en=\"Polite negative form (-masen)\",descripcion_es=\"Si se desea negar de manera educada se conjuga el verbo con forma -ません (-masen). \",descripcion_en=\"If you want to negate politely you use the -ません (masen) conjugation.\",orden=\"6\" WHERE id=18;");
              db.execSQL( "UPDATE apartado_teoria SET titulo_es=\"Propuestas (-mashou)\",titulo_en=\"Proposals (-mashou)\",descripcion_es=\"La conjugación -ましょう (-mashou) se usa para hacer propuestas. Se puede traducir como \"\"¡hagamos esto...!\"\"\",descripcion_en=\"The -ましょう (-mashou) conjugation is used to make proposals. It can be translated as \"\"Let's do...!\"\"\",orden=\"7\" WHERE id=19;");
		  // continúa con el 12 sin break
		 case 12: 
              Log.d("database", "cargamos 12");
              // nueva tabla enlace
			  db.execSQL( "CREATE TABLE enlace (id INTEGER PRIMARY KEY, fecha datetime, fecha_modificacion datetime, idioma char (3), enlace int, titulo char (100), descripcion text, url char (100), imagen char (100), recomendaciones int, comentarios int, comentarios_leidos int, leida int, votada int, usuario int, nombre_usuario char (100), imagen_usuario char (100));");
		      
		 // Versions other than 11 and 12 need no schema changes.
		 default:
		}
	}
 
}
