/*
 * Checks SqlService end to end on a real Spring context. One context serves all tests, and before
 * each test t_user is dropped and refilled with Tom 20, Ann 30 and Bob 40 on the default data
 * source. The tests cover rendering, paging, totals, updates on a second named data source, SQL
 * chosen by database type and unknown names.
 */
package com.af.v4.system.common.jpa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.af.v4.system.common.core.exception.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SqlServiceTest {

    private static final String CREATE = "create table t_user (id int primary key, name varchar(50), age int)";

    private static AnnotationConfigApplicationContext context;
    private static SqlService sqlService;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext("com.af.v4");
        sqlService = context.getBean(SqlService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Before
    public void threeUsers() {
        // Dropping first makes every test start from the same three rows, whatever an earlier test
        // inserted.
        sqlService.execSQL("drop", "drop table if exists t_user");
        sqlService.execSQL("create", CREATE);
        sqlService.exec("addUser", user(1, "Tom", 20));
        sqlService.exec("addUser", user(2, "Ann", 30));
        sqlService.exec("addUser", user(3, "Bob", 40));
    }

    private static JSONObject user(int id, String name, int age) {
        return new JSONObject().put("id", id).put("name", name).put("age", age);
    }

    private static JSONObject minAge(int age) {
        return new JSONObject().put("minAge", age);
    }

    @Test
    public void getSQLRendersParamsAndResource() {
        assertEquals("select * from t_user where age >= 30 order by id\n", sqlService.getSQL("getUser", minAge(30)));
    }

    @Test
    public void queryPagesNamedSQL() {
        // With three rows ordered by id, page 2 of size 2 holds only the third row, Bob.
        JSONArray page = sqlService.query("getUser", minAge(0), 2, 2);
        assertEquals(1, page.length());
        assertEquals("Bob", page.getJSONObject(0).getString("name"));
    }

    @Test
    public void querySQLRunsGivenSQL() {
        JSONArray rows = sqlService.querySQL("names", "select name from t_user order by age desc");
        assertEquals("[{\"name\":\"Bob\"},{\"name\":\"Ann\"},{\"name\":\"Tom\"}]", rows.toString());
    }

    @Test
    public void queryTotalSumsAndCounts() {
        // minAge 30 keeps Ann and Bob, so their ages sum to 70 and n counts the 2 rows; the
        // JSONObject form below maps the result key ages to the expression t_.age.
        JSONObject total = sqlService.queryTotal("getUser", minAge(30).put("sums", new JSONArray().put("age")));
        assertEquals(70, total.getInt("age"));
        assertEquals(2, total.getInt("n"));
        total = sqlService.queryTotal("getUser", minAge(0).put("sums", new JSONObject().put("ages", "t_.age")));
        assertEquals(90, total.getInt("ages"));
        assertEquals(3, total.getInt("n"));
        assertEquals(2, sqlService.queryTotal("rankUser", minAge(30)).getInt("n"));
        // A sums entry that is more than a column name is expected to be rejected with
        // ServiceException.
        assertThrows(ServiceException.class,
                () -> sqlService.queryTotal("getUser", minAge(0).put("sums", new JSONArray().put("age) from t_user --"))));
    }

    @Test
    public void execChangesRowsOnDefaultAndNamedDataSource() {
        assertEquals(Integer.valueOf(1), sqlService.exec("addUser", user(4, "Eve", 50)));
        // The update reaches all 4 rows, the three from setup plus Eve.
        assertEquals(Integer.valueOf(4), sqlService.execSQL("touch", "update t_user set age = age"));
        sqlService.execSQL("create", CREATE, "second");
        // Id 1 already exists on the default source, so this insert succeeding shows that second
        // is a separate database with its own t_user.
        assertEquals(Integer.valueOf(1), sqlService.exec("addUser", user(1, "Sam", 60), "second"));
        assertEquals(1, sqlService.querySQL("all", "select * from t_user", "second").length());
    }

    @Test
    public void dbTypeSelectsSQL() {
        assertEquals("h2", sqlService.getDbTypeName());
        // The context runs on h2, so the h2 entry is picked, and below, a map lacking the current
        // type must throw.
        assertEquals("select 1", sqlService.resolveSQL(new JSONObject().put("mysql", "select 2").put("h2", "select 1")));
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(new JSONObject().put("mysql", "select 2")));
    }

    @Test
    public void unknownSQLNameThrows() {
        assertThrows(ServiceException.class, () -> sqlService.query("missing", new JSONObject()));
    }
}
