/*
 * Tracks countdown timers in one static table keyed by ids from a shared GameUtil counter. add
 * uses the sign of ttl to pick the clock: a positive ttl reads RequestTask.getCurrentTime, zero or
 * negative reads GameUtil.nowMillis, and only the magnitude is stored. Queries measure elapsed
 * time on the entry's own clock and return -1 for an id not in the table, while purgeExpired drops
 * entries whose time has run out.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TimedCache 
{
    private static Hashtable entries = new Hashtable();
    private static GameUtil idSource = new GameUtil();
    private int ttl;
    private long startTime;
    /**
     * 0 selects RequestTask.getCurrentTime and 1 selects GameUtil.nowMillis; every elapsed-time
     * calculation branches on it.
     */
    private byte clockKind = 0;
    
    private TimedCache(int ttl)
    {
        this.ttl = ttl;
    }
    
    public static int add(int ttl)
    {
        TimedCache entry = new TimedCache(Math.abs(ttl));
        if(ttl > 0)
        {
            entry.clockKind = 0;
            entry.startTime = RequestTask.getCurrentTime();
        }
        else
        {
            entry.clockKind = 1;
            entry.startTime = GameUtil.nowMillis();
        }
        int id = idSource.nextCounter();
        entries.put(new Integer(id), entry);
        return id;
    }
    
    public static int addWithStart(int start, int ttl)
    {
        int id;
        // The entry gets the clock chosen by ttl's sign, then its start time is replaced by start.
        setTiming(id = add(ttl), start, ttl);
        return id;
    }

    public static void remove(int id)
    {
        entries.remove(new Integer(id));
    }
    
    public static void clear()
    {
        entries.clear();
    }
    
    public static void purgeExpired()
    {
        Enumeration enumeration = entries.keys();
        Hashtable kept = new Hashtable();
        while(enumeration.hasMoreElements())
        {
            Object key = enumeration.nextElement();
            TimedCache entry;
            if((entry = (TimedCache)entries.get(key)).clockKind == 0)
            {
                // Strict comparison drops an entry once elapsed reaches ttl: with ttl 5000,
                // elapsed 4999 is kept and 5000 removed.
                if(RequestTask.getCurrentTime() - entry.startTime < entry.ttl)
                {
                    kept.put(key, entry);
                }
            }
            else if(GameUtil.nowMillis() - entry.startTime < entry.ttl)
            {
                kept.put(key, entry);
            }
        }
        // Kept entries go into a new table that replaces entries, rather than being removed during
        // enumeration.
        entries = kept;
    }
    
    public static int getPercentElapsed(int id)
    {
        TimedCache entry;
        if((entry = (TimedCache)entries.get(new Integer(id))) != null)
        {
            if(entry.clockKind == 0)
            {
                // With ttl 5000 and 1200 elapsed this gives 24; past the ttl it exceeds 100, and a
                // ttl of 0 divides by zero.
                return (int)(RequestTask.getCurrentTime() - entry.startTime) * 100 / entry.ttl;
            }
            return (int)(GameUtil.nowMillis() - entry.startTime) * 100 / entry.ttl;
        }
        return -1;
    }
    
    public static int getSecondsRemaining(int id)
    {
        TimedCache entry;
        if((entry = (TimedCache)entries.get(new Integer(id))) != null)
        {
            if(entry.clockKind == 0)
            {
                // Integer division truncates toward zero: 3800 left gives 3, and an expired entry
                // gives 0 or a negative count.
                return (entry.ttl - (int)(RequestTask.getCurrentTime() - entry.startTime)) / 1000;
            }
            return (entry.ttl - (int)(GameUtil.nowMillis() - entry.startTime)) / 1000;
        }
        return -1;
    }
    
    public static int getMillisRemaining(int id)
    {
        TimedCache entry;
        if((entry = (TimedCache)entries.get(new Integer(id))) != null)
        {
            if(entry.clockKind == 0)
            {
                return entry.ttl - (int)(RequestTask.getCurrentTime() - entry.startTime);
            }
            return entry.ttl - (int)(GameUtil.nowMillis() - entry.startTime);
        }
        return -1;
    }

    public static void setTiming(int id, int start, int ttl)
    {
        TimedCache entry;
        if((entry = (TimedCache)entries.get(new Integer(id))) != null)
        {
            // The start is widened from int, so it must fit int even though the clocks return
            // long. The ttl's sign picked the clock in add and is dropped here too.
            entry.startTime = start;
            entry.ttl = Math.abs(ttl);
        }
    }

}
