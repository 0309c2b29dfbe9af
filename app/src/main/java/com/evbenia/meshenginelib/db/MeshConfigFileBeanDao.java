/*
 * Maps MeshConfigFileBean to the MESH_CONFIG_FILE_BEAN table: an autoincrement _id, three text
 * columns for network name, provision name and file path, and ENABLE as an INTEGER flag.
 * AbstractDao calls bindValues to write a bean into an insert or update statement, readEntity and
 * readKey to read cursor rows, and updateKeyAfterInsert to store the new row id in the bean.
 * Properties, createTable, both bindValues methods and both readEntity methods share one column
 * order, and the positional constructor call follows it too.
 */
package com.evbenia.meshenginelib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evbenia.meshenginelib.db.bean.MeshConfigFileBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESH_CONFIG_FILE_BEAN", in the form greenDAO's generator gives.
 */
public class MeshConfigFileBeanDao extends AbstractDao<MeshConfigFileBean, Long> {

    public static final String TABLENAME = "MESH_CONFIG_FILE_BEAN";

    public static class Properties {
        /**
         * Ordinals 0 to 4 are the steps added to the cursor offset, and bind indexes are one
         * higher; for example, ENABLE is read at offset + 4 and bound at index 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NetworkName = new Property(1, String.class, "networkName", false, "NETWORK_NAME");
        public final static Property ProvisionName = new Property(2, String.class, "provisionName", false, "PROVISION_NAME");
        public final static Property FilePath = new Property(3, String.class, "filePath", false, "FILE_PATH");
        public final static Property Enable = new Property(4, Boolean.class, "enable", false, "ENABLE");
    }

    public MeshConfigFileBeanDao(DaoConfig config) {
        super(config);
    }

    public MeshConfigFileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESH_CONFIG_FILE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NETWORK_NAME\" TEXT," +
                "\"PROVISION_NAME\" TEXT," +
                "\"FILE_PATH\" TEXT," +
                "\"ENABLE\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESH_CONFIG_FILE_BEAN\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MeshConfigFileBean entity) {
        // Clearing first matters because statements are reused: without it, a null field would
        // keep the value bound for the previous bean.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) stmt.bindLong(1, id);
        String networkName = entity.getNetworkName();
        if (networkName != null) stmt.bindString(2, networkName);
        String provisionName = entity.getProvisionName();
        if (provisionName != null) stmt.bindString(3, provisionName);
        String filePath = entity.getFilePath();
        if (filePath != null) stmt.bindString(4, filePath);
        Boolean enable = entity.getEnable();
        // The Boolean is stored as 1 or 0, and null leaves the column NULL, so all three states
        // survive a round trip.
        if (enable != null) stmt.bindLong(5, enable ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MeshConfigFileBean entity) {
        // Mirrors the DatabaseStatement version for a raw SQLiteStatement; keep both in step.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) stmt.bindLong(1, id);
        String networkName = entity.getNetworkName();
        if (networkName != null) stmt.bindString(2, networkName);
        String provisionName = entity.getProvisionName();
        if (provisionName != null) stmt.bindString(3, provisionName);
        String filePath = entity.getFilePath();
        if (filePath != null) stmt.bindString(4, filePath);
        Boolean enable = entity.getEnable();
        if (enable != null) stmt.bindLong(5, enable ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public MeshConfigFileBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order id, network name, provision name, file path, enable,
        // and a NULL column becomes a null field.
        return new MeshConfigFileBean(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    public void readEntity(Cursor cursor, MeshConfigFileBean entity, int offset) {
        // Overwrites every field of the given bean from the row, including fields whose column is
        // NULL.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setNetworkName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProvisionName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFilePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Any nonzero stored value reads as true, so 1 and 2 both give true, while NULL gives null
        // rather than false.
        entity.setEnable(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(MeshConfigFileBean entity, long rowId) {
        // Stores the row id SQLite assigned, so hasKey then returns true for this bean.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MeshConfigFileBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(MeshConfigFileBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
