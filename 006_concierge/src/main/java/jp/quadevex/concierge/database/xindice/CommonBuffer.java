/*
 * Holds objects in insertion order behind a lock on the list itself, so one thread can add while
 * another takes. Both take methods first sleep five seconds, which makes each take a polling step,
 * and an interrupt during that sleep returns null instead of a result.
 */
package jp.quadevex.concierge.database.xindice;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 共通のバッファです。
 * オブジェクトはFIFOで保持されます。
 *
 */
public class CommonBuffer
{
	/**
	 * Milliseconds each take waits before it looks at the list.
	 */
	private static final int waitinterval = 5000;
    ArrayList<Object> objects;

    public CommonBuffer()
    {
    	objects = new ArrayList<Object>();
    }

    public boolean setObject(Object obj)
    {
		boolean res = false;
		synchronized (objects)
		{
			res = objects.add(obj);
		}
        return res;
    }
	
    public boolean setObjects(Collection objs)
    {
		boolean res = false;
		synchronized (objects)
		{
			res = objects.addAll(objs);
		}
        return res;
    }
    
    public Object getObject()
    {
    	Object obj = null;
		try
		{
			Thread.sleep(waitinterval);
		} catch(Exception ex) {
			return null;
		}
		synchronized (objects)
		{
			// An empty buffer also gives null, but only after the full wait.
			if (objects.size() > 0)
			{
				obj = objects.remove(0);
			}
		}
		return obj;
    }

    public ArrayList<Object> getAllOjects()
    {
    	ArrayList<Object> objs = new ArrayList<Object>();
		try
		{
			Thread.sleep(waitinterval);
		} catch(Exception ex) {
			return null;
		}
		synchronized (objects)
		{
			// Copying and clearing happen under one lock, so no object added in between is lost or
			// taken twice.
			for (int i=0; i<objects.size(); i++)
			{
				objs.add(objects.get(i));
			}
			objects.clear();
		}
        return objs;
    }
    
    public int getCount()
    {
    	int size;
		synchronized (objects)
		{
	    	size = objects.size();
		}
        return size;
    }
    
    public void clear()
    {
		synchronized (objects)
		{
	        objects.clear();
		}
    }

}
