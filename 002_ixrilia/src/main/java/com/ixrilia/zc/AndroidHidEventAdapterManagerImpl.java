/*
 * Keeps the HID event adapters in a list the base class sees only as a read-only view; adds and
 * removes lock that view, so they never run at once.
 */
package com.ixrilia.zc;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidHidEventAdapterManagerImpl extends HidEventAdapterManager
{
    private final ArrayList<IHidEventAdapter> adapters_ = new ArrayList<IHidEventAdapter>(1);
    /**
     * A live view of the same list, so each add or remove shows through it without copying.
     */
    private final List<IHidEventAdapter> proxy_ = Collections.unmodifiableList(adapters_);
    
	@Override
	protected List<IHidEventAdapter> getAdapters()
	{
		return proxy_;
	}

	void addHidEventAdapter(IHidEventAdapter adapter)
	{
	    synchronized (proxy_)
	    {
	        adapters_.add(adapter);
	    }
	}
	
	void removeHidEventAdapter(IHidEventAdapter adapter)
	{
	    synchronized (proxy_)
	    {
	        adapters_.remove(adapter);
	    }
	}
	
}
