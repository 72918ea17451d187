/*
 * Owns the app's single SQLite database. It creates or migrates the schema for ten cache and queue
 * tables. After each open it builds one InsertHelper per table, and callers write rows through the
 * replace and insert methods. SQLiteOpenHelper drives the order: onCreate runs when the database
 * is missing, onUpgrade runs when the stored version is below DB_VERSION, and onOpen runs after
 * either. The write methods therefore work only once the database has been opened through
 * getReadableDatabase or getWritableDatabase. An SQLiteException during creation drops the tables,
 * and one during migration drops and recreates them.
 */
package com.dordador.imagetalk.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class ImageTalkDatabaseHelper extends SQLiteOpenHelper{
	
	private static final String DB_NAME			=	"imagetalk.db";
	
	/**
	 * Raising this triggers onUpgrade on existing installs. Each bump needs a matching step in
	 * onUpgrade and the same schema in createTables, or new and upgraded installs end up with
	 * different tables.
	 */
	private static final int	DB_VERSION		=	6;
	
	/**
	 * The table names are public so other code can use them in queries. dropTables and onOpen use
	 * these constants, but the CREATE statements spell the names out, so a rename must change
	 * both.
	 */
	public static final String TABLE_PIC_CACHE 				= 	"pic_cache";
	
	public static final String TABLE_AVATAR_CACHE 			=	"avatar_cache";
	
	public static final String TABLE_POST_QUEUE				=	"photo_post_queue";
	
	public static final String TABLE_SNS					=	"sns";
	
	public static final String TABLE_PLACE_MAP_PIC_CACHE	=	"place_map_pic_cache";
	
	public static final String TABLE_SNS_POST_QUEUE			=	"sns_post_queue";
	
	public static final String TABLE_CONTACTS				=	"imagetalk_contacts";
	
	public static final String TABLE_USERNAME_PINYIN		=	"imagetalk_username_pinyin";
	
	public static final String TABLE_AUDIO_CACHE			=	"audio_cache";
	
	public static final String TABLE_AUDIO_POST_QUEUE		=	"audio_post_queue";
	
	/**
	 * Created lazily by getInstance and shared by every caller, so all of them write through the
	 * same InsertHelper fields.
	 */
	private static ImageTalkDatabaseHelper instance;
	
	/**
	 * Creates the helper with the given context on the first call only; later calls ignore their
	 * context argument.
	 */
	public static ImageTalkDatabaseHelper getInstance(Context context)
	{
		if (instance == null) {
			instance = new ImageTalkDatabaseHelper(context);
		}
		return instance;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	/**
	 * Migrates one step at a time, and each block raises oldVersion so the following blocks run in
	 * order. For example, from version 3 the first two blocks are skipped and steps 4, 5 and 6
	 * run. SQLiteOpenHelper records the new version after this returns, so a migration that ends
	 * without throwing is not run again.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (oldVersion < 2) {
				db.execSQL("CREATE TABLE place_map_pic_cache(_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,picture TEXT,full_path TEXT);");
				oldVersion = 2;
			}
			if (oldVersion < 3) {
				db.execSQL("CREATE TABLE photo_post_queue(_id INTEGER PRIMARY KEY,name TEXT,poi_id TEXT,poi_name TEXT,album_id TEXT,album_name TEXT,md5 TEXT UNIQUE,full_path TEXT,longitude REAL,latitude REAL,post_status INTEGER DEFAULT 2,retry_count INTEGER DEFAULT 0,created_at INTEGER,updated_at INTEGER,pois_fullpath TEXT,photo_id TEXT,picture TEXT,poi_address TEXT,loc_accuracy REAL,poi_has_not_created INTEGER DEFAULT 0,user_id TEXT,pois TEXT,extra TEXT,audio_spx_file TEXT,audio_pcm_file TEXT,camera_params TEXT);");
				oldVersion = 3;
			}
			if (oldVersion < 4) {
				db.execSQL("CREATE TABLE sns(_id INTEGER PRIMARY KEY,user_id TEXT,sns_user_id TEXT UNIQUE,name TEXT,avatar_large TEXT,gender TEXT,city_name TEXT,country_code TEXT,province_code TEXT,city_code TEXT,raw_data TEXT,sns_type TEXT,avatar_fullpath TEXT,access_token TEXT,oauth_token_secret TEXT,oauth_version TEXT, profile_image_url TEXT);");
				db.execSQL("CREATE TABLE sns_post_queue(_id INTEGER PRIMARY KEY,user_id TEXT,md5 TEXT UNIQUE,sns_switch_flag INTEGER);");
				db.execSQL("CREATE TABLE imagetalk_contacts(_id INTEGER PRIMARY KEY,name TEXT,moblie TEXT,contact_id TEXT UNIQUE);");
				oldVersion = 4;
			}
			if (oldVersion < 5) {
				//add pois and extra columns to the photo post queue
		        db.execSQL("ALTER TABLE photo_post_queue ADD COLUMN pois TEXT;");
		        db.execSQL("ALTER TABLE photo_post_queue ADD COLUMN extra TEXT;");
		        
		        db.execSQL("CREATE TABLE imagetalk_username_pinyin(_id INTEGER PRIMARY KEY,name TEXT UNIQUE,name_pinyin TEXT);");
		        
		        oldVersion = 5;
			}
			if (oldVersion < 6) {
				db.execSQL("ALTER TABLE photo_post_queue ADD COLUMN audio_spx_file TEXT;");
		        db.execSQL("ALTER TABLE photo_post_queue ADD COLUMN audio_pcm_file TEXT;");
		        
		        db.execSQL("CREATE TABLE audio_cache(_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,url TEXT,pcm_file_path TEXT,spx_file_path TEXT);");
		        db.execSQL("CREATE TABLE audio_post_queue(_id INTEGER PRIMARY KEY,photo_id TEXT UNIQUE,audio_spx_file TEXT,audio_spx_file_md5 TEXT,audio_pcm_file TEXT,user_id TEXT,created_at INTEGER,retry_count INTEGER);");
			}
		}catch (SQLiteException e) {
			// A failed statement abandons the stepwise path. Every known table is dropped and
			// rebuilt by createTables, so cached rows and queued posts are lost but the schema
			// matches the current version.
			dropTables(db);
			createTables(db);
		}
	}
	
    /**
     * One InsertHelper per table, rebuilt in onOpen. Each is null until the database has first
     * been opened, which is why the write methods below depend on that order.
     */
    private InsertHelper picCacheHelper;
    private InsertHelper avatarCacheHelper;
    private InsertHelper placeMapPicCacheHelper;
    private InsertHelper photoPostQueueHelper;
    private InsertHelper snsHelper;
    private InsertHelper snsPostQueueHelper;
    
    private InsertHelper contactsHelper;
    
    private InsertHelper usernamePinyinHelper;
    
    private InsertHelper audioCacheHelper;
    private InsertHelper audioPostQueueHelper;
    
	/**
	 * Runs on every open, after onCreate or onUpgrade have finished. The InsertHelpers work from
	 * each table's columns, so building them here binds them to the final schema, including
	 * columns added by ALTER TABLE.
	 */
	@Override
	public final void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		picCacheHelper		= new InsertHelper(db, TABLE_PIC_CACHE);
		avatarCacheHelper 	= new InsertHelper(db, TABLE_AVATAR_CACHE);
		placeMapPicCacheHelper  =   new InsertHelper(db, TABLE_PLACE_MAP_PIC_CACHE);
		photoPostQueueHelper = new InsertHelper(db, TABLE_POST_QUEUE);
		snsHelper  = new InsertHelper(db, TABLE_SNS);
		snsPostQueueHelper = new InsertHelper(db, TABLE_SNS_POST_QUEUE);
		contactsHelper = new InsertHelper(db, TABLE_CONTACTS);
		usernamePinyinHelper = new InsertHelper(db, TABLE_USERNAME_PINYIN);
		audioCacheHelper = new InsertHelper(db, TABLE_AUDIO_CACHE);
		audioPostQueueHelper = new InsertHelper(db, TABLE_AUDIO_POST_QUEUE);
	}
	
	/**
	 * Private so instances come only from getInstance. The null factory selects the default cursor
	 * factory.
	 */
	private ImageTalkDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Creates every table at the current schema. If any statement throws SQLiteException, the
	 * tables already made are dropped and the exception is not rethrown, so onCreate still returns
	 * normally.
	 */
	private static void createTables(SQLiteDatabase db) 
	{
		try {
			db.execSQL("CREATE TABLE pic_cache(_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,picture TEXT,full_path TEXT);");
			db.execSQL("CREATE TABLE avatar_cache(_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,picture TEXT,full_path TEXT);");
			db.execSQL("CREATE TABLE place_map_pic_cache(_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,picture TEXT,full_path TEXT);");
			// Already holds the full current column set, including the columns that onUpgrade adds
			// to older databases with ALTER TABLE.
			db.execSQL("CREATE TABLE photo_post_queue(_id INTEGER PRIMARY KEY,name TEXT,poi_id TEXT,poi_name TEXT,album_id TEXT,album_name TEXT,md5 TEXT UNIQUE,full_path TEXT,longitude REAL,latitude REAL,post_status INTEGER DEFAULT 2,retry_count INTEGER DEFAULT 0,created_at INTEGER,updated_at INTEGER,pois_fullpath TEXT,photo_id TEXT,picture TEXT,poi_address TEXT,loc_accuracy REAL,poi_has_not_created INTEGER DEFAULT 0,user_id TEXT,pois TEXT,extra TEXT,audio_spx_file TEXT,audio_pcm_file TEXT,camera_params TEXT);");
			db.execSQL("CREATE TABLE sns(_id INTEGER PRIMARY KEY,user_id TEXT,sns_user_id TEXT UNIQUE,name TEXT,avatar_large TEXT,gender TEXT,city_name TEXT,country_code TEXT,province_code TEXT,city_code TEXT,raw_data TEXT,sns_type TEXT,avatar_fullpath TEXT,access_token TEXT,oauth_token_secret TEXT,oauth_version TEXT, profile_image_url TEXT);");
			db.execSQL("CREATE TABLE sns_post_queue(_id INTEGER PRIMARY KEY,user_id TEXT,md5 TEXT UNIQUE,sns_switch_flag INTEGER);");
			db.execSQL("CREATE TABLE imagetalk_contacts(_id INTEGER PRIMARY KEY,name TEXT,moblie TEXT,contact_id TEXT UNIQUE);");
			db.execSQL("CREATE TABLE imagetalk_username_pinyin(_id INTEGER PRIMARY KEY,name TEXT UNIQUE,name_pinyin TEXT);");
			db.execSQL("CREATE TABLE audio_cache(_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,url TEXT,pcm_file_path TEXT,spx_file_path TEXT);");
	        db.execSQL("CREATE TABLE audio_post_queue(_id INTEGER PRIMARY KEY,photo_id TEXT UNIQUE,audio_spx_file TEXT,audio_spx_file_md5 TEXT,audio_pcm_file TEXT,user_id TEXT,created_at INTEGER,retry_count INTEGER);");
		} catch (SQLiteException e) {
			dropTables(db);
		}
	}
	
	/**
	 * Drops each known table if present; IF EXISTS lets this run on a partial schema. An
	 * SQLException stops the remaining drops and is only printed.
	 */
	private static void dropTables(SQLiteDatabase db) 
	{
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PIC_CACHE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_AVATAR_CACHE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE_MAP_PIC_CACHE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POST_QUEUE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SNS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SNS_POST_QUEUE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERNAME_PINYIN);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_CACHE);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_POST_QUEUE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Each replace method writes through its table's InsertHelper as INSERT OR REPLACE. A row that
	 * clashes on a UNIQUE column such as object_id is deleted and the new row is inserted in its
	 * place. The call returns the new row id, or -1 on error.
	 */
	public final long replacePicCache(ContentValues values)
	{
		return picCacheHelper.replace(values);
	}
	public final long replaceAvatarCache(ContentValues values)
	{
		return avatarCacheHelper.replace(values);
	}
	public final long replacePlaceMapPicCache(ContentValues values){
	    return placeMapPicCacheHelper.replace(values);
	}
	public final long replacePhotoPostQueue(ContentValues values){
		return photoPostQueueHelper.replace(values);
	}
	public final long replaceSns(ContentValues values){
		return snsHelper.replace(values);
	}
	public final long replaceSnsPostQueue(ContentValues values){
		return snsPostQueueHelper.replace(values);
	}
	public final long replaceContacts(ContentValues values){
		return contactsHelper.replace(values);
	}
	public final long replaceUsernamePinyin(ContentValues values){
		return usernamePinyinHelper.replace(values);
	}
	public final long replaceAudioCache(ContentValues values) {
		return audioCacheHelper.replace(values);
	}
	/**
	 * A plain insert, unlike the replace methods. A second row with an existing photo_id violates
	 * UNIQUE, and the call returns -1 instead of overwriting the first row.
	 */
	public final long insertAudioPostQueue(ContentValues values){
		return audioPostQueueHelper.insert(values);
	}

}
