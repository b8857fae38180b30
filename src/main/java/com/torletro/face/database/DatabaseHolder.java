/*
 * Keeps one AppDatabase for the whole app, built on first request from the application context
 * under the file name "pmpfacedb" with AppDatabase.CALLBACK registered.
 */
package com.torletro.face.database;

import android.arch.persistence.room.Room;
import android.content.Context;

import com.torletro.huf4android.App;

public class DatabaseHolder {

    // database 是整個 App 共同使用的資源, 確保同時間只會有一個 instance
    private static AppDatabase instance = null; // 暫存 AppDatabase 的指標

    // 取得 database 工廠內部 instance, 沒有則建立一個
    public static AppDatabase getInstance() {
        if (instance == null) {
            // The check is repeated inside the class lock so two threads that both saw null build
            // only one database.
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    Context context = App.getAppContext();
                    if ("pmpfacedb".trim().length() == 0) {
                        throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
                    }
                    instance = Room.databaseBuilder(context, AppDatabase.class, "pmpfacedb").addCallback(AppDatabase.CALLBACK).build();
                }
            }
        }
        return instance;
    }

}
