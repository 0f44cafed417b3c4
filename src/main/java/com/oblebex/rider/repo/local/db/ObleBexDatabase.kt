/*
 * Opens the app's SQLite database, oblebex.db at schema version 1, as one lazily created instance
 * on the application context. onCreate makes three tables of the same shape, each with an
 * auto-increment id and a non-null text data column. Each Dao wraps one table by name and can only
 * empty it.
 */
package com.oblebex.rider.repo.local.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.oblebex.rider.base.ContextProvider

/**
 * The app's local store of the rider's ride summaries, by month, by day and by ride (each row a JSON record).
 */
class ObleBexDatabase private constructor(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {

    /** One table of the store. */
    inner class Dao(private val table: String) {
        fun clearData() {
            // A null where clause deletes every row. With AUTOINCREMENT, SQLite keeps the id
            // counter, so new rows do not reuse old ids.
            writableDatabase.delete(table, null, null)
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        TABLES.forEach { db.execSQL("CREATE TABLE $it (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)") }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun monthInfoDao() = Dao(MONTH_INFO)

    fun dayInfoDao() = Dao(DAY_INFO)

    fun recordInfoDao() = Dao(RECORD_INFO)

    companion object {
        private const val NAME = "oblebex.db"
        const val MONTH_INFO = "month_info"
        const val DAY_INFO = "day_info"
        const val RECORD_INFO = "record_info"
        private val TABLES = listOf(MONTH_INFO, DAY_INFO, RECORD_INFO)

        @Volatile
        private var instance: ObleBexDatabase? = null

        // Double-checked locking: the volatile read skips the lock once the instance is built, and
        // the check inside synchronized keeps two threads from each creating one.
        fun getInstance(): ObleBexDatabase = instance ?: synchronized(this) {
            instance ?: ObleBexDatabase(ContextProvider.applicationContext).also { instance = it }
        }
    }
}
