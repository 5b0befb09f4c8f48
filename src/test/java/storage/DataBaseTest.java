/*
 * Checks DataBase's insert, load and query methods against MySQL tables read back over JDBC. The
 * test database is created once and dropped at the end, both tables are truncated before each
 * test, and each test gets a freshly opened DataBase that is closed after it. Each insert test
 * writes a level file to the temporary directory and compares the rows with grouped, which
 * recomputes the records joined per Hilbert code, keyed as Hcode:Lcode like rows.
 */
package storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import algorithm.Hilbert;

/**
 * Runs DataBase against the server that setup-db.sh prepares, in a database of its own that it
 * makes from schema.sql.
 */
class DataBaseTest {

    /**
     * No database in the path, so backend_test itself can be dropped and created through it.
     */
    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    /**
     * The URL given to DataBase; allowLoadLocalInfile is the MySQL driver switch for LOAD DATA
     * LOCAL INFILE.
     */
    private static final String URL = SERVER + "backend_test?allowLoadLocalInfile=true";

    @TempDir
    Path dir;
    private DataBase dataBase;

    private static Connection connect(String url) throws SQLException {
        // Adds allowMultiQueries with ? or &: SERVER gets ?allowMultiQueries=true, and URL, which
        // already has a parameter, gets &; the two-statement truncate and the schema script run in
        // one execute need it.
        return DriverManager.getConnection(url + (url.contains("?") ? "&" : "?") + "allowMultiQueries=true", "root", "root");
    }

    @BeforeAll
    static void createDatabase() throws Exception {
        try (InputStream schema = DataBase.class.getResourceAsStream("/schema.sql");
                Connection conn = connect(SERVER); Statement st = conn.createStatement()) {
            // Drops what a stopped earlier run may have left, so the schema is applied to an empty
            // database.
            st.execute("drop database if exists backend_test");
            st.execute("create database backend_test");
            // The schema's tables are made in backend_test because of this use.
            st.execute("use backend_test");
            st.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @AfterAll
    static void dropDatabase() throws SQLException {
        try (Connection conn = connect(SERVER); Statement st = conn.createStatement()) {
            st.execute("drop database backend_test");
        }
    }

    @BeforeEach
    void open() throws SQLException {
        try (Connection conn = connect(URL); Statement st = conn.createStatement()) {
            // Emptied before each test so counts and row sets hold only that test's rows.
            st.execute("truncate infocolor; truncate binarycolor");
        }
        dataBase = new DataBase(URL);
        dataBase.open();
    }

    @AfterEach
    void close() {
        dataBase.close();
    }

    private String write(String name, List<String> records) throws IOException {
        return Files.write(dir.resolve(name), records).toString();
    }

    private static Point point(String record) {
        // Only the first three comma fields, the coordinates, are read.
        String[] f = record.split(",");
        return new Point(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]));
    }

    /** The records joined per code in file order, as "Hcode:Lcode" to Data. */
    private static Map<String, String> grouped(List<String> records, int level) {
        Hilbert hilbert = new Hilbert(Hilbert.CENTER, 500000.0, level);
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (String record : records) {
            Code code = hilbert.getCode(point(record), level);
            // Records of one code are joined with ; in file order, so two records in one cell give
            // a;b.
            rows.merge(code.getHigh() + ":" + code.getLow(), record, (a, b) -> a + ";" + b);
        }
        return rows;
    }

    private Map<String, byte[]> rows(String table) throws SQLException {
        Map<String, byte[]> rows = new HashMap<String, byte[]>();
        try (Connection conn = connect(URL); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("select Hcode, Lcode, Data from " + table)) {
            while (rs.next()) {
                // Keys use the same Hcode:Lcode form as grouped so the maps compare directly.
                rows.put(rs.getLong("Hcode") + ":" + rs.getLong("Lcode"), rs.getBytes("Data"));
            }
        }
        return rows;
    }

    private Map<String, String> textRows() throws SQLException {
        // Decodes infocolor's Data as UTF-8 text for comparison with the joined records.
        return rows("infocolor").entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new String(e.getValue(), StandardCharsets.UTF_8)));
    }

    /** Points spread over many cells at level 4, two records in each fifth cell. */
    private static List<String> records(int n) {
        List<String> records = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            // Every i with i % 5 == 4 reuses the cell of i - 1, so i 3 and 4 share cell 3: 30
            // records give 24 codes, 20 give 16 and 250 give 200.
            int cell = i % 5 == 4 ? i - 1 : i;
            // x is (cell % 16) * 62500 plus 100 + i, which stays under 62500 for the sizes used,
            // and y is (cell / 16 % 16) * 62500; i 4 gives 187604 and 0, and z 70000.5 lies in
            // level-4 cell 1.
            records.add((cell % 16) * 62500 + 100 + i + "," + (cell / 16 % 16) * 62500 + ",70000.5,1," + i + ",2,3");
        }
        return records;
    }

    @Test
    void batchInsertJoinsRecordsPerCodeIncludingTheLastPartialBatch() throws Exception {
        List<String> records = records(250);
        String src = write("level-4.data", records);
        Map<String, String> expected = grouped(records, 4);

        long count = dataBase.batchInsert(src, 4, dir.toString(), 1000, 2, 10, new Hilbert(Hilbert.CENTER, 500000.0, 4));

        assertEquals(200, expected.size());
        assertEquals(expected.size(), count);
        assertEquals(expected, textRows());
    }

    @Test
    void binaryBatchInsertPacksEachRecordIn22Bytes() throws Exception {
        // The first two lie in level-2 cell (0, 0, 0), 250000 wide, and the third in x cell 3, so
        // there are two rows; -20 tests a negative short.
        List<String> records = List.of("100.5,200.25,300,1,10,-20,300", "101,201,301,1,11,21,31", "900000,1,1,1,1,2,3");
        String src = write("level-2.data", records);

        long count = dataBase.binaryBatchInsert(src, 2, dir.toString(), 1000, 3, 1, new Hilbert(Hilbert.CENTER, 500000.0, 2));

        Map<String, String> expected = grouped(records, 2);
        Map<String, byte[]> rows = rows("binarycolor");
        assertEquals(2, count);
        assertEquals(expected.keySet(), rows.keySet());
        for (Map.Entry<String, String> e : expected.entrySet()) {
            String[] group = e.getValue().split(";");
            ByteBuffer data = ByteBuffer.wrap(rows.get(e.getKey()));
            // 22 bytes are four floats of 4 bytes plus three shorts of 2; ByteBuffer reads
            // big-endian by default, so that order is expected.
            assertEquals(22 * group.length, data.remaining());
            for (String record : group) {
                String[] f = record.split(",");
                for (int i = 0; i < 4; i++) {
                    assertEquals(Float.parseFloat(f[i]), data.getFloat());
                }
                for (int i = 4; i < 7; i++) {
                    assertEquals(Short.parseShort(f[i]), data.getShort());
                }
            }
        }
    }

    @Test
    void binaryBatchInsertGoesOnAfterABatchFails() throws Exception {
        List<String> records = records(20);
        List<String> all = new ArrayList<String>(records);
        // 100 records of one code make a statement larger than the packet that the URL allows.
        all.addAll(Collections.nCopies(100, "1,1,1,1,1,1,1"));
        String src = write("level-4.data", all);
        // maxAllowedPacket is the driver's packet limit; 100 records of 22 bytes are 2200 bytes of
        // Data alone.
        DataBase small = new DataBase(URL + "&maxAllowedPacket=2000");
        small.open();

        small.binaryBatchInsert(src, 4, dir.toString(), 1000, 1, 1, new Hilbert(Hilbert.CENTER, 500000.0, 4));
        // Closed here, since close only closes dataBase.
        small.close();

        // The 16 codes of records(20) are stored, and the oversized code's row is not.
        assertEquals(grouped(records, 4).keySet(), rows("binarycolor").keySet());
    }

    @Test
    void queryReturnsThePointsOfTheLevelInTheTouchedCells() throws Exception {
        // At level 5 a cell is 31250 wide: the box touches cells 3 to 6 on each axis, so the point
        // at x 95000 (cell 3) is returned and the one at x 300000 (cell 9) is not.
        String level5 = write("level-5.data", List.of("150000.0,150000.0,150000.0,1,1,1,1",
                "95000.0,199999.0,100000.0,1,1,1,1", "300000.0,150000.0,150000.0,1,1,1,1"));
        // Level 3 holds a point inside the box too, and it must not come back from a level-5
        // query.
        String level3 = write("level-3.data", List.of("150001.0,150000.0,150000.0,1,1,1,1"));
        dataBase.batchInsert(level5, 5, dir.toString(), 1000, 2, 10, new Hilbert(Hilbert.CENTER, 500000.0, 5));
        dataBase.batchInsert(level3, 3, dir.toString(), 1000, 2, 10, new Hilbert(Hilbert.CENTER, 500000.0, 3));

        List<Point> points = dataBase.query(5, new Point(100000, 100000, 100000), new Point(200000, 200000, 200000));

        // Compared sorted, so the order in which query returns points does not matter.
        assertEquals(List.of("150000.0,150000.0,150000.0", "95000.0,199999.0,100000.0"),
                points.stream().map(Point::toString).sorted().collect(Collectors.toList()));
        // Left x above right x gives no cells and so no points.
        assertTrue(dataBase.query(5, new Point(200000, 100000, 100000), new Point(100000, 200000, 200000)).isEmpty());

        // At level 22 the curve passes from Hcode 8 to Hcode 9 at (0, 0, 500000), so the box's
        // range begins in one Hcode and ends in the next.
        String level22 = write("level-22.data", List.of("0.5,0.5,499999.5,1,1,1,1", "0.5,0.5,500000.5,1,1,1,1"));
        // A level-22 code has 1 + 66 bits, so Hcode holds its top 4 bits and is non-zero.
        dataBase.batchInsert(level22, 22, dir.toString(), 1000, 2, 10, new Hilbert(Hilbert.CENTER, 500000.0, 22));

        assertEquals(2, dataBase.query(22, new Point(0, 0, 499999), new Point(1, 1, 500001)).size());
    }

    @Test
    void insertWritesOneRowPerCode() throws Exception {
        List<String> records = records(30);
        String src = write("level-4.data", records);

        long count = dataBase.insert(src, 4, dir.toString(), 1000, 3, new Hilbert(Hilbert.CENTER, 500000.0, 4));

        // 30 records with six shared cells give 24 rows.
        assertEquals(24, count);
        assertEquals(grouped(records, 4), textRows());
    }

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedInsertAppendsARecordToItsCode() throws Exception {
        String src = write("level-1.data", List.of("1,2,3,1,1,1,1", "4,5,6,1,1,1,1", "900000,1,1,1,1,1,1"));

        dataBase.insert(src, 1, 2, new Hilbert(Hilbert.CENTER, 500000.0, 1));

        // (1, 2, 3) and (4, 5, 6) share level-1 cell 0 and are joined as doubles, each followed by
        // ;.
        assertEquals(List.of("1.0,2.0,3.0;4.0,5.0,6.0;"), new ArrayList<String>(textRows().values()));
    }

    @Test
    void loadReadsTheLoadFile() throws Exception {
        List<String> records = records(30);
        String src = write("level-4.data", records);

        int count = dataBase.load(src, 4, dir.toString(), 1000, 3, new Hilbert(Hilbert.CENTER, 500000.0, 4));

        // The same 24 rows as insert writes.
        assertEquals(24, count);
        assertEquals(grouped(records, 4), textRows());
    }
}
