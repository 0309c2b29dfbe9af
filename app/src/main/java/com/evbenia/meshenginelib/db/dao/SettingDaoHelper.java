/*
 * Provides a string key-value settings store on the KeyValueBean table through the shared greenDAO
 * session. getBean finds a row by exact key and throws InvalidParamError when none exists. exist,
 * the defaulted getters and setValue catch that throw to return false, return the default, or
 * insert a row. The typed getters turn the default into a string, read through getValue and parse
 * the result.
 */
package com.evbenia.meshenginelib.db.dao;

import com.evbenia.meshenginelib.db.KeyValueBeanDao;
import com.evbenia.meshenginelib.db.bean.KeyValueBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.Query;

public abstract class SettingDaoHelper  extends BaseDaoHelper {
    public static boolean exist(String key) {
        try {
            getBean(key);
            return true;
        }catch (InvalidParamError e){
            return false;
        }
    }

    public static Map<String,String> getAll(){
        List<KeyValueBean> list = getDao().loadAll();
        Map<String,String> map = new HashMap<>();
        for (KeyValueBean bean:list){
            map.put(bean.key,bean.value);
        }
        return map;
    }

    public static Map<String,String> getAllContainKey(String key){
        // The key is wrapped in % wildcards, so a row matches when key appears anywhere in its
        // key, and any % or _ in key also acts as a wildcard.
        Query<KeyValueBean> query = getDao().queryBuilder().where(KeyValueBeanDao.Properties.Key.like("%" + key + "%")).build();
        List<KeyValueBean> list = query.list();
        Map<String,String> map = new HashMap<>();
        for (KeyValueBean bean:list){
            map.put(bean.key,bean.value);
        }
        return map;
    }

    public static Map<String,String> getAllStartWithKeyPrefix(String key){
        // Only a trailing % is added, so a row matches when its key starts with key.
        Query<KeyValueBean> query = getDao().queryBuilder().where(KeyValueBeanDao.Properties.Key.like(key + "%")).build();
        List<KeyValueBean> list = query.list();
        Map<String,String> map = new HashMap<>();
        for (KeyValueBean bean:list){
            map.put(bean.key,bean.value);
        }
        return map;
    }

    private static KeyValueBean getBean(String key) {
        Query<KeyValueBean> query = getDao().queryBuilder().where(KeyValueBeanDao.Properties.Key.eq(key)).build();
        if (query.list().size() > 0) {
            return query.list().get(0);
        } else {
            throw new InvalidParamError(key);
        }
    }

    /**
     * With no row, def becomes "true" or "false" and parses back to def. A stored value parses to
     * true only when it is "true" in any letter case, so "yes" gives false.
     */
    public static boolean getBooleanValue(String key,boolean def){
        String value = getValue(key, String.valueOf(def));
        return Boolean.parseBoolean(value);
    }

    private static KeyValueBeanDao getDao() {
        return DaoSessionHelper.getSession().getKeyValueBeanDao();
    }


    public static int getIntValue(String key, int def) {
        String value = getValue(key, String.valueOf(def));
        // A stored value that is not a decimal int, such as "abc", throws NumberFormatException;
        // with no row, a def of 5 becomes "5" and parses back to 5.
        return Integer.parseInt(value);
    }

    public static String getValue(String key) {
        KeyValueBean bean = getBean(key);
        return bean.value;
    }

    public static String getValue(String key, String def) {
        try {
            return getValue(key);
        } catch (InvalidParamError e) {
            return def;
        }
    }

    public static void removeAll() {
        getDao().deleteAll();
    }

    public static void removeAllContainKey(String key){
        KeyValueBeanDao dao = getDao();
        dao.queryBuilder().where(KeyValueBeanDao.Properties.Key.like("%" + key + "%")).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public static void removeAllStartWithKeyPrefix(String key){
        KeyValueBeanDao dao = getDao();
        dao.queryBuilder().where(KeyValueBeanDao.Properties.Key.like(key + "%")).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Throws InvalidParamError when the key is absent; otherwise it returns the value that was
     * held before the row was deleted.
     */
    public static String removeValue(String key) {
        KeyValueBean bean = getBean(key);
        String old = bean.getValue();
        getDao().delete(bean);
        return old;
    }



    public static void setValue(String key, String value) {
        try {
            KeyValueBean bean = getBean(key);
            bean.setValue(value);
            getDao().update(bean);

        } catch (InvalidParamError e) {
            KeyValueBean ktdBean = new KeyValueBean();
            ktdBean.setKey(key);
            ktdBean.setValue(value);
            getDao().save(ktdBean);
        }
    }

    public void setKeyValue(String key,Object value){
        setValue(key,value.toString());
    }
}
