/*
 * Reads sql.json at construction and, for each name, loads the file given by its path entry and
 * keeps that text with the entry itself; getResource hands these out by name.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * SQL映射：classpath 中 sql.json 按名称登记的 SQL 文件
 */
@Component
public class SqlMapper {

    private final Map<String, SqlResource> resources = new HashMap<>();

    public SqlMapper() throws IOException {
        // Every file is read here, so a missing sql.json, an entry without path or an absent file
        // fails bean creation instead of a later lookup.
        JSONObject sqls = new JSONObject(new ClassPathResource("sql.json").getContentAsString(StandardCharsets.UTF_8));
        for (String name : sqls.keySet()) {
            JSONObject params = sqls.getJSONObject(name);
            String source = new ClassPathResource(params.getString("path")).getContentAsString(StandardCharsets.UTF_8);
            // The whole entry is kept, so any keys beside path stay available through
            // getJsonParams.
            resources.put(name, new SqlResource(source, params));
        }
    }

    /**
     * 获取SQL资源
     *
     * @param name SQL名称
     * @return SQL资源
     */
    public SqlResource getResource(String name) {
        SqlResource resource = resources.get(name);
        // An unknown name becomes a ServiceException carrying the name, instead of a null return.
        if (resource == null) {
            throw new ServiceException("未找到SQL[" + name + "]");
        }
        return resource;
    }

    /**
     * SQL资源：文件内容与 sql.json 中的登记项
     */
    public static class SqlResource {

        private final String source;
        private final JSONObject jsonParams;

        SqlResource(String source, JSONObject jsonParams) {
            this.source = source;
            this.jsonParams = jsonParams;
        }

        public String getSource() {
            return source;
        }

        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
