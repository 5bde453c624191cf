/*
 * Loads application.json from the classpath once at construction and hands out that same parsed
 * object; a missing or malformed file stops the bean from being created.
 */
package com.af.v4.system.common.liuli.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * 应用工具
 */
@Component
public class ApplicationUtils {

    private final JSONObject values;

    public ApplicationUtils() throws IOException {
        this.values = new JSONObject(new ClassPathResource("application.json").getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * 获取应用配置
     *
     * @return classpath 中 application.json 的内容
     */
    public JSONObject getValues() {
        return values;
    }
}
