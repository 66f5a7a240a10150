/*
 * Creates one shared SQLiteDbHelper from the first context it is given, then returns that same
 * helper on every later call.
 */
package cn.com.torleren.xiaohe.Util.SQLite;

import android.content.Context;

public class DbManager {
    private static SQLiteDbHelper helper;

    public static SQLiteDbHelper getInstance(Context cnt) {
        if (helper == null) helper = new SQLiteDbHelper(cnt);
        return helper;
    }
}
