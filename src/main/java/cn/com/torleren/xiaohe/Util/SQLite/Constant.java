/*
 * Holds the SQLite database file name and schema version that SQLiteDbHelper passes to the
 * framework when opening the database.
 */
package cn.com.torleren.xiaohe.Util.SQLite;

public class Constant {
    public static final int    DATABASE_VERSION    = 1;

    public static final String DATABASE            = "xiaohe.db";

}
