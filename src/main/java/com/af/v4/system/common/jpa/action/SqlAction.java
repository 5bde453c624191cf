/*
 * Runs SQL through JdbcTemplate against DynamicDataSource, choosing the target database by setting
 * the thread's data source name around each call. Queries turn each row map into a JSONObject and
 * can cut out a page; updates return the affected row count.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * SQL执行
 */
@Component
public class SqlAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    private final DynamicDataSource dataSource;

    public SqlAction(DynamicDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 查询全部行
     *
     * @param name           SQL名称
     * @param sql            SQL语句
     * @param dataSourceName 数据源名称
     * @return 查询结果
     */
    public JSONArray query(String name, String sql, String dataSourceName) {
        // 每页数量为 0 时不限行数
        return query(name, sql, 1, 0, dataSourceName);
    }

    /**
     * 分页查询
     *
     * @param name           SQL名称
     * @param sql            SQL语句
     * @param pageNo         页码，从1开始
     * @param pageSize       每页数量
     * @param dataSourceName 数据源名称
     * @return 该页的行
     */
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize, String dataSourceName) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Reading only up to the page's last row bounds the fetch: page 2 of size 2 reads at most
        // 4 rows, and the skip below drops the first 2; a size of 0 sets a limit of 0, which JDBC
        // treats as no limit.
        jdbcTemplate.setMaxRows(pageNo * pageSize);
        List<Map<String, Object>> rows = run(name, sql, dataSourceName, () -> jdbcTemplate.queryForList(sql));
        JSONArray array = new JSONArray();
        rows.stream().skip((long) (pageNo - 1) * pageSize).forEach(columns -> {
            JSONObject row = new JSONObject();
            // wrap turns a null column into JSONObject.NULL, so the label stays in the row.
            columns.forEach((label, value) -> row.put(label, JSONObject.wrap(value)));
            array.put(row);
        });
        return array;
    }

    /**
     * 执行
     *
     * @param name           SQL名称
     * @param sql            SQL语句
     * @param dataSourceName 数据源名称
     * @return 影响行数
     */
    public Integer exec(String name, String sql, String dataSourceName) {
        return run(name, sql, dataSourceName, () -> new JdbcTemplate(dataSource).update(sql));
    }

    /**
     * Logs the name and SQL, then runs the action with the thread's name set, because the routing
     * data source reads that name when the action opens its connection.
     */
    private <T> T run(String name, String sql, String dataSourceName, Supplier<T> action) {
        LOGGER.info("{}: {}", name, sql);
        DynamicDataSource.setDataSourceName(dataSourceName);
        try {
            return action.get();
        } finally {
            // This reset runs in finally, even on failure, so later calls on this thread go to the
            // default data source.
            DynamicDataSource.setDataSourceName(null);
        }
    }
}
