package fr.zenrevan.nrjcore.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Preferences kept as strings in a SQLite key/value table. Each put is written at once, so the
 * value is seen by every component and survives a restart. Typed getters parse the stored string
 * and give the default when the key is absent, its value is null or it does not parse.
 */
public class DatabaseBasedSharedPreferences {

	private static final String LOG_TAG = DatabaseBasedSharedPreferences.class.getName();

	private static final String DATABASE_NAME = "PREFERENCES_DB";
	private static final int DATABASE_VERSION = 1;

	private static final String PREFERENCES = "PREFERENCES";

	private static final String
		CREATE_TABLE_PREFERENCES = "CREATE TABLE " + PREFERENCES + " ("
		+ "name TEXT PRIMARY KEY,"
		+ "value TEXT"
		+ ");";

	/**
	 * Told of a new value only for the keys it supports.
	 */
	public interface PropertyChangeListener
	{
		void handleNewValue(Context ctx, String key, String value);

		boolean supports(String property);
	}

	private final Context mCtx;
	private final PropertyChangeListener mListener;
	private final SQLiteOpenHelper mDbHelper;

	public DatabaseBasedSharedPreferences(Context ctx, PropertyChangeListener listener)
	{
		// The application context is kept: this object outlives the activity that built it.
		mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mListener = listener;
		mDbHelper = new SQLiteOpenHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL(CREATE_TABLE_PREFERENCES);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * A key stored with a null value returns null, not def.
	 */
	public synchronized String getString(String key, String def)
	{
		Cursor c = mDbHelper.getReadableDatabase().query(PREFERENCES, new String[] { "value" },
				"name=?", new String[] { key }, null, null, null);
		try
		{
			return c.moveToFirst() ? c.getString(0) : def;
		}
		finally
		{
			c.close();
		}
	}

	public synchronized void putString(String key, String value)
	{
		ContentValues values = new ContentValues();
		values.put("name", key);
		values.put("value", value);
		mDbHelper.getWritableDatabase().insertWithOnConflict(PREFERENCES, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		RSLog.v(LOG_TAG, "putString(" + key + ", " + value + ")");
		if (mListener != null && mListener.supports(key))
		{
			mListener.handleNewValue(mCtx, key, value);
		}
	}

	public boolean getBoolean(String key, boolean def)
	{
		String value = getString(key, null);
		return value != null ? Boolean.parseBoolean(value) : def;
	}

	public void putBoolean(String key, boolean value)
	{
		putString(key, String.valueOf(value));
	}

	public long getLong(String key, long def)
	{
		String value = getString(key, null);
		try
		{
			return value != null ? Long.parseLong(value) : def;
		}
		catch (NumberFormatException e)
		{
			RSLog.w(LOG_TAG, "getLong(" + key + ") : " + value + " is not a number");
			return def;
		}
	}

	public void putLong(String key, long value)
	{
		putString(key, String.valueOf(value));
	}
}
