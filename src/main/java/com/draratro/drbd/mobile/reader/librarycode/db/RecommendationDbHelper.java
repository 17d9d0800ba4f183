package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * This class is responsible for managing the creation and upgrade of the Recommendation database.
 * 
 */
public class RecommendationDbHelper extends SQLiteOpenHelper
{
    
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, and onUpgrade
     * drops every stored recommendation.
     */
    private static final int    _DB_VERSION_ = 6;
    private static final String _DB_NAME_    = "recommendations.db";
    
    /**
     * Nothing is opened here. onCreate or onUpgrade runs only when the database is first opened
     * through getWritableDatabase.
     */
    public RecommendationDbHelper(Context context)
    {
        // Passing null for the factory uses the default cursor factory.
        super(context, _DB_NAME_, null, _DB_VERSION_);
    }
    
    /*
     * (non-Javadoc)
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // create the recommendations table
        db.execSQL( "CREATE TABLE IF NOT EXISTS recommendations" + " (_id INTEGER PRIMARY KEY,"
            + "link_href TEXT," + "link_webpreview_href TEXT," + "entry_title TEXT," + "enhanced_content TEXT,"
            + "category_term TEXT," + "productID TEXT," + "productType TEXT," + "creator_name TEXT," + "media_url TEXT,"
            + "frontcover BLOB," + "book_file_size TEXT," + "publisher TEXT," + "book_type TEXT," + "book_short_description TEXT,"
            + "all_creators_name TEXT," + "all_awards TEXT" + ");" );
    }
    
    /*
     * (non-Javadoc)
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase
     * , int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Clear the stored recommendation hash value.
        AppPreferencesIf.getInstance().deleteKey("RECOMMENDATION_HASH");
        // Kill the old tables, if any.
        db.execSQL( "DROP TABLE IF EXISTS recommendations" );
        // Create tables again
        onCreate(db);
    }
}
