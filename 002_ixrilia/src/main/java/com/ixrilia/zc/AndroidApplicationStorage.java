package com.ixrilia.zc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public final class AndroidApplicationStorage implements IStorage
{
	private static final String TAG = "AndroidApplicationStorage";

	private static final String IXRILIA_PREFERENCE_FILE = "com.ixrilia.zc.lzp";
    
	/** storage contract */
	private static final String AUTO_CONNECT_ENABLED_PROPERTY = "zc-ac-enabled";
	private static final String LAST_IXRILIA_PREFIX = "zp.lc.";
	/** \param escape character. \param separator character. */
	private static final char SEPARATOR_CHAR = '|', ESCAPE_CHAR = '\\';
	
	/** storages by context; a context no longer used, such as a destroyed activity, is let go */
	private static final Map<Context, AndroidApplicationStorage> storages =
			Collections.synchronizedMap(new WeakHashMap<Context, AndroidApplicationStorage>());
	
	/**
	 * accesor to storage object. A object exists for each context.
	 * @param context
	 * @return uniq storage instance for each context
	 */
	static public IStorage getStorage(final Context context)
	{
		if ( !storages.containsKey(context) )
		{
			final AndroidApplicationStorage st = new AndroidApplicationStorage(context);
			storages.put(context, st);
		}
		return storages.get(context);
	}

	private final SharedPreferences preferences;

	/**
	 *  Private constructor.
	 */
	private AndroidApplicationStorage(final Context context)
	{

		preferences = context.getSharedPreferences(IXRILIA_PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IStorage#getLastStreamConnector(int)
	 */
	public IStreamConnector getLastStreamConnector(final int controllerId)
	{
		final String lastConStr = preferences.getString(LAST_IXRILIA_PREFIX + controllerId, null);
		if (null == lastConStr)
			return null;
		
	    for (int i = lastConStr.indexOf(SEPARATOR_CHAR); i != -1; i = lastConStr.indexOf(SEPARATOR_CHAR, i + 1))
	    {
	    	int escapes = 0; // an odd run of escape characters escapes the separator
	    	while (escapes < i && lastConStr.charAt(i - 1 - escapes) == ESCAPE_CHAR) ++escapes;
	    	if (escapes % 2 == 0)
	    	{
	    		if (i < lastConStr.length()) {
		    		final String name = decode(lastConStr.substring(0, i));
		    		final String uri = decode(lastConStr.substring(i + 1));
		    		
		    		return DeviceFactory.getStreamConnector(name, uri);
	    		}
	    	}
	    }
	    
		return null;
	}

    public Vector<IStreamConnector> getQuickStreamConnectorList()
    {
        return new Vector<IStreamConnector>();
    }
	
	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IStorage#isAutoConnectEnabled()
	 */
	public boolean isAutoConnectEnabled()
	{
		return preferences.getBoolean(AUTO_CONNECT_ENABLED_PROPERTY, true);
	}

	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IStorage#setAutoConnectEnabled(boolean)
	 */
	public void setAutoConnectEnabled(boolean enabled)
	{
		preferences.edit().putBoolean(AUTO_CONNECT_ENABLED_PROPERTY, enabled).commit();
	}

	/* (non-Javadoc)
	 * @see com.ixrilia.zc.IStorage#setLastStreamConnector(int, com.ixrilia.zc.IStreamConnector)
	 */
	public void setLastStreamConnector(int controllerId, IStreamConnector lastConnectedDevice)
	{
		/*
		 * As there are no streams in Android we can use preferences to store selected values.  
		 */
		final String key = LAST_IXRILIA_PREFIX + controllerId;
		if (null == lastConnectedDevice)
		{
			preferences.edit().remove(key).commit();
		}
		else
		{
			try {
				// create the preference string.
				StringBuffer strBuff = new StringBuffer();
				strBuff.append(encode(lastConnectedDevice.getName())).append(SEPARATOR_CHAR).append(encode(lastConnectedDevice.getUri()));
				preferences.edit().putString(key, strBuff.toString()).commit();
			} catch (IOException e) {
				Log.e(TAG, "Error occurred while retrieving URI from connector", e);
			}
		}
	}
	
    /**
     * Perform decode for string.
     * 
     * @param str
     *            string to perform decoding.
     * @return decoded string.
     */
    private static String decode(String str)
    {
        final StringBuffer res = new StringBuffer();
        for (int i = 0; i < str.length(); ++i)
        {
            char ch = str.charAt(i);
            if (ch == ESCAPE_CHAR)
            {
                ++i;
                ch = str.charAt(i);
            }
            res.append(ch);
        }
        return res.toString();
    }

    /**
     * Perform encode for string.
     * 
     * @param str
     *            string to perform encoding.
     * @return encoded string.
     */
    private static String encode(String str)
    {
        final StringBuffer res = new StringBuffer();
        for (int i = 0; i < str.length(); ++i)
        {
            char ch = str.charAt(i);
            switch (ch)
            {
                case ESCAPE_CHAR:
                case SEPARATOR_CHAR:
                    res.append(ESCAPE_CHAR);
                    break;
            }

            res.append(ch);
        }
        return res.toString();
    }
}
