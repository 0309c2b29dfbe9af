/*
 * Builds both DAOs of the engine's database from the shared config map and registers each under
 * its entity class, so session-level calls made with an entity find the right DAO. Each DAO gets
 * its own copy of its config, with an identity scope of the requested type, and clear() empties
 * those scopes.
 */
package com.evbenia.meshenginelib.db;

import com.evbenia.meshenginelib.db.bean.KeyValueBean;
import com.evbenia.meshenginelib.db.bean.MeshConfigFileBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding the engine's two DAOs, in the form greenDAO's generator gives.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig keyValueBeanDaoConfig;
    private final DaoConfig meshConfigFileBeanDaoConfig;
    private final KeyValueBeanDao keyValueBeanDao;
    private final MeshConfigFileBeanDao meshConfigFileBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps the identity scope set up here off the map's config, so several sessions
        // don't share cached entities.
        keyValueBeanDaoConfig = daoConfigMap.get(KeyValueBeanDao.class).clone();
        keyValueBeanDaoConfig.initIdentityScope(type);
        meshConfigFileBeanDaoConfig = daoConfigMap.get(MeshConfigFileBeanDao.class).clone();
        meshConfigFileBeanDaoConfig.initIdentityScope(type);
        keyValueBeanDao = new KeyValueBeanDao(keyValueBeanDaoConfig, this);
        meshConfigFileBeanDao = new MeshConfigFileBeanDao(meshConfigFileBeanDaoConfig, this);
        registerDao(KeyValueBean.class, keyValueBeanDao);
        registerDao(MeshConfigFileBean.class, meshConfigFileBeanDao);
    }

    /**
     * Drops the cached entities of both tables; later loads read fresh rows instead of returning
     * earlier instances.
     */
    public void clear() {
        keyValueBeanDaoConfig.clearIdentityScope();
        meshConfigFileBeanDaoConfig.clearIdentityScope();
    }

    public KeyValueBeanDao getKeyValueBeanDao() {
        return keyValueBeanDao;
    }

    public MeshConfigFileBeanDao getMeshConfigFileBeanDao() {
        return meshConfigFileBeanDao;
    }
}
