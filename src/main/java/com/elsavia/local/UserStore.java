/*
 * Persists up to ten saved login accounts in a local SQLite table, each with name, password,
 * auto-login token, user type and last-save time. Every static entry point builds a fresh
 * UserStore, runs one operation through UserDbHelper and then closes it, so no connection outlives
 * the call. The constructor wraps the caller's Context in ExternalDbContext, which picks the
 * database file whenever a path is asked for. The helper's methods catch every exception, log it
 * through SdkLogger and then return null or do nothing.
 */
package com.elsavia.local;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.elsavia.moduel.login.SavedAccount;
import com.elsavia.utils.SdkLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserStore {
    /**
     * The folder and file name are joined under getFilesDir() by getDbPath and buildDbPath, and
     * DB_FILE_NAME is also the name handed to SQLiteOpenHelper.
     */
    public static final String DB_DIR_NAME = ".com.cwsdk.db";
    public static final String DB_FILE_NAME = "us_db.dat";
    /**
     * Caps both the rows kept by insert and the rows returned by queryList.
     */
    public static final int MAX_USER_COUNT = 10;
    /**
     * Built once per UserStore in the constructor and released through close().
     */
    public UserDbHelper helper;

    // Keeps the database in the app's own files folder (UserStore.getDbPath) when external storage is writable,
    // otherwise in the app's own database path. Passwords and tokens never go to shared storage.
    public class ExternalDbContext extends ContextWrapper {
        /**
         * Serializes getDatabasePath so two threads don't race on creating the folder and file.
         */
        public Object lock = new Object();

        public ExternalDbContext(Context context) {
            super(context);
        }

        @Override
        public File getDatabasePath(String name) {
            File file;
            synchronized (this.lock) {
                // A permission result other than 0 (PERMISSION_GRANTED) falls back to the default
                // database path.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    file = super.getDatabasePath(name);
                } else if ("mounted".equals(Environment.getExternalStorageState())) {
                    // The files-folder path is tried only when external storage reports "mounted".
                    String dbPath = UserStore.getDbPath(getApplicationContext());
                    String parentPath = new File(dbPath).getParentFile().getAbsolutePath();
                    // The parent is getFilesDir()/.com.cwsdk.db, and it is created first because
                    // createNewFile fails when the folder is missing.
                    if (!new File(parentPath).exists()) {
                        new File(parentPath).mkdirs();
                    }
                    boolean result = false;
                    file = new File(dbPath);
                    // result ends true only if the file already existed or was just created. A
                    // failed creation, whether by IOException or by a false return, drops back to
                    // the default database path, so a path is always returned.
                    if (!file.exists()) {
                        try {
                            result = file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        result = true;
                    }
                    if (!result) {
                        file = super.getDatabasePath(name);
                    }
                } else {
                    file = super.getDatabasePath(name);
                }
            }
            return file;
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            // Both overloads ignore the mode, the cursor factory and the error handler, and open
            // whatever file getDatabasePath chose.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        }
    }

    public class UserDbHelper extends SQLiteOpenHelper {
        public static final String COLUMN_AUTO_TOKEN = "auto_token";
        public static final String COLUMN_COUNT = "count";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PWD = "pwd";
        public static final String TABLE_NAME = "user_info";
        public static final int VERSION = 1;

        public UserDbHelper(Context context) {
            // Version 1 with no upgrade steps. The context passed in is the ExternalDbContext
            // built by UserStore, which decides where us_db.dat lives.
            super(context, UserStore.DB_FILE_NAME, null, 1);
        }

        /**
         * Opening a readable database makes SQLiteOpenHelper run onCreate on first use, so this
         * builds the user_info table if it is missing; failures are only logged.
         */
        public void createDb() {
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                if (db != null) {
                    SdkLogger.logDebug("db create");
                }
            } catch (Exception e) {
                SdkLogger.logError("db createDb:" + e.getMessage());
            }
        }

        /**
         * Looks up one account by exact name, and since name is the primary key at most one row
         * matches. Returns null when no row matches or on any error. The count column is read back
         * as userType.
         */
        public SavedAccount query(String name) {
            SavedAccount user = null;
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                if (db != null) {
                    Cursor cursor = db.rawQuery("select * from user_info where name=?", new String[]{name});
                    if (cursor != null && cursor.moveToNext()) {
                        user = new SavedAccount();
                        user.account = cursor.getString(cursor.getColumnIndex("name"));
                        user.password = cursor.getString(cursor.getColumnIndex("pwd"));
                        user.autoToken = cursor.getString(cursor.getColumnIndex("auto_token"));
                        user.userType = cursor.getInt(cursor.getColumnIndex("count"));
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                SdkLogger.logError("db getUser:" + e.getMessage());
                user = null;
            }

            return user;
        }

        /**
         * Gets the writable database and closes it if it is open, ending the connection this
         * helper holds; errors are logged and swallowed.
         */
        @Override
        public void close() {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                if (db != null && db.isOpen()) {
                    db.close();
                }
            } catch (Exception e) {
                SdkLogger.logError("db close:" + e.getMessage());
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // name is the key, date holds System.currentTimeMillis() as text, and count holds the
            // account's userType.
            String sql = "create table user_info (name text primary key,pwd text,date text,count int,auto_token text)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Removes the row with this exact name; a name with no row changes nothing.
         */
        public synchronized void delete(String name) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete("user_info", "name=?", new String[]{name});
            } catch (Exception e) {
                SdkLogger.logError("db deleteUser:" + e.getMessage());
            }
        }

        /**
         * Adds an account only when its name is not stored yet, and an existing name returns early
         * with no change, so update is the way to refresh a saved account. Synchronized so the
         * check, eviction and insert of one call don't interleave with another insert or delete on
         * this helper.
         */
        public synchronized void insert(SavedAccount user) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                String name = user.account;
                Cursor cursor = db.rawQuery("select * from user_info where name = ?", new String[]{name});
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    cursor.close();
                    return;
                }
                if (cursor != null) {
                    cursor.close();
                }

                // With 10 or more rows, the one row with the smallest date (the least recently
                // saved) is deleted before the insert; for example, 10 stored accounts plus a new
                // name still leaves 10. On an empty table moveToFirst is false and nothing is
                // deleted.
                cursor = db.rawQuery("select * from user_info", null);
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() >= MAX_USER_COUNT) {
                    db.execSQL("delete from user_info where name = (select name from user_info order by date asc limit 1)");
                }

                if (cursor != null) {
                    cursor.close();
                }

                // date is stamped with the current time, and a null or empty password or token is
                // stored as "".
                db.execSQL("insert into user_info(name,pwd,auto_token,date,count) values (?,?,?,?,?)", new Object[]{name, emptyIfNull(user.password), emptyIfNull(user.autoToken), String.valueOf(System.currentTimeMillis()), String.valueOf(user.userType)});
            } catch (Exception e) {
                SdkLogger.logError("db insertUser:" + e.getMessage());
            }
        }

        /**
         * Overwrites the token, password and type of the row named user.account and moves its date
         * to now, which makes it the newest in queryList and the last to be evicted. A name with
         * no row changes nothing.
         */
        public void update(SavedAccount user) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("update user_info set auto_token=?,date=?,pwd=?,count=? where name=?", new Object[]{emptyIfNull(user.autoToken), String.valueOf(System.currentTimeMillis()), emptyIfNull(user.password), String.valueOf(user.userType), user.account});
            } catch (Exception e) {
                SdkLogger.logError("db updateUser:" + e.getMessage());
            }

        }

        /**
         * Returns at most ten accounts, newest date first. The list is created only when the first
         * row is read, so an empty table gives null rather than an empty list, and so does any
         * error.
         */
        public List<SavedAccount> queryList() {
            List<SavedAccount> users = null;
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                if (db != null) {
                    Cursor cursor = db.rawQuery("select * from user_info order by date desc limit " + UserStore.MAX_USER_COUNT, null);

                    while (cursor != null && cursor.moveToNext()) {
                        SavedAccount user = new SavedAccount();
                        user.account = cursor.getString(cursor.getColumnIndex("name"));
                        user.password = cursor.getString(cursor.getColumnIndex("pwd"));
                        user.autoToken = cursor.getString(cursor.getColumnIndex("auto_token"));
                        user.userType = cursor.getInt(cursor.getColumnIndex("count"));
                        if (users == null) {
                            users = new ArrayList();
                        }

                        users.add(user);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                SdkLogger.logError("db getUserList:" + e.getMessage());
                users = null;
            }

            return users;
        }

        /**
         * Maps both null and "" to "", so insert and update never write NULL into pwd or
         * auto_token.
         */
        private String emptyIfNull(String src) {
            return TextUtils.isEmpty(src) ? "" : src;
        }
    }

    /**
     * Each UserStore gets its own helper, bound to an ExternalDbContext around the given context.
     */
    public UserStore(Context context) {
        this.helper = new UserDbHelper(new ExternalDbContext(context));
    }

    /**
     * Builds <filesDir>/.com.cwsdk.db/us_db.dat, which ExternalDbContext uses as the database
     * file; buildDbPath builds the same string.
     */
    public static String getDbPath(Context context) {
        StringBuilder path = new StringBuilder(context.getFilesDir().getAbsolutePath());
        path.append(File.separator);
        path.append(DB_DIR_NAME);
        path.append(File.separator);
        path.append(DB_FILE_NAME);
        return path.toString();
    }

    /**
     * Returns null when the name isn't stored or the read fails.
     */
    public static SavedAccount loadUser(Context context, String name) {
        UserStore store = new UserStore(context);
        SavedAccount user = store.query(name);
        store.close();
        return user;
    }

    /**
     * Returns null when nothing is stored.
     */
    public static List<SavedAccount> listUsers(Context context) {
        UserStore store = new UserStore(context);
        List<SavedAccount> users = store.loadUsers();
        store.close();
        return users;
    }

    /**
     * Checks only the files-folder location, so a database that fell back to the default database
     * path is not seen here.
     */
    public static boolean dbExists(Context context) {
        String dbPath = buildDbPath(context);
        return new File(dbPath).exists();
    }

    public static void saveUser(Context context, SavedAccount user) {
        UserStore store = new UserStore(context);
        store.save(user);
        store.close();
    }

    /**
     * A null list does nothing. All entries go through one store, and insert skips names that are
     * already stored.
     */
    public static void saveUsers(Context context, List<SavedAccount> users) {
        if (users != null) {
            UserStore store = new UserStore(context);
            Iterator it = users.iterator();
            while (it.hasNext()) {
                store.save((SavedAccount) it.next());
            }
            store.close();
        }
    }

    public static void updateUser(Context context, SavedAccount user) {
        UserStore store = new UserStore(context);
        store.update(user);
        store.close();
    }

    public static void deleteUser(Context context, String name) {
        UserStore store = new UserStore(context);
        store.delete(name);
        store.close();
    }

    public static void clearUsers(Context context) {
        UserStore store = new UserStore(context);
        store.clear();
        store.close();
    }

    /**
     * Delegates to createDb, which opens the database and builds the table on first use.
     */
    private void clear() {
        this.helper.createDb();
    }

    private void close() {
        this.helper.close();
    }

    private SavedAccount query(String name) {
        return this.helper.query(name);
    }

    private void save(SavedAccount user) {
        this.helper.insert(user);
    }

    private void update(SavedAccount user) {
        this.helper.update(user);
    }

    private List<SavedAccount> loadUsers() {
        return this.helper.queryList();
    }

    private void delete(String name) {
        this.helper.delete(name);
    }

    /**
     * Produces the same path as getDbPath.
     */
    public static String buildDbPath(Context context) {
        StringBuilder path = new StringBuilder(context.getFilesDir().getAbsolutePath());
        path.append(File.separator);
        path.append(DB_DIR_NAME);
        path.append(File.separator);
        path.append(DB_FILE_NAME);
        return path.toString();
    }
}
