/*
 * Manages the on-disk cache for one connection key: a directory holding Queries.sam, the index of
 * QueryDefinitions keyed by full SQL text, plus per-query metadata and data files. The constructor
 * loads the index; getForQuery serves SQL carrying a "--cache " hint either by copying a fresh
 * driver result into the cache or by replaying the stored copy. evalUpdate parses insert, update
 * and delete statements and marks each entry that names the touched table stale. Changes reach
 * disk through save, which defers the write to a background thread.
 */
package valdetor.jltc.cache;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import valdetor.io.FileName;
import valdetor.io.SAMReader;
import valdetor.io.SAMWriter;
import valdetor.sql.parser.Handler;
import valdetor.sql.parser.Parser;
import valdetor.sql.parser.definition.DeleteDefinition;
import valdetor.sql.parser.definition.InsertDefinition;
import valdetor.sql.parser.definition.UpdateDefinition;
import valdetor.util.Debug;
import valdetor.util.NString;

public class ConnectionCache
{
	File fileConnection;
	File fileConnectionQueries;

	/**
	 * Keyed by the whole SQL text, hint line included, so the same query with different hint text
	 * or spacing gets a separate entry.
	 */
	HashMap<String,QueryDefinition> hQueries=new HashMap<String,QueryDefinition>();
	/**
	 * Next ID to hand out; the ID names the entry's Q_ files, so it must stay above every loaded
	 * ID.
	 */
	int nNextQueryID=1000;

	Thread th;
	
    public ConnectionCache( File fileCache, String strKey ) throws IOException
    {
    	// The key becomes a directory name, so characters unfit for a file name are removed first.
    	strKey=FileName.zapBadCharacters(strKey);
    	
    	this.fileConnection = new File( fileCache, strKey );
    	fileConnection.mkdirs();
    	
		this.fileConnectionQueries = new File( fileConnection, "Queries.sam" );

        if( fileConnectionQueries.exists() )
        {
			SAMReader sr = new SAMReader( fileConnectionQueries );
			try
			{
				int nQueryCount=sr.readInteger();
				for(   int nIndex=0;   nIndex<nQueryCount;   nIndex++   )
				{
					QueryDefinition qd = new QueryDefinition( this, sr );
					hQueries.put(qd.getQuery(),qd);
					// Keeps new IDs past the highest loaded one: after loading IDs 1000 and 1004
					// the next entry gets 1005.
					if (nNextQueryID <= qd.getQueryID())
						nNextQueryID = qd.getQueryID() + 1;
				}
			}
			catch(Exception ex)
			{
				// A read failure is only logged; entries read before it stay loaded.
				Debug.getInstance().log(ex);
			}
			sr.close();
        }
    }

    public synchronized void save() throws IOException
    {
    	// At most one saver thread runs at a time; calls made while it is waiting are absorbed by
    	// its single write.
    	if (th==null||!th.isAlive())
    	{
    		th=new Thread(new Saver(),"Connection Cache Saver");
    		th.start();
    	}
    }
    
    public class Saver implements Runnable
    {
		public void run()
		{
			try
			{
				// Waits one minute before writing, so a burst of changes costs one rewrite of
				// Queries.sam.
				Thread.sleep(60000);
				saveI();
			}
            catch(Exception ex)
            {
    			Debug.getInstance().log(ex);
            }
        }
    }

    public synchronized void saveI() throws IOException
    {
    	// Rewrites the whole index, count first and then each entry, matching what the constructor
    	// reads; being synchronized, it cannot run while another synchronized method changes the
    	// map.
    	SAMWriter sw=new SAMWriter(fileConnectionQueries);
    	sw.writeInteger(hQueries.size());
		for   (   Iterator<QueryDefinition> it=hQueries.values().iterator();   it.hasNext();   )
		{
			QueryDefinition qd=it.next();
			qd.write(sw);
		}
		sw.close();
    }
    
    public synchronized ResultSet getForQuery(java.sql.Statement stmt, String strSQL) throws Exception
    {
    	ResultSet res=null;
    	// Without the hint prefix the method returns null and the caller runs the query itself.
    	if(strSQL.startsWith("--cache "))
    	{
    		System.out.println("*** found cach HINT ***");
    		String[] strs=NString.tokenize(strSQL,"\n");
    		// The hint must sit on its own first line, so a single-line SQL with a hint is logged
    		// and left uncached.
    		if (strs.length<2)
    		{
    			Debug.getInstance().log("--cache hint does not end with eoln - ignoring: "+strSQL);
    		}
    		else
    		{
	    		QueryDefinition qd=hQueries.get(strSQL);
	    		if (qd==null)
	    		{
	    			// The entry is saved before any data is copied. Its date stays null until the
	    			// copying result set closes after its last row, so isOutOfDate reports true in the
	    			// meantime.
	    			qd=new QueryDefinition(this,nNextQueryID++,strSQL);
	    			hQueries.put(strSQL,qd);
	    			save();
	    			System.out.println("*** creating cache entry ***");
	    			java.sql.ResultSet resI=stmt.executeQuery(strSQL);
	    			res=new ResultSet_CopyToCache(this,stmt,resI,fileConnection,qd);
	    		}
	    		else
	    		{
	    			// A stale entry (never filled, invalidated or past its lifetime) is refilled
	    			// from a new driver query into the same Q_ files.
	    			if (qd.isOutOfDate())
	    			{
		    			System.out.println("*** CACHE HIT - OUT OF DATE ***");
		    			java.sql.ResultSet resI=stmt.executeQuery(strSQL);
		    			res=new ResultSet_CopyToCache(this,stmt,resI,fileConnection,qd);
	    			}
	    			else
	    			{
	    				System.out.println("*** CACHE HIT ***");
	    				// A fresh entry is answered from the stored files without querying the
	    				// database.
	    				res=new ResultSet_CopyFromCache(stmt,fileConnection,qd);
	    			}
	    		}
    		}
    	}
    	return res;
    }
    
    /**
     * See if the statement is an insert, update or delete touching a table
     * referenced by any of the cache entries.
     */
    public void evalUpdate(String strSQL)
    {
    	try
    	{
	    	// Only insert, update and delete lead to invalidation here.
	    	Handler h=new Handler()
			{
				public void evaluateInsert(InsertDefinition insert) throws Exception
				{
					invalidateForTable(insert.getTableName());
				}
				public void evaluateUpdate(UpdateDefinition update) throws Exception
				{
					invalidateForTable(update.getTableName());
				}
				public void evaluateDelete(DeleteDefinition delete) throws Exception
				{
					invalidateForTable(delete.getTableName());
				}
			};
			Reader rdr=new StringReader(strSQL);
			Parser p=new Parser(h);
			p.parse(rdr);
    	}
    	catch(Exception ex)
    	{
    		// Parse errors are printed and logged, never thrown, so the caller still executes the
    		// statement.
    		System.out.println("Could not process: "+strSQL);
    		Debug.getInstance().log(ex);
    	}
    }
    
    public synchronized void invalidateForTable(String strTableName)
    {
		// Matching is a case-insensitive text search of each query (see hasTableReference), and
		// each hit schedules a save; repeated saves fold into the one pending write.
		for   (   Iterator<QueryDefinition> it=hQueries.values().iterator();   it.hasNext();   )
		{
			QueryDefinition qd = it.next();
			if (qd.hasTableReference(strTableName))
			{
				qd.failEntry();
			}
		}
    }
    
}
