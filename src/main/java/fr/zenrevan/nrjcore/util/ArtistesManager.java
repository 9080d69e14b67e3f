/*
 * Keeps a local SQLite copy of the artist list in one ARTISTES table and reads it back by list
 * position. updateArtistes replaces the whole table and resets its AUTOINCREMENT counter, so rows
 * get ind 1, 2, 3 in list order. Every read and update then maps a 0-based position p to ind p+1.
 * hasNumericArtists fills the shared static letter that getPositionForSection uses for the "#"
 * section, so it has to run first. The constructor opens the database, close() releases it and
 * open() reopens it.
 */
package fr.zenrevan.nrjcore.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.zenrevan.nrjcore.model.Artiste;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ArtistesManager {

	private static final String LOG_TAG = ArtistesManager.class.getName();

	private static final String DATABASE_NAME = "ARTISTES_DB";
	private static final int DATABASE_VERSION = 1;
	
	private static final String ARTISTES = "ARTISTES";
	
	/**
	 * ind is the key behind positions. birthday and death are declared BIGINT but are bound from
	 * Artiste strings and read back with getString. updated is NOT NULL, so every insert has to
	 * bind it.
	 */
	private static final String 
		CREATE_TABLE_ARTISTES = "CREATE TABLE " + ARTISTES + " ("
		+ "ind INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "id varchar(5),"
		+ "name VARCHAR(32),"
		+ "biography TEXT,"     		// BIOGRAPHY			
		+ "birthday BIGINT,"		//BIRTHDAY	
		+ "death BIGINT,"		//DEATH
		+ "lastName VARCHAR(32),"	//LASTNAME
		+ "firstName VARCHAR(32),"	//FIRSTNAME
		+ "nationality VARCHAR(32),"	//nationalité
		+ "birthPlace VARCHAR(50),"
		+ "sumup TEXT,"
		+ "picture VARCHAR(255),"			//PICTURE
		+ "picturebig VARCHAR(255),"			//PICTUREBIG
		+ "updated BIGINT NOT NULL"
		+ ");";
	
	/**
	 * Two statements in one string: clearing the rows and deleting the table's sqlite_sequence
	 * entry, which makes the next AUTOINCREMENT insert start again at ind 1.
	 */
	private static final String 
		DELETE_TABLE_ARTISTES  = "DELETE FROM " + ARTISTES
		+ "; DELETE FROM sqlite_sequence WHERE name='" + ARTISTES + "';";
	
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Static, so every instance shares it: hasNumericArtists sets it and getPositionForSection
	 * reads it in place of "#".
	 */
	public static String firstLetterOfFirstNumericArtist = "";

	/**
	 * Creates the table on first open; any version change drops it, so all cached artists are lost
	 * until updateArtistes refills the table.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			RSLog.v(LOG_TAG, "DatabaseHelper");
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			RSLog.v(LOG_TAG, "onCreate");
			db.execSQL(CREATE_TABLE_ARTISTES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			RSLog.v(LOG_TAG, "onUpgrade");
			db.execSQL("DROP TABLE IF EXISTS " + ARTISTES + ";");
			onCreate(db);
		}
	}

	public ArtistesManager(Context ctx)
	{
		RSLog.v(LOG_TAG, "ArtistesManager");
		mCtx = ctx;
		this.open();
	}

	/**
	 * Nulls mDb after closing, so a later open() builds a fresh helper instead of returning early.
	 */
	public void close()
	{
		RSLog.v(LOG_TAG, "close");
		mDbHelper.close();
		mDb.close();
		mDb = null;
	}

	/**
	 * Does nothing while mDb is set; otherwise getWritableDatabase creates or upgrades the file
	 * through DatabaseHelper.
	 */
	public void open() throws SQLException
	{
		RSLog.v(LOG_TAG, "open");

		if (mDb == null)
		{
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Reads the row at 0-based position guid, so guid 0 reads ind 1. If no row matches, the
	 * freshly constructed Artiste is returned with no column copied into it.
	 */
	public Artiste getArtiste(int guid)
	{
		Artiste r = new Artiste();
		
		Cursor c = mDb.rawQuery("SELECT id, biography, birthday, death, "
				+ "name, lastName, firstName, nationality, birthPlace, sumup, picture, picturebig, ind " +
				"FROM " +  ARTISTES +  
		  		" WHERE ind = " + (guid+1), null);
		
		if (c.moveToFirst())
		{
			r.id = c.getString(0);
			r.biography = c.getString(1);
			r.birthday = c.getString(2);	
			r.death = c.getString(3);
			
			r.name = c.getString(4);		
			r.lastName = c.getString(5);	
			r.firstName = c.getString(6);	
			
			r.nationality = c.getString(7);
			r.birthPlace = c.getString(8);	
			r.sumup = c.getString(9);	
			
			r.picture = c.getString(10);	
			r.picturebig = c.getString(11);	

		}
		c.close();
		return r;
	}

	public int getCount()
	{
		int count = 0;
		Cursor c = mDb.rawQuery("SELECT count(ind) FROM " + ARTISTES, null);
		if (c.moveToFirst())
			count = Integer.parseInt(c.getString(0));
		c.close();
		return count;
	}
	
	/**
	 * Reads updated from whichever row LIMIT 1 yields; an empty table gives Date(0), the epoch.
	 */
	public Date getDateUpdate()
	{
		RSLog.v(LOG_TAG, "getDateUpdate");
		long update = 0;
		Cursor c = mDb.rawQuery("SELECT id, updated FROM " + ARTISTES + " LIMIT 1", null);
		if (c.moveToFirst())
			update = c.getLong(1);
		c.close();
		return new Date (update);
	}

	/**
	 * Returns false and touches nothing for a null list. Otherwise it clears the table, inserts
	 * each Artiste in list order so the element at index i gets ind i+1, and returns true.
	 */
	public boolean updateArtistes(List<Artiste> artistes)
	{
		RSLog.v(LOG_TAG, "updateArtistes");

		boolean rc = false;

		if (artistes != null)
		{
			// execSQL only runs the first statement of a string, so each one is run separately
			for (String statement : DELETE_TABLE_ARTISTES.split(";"))
			{
				if (statement.trim().length() != 0)
					mDb.execSQL(statement);
			}

			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, ARTISTES);
			final int idColumn = ih.getColumnIndex("id");
			final int idName = ih.getColumnIndex("name");
			final int idBiography = ih.getColumnIndex("biography");
			final int idBirthday = ih.getColumnIndex("birthday");
			final int idDeath = ih.getColumnIndex("death");
			final int idLastName = ih.getColumnIndex("lastName");
			final int idFirstName = ih.getColumnIndex("firstName");
			final int idBirthPlace = ih.getColumnIndex("birthPlace");
			final int idNationality= ih.getColumnIndex("nationality");
			final int idSumup= ih.getColumnIndex("sumup");
			final int idPicture = ih.getColumnIndex("picture");
			final int idPicturebig = ih.getColumnIndex("picturebig");
			final int idUpdated = ih.getColumnIndex("updated");

			try
			{
				// If an insert throws, setTransactionSuccessful is skipped, endTransaction rolls
				// the inserts back, and the exception propagates after the helper is closed.
				mDb.beginTransaction();
				for (Artiste r : artistes)
				{
					// prepareForInsert clears the previous bindings, so null or empty fields stay
					// unbound and are stored as NULL instead of taking the previous artist's
					// value.
					ih.prepareForInsert();
					if (r.id != null && r.id.length() != 0)
						ih.bind(idColumn, r.id);
					if (r.name != null && r.name.length() != 0)
						ih.bind(idName, r.name);
					if (r.biography != null && r.biography.length() != 0)
						ih.bind(idBiography, r.biography);
					if (r.birthday != null && r.birthday.length() != 0)
						ih.bind(idBirthday, r.birthday);
					if (r.death != null && r.death.length() != 0)
						ih.bind(idDeath, r.death);
					if (r.lastName != null && r.lastName.length() != 0)
						ih.bind(idLastName, r.lastName);
					if (r.firstName != null && r.firstName.length() != 0)
						ih.bind(idFirstName, r.firstName);
					if (r.birthPlace != null && r.birthPlace.length() != 0)
						ih.bind(idBirthPlace, r.birthPlace);
					if (r.nationality != null && r.nationality.length() != 0)
						ih.bind(idNationality, r.nationality);
					if (r.sumup != null && r.sumup.length() != 0)
						ih.bind(idSumup, r.sumup);		
					if (r.picture != null && r.picture.length() != 0)
						ih.bind(idPicture, r.picture);
					if (r.picturebig != null && r.picturebig.length() != 0)
						ih.bind(idPicturebig, r.picturebig);	
					// Each row gets the current time in milliseconds, which getDateUpdate reads
					// back.
					ih.bind(idUpdated, new Date().getTime());
					ih.execute();
				}
				mDb.setTransactionSuccessful();
			}
			finally
			{
				mDb.endTransaction();
				ih.close();
			}
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Writes only the non-empty fields to ind index+1, so null or empty fields keep their stored
	 * values and updated is not changed. The result only says whether artiste was non-null:
	 * exceptions are printed and update's row count is not checked.
	 */
	public boolean updateArtiste(Artiste artiste, int index)
	{
		RSLog.v(LOG_TAG, "updateArtiste : " + (artiste != null ? artiste.name : null) + "at index " + index);
		boolean rc = false;
		
		if (artiste != null)
		{
			try
			{
				// Fill ContentValues object with Artiste attributes
				ContentValues initialValues = new ContentValues();
				if(artiste.id != null && artiste.id.length() != 0) {
					initialValues.put("id", artiste.id);
				}
				if(artiste.name != null && artiste.name.length() != 0) {
					initialValues.put("name", artiste.name);
				}
				if(artiste.biography != null && artiste.biography.length() != 0) {
					initialValues.put("biography", artiste.biography);
				}
				if(artiste.birthday != null && artiste.birthday.length() != 0) {
					initialValues.put("birthday", artiste.birthday);
				}
				if(artiste.death != null && artiste.death.length() != 0) {
					initialValues.put("death", artiste.death);
				}
				if(artiste.lastName != null && artiste.lastName.length() != 0) {
					initialValues.put("lastName", artiste.lastName);
				}
				if(artiste.firstName != null && artiste.firstName.length() != 0) {
					initialValues.put("firstName", artiste.firstName);
				}
				if(artiste.birthPlace != null && artiste.birthPlace.length() != 0) {
					initialValues.put("birthPlace", artiste.birthPlace);
				}
				if(artiste.nationality != null && artiste.nationality.length() != 0) {
					initialValues.put("nationality", artiste.nationality);
				}
				if(artiste.sumup != null && artiste.sumup.length() != 0) {
					initialValues.put("sumup", artiste.sumup);
				}	
				if(artiste.picture != null && artiste.picture.length() != 0) {
					initialValues.put("picture", artiste.picture);
				}
				if(artiste.picturebig != null && artiste.picturebig.length() != 0) {
					initialValues.put("picturebig", artiste.picturebig);
				}				
				
				// Update Artiste into DB
				mDb.update(ARTISTES, initialValues, "ind = " + (index+1), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			rc = true;
		}
		return rc;
	}

	/**
	 * Returns the 0-based position of the first artist matching a section label. For example, if
	 * the first name starting with "B" has ind 5, the result is 4. A result of 0 means either no
	 * match or a match at ind 1, so unless the section is "1", a second query takes the lowest-ind
	 * row whose name sorts at or after the section.
	 */
	public int getPositionForSection(String section) {

		RSLog.v(LOG_TAG, "getPositionForSection : " + section);

		if(section.equals("#")) //for the case of numeric section (can be in any position!)
			section = firstLetterOfFirstNumericArtist;

		int retval = 0;
		
		Cursor c = mDb.rawQuery("SELECT ind, name"
				+ " FROM " + ARTISTES 
				+ " WHERE name LIKE ? ORDER BY ind LIMIT 1", new String[] { section + "%" });

		if (c.moveToFirst())
			retval = Integer.parseInt(c.getString(0)) - 1;
		c.close();

		if(retval != 0)
			return retval;
		else {
			if(!section.equals("1")) {
				c = mDb.rawQuery("SELECT ind, name"
						+ " FROM " + ARTISTES
						+ " WHERE name >= ? ORDER BY ind limit 1", new String[] { section });

				if (c.moveToFirst())
					retval = Integer.parseInt(c.getString(0)) - 1;
				c.close();
				return retval;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Tries the digits 0 to 9 in turn and returns true at the first one that begins some name. It
	 * returns false if none does, and then firstLetterOfFirstNumericArtist is left unchanged. For
	 * example, with "2Pac" and "50 Cent" stored, digit 2 matches first.
	 */
	public boolean hasNumericArtists() {
		RSLog.v(LOG_TAG, "hasNumArtists");
		for(int i=0; i < 10; i++) {
			Cursor c = mDb.rawQuery("SELECT ind, name"
					+ " FROM " + ARTISTES
					+ " WHERE name LIKE '" + i + "%' ORDER BY ind", null);
			if(c.getCount() > 0) {
				if (c.moveToFirst())
					do {
						RSLog.v(LOG_TAG,"hasNum artist : " + c.getString(1));
						// Every row here starts with digit i, so the repeated assignment always
						// ends as that digit.
						firstLetterOfFirstNumericArtist = c.getString(1).substring(0, 1);
					} while (c.moveToNext());
				c.close();
				return true;
			} else {
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * Element i belongs to getArtiste(i) while the inds stay contiguous from 1; rows without a
	 * picture add null.
	 */
	public List<String> getPictures() {
		RSLog.v(LOG_TAG, "getPictures");

		List<String> images = new LinkedList<String>();

		Cursor c = mDb.rawQuery("SELECT ind, picture FROM " + ARTISTES + " ORDER BY ind", null);
		if (c.moveToFirst())
		{
			do
			{
				images.add(c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
		return images;
	}
	
}
