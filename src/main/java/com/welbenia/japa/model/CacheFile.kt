/*
 * Keeps translations in the cache_file table of japa.db through ORMLite. CacheFile is one row, and
 * DbHelper creates the table when the database file is first made. CacheFileDao inserts rows and
 * reads all of them back, and TranslateTest expects filePath to hold the target pronunciation URL.
 */
package com.welbenia.japa.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTable
import com.j256.ormlite.table.TableUtils

/**
 * One stored translation.
 */
@DatabaseTable(tableName = "cache_file")
class CacheFile {
    /**
     * The database assigns the id on insert, so new objects leave it at 0.
     */
    @DatabaseField(generatedId = true)
    var id: Int = 0
    @DatabaseField
    var name: String? = null
    @DatabaseField
    var result: String? = null
    @DatabaseField
    var filePath: String? = null
    @DatabaseField
    var time: String? = null
}

class DbHelper(context: Context) : OrmLiteSqliteOpenHelper(context, "japa.db", null, 1) {
    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        TableUtils.createTable(connectionSource, CacheFile::class.java)
    }

    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
    }
}

class CacheFileDao(context: Context?) {
    /**
     * A null context throws here, and each instance opens its own DbHelper on the same file.
     */
    private val dao: Dao<CacheFile, Int> = DbHelper(context!!).getDao(CacheFile::class.java)

    fun add(cacheFile: CacheFile) {
        dao.create(cacheFile)
    }

    fun queryForAll(): MutableList<CacheFile> = dao.queryForAll()
}
