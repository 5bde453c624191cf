/*
 * Turns named SQL templates into runnable SQL and runs them through SqlAction inside a transaction
 * that rolls back on any Exception. getSQLByFile fetches a template from SqlMapper and renders it
 * with Expression, using the caller's params plus ENV and RESOURCE entries. The result is then
 * sent to query or exec, or wrapped in an aggregate select for queryTotal. Shorter overloads fill
 * in page 1, page size 1000 or a null data source name. resolveSQL picks a dialect-specific SQL
 * string keyed by the current data source type.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sql服务
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);

    /**
     * Matches one bare identifier: a letter or underscore, then letters, digits, underscores or
     * dollar signs. Sum aliases must match it before they are concatenated into SQL text.
     */
    private static final Pattern SQL_ALIAS = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$]*");
    /**
     * Like SQL_ALIAS but allows dot-separated parts such as t.amount, so a summed column may be
     * qualified by a table alias.
     */
    private static final Pattern SQL_COLUMN = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$]*(\\.[\\p{L}_][\\p{L}\\p{N}_$]*)*");

    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;
    private final ApplicationUtils applicationUtils;

    public SqlService(SqlMapper sqlMapper, SqlAction sqlAction, ApplicationUtils applicationUtils) {
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
        this.applicationUtils = applicationUtils;
    }

    /**
     * 获取SQL
     *
     * @param name   SQL名称
     * @param params SQL参数
     * @return SQL语句
     */
    public String getSQL(String name, JSONObject params) {
        // The caller's params object gains ENV and RESOURCE keys as a side effect.
        return getSQLByFile(name, params);
    }

    /**
     * 查询
     *
     * @param name           SQL名称
     * @param params         SQL参数
     * @param dataSourceName 数据源名称
     * @return 总计结果
     */
    public JSONObject queryTotal(String name, JSONObject params, String dataSourceName) {
        // sums may be a JSONArray of column names or a JSONObject mapping alias to column;
        // filterOutOrderBy ignores any other type.
        Object sums = null;
        if (params.has("sums")) {
            sums = params.get("sums");
        }

        // The template is rendered with the same params, so it can also read the sums entry.
        String sql = getSQLByFile(name, params);
        // 保留sum求和字段、过滤排序，并给总计结果添加默认字段
        sql = filterOutOrderBy(sql, sums);

        // 查询总计结果
        JSONArray array = sqlAction.query(name, sql, dataSourceName);
        // The wrapper is an aggregate select with no group by, so it yields exactly one row.
        return array.getJSONObject(0);
    }

    /**
     * 查询
     *
     * @param name   SQL名称
     * @param params SQL参数
     * @return 总计结果
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        return queryTotal(name, params, null);
    }


    /**
     * 查询
     *
     * @param name           SQL名称
     * @param paramsJson     SQL参数JSON字符串
     * @param dataSourceName 数据源名称
     * @return 总计结果
     */
    public JSONObject queryTotal(String name, String paramsJson, String dataSourceName) {
        // A null or empty JSON string becomes an empty parameter object rather than a parse error.
        return queryTotal(name, StringUtils.isEmpty(paramsJson) ? new JSONObject() : new JSONObject(paramsJson), dataSourceName);
    }

    /**
     * 查询
     *
     * @param name       SQL名称
     * @param paramsJson SQL参数JSON字符串
     * @return 总计结果
     */
    public JSONObject queryTotal(String name, String paramsJson) {
        return queryTotal(name, paramsJson, null);
    }


    /**
     * 查询
     *
     * @param name           SQL名称
     * @param params         SQL参数
     * @param pageNo         页码
     * @param pageSize       每页数量
     * @param dataSourceName 数据源名称
     * @return 查询结果
     */
    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize, String dataSourceName) {
        String sql = getSQLByFile(name, params);
        return sqlAction.query(name, sql, pageNo, pageSize, dataSourceName);
    }

    /**
     * 查询
     *
     * @param name     SQL名称
     * @param params   SQL参数
     * @param pageNo   页码
     * @param pageSize 每页数量
     * @return 查询结果
     */
    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        return query(name, params, pageNo, pageSize, null);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize, String dataSourceName) {
        return query(name, params, 1, pageSize, dataSourceName);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        return query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params, String dataSourceName) {
        // Without paging arguments, only the first page of up to 1000 rows is returned.
        return query(name, params, 1, 1000, dataSourceName);
    }

    public JSONArray query(String name, JSONObject params) {
        return query(name, params, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, String dataSourceName) {
        return querySQL(name, sql, 1, 1000, dataSourceName);
    }

    public JSONArray querySQL(String name, String sql) {
        return querySQL(name, sql, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize, String dataSourceName) {
        return querySQL(name, sql, 1, pageSize, dataSourceName);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return querySQL(name, sql, 1, pageSize, null);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize, String dataSourceName) {
        return sqlAction.query(name, sql, pageNo, pageSize, dataSourceName);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        return querySQL(name, sql, pageNo, pageSize, null);
    }


    /**
     * 执行
     *
     * @param name           SQL名称
     * @param params         SQL参数
     * @param dataSourceName 数据源名称
     * @return 执行结果
     */
    public Integer exec(String name, JSONObject params, String dataSourceName) {
        String sql = getSQLByFile(name, params);
        // Rendering happens here; execution is shared with direct callers of execSQL.
        return execSQL(name, sql, dataSourceName);
    }

    public Integer exec(String name, JSONObject params) {
        return exec(name, params, null);
    }

    public Integer execSQL(String name, String sql, String dataSourceName) {
        return sqlAction.exec(name, sql, dataSourceName);
    }

    public Integer execSQL(String name, String sql) {
        return execSQL(name, sql, null);
    }


    /**
     * 获取SQL
     *
     * @param sqlName SQL名称
     * @param params  SQL参数
     * @return SQL语句
     */
    private String getSQLByFile(String sqlName, JSONObject params) {
        SqlMapper.SqlResource resource = sqlMapper.getResource(sqlName);
        String source = resource.getSource();

        // Writes into the caller's object, overwriting any ENV or RESOURCE key the caller
        // supplied.
        params.put("ENV", applicationUtils.getValues());

        JSONObject resources = resource.getJsonParams();
        params.put("RESOURCE", resources);

        // toMap turns nested JSON into plain maps and lists for the expression engine; the
        // rendered value becomes the SQL string.
        return Expression.run(source, params.toMap()).toString();
    }

    /**
     * 过滤 order by 和 生成总计统计字段
     *
     * @param source 源sql
     * @return 过滤后的sql
     */
    private String filterOutOrderBy(String source, Object sums) {
        // Only the last occurrence of "order by" with a single space is found, matched
        // case-insensitively through the lowercased copy.
        int idx = source.toLowerCase().lastIndexOf("order by");
        // 括号内的 order by（窗口函数、子查询）不是最外层排序
        if (idx == -1 || source.substring(idx).chars().map(c -> c == '(' ? 1 : c == ')' ? -1 : 0).sum() < 0) {
            // A negative parenthesis balance after idx means the match sits inside brackets. For
            // example, in "select row_number() over (order by id) r from t" the tail holds one
            // more ")" than "(", so the whole source is kept.
            idx = source.length();
        }
        StringBuilder sql = new StringBuilder("select ");

        if (sums != null) {
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    // Each entry serves as both the column and its alias, so ["amount"] appends
                    // "sum(amount) amount, ".
                    String name = requireIdentifier((String) arraySums.get(i), SQL_ALIAS);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = requireIdentifier(keys.next(), SQL_ALIAS);
                    // The alias key picks its column, so {"total":"t.amount"} appends
                    // "sum(t.amount) total, ".
                    String value = requireIdentifier(objSums.getString(name), SQL_COLUMN);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }

        // The count column n and the constant placeholder are always added, which also absorbs the
        // trailing comma. "select * from x order by id" becomes "select count(*) n, 1 placeholder
        // from ( select * from x ) t_".
        sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        return sql.toString();
    }

    private static String requireIdentifier(String name, Pattern pattern) {
        // matches() tests the whole string, so a name carrying spaces, quotes or operators is
        // rejected. The exception rolls back the surrounding transaction.
        if (name == null || !pattern.matcher(name).matches()) {
            throw new ServiceException("非法的合计字段[" + name + "]");
        }
        return name;
    }


    /**
     * 获取当前的SQL方言
     *
     * @return 当前的SQL方言
     */
    public String getDbTypeName() {
        // The key is the enum constant name of the current data source type, so resolveSQL keys
        // must spell it exactly.
        return DynamicDataSource.getDbType().name();
    }

    /**
     * 解析SQL
     *
     * @param sqlList SQL列表
     * @return SQL
     */
    public String resolveSQL(JSONObject sqlList) {
        String dbType = getDbTypeName();

        // 获取sql
        String sqlStr = sqlList.optString(dbType, null);
        // A missing key yields the null default, which is reported with the dialect name that was
        // looked up.
        if (sqlStr == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }
        return sqlStr;

    }
}
