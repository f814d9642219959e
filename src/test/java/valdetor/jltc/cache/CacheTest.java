/*
 * Tests the query cache end to end against in-memory H2. Each test gets a new Cache pointed at its
 * own temporary folder and a wrapped connection keyed "jdbc:h2:mem:test". run returns the result's
 * class name first: ResultSet_CopyToCache marks a read that fills the cache, and
 * ResultSet_CopyFromCache marks an answer from the files. rawInsert changes data without going
 * through the wrapper, which shows when an answer comes from old cached rows. Other tests cover
 * hint parsing, the change parser and reloading saved entries.
 */
package valdetor.jltc.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valdetor.jltc.Connection;
import valdetor.jltc.Statement;
import valdetor.sql.parser.Handler;
import valdetor.sql.parser.Parser;
import valdetor.sql.parser.definition.DeleteDefinition;
import valdetor.sql.parser.definition.InsertDefinition;
import valdetor.sql.parser.definition.UpdateDefinition;

class CacheTest
{
    /**
     * Caches for one hour, tied to the orders table. The full text, hint included, is the key in
     * hQueries.
     */
    static final String HINTED="--cache tables=orders;hours=1\nSELECT id, name FROM orders ORDER BY id";

    @TempDir
    File dir;

    java.sql.Connection h2;

    Connection conn;

    java.sql.Statement st;

    @BeforeEach
    void setUp() throws Exception
    {
        // setFactory installs this Cache, so the getInstance calls in Connection and cc() use this
        // test's folder.
        Cache cache=new Cache();
        cache.setConnectionCacheDirectory(dir.getPath());
        Cache.setFactory(cache);
        // The database is named after the temp folder, so each test gets its own in-memory H2
        // database.
        h2=DriverManager.getConnection("jdbc:h2:mem:"+dir.getName());
        // The key is a fixed string unrelated to the H2 URL. The folder checked below is this key
        // with ':' replaced by '_'.
        conn=new Connection(h2,"jdbc:h2:mem:test");
        st=conn.createStatement();
        st.executeUpdate("CREATE TABLE orders (id INT, name VARCHAR(20))");
        st.executeUpdate("INSERT INTO orders VALUES (1,'a'),(2,'b')");
    }

    ConnectionCache cc() throws Exception
    {
        return Cache.getInstance().getConnectionCache("jdbc:h2:mem:test");
    }

    /** Reads the hinted query through the wrapped statement: the result's class, then "id:name" rows. */
    List<String> run(String strSQL) throws Exception
    {
        List<String> al=new ArrayList<String>();
        ResultSet res=st.executeQuery(strSQL);
        al.add(res.getClass().getSimpleName());
        while (res.next())
            al.add(res.getInt(1)+":"+res.getString("NAME"));
        res.close();
        return al;
    }

    /**
     * Uses the raw H2 connection, so no wrapped statement sees the change and cached entries stay
     * as they were.
     */
    void rawInsert() throws Exception
    {
        h2.createStatement().executeUpdate("INSERT INTO orders VALUES (3,'c')");
    }

    @Test
    void wrapsConnectionInKeyFolder() throws Exception
    {
        assertTrue(st instanceof Statement);
        assertSame(conn,st.getConnection());
        assertTrue(new File(dir,"jdbc_h2_mem_test").isDirectory());
    }

    @Test
    void plainQueryGoesToDatabase() throws Exception
    {
        ResultSet res=st.executeQuery("SELECT COUNT(*) FROM orders");
        assertTrue(res instanceof valdetor.jltc.ResultSet);
        assertSame(st,res.getStatement());
        assertTrue(res.next());
        assertEquals(2,res.getInt(1));
        // A query without a hint leaves no cache entry.
        assertTrue(cc().hQueries.isEmpty());
    }

    @Test
    void firstRunCopiesThenCacheAnswers() throws Exception
    {
        ResultSet res=st.executeQuery(HINTED);
        // The first run's rows come from the database while the copy is written. The metadata file
        // Q_1000_MD.sam exists at once, but the entry is not ready yet.
        assertTrue(res.next());
        assertEquals("a",res.getString(2));
        QueryDefinition qd=cc().hQueries.get(HINTED);
        assertFalse(qd.isReady());
        assertTrue(new File(dir,"jdbc_h2_mem_test/Q_1000_MD.sam").exists());
        res.close();
        // Only one of two rows was read before close, so the entry stays out of date and the next
        // run copies again instead of answering from the cache.
        assertTrue(qd.isOutOfDate());
        assertEquals(Arrays.asList("ResultSet_CopyToCache","1:a","2:b"),run(HINTED));
        assertTrue(qd.isReady());
        assertEquals(2,qd.getRowCount());

        rawInsert();
        // rawInsert passed the wrapper, so the cache still answers with the two old rows.
        assertEquals(Arrays.asList("ResultSet_CopyFromCache","1:a","2:b"),run(HINTED));
    }

    @Test
    void cacheGivesBackEveryType() throws Exception
    {
        st.executeUpdate("CREATE TABLE t (s VARCHAR(20), c CLOB, i INT, si SMALLINT, b BIGINT, d DECIMAL(10,2),"
            +" dt DATE, tm TIME, ts TIMESTAMP, bl BLOB, bn BINARY(2))");
        st.executeUpdate("INSERT INTO t VALUES ('x','line1\nline2',7,-3,9000000000,12.50,DATE '2024-02-29',"
            +"TIME '13:14:15',TIMESTAMP '2024-02-29 13:14:15.123',X'0102',X'0A0B')");
        st.executeUpdate("INSERT INTO t VALUES (NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL)");
        String strSQL="--cache tables=t;forever\nSELECT * FROM t";
        List<List<Object>> alRows=new ArrayList<List<Object>>();
        String strLabels=null;
        // Run 0 fills the cache and run 1 answers from the files. Every value and its wasNull flag
        // must match between the two runs.
        for (int nRun=0; nRun<2; nRun++)
        {
            ResultSet res=st.executeQuery(strSQL);
            List<Object> alRow=new ArrayList<Object>();
            while (res.next())
            {
                for (int nCol=1; nCol<=11; nCol++)
                {
                    // The CLOB in column 2 is read as a string, and columns 10 and 11 as bytes.
                    // The rest go through getObject, whose class follows the stored SQL type.
                    Object o=nCol==2 ? res.getString(nCol) : nCol>=10 ? res.getBytes(nCol) : res.getObject(nCol);
                    alRow.add(o instanceof byte[] ? Arrays.toString((byte[])o) : o==null ? null : o.toString());
                    alRow.add(res.wasNull());
                }
                if (nRun==1 && strLabels==null)
                    strLabels=res.getString("S")+res.getInt("d")+res.getLong("B")+res.getBigDecimal("D")+res.getDate("DT")
                        +res.getTime("TM")+res.getTimestamp("TS")+Arrays.toString(res.getBytes("BN"))+res.getObject("I").getClass();
            }
            res.close();
            alRows.add(alRow);
        }
        assertEquals(alRows.get(0),alRows.get(1));
        assertEquals("x12900000000012.502024-02-2913:14:152024-02-29 13:14:15.123[10, 11]class java.lang.Integer",strLabels);
        ResultSet res=st.executeQuery(strSQL);
        res.next();
        // Here the answer comes from the cache, and an unknown label throws SQLException.
        assertThrows(java.sql.SQLException.class,()->res.getString("NOPE"));
    }

    @Test
    void expiryAndForever() throws Exception
    {
        String strForever="--cache tables=orders;forever\nSELECT id, name FROM orders ORDER BY id";
        run(HINTED);
        run(strForever);
        // Backdating by two hours passes HINTED's one-hour limit, while the forever entry ignores
        // its date.
        Date dateOld=new Date(System.currentTimeMillis()-2*3600*1000L);
        cc().hQueries.get(HINTED).date=dateOld;
        cc().hQueries.get(strForever).date=dateOld;
        rawInsert();
        assertEquals(Arrays.asList("ResultSet_CopyToCache","1:a","2:b","3:c"),run(HINTED));
        assertEquals(Arrays.asList("ResultSet_CopyFromCache","1:a","2:b"),run(strForever));
        // A DELETE through the wrapper makes even the forever entry copy again.
        st.executeUpdate("DELETE FROM orders WHERE id=3");
        assertEquals("ResultSet_CopyToCache",run(strForever).get(0));
    }

    @Test
    void updatesInvalidateEntriesNamingTheTable() throws Exception
    {
        run(HINTED);
        st.executeUpdate("INSERT INTO orders VALUES (3,'c')");
        assertEquals(Arrays.asList("ResultSet_CopyToCache","1:a","2:b","3:c"),run(HINTED));
        // execute on an UPDATE gives no result set, and the change still marks the entry out of
        // date.
        st.execute("UPDATE orders SET name='z' WHERE id=3");
        assertNull(st.getResultSet());
        assertEquals("3:z",run(HINTED).get(3));
        // Batched statements are checked for changed tables as well.
        st.addBatch("DELETE FROM orders WHERE id=3");
        st.executeBatch();
        assertEquals(Arrays.asList("ResultSet_CopyToCache","1:a","2:b"),run(HINTED));
        // Changes to a table the hint does not name leave the entry cached.
        st.executeUpdate("CREATE TABLE other (x INT)");
        st.executeUpdate("INSERT INTO other VALUES (1)");
        assertEquals("ResultSet_CopyFromCache",run(HINTED).get(0));
    }

    @Test
    void savedEntriesLoadInNewConnectionCache() throws Exception
    {
        run(HINTED);
        // saveI stores the entry list, so a new ConnectionCache on the same folder and key finds
        // it. The raw insert afterwards shows that the rows come from the files.
        cc().saveI();
        rawInsert();
        ConnectionCache cc=new ConnectionCache(dir,"jdbc:h2:mem:test");
        ResultSet res=cc.getForQuery(h2.createStatement(),HINTED);
        assertTrue(res instanceof ResultSet_CopyFromCache);
        assertTrue(res.next() && res.next());
        assertEquals("b",res.getString(2));
        assertFalse(res.next());
    }

    @Test
    void hintParsing() throws Exception
    {
        // Table names are split at commas and upper-cased.
        assertEquals(Arrays.asList("ORDERS","ITEMS"),new CacheOperation("--cache tables=orders,items;hours=6").alTables);
        assertEquals(6,new QueryDefinition(cc(),1,"--cache tables=t;hours=6\nSELECT 1").nHours);
        // Hours that are not a number fall back to 24.
        assertEquals(24,new QueryDefinition(cc(),1,"--cache tables=t;hours=x\nSELECT 1").nHours);
        // A hint run into the SQL on one line makes executeQuery throw and adds no entry.
        assertThrows(java.sql.SQLException.class,()->st.executeQuery("--cache tables=orders SELECT 1"));
        assertTrue(cc().hQueries.isEmpty());
    }

    @Test
    void parserFindsTablesOfChanges() throws Exception
    {
        List<String> al=new ArrayList<String>();
        Handler h=new Handler()
        {
            public void evaluateInsert(InsertDefinition insert)
            {
                al.add("I "+insert.getTableName());
            }
            public void evaluateUpdate(UpdateDefinition update)
            {
                al.add("U "+update.getTableName());
            }
            public void evaluateDelete(DeleteDefinition delete)
            {
                al.add("D "+delete.getTableName());
            }
        };
        // The leading comment is dropped, and the quoted ';' and "delete b" stay inside the
        // INSERT. Schema and quotes are stripped to give Orders, SELECT is ignored, the quoted
        // '--' is not a comment, and the last DELETE needs no ';'.
        new Parser(h).parse(new StringReader("-- insert into x\n insert into \"PUBLIC\".\"Orders\"(a) values ('a;delete b');"
            +"SELECT 1; update items set a=1;\ndelete orders;DELETE FROM t WHERE a='--'"));
        assertEquals(Arrays.asList("I Orders","U items","D orders","D t"),al);
        // A DELETE with no table name throws.
        assertThrows(Exception.class,()->new Parser(h).parse(new StringReader("DELETE FROM ")));
    }

    @Test
    void closeOnCompletionReachesDriver() throws Exception
    {
        // The close-on-completion setting set through the wrapped statement reads back as set.
        st.closeOnCompletion();
        assertTrue(st.isCloseOnCompletion());
    }
}
