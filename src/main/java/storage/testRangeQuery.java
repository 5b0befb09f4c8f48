/*
 * Opens a MySQL database through DataBase, times one query at level 20 for the box spanned by two
 * corner points, and prints the elapsed milliseconds, the result count and every returned Point
 * before closing the connection.
 */
package storage;

import java.util.List;

public class testRangeQuery {
    public static void main(String[] args) {
        String url = "jdbc:mysql://localhost:3306/gonganbu";     //datebase address and database name
        Point leftBottom = new Point(611084, 104480, 2);
        Point rightTop = new Point(611086, 104490, 7);
        int level = 20;
        DataBase dataBase = new DataBase(url);
        dataBase.open();

        long begin = System.currentTimeMillis();
        List<Point> resultList = dataBase.query(level, leftBottom, rightTop);
        long end = System.currentTimeMillis();
        System.out.println("query cost " + (end - begin) + " ms");
        System.out.println("result num " + resultList.size());
        resultList.forEach(p -> System.out.println(p));

        dataBase.close();
    }
}
