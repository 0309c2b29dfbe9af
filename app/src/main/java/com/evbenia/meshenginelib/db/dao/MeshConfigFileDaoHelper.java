/*
 * Stores and looks up mesh configuration records by network name, optionally with a provision
 * name, through the greenDAO session from DaoSessionHelper. Most lookups go through getBean, which
 * only sees enabled rows and throws InvalidParamError when none match. The exist methods turn that
 * throw into false, and setMeshConfig turns it into an insert. The remove methods disable rows but
 * keep them, while the clear methods delete them. The WithoutCheck variants ignore the enable
 * flag, so they also see disabled rows.
 */
package com.evbenia.meshenginelib.db.dao;

import android.util.Pair;

import com.evbenia.meshenginelib.db.MeshConfigFileBeanDao;
import com.evbenia.meshenginelib.db.bean.MeshConfigFileBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.Query;

public abstract class MeshConfigFileDaoHelper extends BaseDaoHelper {
    /**
     * Only renames an enabled record, and throws InvalidParamError if no enabled record has
     * oldName.
     */
    public static void changeMeshConfigNetworkName(String oldName, String newName) {
        MeshConfigFileBean bean = getBean(oldName);
        bean.setNetworkName(newName);
        bean.setEnable(true);
        getDao().update(bean);
    }

    public static void clearAllMeshConfig() {
        getDao().deleteAll();
    }

    /**
     * Deletes the row outright, unlike removeMeshConfigByName, which only disables it; throws
     * InvalidParamError when no enabled row matches.
     */
    public static void clearMeshConfigByName(String networkName) {
        MeshConfigFileBean bean = getBean(networkName);
        getDao().delete(bean);
    }

    public static boolean existMeshConfig(String networkName) {
        try {
            getBean(networkName);
            return true;
        }catch (InvalidParamError e){
            return false;
        }
    }
    public static boolean existMeshConfig(String networkName,String provision) {
        try {
            getBean(networkName,provision);
            return true;
        }catch (InvalidParamError e){
            return false;
        }
    }
    public static boolean existMeshConfigWithoutCheck(String networkName) {
        try {
            getBeanWithoutCheck(networkName);
            return true;
        }catch (InvalidParamError e){
            return false;
        }
    }

    /**
     * Maps each network name to a pair of provision name and file path; if two enabled rows share
     * a name, the one later in the loaded list wins.
     */
    public static Map<String, Pair<String, String>> getAllMeshConfig() {
        List<MeshConfigFileBean> list = getDao().loadAll();
        Map<String, Pair<String, String>> map = new HashMap<>();
        for (MeshConfigFileBean bean : list) {
            if (bean.getEnable()){
                map.put(bean.getNetworkName(), new Pair<>(bean.getProvisionName(), bean.getFilePath()));
            }
        }
        return map;
    }

    /**
     * Includes disabled rows, so a disabled row can overwrite an enabled one with the same name,
     * depending on load order.
     */
    public static Map<String, Pair<String, String>> getAllMeshConfigWithoutCheck() {
        List<MeshConfigFileBean> list = getDao().loadAll();
        Map<String, Pair<String, String>> map = new HashMap<>();
        for (MeshConfigFileBean bean : list) {
            map.put(bean.getNetworkName(), new Pair<>(bean.getProvisionName(), bean.getFilePath()));
        }
        return map;
    }

    /**
     * When several enabled rows share the name, the first one the query returns is used.
     */
    private static MeshConfigFileBean getBean(String networkName) {
        Query<MeshConfigFileBean> query = getDao().queryBuilder().where(
                MeshConfigFileBeanDao.Properties.NetworkName.eq(networkName),
                MeshConfigFileBeanDao.Properties.Enable.eq(true)
        ).build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        }
        throw new InvalidParamError(networkName);
    }

    private static MeshConfigFileBean getBean(String networkName,String provision) {
        Query<MeshConfigFileBean> query = getDao().queryBuilder().where(
                MeshConfigFileBeanDao.Properties.NetworkName.eq(networkName),
                MeshConfigFileBeanDao.Properties.ProvisionName.eq(provision),
                MeshConfigFileBeanDao.Properties.Enable.eq(true)
            ).build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        }
        throw new InvalidParamError(networkName);
    }

    private static MeshConfigFileBean getBeanWithoutCheck(String networkName) {
        Query<MeshConfigFileBean> query = getDao().queryBuilder().where(MeshConfigFileBeanDao.Properties.NetworkName.eq(networkName)).build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        }
        throw new InvalidParamError(networkName);
    }

    private static MeshConfigFileBean getBeanWithoutCheck(String netWorkName,String provision) {
        Query<MeshConfigFileBean> query = getDao().queryBuilder().where(
                MeshConfigFileBeanDao.Properties.NetworkName.eq(netWorkName),
                MeshConfigFileBeanDao.Properties.ProvisionName.eq(provision)
        ).build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        }
        throw new InvalidParamError(netWorkName);
    }


    /**
     * Throws from getSession when DaoSessionHelper.init has not run.
     */
    private static MeshConfigFileBeanDao getDao() {
        return DaoSessionHelper.getSession().getMeshConfigFileBeanDao();
    }

    public static String getMeshConfigFilePath(String name) {
        MeshConfigFileBean bean = getBean(name);
        return bean.getFilePath();
    }

    public static String getMeshConfigFilePath(String network,String provision) {
        MeshConfigFileBean bean = getBean(network,provision);
        return bean.getFilePath();
    }

    public static String getMeshConfigFilePathWithoutCheck(String name) {
        MeshConfigFileBean bean = getBeanWithoutCheck(name);
        return bean.getFilePath();
    }

    /**
     * Each row is written back with the flag off, one at a time; the rows stay in the table and
     * still show up in the WithoutCheck methods.
     */
    public static void removeAllMeshConfig() {
        List<MeshConfigFileBean> beanList = getDao().loadAll();
        for (MeshConfigFileBean bean:beanList){
            bean.setEnable(false);
            getDao().update(bean);
        }
    }

    public static void removeMeshConfigByName(String networkName) {
        MeshConfigFileBean bean = getBean(networkName);
        bean.setEnable(false);
        getDao().update(bean);
    }

    /**
     * Passes a null provision name, so an existing record keeps its provision name and a new
     * record gets null.
     */
    public static void setMeshConfig(String name, String filePath) {
        setMeshConfig(name, null, filePath);
    }

    /**
     * As above, and stores provisionName when it is not null.
     */
    public static void setMeshConfig(String name, String provisionName, String filePath) {
        try {
            // Only enabled rows match here, so a name that exists only as a disabled row falls to
            // the catch branch, which adds a second row instead of re-enabling the old one. For
            // example, after removeMeshConfigByName("a"), setMeshConfig("a", p) leaves two rows
            // named a, one disabled and one enabled.
            MeshConfigFileBean bean = getBean(name);
            bean.setFilePath(filePath);
            bean.setEnable(true);
            if (provisionName != null) bean.setProvisionName(provisionName);
            getDao().update(bean);
        } catch (InvalidParamError e) {
            MeshConfigFileBean newBean = new MeshConfigFileBean();
            newBean.setNetworkName(name);
            newBean.setProvisionName(provisionName);
            newBean.setFilePath(filePath);
            newBean.setEnable(true);
            // The new bean has no id, so greenDAO's save inserts it as a new row.
            getDao().save(newBean);
        }
    }
}
