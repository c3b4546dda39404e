/*
 * Keeps a local SQLite store for channels, categories, user settings as name/value rows, category
 * locks, and favourite channels, movies and series. Channels arrive as one JSON array and
 * categories arrive one at a time. The read methods first select ids, then build each model
 * through getChannel or getCategory, which is one extra query per row. A row in CATEGORY_LOCK
 * hides that category in getUnlockedCategories and getSubCategories, and hides its channels in
 * getVisibleChannels. Raising the schema version, or calling resetDatabase, drops every table,
 * including favourites and locks, and reseeds the default settings.
 */
package com.torrolia.videoplayertannan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The database file is "db" at schema version 9; a higher number makes the helper call
        // onUpgrade, which wipes all stored data.
        super(context, "db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHANNEL has no primary key, so inserting the same channel id twice keeps both rows;
        // getChannel then reads only the first match.
        db.execSQL("CREATE TABLE CHANNEL(ID INTEGER ,NAME TEXT ,IMAGE TEXT ,CATEGORY INTEGER ,STREAM TEXT ,CH_ORDER INTEGER ,ACTIVE INTEGER)");
        db.execSQL("CREATE TABLE CATEGORY(ID INTEGER PRIMARY KEY, NAME TEXT, IMAGE TEXT, C_ORDER INTEGER, PARENT INTEGER, IS_LOCKED INTEGER, CH_COUNT INTEGER )");
        // ID is not unique here; insertUserMeta always writes 0, so every lookup and update goes
        // by META_NAME instead.
        db.execSQL("CREATE TABLE USER_META_DATA(ID INTEGER AUTO INCREMENT, META_NAME TEXT, META_VALUE TEXT)");
        db.execSQL("CREATE TABLE FAVORITES(CHANNEL_ID INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE CATEGORY_LOCK(CATEGORY_ID INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE MOVIES_FAVORITES(MOVIE_ID INTEGER PRIMARY KEY, MOVIE_TITLE TEXT, MOVIE_IMAGE TEXT, MOVIE_URL TEXT, MOVIE_CATEGORY_ID INTEGER)");
        db.execSQL("CREATE TABLE SERIES_FAVORITES(SERIES_ID INTEGER PRIMARY KEY, SERIES_TITLE TEXT, SERIES_IMAGE TEXT)");

        // Seed rows give getMetaValue a value for each known name before updateMetaValue is first
        // called; placeholder values are the text "null", not SQL NULL.
        ContentValues values = new ContentValues();
        values.put("ID",0);
        values.put("META_NAME","remember_me");
        values.put("META_VALUE","no");
        db.insert("USER_META_DATA",null,values);

        values = new ContentValues();
        values.put("ID",1);
        values.put("META_NAME","first_time");
        values.put("META_VALUE","true");
        db.insert("USER_META_DATA",null,values);

        values = new ContentValues();
        values.put("ID",2);
        values.put("META_NAME","activation_code");
        values.put("META_VALUE","null");
        db.insert("USER_META_DATA",null,values);

        values = new ContentValues();
        values.put("ID",3);
        values.put("META_NAME","bg");
        values.put("META_VALUE","null");
        db.insert("USER_META_DATA",null,values);

        values = new ContentValues();
        values.put("ID",4);
        values.put("META_NAME","ar");
        values.put("META_VALUE","16:9");
        db.insert("USER_META_DATA",null,values);

        values = new ContentValues();
        values.put("ID",5);
        values.put("META_NAME","lock_pass");
        values.put("META_VALUE","2255");
        db.insert("USER_META_DATA",null,values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion is, so favourites, locks and settings do not
        // survive an upgrade; onCreate then rebuilds the schema and the seed rows.
        db.execSQL("DROP TABLE IF EXISTS CATEGORY_LOCK");
        db.execSQL("DROP TABLE IF EXISTS CHANNEL");
        db.execSQL("DROP TABLE IF EXISTS CATEGORY");
        db.execSQL("DROP TABLE IF EXISTS USER_META_DATA");
        db.execSQL("DROP TABLE IF EXISTS FAVORITES");
        db.execSQL("DROP TABLE IF EXISTS MOVIES_FAVORITES");
        db.execSQL("DROP TABLE IF EXISTS SERIES_FAVORITES");
        onCreate(db);
    }

    /**
     * Returns 1 once the array parses, even if every element was skipped, and returns 0 only when
     * content is not a JSON array. A parse failure returns before any database is opened.
     */
    public int insertChannels(String content){
        Log.i("Content",content);
        try {
            JSONArray ja = new JSONArray(content);
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (int i = 0; i < ja.length(); i++) {
                    // An element missing id, stream_display_name, stream_icon, stream_url or
                    // view_order throws and is skipped alone, so one bad element does not stop the
                    // rest of the batch.
                    try {
                        JSONObject jObj = ja.getJSONObject(i);
                        int categoryId = 0;
                        // A missing or non-numeric category_id leaves the channel in category 0
                        // instead of dropping it.
                        try {
                            categoryId = jObj.getInt("category_id");
                        }catch (Exception e){
                        }
                        ContentValues values = new ContentValues();
                        values.put("ID", jObj.getInt("id"));
                        values.put("NAME", jObj.getString("stream_display_name"));
                        values.put("IMAGE", jObj.getString("stream_icon"));
                        values.put("CATEGORY", categoryId);
                        values.put("STREAM", jObj.getString("stream_url"));
                        values.put("CH_ORDER", jObj.getInt("view_order"));
                        values.put("ACTIVE", 0);

                        database.insert("CHANNEL", null, values);
                    } catch (Exception e) {
                    }
                }
                // This must run before the return, because endTransaction in finally commits only
                // a transaction marked successful and otherwise rolls back every insert.
                database.setTransactionSuccessful();
                return 1;
            } finally {
                database.endTransaction();
            }
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * ID is the INTEGER PRIMARY KEY, so the returned row id equals the category id. For example,
     * id 12 returns 12, and inserting 12 again fails and returns -1. IS_LOCKED is always 0 because
     * lock state lives in CATEGORY_LOCK.
     */
    public int insertCategory(Category category){
        try {
            SQLiteDatabase mDatabase = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("ID",category.categoryId);
            values.put("NAME",category.name);
            values.put("IMAGE",category.imageSource);
            values.put("C_ORDER",category.displayOrder);
            values.put("PARENT",category.parentCategoryId);
            values.put("IS_LOCKED",0);
            values.put("CH_COUNT",category.channelCount);

            long id = mDatabase.insert("CATEGORY",null,values);
            return (int)id;
        }
        catch (Exception e){
            return 0;
        }

    }

    /**
     * SERIES_ID is the primary key, so adding a series that is already a favourite returns -1
     * instead of a second row.
     */
    public int insertSeriesFavorite(SeriesDetails series){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("SERIES_ID",series.getId());
        values.put("SERIES_TITLE",series.getTitle());
        values.put("SERIES_IMAGE",series.getImageUrl());
        long id = db.insert("SERIES_FAVORITES",null,values);
        return (int)id;
    }

    public int insertMovieFavorite(MovieItem movie){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("MOVIE_ID",movie.id);
        values.put("MOVIE_TITLE",movie.title);
        values.put("MOVIE_IMAGE",movie.icon);
        // extraInfo is kept in MOVIE_URL, and getMovieFavorites reads it back into extraInfo.
        values.put("MOVIE_URL",movie.extraInfo);
        values.put("MOVIE_CATEGORY_ID",movie.catId);
        long id = db.insert("MOVIES_FAVORITES",null,values);
        return (int)id;
    }

    /**
     * Adds a row without checking the name. If the name already exists there are then two rows,
     * and getMetaValue returns whichever the query yields first.
     */
    public int insertUserMeta(String name, String value){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ID",0);
        values.put("META_NAME",name);
        values.put("META_VALUE",value);

        long id = db.insert("USER_META_DATA",null,values);
        return (int)id;
    }

    /**
     * Clears only channels and categories before a fresh load, so favourites, locks and settings
     * stay. The extra activation_code row sits beside any existing one, and updateMetaValue later
     * sets every row of that name.
     */
    public void recreateChannelTables(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS CHANNEL");
        db.execSQL("DROP TABLE IF EXISTS CATEGORY");
        db.execSQL("CREATE TABLE CHANNEL(ID INTEGER ,NAME TEXT ,IMAGE TEXT ,CATEGORY INTEGER ,STREAM TEXT ,CH_ORDER INTEGER ,ACTIVE INTEGER)");
        db.execSQL("CREATE TABLE CATEGORY(ID INTEGER PRIMARY KEY, NAME TEXT, IMAGE TEXT, C_ORDER INTEGER, PARENT INTEGER, IS_LOCKED INTEGER, CH_COUNT INTEGER )");
        ContentValues values = new ContentValues();
        values.put("ID",2);
        values.put("META_NAME","activation_code");
        values.put("META_VALUE","null");
        db.insert("USER_META_DATA",null,values);
    }

    /**
     * Updates every row with this name and changes nothing when none exists, so a new name needs
     * insertUserMeta first. A null value is stored as the text "null" via String.valueOf.
     */
    public void updateMetaValue(String name,String value){
        SQLiteDatabase database =this.getWritableDatabase();
        database.execSQL("UPDATE USER_META_DATA SET META_VALUE = ? WHERE META_NAME = ?",
                new Object[]{String.valueOf(value), String.valueOf(name)});
    }

    /**
     * CHANNEL_ID is the primary key, so a repeat favourite returns -1; the caught-free insert
     * reports the failure instead of throwing.
     */
    public int addChannelFavorite(int channelId){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CHANNEL_ID",channelId);

        long id = db.insert("FAVORITES",null,values);
        return (int)id;
    }

    /**
     * Returns the category id as row id on success, -1 when the category is already locked, and 0
     * if opening the database throws.
     */
    public int lockCategory(int id){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("CATEGORY_ID", id);
            long ret = db.insert("CATEGORY_LOCK", null, values);
            return (int) ret;
        }
        catch (Exception e){
            return 0;
        }
    }

    public int unlockCategory(int id){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Returns the number of rows removed: 1 if the category was locked, 0 if it was not.
            int ret = db.delete("CATEGORY_LOCK", "CATEGORY_ID=?", new String[]{id + ""});
            return ret;
        } catch (Exception e){
            return 0;
        }

    }

    /**
     * Returns "" when the name has no row, which callers can tell apart from the stored text
     * "null".
     */
    public String getMetaValue(String metaName){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT META_VALUE FROM USER_META_DATA WHERE META_NAME = ?",
                new String[]{String.valueOf(metaName)});
        String ret="";
        if(c.getCount()>0) {
            c.moveToFirst();
            ret = c.getString(0);
        }
        c.close();
        return ret;
    }

    public List<Category> getUnlockedCategories(){
        List<Category> categories = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Ids are read in C_ORDER order, and getCategory loads each full row separately, so
            // the list keeps this order.
            Cursor c1 = db.rawQuery("SELECT ID FROM CATEGORY WHERE ID NOT IN " +
                            "(SELECT CATEGORY_ID FROM CATEGORY_LOCK) ORDER BY C_ORDER",
                    null);
            c1.moveToFirst();
            categories = new ArrayList<>();
            // With no rows, getInt throws after the list is created, so an empty table yields an
            // empty list; null comes back only if the query itself fails.
            categories.add(this.getCategory(c1.getInt(0)));
            while (c1.moveToNext()) {
                categories.add(this.getCategory(c1.getInt(0)));
            }
            c1.close();
            return categories;
        }
        catch (Exception e){

        }
        return categories;
    }

    public List<Category> getAllCategories(){
        List<Category> categories = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c1 = db.rawQuery("SELECT ID FROM CATEGORY ORDER BY C_ORDER",
                    null);
            c1.moveToFirst();
            categories = new ArrayList<>();
            categories.add(this.getCategory(c1.getInt(0)));
            while (c1.moveToNext()) {
                categories.add(this.getCategory(c1.getInt(0)));
            }
            c1.close();
            return categories;
        }
        catch (Exception e){

        }
        return categories;
    }

    /**
     * Locked children are filtered through the lockFlag that getCategory computes, rather than in
     * SQL. No children gives an empty list, as in getUnlockedCategories.
     */
    public List<Category> getSubCategories(int parentId){
        List<Category> categories = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c1 = db.rawQuery("SELECT ID FROM CATEGORY WHERE PARENT = " + parentId +
                            " ORDER BY C_ORDER",
                    null);
            c1.moveToFirst();
            categories = new ArrayList<>();
            Category tempCategory = this.getCategory(c1.getInt(0));
            if(tempCategory.lockFlag==0)
                categories.add(tempCategory);
            while (c1.moveToNext()) {
                tempCategory = this.getCategory(c1.getInt(0));
                if(tempCategory.lockFlag==0)
                    categories.add(tempCategory);
            }
            c1.close();
        }
        catch (Exception e){

        }
        return categories;
    }

    /**
     * Column indices follow the CREATE TABLE order. Index 5 (IS_LOCKED) is skipped because
     * lockFlag comes from CATEGORY_LOCK below. An unknown id makes getInt throw, and the method
     * returns null.
     */
    public Category getCategory(int categoryId){
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c1 = db.rawQuery("SELECT * FROM CATEGORY WHERE ID = " + String.valueOf(categoryId),
                    null);
            c1.moveToFirst();
            Category category = new Category();
            category.categoryId = c1.getInt(0);
            category.name = c1.getString(1);
            category.imageSource = c1.getString(2);
            category.displayOrder = c1.getInt(3);
            category.parentCategoryId = c1.getInt(4);
            category.channelCount = c1.getInt(6);

            // 1 when the category has an entry in CATEGORY_LOCK, else 0
            Cursor c = db.rawQuery("SELECT * FROM CATEGORY_LOCK WHERE CATEGORY_ID = "+categoryId,null);
            if(c!=null && c.getCount()>0)
                category.lockFlag = 1;
            else
                category.lockFlag = 0;

            c.close();
            c1.close();
            return category;
        }
        catch (Exception e){
            return null;
        }
    }

    public List<Channel> getChannelFavorites(){
        Log.e("Entered Favorites","----------------------------------------------");
        List<Channel> channels = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Favourites keep insertion order, not CH_ORDER, and each id is resolved through
            // getChannel.
            Cursor c=db.rawQuery("SELECT CHANNEL_ID FROM FAVORITES",null);
            Log.i("Favorites Count-------",""+c.getCount());
            c.moveToFirst();
            channels=new ArrayList<>();
            channels.add(this.getChannel(c.getInt(0)));
            while (c.moveToNext()){
                channels.add(this.getChannel(c.getInt(0)));
            }
            // a favourite whose channel is gone since the last refresh has no row
            channels.removeAll(Collections.singleton(null));
            c.close();
            return channels;
        }
        catch (Exception e){

        }
        return channels;
    }

    public List<SeriesDetails> getSeriesFavorites(){
        Log.e("Entered Favorites","----------------------------------------------");
        List<SeriesDetails> seriesList = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Columns 0 to 2 are SERIES_ID, SERIES_TITLE and SERIES_IMAGE in table order. No rows
            // gives an empty list, because the first getInt throws after the list exists.
            Cursor c=db.rawQuery("SELECT * FROM SERIES_FAVORITES",null);
            Log.i("Favorites Count-------",""+c.getCount());
            c.moveToFirst();
            seriesList=new ArrayList<>();
            SeriesDetails series=new SeriesDetails();
            series.setId(c.getInt(0));
            series.setTitle(c.getString(1));
            series.setImageUrl(c.getString(2));
            seriesList.add(series);
            while (c.moveToNext()){
                series=new SeriesDetails();
                series.setId(c.getInt(0));
                series.setTitle(c.getString(1));
                series.setImageUrl(c.getString(2));
                seriesList.add(series);
            }
            c.close();
            return seriesList;
        }
        catch (Exception e){

        }
        return seriesList;
    }

    public List<MovieItem> getMovieFavorites(){
        Log.e("Entered Favorites","----------------------------------------------");
        List<MovieItem> movies = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Column 3 is MOVIE_URL and column 4 is MOVIE_CATEGORY_ID; with no favourites the
            // first getInt throws and an empty list is returned.
            Cursor c=db.rawQuery("SELECT * FROM MOVIES_FAVORITES",null);
            Log.i("Favorites Count-------",""+c.getCount());
            c.moveToFirst();
            movies=new ArrayList<>();
            MovieItem movie=new MovieItem();
            movie.id=c.getInt(0);
            movie.title=c.getString(1);
            movie.icon=c.getString(2);
            movie.extraInfo=c.getString(3);
            movie.catId=c.getInt(4);
            movies.add(movie);
            while (c.moveToNext()){
                movie=new MovieItem();
                movie.id=c.getInt(0);
                movie.title=c.getString(1);
                movie.icon=c.getString(2);
                movie.extraInfo=c.getString(3);
                movie.catId=c.getInt(4);
                movies.add(movie);
            }
            c.close();
            return movies;
        }
        catch (Exception e){

        }
        return movies;
    }

    public List<Channel> getChannelsByCategory(int catId){
        List<Channel> channels = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // If CHANNEL holds duplicate rows for one id, that id appears twice here and both
            // entries come from the first matching row.
            Cursor c=db.rawQuery("SELECT ID FROM CHANNEL WHERE CATEGORY = "+catId+" ORDER BY CH_ORDER ASC",null);
            c.moveToFirst();
            channels=new ArrayList<>();
            channels.add(this.getChannel(c.getInt(0)));
            while (c.moveToNext()){
                channels.add(this.getChannel(c.getInt(0)));
            }
            c.close();
            return channels;
        }
        catch (Exception e){

        }
        return channels;
    }

    public List<Channel> getVisibleChannels(){
        List<Channel> channels = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // DISTINCT keeps one entry per channel id even when refreshes left duplicate rows.
            // Channels in category 0 show unless 0 is in CATEGORY_LOCK.
            Cursor c=db.rawQuery("SELECT DISTINCT ID FROM CHANNEL WHERE CATEGORY" +
                            " NOT IN (SELECT CATEGORY_ID FROM CATEGORY_LOCK) ORDER BY CH_ORDER ",
                    null);
            c.moveToFirst();
            channels=new ArrayList<>();
            channels.add(this.getChannel(c.getInt(0)));
            while (c.moveToNext()){
                channels.add(this.getChannel(c.getInt(0)));
            }
            c.close();
            return channels;
        }
        catch (Exception e){

        }
        return channels;
    }

    /**
     * Returns null when no row has this id, because getInt on an empty cursor throws;
     * getChannelFavorites relies on that to drop stale favourites.
     */
    public Channel getChannel(int channelId){
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM CHANNEL WHERE ID = "+String.valueOf(channelId),null);
            c.moveToFirst();
            Channel ch = new Channel();
            ch.channelId=c.getInt(0);
            ch.name=c.getString(1);
            ch.logo=c.getString(2);
            ch.categoryId=c.getInt(3);
            ch.streamUrl=c.getString(4);
            ch.displayOrder=c.getInt(5);
            ch.activeFlag=c.getInt(6);
            c.close();
            return ch;
        }
        catch (Exception e){

        }
        return null;
    }

    public Boolean isChannelFavorite(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM FAVORITES WHERE CHANNEL_ID = "+id,null);
        int count = c.getCount();
        c.close();
        if(count>0)
            return true;
        else
            return false;
    }

    public Boolean isMovieFavorite(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        // onCreate already makes this table, so the statement has no effect then; the query below
        // runs against the full favourites table.
        db.execSQL("CREATE TABLE IF NOT EXISTS MOVIES_FAVORITES(MOVIE_ID INTEGER PRIMARY KEY)");
        Cursor c = db.rawQuery("SELECT * FROM MOVIES_FAVORITES WHERE MOVIE_ID = "+id,null);
        int count = c.getCount();
        c.close();
        if(count>0)
            return true;
        else
            return false;
    }

    public Boolean isSeriesFavorite(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM SERIES_FAVORITES WHERE SERIES_ID = "+id,null);
        int count = c.getCount();
        c.close();
        if(count>0)
            return true;
        else
            return false;
    }

    public void removeMovieFavorite(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting an id that is not a favourite changes nothing and raises no error; the same
        // holds for the two removal methods below.
        db.execSQL("DELETE FROM MOVIES_FAVORITES WHERE MOVIE_ID= "+id);
    }

    public void removeChannelFavorite(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM FAVORITES WHERE CHANNEL_ID= "+id);
    }

    public void removeSeriesFavorite(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM SERIES_FAVORITES WHERE SERIES_ID= "+id);
    }

    /**
     * Does the same wipe as onUpgrade on demand, restoring the seeded settings and losing all
     * favourites and locks.
     */
    public void resetDatabase(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS CATEGORY_LOCK");
        db.execSQL("DROP TABLE IF EXISTS CHANNEL");
        db.execSQL("DROP TABLE IF EXISTS CATEGORY");
        db.execSQL("DROP TABLE IF EXISTS USER_META_DATA");
        db.execSQL("DROP TABLE IF EXISTS FAVORITES");
        db.execSQL("DROP TABLE IF EXISTS MOVIES_FAVORITES");
        db.execSQL("DROP TABLE IF EXISTS SERIES_FAVORITES");
        onCreate(db);
    }
}
