/*
 * Describes one cached query: its SQL text, the ID that names its data files, the row count, a
 * ready flag and the time of its last complete fill. Lifetime settings come from the hint line
 * through parseQuery and are not stored; write and the SAMReader constructor keep the other fields
 * in the same order in Queries.sam.
 */
package valdetor.jltc.cache;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import valdetor.io.SAMReader;
import valdetor.io.SAMWriter;
import valdetor.util.Debug;
import valdetor.util.NString;

public class QueryDefinition
{
	ConnectionCache cc;
	
	String strQuery;
	int nRows;
	int nQueryID;
	/**
	 * Lifetime in hours counted from date, unless the hint sets another positive value.
	 */
	int nHours=24;
	boolean bForever=false;
	
	/**
	 * Null means never filled or invalidated, which isOutOfDate treats as stale.
	 */
	Date date;
	
	boolean bReady=false;
	
	public QueryDefinition(ConnectionCache cc, int queryID, String query)
	{
		this.cc=cc;
		this.nQueryID=queryID;
		this.strQuery=query;
		
		parseQuery();
	}

	public boolean hasTableReference(String table)
	{
		// Plain substring test on the whole text, so table "ORDER" also matches a query that names
		// ORDERS.
		return this.strQuery.toUpperCase().indexOf(table.toUpperCase()) >= 0;
	}
	
	public QueryDefinition( ConnectionCache cc, SAMReader sr ) throws IOException
	{
		this.cc=cc;
		this.strQuery=sr.readString();
		this.nRows=sr.readInteger();
		this.nQueryID=sr.readInteger();

		String strReady=sr.readString();
		// Only "Y" restores true; anything else, including null, reads as not ready.
		this.bReady=(strReady!=null&&strReady.equals("Y"));
		
		this.date=sr.readDate();
		
		parseQuery();
	}
	
	void parseQuery()
	{
		// Only the second ;-separated part of the first line is examined: for "--cache
		// tables=a;hours=6" it is "hours=6", giving nHours 6, while zero or negative hours keep
		// 24.
		String parts[]=NString.tokenize(strQuery,"\n");
		if(parts!=null&&parts.length>0)
		{
			parts=NString.tokenize(parts[0],";");
			if(parts!=null&&parts.length>=2)
			{
				if(parts[1].startsWith("hours="))
				{
					int hours=valdetor.math.Integer.parse(parts[1].substring(6,parts[1].length()));
					if(hours>0)
					{
						this.nHours=hours;
					}
				}
				// With "forever" a filled entry never expires, though invalidation still clears
				// it.
				if(parts[1].startsWith("forever"))
				{
					this.bForever=true;
				}
			}
		}
	}
	
	public void write( SAMWriter sw ) throws IOException
	{
		sw.writeString(strQuery);
		sw.writeInteger(nRows);
		sw.writeInteger(nQueryID);
		// Order must match the SAMReader constructor: text, rows, ID, ready flag, date.
		sw.writeString(bReady?"Y":"N");
		sw.writeDate(date);
	}

	public String getQuery()
	{
		return this.strQuery;
	}

	public int getQueryID()
	{
		return this.nQueryID;
	}

	public int getRowCount()
	{
		return this.nRows;
	}

	public void setRowCount(int count)
	{
		this.nRows=count;
	}

	public String getMDFileName()
	{
		return "Q_"+this.nQueryID+"_MD.sam";
	}

	public String getDataFileName()
	{
		return "Q_"+this.nQueryID+"_DAT.sam";
	}
	
	public boolean isReady()
	{
		return this.bReady;
	}
	
	public void setReady(boolean ready)
	{
		this.bReady=ready;
		// Also stamps the time, so the lifetime starts when the fill completes.
		this.date=new Date();
	}
	
	public boolean isOutOfDate()
	{
		if (this.date==null)
			return true;
		if (this.bForever)
			return false;

		Date now=new Date();
		Calendar cal=Calendar.getInstance();
		cal.setTime(this.date);
		// With date 10:00 and nHours 24, the entry turns stale just after 10:00 the next day.
		cal.add(Calendar.HOUR_OF_DAY,nHours);

		return now.after(cal.getTime());
	}
	
	public void failEntry()
	{
		// Clearing date makes isOutOfDate true, so the next hinted query refills the entry.
		date=null;
		bReady=false;
		
		try
		{
			cc.save();
		}
		catch(Exception ex)
		{
			Debug.getInstance().log(ex);
		}
	}
		
}
