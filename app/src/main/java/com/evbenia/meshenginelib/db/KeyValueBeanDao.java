/*
 * Maps KeyValueBean to the KEY_VALUE_BEAN table, which has an autoincrement _id and nullable KEY
 * and VALUE texts. greenDAO's AbstractDao drives the class: bindValues fills insert and update
 * statements, readEntity and readKey turn cursor rows back into beans, and updateKeyAfterInsert
 * writes the new row id into the bean. Properties, createTable, both bindValues methods and both
 * readEntity methods share one column order and must change together.
 */
package com.evbenia.meshenginelib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evbenia.meshenginelib.db.bean.KeyValueBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "KEY_VALUE_BEAN", in the form greenDAO's generator gives.
 */
public class KeyValueBeanDao extends AbstractDao<KeyValueBean, Long> {

    public static final String TABLENAME = "KEY_VALUE_BEAN";

    public static class Properties {
        /**
         * The first number is the column's position: cursor reads use offset plus it, and
         * statement binds use it plus one, so _id is read at offset and bound at index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
    }

    public KeyValueBeanDao(DaoConfig config) {
        super(config);
    }

    public KeyValueBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement leaves an existing table as it is instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"KEY_VALUE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"KEY\" TEXT," +
                "\"VALUE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KEY_VALUE_BEAN\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, KeyValueBean entity) {
        // Statements are reused, so earlier bindings are cleared first; a null field then stays
        // unbound and is written as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns the next autoincrement value.
        if (id != null) stmt.bindLong(1, id);
        if (entity.key != null) stmt.bindString(2, entity.key);
        if (entity.value != null) stmt.bindString(3, entity.value);
    }

    /**
     * Binds the same values as above for a plain SQLiteStatement; both versions must stay
     * identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, KeyValueBean entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) stmt.bindLong(1, id);
        if (entity.key != null) stmt.bindString(2, entity.key);
        if (entity.value != null) stmt.bindString(3, entity.value);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public KeyValueBean readEntity(Cursor cursor, int offset) {
        return new KeyValueBean(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, KeyValueBean entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(KeyValueBean entity, long rowId) {
        // After an insert the bean carries its new row id, so hasKey becomes true and later
        // updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(KeyValueBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(KeyValueBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
