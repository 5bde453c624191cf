/*
 * Builds one DriverManagerDataSource per entry of the datasource array in application.json and
 * routes each connection request to the one named in a per-thread slot, falling back to the first
 * entry when the slot is null. DB_TYPES records each name's database type, parsed from the JDBC
 * URL, so callers can pick SQL for the current target. setDataSourceName must run before the
 * connection is taken.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.liuli.utils.ApplicationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 动态数据源：由 application.json 的 datasource 配置，第一个为默认数据源，按线程切换
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {

    private static final ThreadLocal<String> DATA_SOURCE_NAME = new ThreadLocal<>();

    /**
     * 数据源名称对应的类型，null 对应默认数据源
     */
    private static final Map<String, DbType> DB_TYPES = new HashMap<>();

    public DynamicDataSource(ApplicationUtils applicationUtils) {
        JSONArray array = applicationUtils.getValues().getJSONArray("datasource");
        Map<Object, Object> dataSources = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String url = item.getString("url");
            DriverManagerDataSource dataSource = new DriverManagerDataSource(url, item.getString("username"), item.getString("password"));
            // The second colon-separated part of the URL names the type, so jdbc:h2:mem:x gives
            // h2; a subprotocol outside the enum makes valueOf throw, and bean creation fails.
            DbType dbType = DbType.valueOf(url.split(":")[1]);
            if (i == 0) {
                setDefaultTargetDataSource(dataSource);
                // HashMap accepts the null key, so getDbType still answers while no name is set.
                DB_TYPES.put(null, dbType);
            }
            dataSources.put(item.getString("name"), dataSource);
            DB_TYPES.put(item.getString("name"), dbType);
        }
        setTargetDataSources(dataSources);
    }

    /**
     * 设置当前线程使用的数据源
     *
     * @param name 数据源名称，null 为默认数据源
     */
    public static void setDataSourceName(String name) {
        DATA_SOURCE_NAME.set(name);
    }

    /**
     * 获取当前使用的数据源类型
     *
     * @return 数据源类型
     */
    public static DbType getDbType() {
        // An unregistered name yields null.
        return DB_TYPES.get(DATA_SOURCE_NAME.get());
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return DATA_SOURCE_NAME.get();
    }

    /**
     * 数据库类型，按 JDBC URL 的子协议命名
     */
    public enum DbType {
        h2, mysql, sqlserver, oracle, postgresql
    }
}
