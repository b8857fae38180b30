/*
 * Manages the users table: a version 4 patch creates it, and two static helpers read the signed-in
 * user or sign every user out, each working on a database the caller passes in.
 */
package com.torletro.mediacloud.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UsersSchema extends SchemaUpgrader  {
public static final String TAG = "d";
public UsersSchema() {
        // Min and max are both 4, so the inherited upgrade runs only the version 4 patch, e.g.
        // once for oldVersion 3 to newVersion 6.
        super("users", 4, 4);
        addPatch(new SchemaPatch(4) {
                @Override
                protected final void apply(SQLiteDatabase db) {
                    StringBuilder builder = new StringBuilder();

                    builder.append("CREATE TABLE ");
                    builder.append("users");
                    builder.append(" (");
                    builder.append("userId");
                    builder.append(" INTEGER NOT NULL PRIMARY KEY, ");
                    builder.append("displayName");
                    builder.append(" TEXT, ");
                    builder.append("isSignIn");
                    builder.append(" INTEGER NOT NULL, ");
                    builder.append("accessToken");
                    builder.append(" TEXT ");
                    builder.append("); ");

                    // The table is created without IF NOT EXISTS, so running this on a database
                    // that already has it throws.
                    db.execSQL(builder.toString());
                }
            });
    }
    /**
     * Returns the signed-in user's userId, displayName and accessToken, or null when no row
     * matches or the query throws.
     */
    public static ContentValues getSignInUser(SQLiteDatabase db) {
        String columns[] = new String[] {
                "userId",
                "displayName",
                "accessToken"
        };

        Cursor cursor = null;
        ContentValues result = null;
        try {
            cursor = db.query(
                    "users",
                    columns,
                    "isSignIn = 1",
                    null, null, null, null);
            if (cursor.getCount() > 0) {
                // With several signed-in rows, only the first one the cursor yields is used.
                cursor.moveToFirst();
                result = new ContentValues();
                result.put(columns[0], cursor.getInt(cursor.getColumnIndexOrThrow(columns[0])));
                result.put(columns[1], cursor.getString(cursor.getColumnIndexOrThrow(columns[1])));
                result.put(columns[2], cursor.getString(cursor.getColumnIndexOrThrow(columns[2])));
            }
        } catch (Exception e) {
            Log.e(TAG, "getSignInUser failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    /**
     * No WHERE clause, so every row is signed out and its token is cleared.
     */
    public static void signOutUsers(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append("users");
        builder.append(" SET ");
        builder.append("isSignIn");
        builder.append(" = 0, ");
        builder.append("accessToken");
        builder.append(" = NULL ");
        db.execSQL(builder.toString());
    }
}
