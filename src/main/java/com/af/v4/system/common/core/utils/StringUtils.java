package com.af.v4.system.common.core.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 是否为空
     *
     * @param str 字符串
     * @return null 或 "" 时为 true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
