/*
 * Keeps one process-wide Cache, created lazily or installed through setFactory, that hands out a
 * ConnectionCache per key, all stored under one base directory.
 */
package valdetor.jltc.cache;

import java.io.File;
import java.util.HashMap;

public class Cache
{
    static Cache instance = null;
    /**
     * Maps each key to its cache; entries are created on first request and never removed here.
     */
    HashMap<String,ConnectionCache> h=new HashMap<String,ConnectionCache>();
    String strCacheLocal="ConnectionCache";
    /**
     * Resolved and created on the first getConnectionCache call; setConnectionCacheDirectory has
     * no effect after that.
     */
    File fileCache;
    
    @SuppressWarnings("unused")
    int nErrors=0;
    
    public static synchronized void setFactory( Cache cache )
    {
        instance = cache;
    }

    public static synchronized Cache getInstance()
    {
        if( instance == null )
            instance = new Cache();

        return instance;
    }
    
    public void setConnectionCacheDirectory( String dir )
    {
        strCacheLocal=dir;
    }
    
    /**
     * Synchronized so concurrent callers with the same key share one ConnectionCache instead of
     * each loading the files.
     */
    public synchronized ConnectionCache getConnectionCache( String strKey ) throws Exception
    {
        if( fileCache == null )
        {
            fileCache = new File( strCacheLocal );
            fileCache.mkdirs();
        }

		ConnectionCache cc = h.get( strKey );
        
        if( cc == null )
        {
			cc = new ConnectionCache( fileCache, strKey );
            h.put(strKey,cc);
        }
        return cc;
    }
    
}
