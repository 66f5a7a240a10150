/*
 * Defines the local SQLite schema: two tables that record downloaded albums and their chapters,
 * each row keyed by uid and albumId. The framework calls onCreate only when the database file does
 * not exist yet, and calls onUpgrade when the stored version is lower than the version passed in.
 */
package cn.com.torleren.xiaohe.Util.SQLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDbHelper extends SQLiteOpenHelper {

    public SQLiteDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SQLiteDbHelper(Context context) {
        // Uses the shared file name and version from Constant, with the default cursor factory.
        super(context, Constant.DATABASE, null, Constant.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Album rows hold display data plus a downloadStatus column. The "if not exists" clause
        // lets the statement run again without an error.
        db.execSQL("create table if not exists downloadAlbum(_id integer primary key AUTOINCREMENT,uid varchar(32) not null,albumId integer not null,coverImage varchar(120),title varchar(250),avNum varchar(8),totalTime varchar(20),downloadStatus int)");
        // Each chapter row carries the albumId of its album plus its own chapterId, download URL,
        // save path, status and two size columns.
        db.execSQL("create table if not exists downloadChapter(_id integer primary key autoincrement,uid varchar(32) not null,albumId integer not null,chapterId integer not null,coverImage varchar(120),chapterTitle varchar(250),avDuration varchar(20),downloadUrl varchar(80),savePath varchar(250),downloadStatus integer,fileSize integer,downloadSize integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
