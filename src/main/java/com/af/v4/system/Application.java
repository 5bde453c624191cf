/*
 * Starts a Spring context over the com.af.v4 packages, takes its SqlService, creates t_user, adds
 * two users and prints the database type, the matching rows and their totals; the try block closes
 * the context when done.
 */
package com.af.v4.system;

import com.af.v4.system.common.jpa.service.SqlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 启动：打开 Spring 上下文，用 SqlService 建表、插入并查询示例数据
 */
public class Application {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4")) {
            SqlService sqlService = context.getBean(SqlService.class);
            sqlService.execSQL("createUser", "create table t_user (id int primary key, name varchar(50), age int)");
            sqlService.exec("addUser", new JSONObject().put("id", 1).put("name", "Tom").put("age", 20));
            sqlService.exec("addUser", new JSONObject().put("id", 2).put("name", "Ann").put("age", 30));
            System.out.println(sqlService.getDbTypeName());
            System.out.println(sqlService.query("getUser", new JSONObject().put("minAge", 0)));
            // Listing age under sums makes the total carry the summed age plus a row count n,
            // which for Tom and Ann is 50 and 2.
            System.out.println(sqlService.queryTotal("getUser", new JSONObject().put("minAge", 0).put("sums", new JSONArray().put("age"))));
        }
    }
}
