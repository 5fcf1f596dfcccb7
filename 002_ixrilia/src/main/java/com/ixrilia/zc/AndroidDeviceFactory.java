package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Android specific class which should take over all the Ixrilia device related
 * work. Should be modified so that it expands itself properly in terms of
 * searching and connecting
 */
class AndroidDeviceFactory implements IDeviceFactory {
    // Holds previously used instance of a search object for
    // future use
    private IDeviceSearch deviceSearch;

    /**
     * Gets an instance of a search capable object. Will be used by zc layer to
     * figure out where to search.
     * 
     * @return an instance of a search object
     */
    public IDeviceSearch getDeviceSearch() {
        if (null == deviceSearch)
            deviceSearch = new AndroidDeviceSearch();

        return deviceSearch;
    }

    private static final String TAG = AndroidDeviceFactory.class.getSimpleName();

    /**
     * Gets an instance of a stream connector that will be used to establish
     * connection
     * 
     * @param deviceName
     *            name of a device which we are trying to connect to
     * @param URI
     *            the uri which is used to contact with device
     * @return an instance of a stream connector
     */
    public IStreamConnector getStreamConnector(String deviceName, final String URI)
    {
        // Depends on the URI passed in, calling different constructor

    	Log.d(getClass().getSimpleName(), "getStreamConnector() name=" + deviceName + " uri=" + URI);

    	IStreamConnector connector;
    	try 
    	{
			if (null != (connector = AndroidHidEventAdapter.createInstance(URI, deviceName)))
			{
				return connector;
			}
			if (null != (connector = createLowEnergyConnector(URI, deviceName)))
			{
				return connector;
			}
			if (null != (connector = AndroidStreamConnector.createInstance(URI, deviceName)))
			{
				return connector;
			}
			Log.i(TAG, URI + " not found");
			return null;
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * The Bluetooth LE connectors' factory is a module of its own, built on this one: it is
     * loaded by name when the app has it, as it loads the vendors' connectors.
     */
    private static IStreamConnector createLowEnergyConnector(String URI, String deviceName) throws Exception
    {
    	Class<?> factory;
    	try
    	{
    		factory = Class.forName("com.ixrilia.zc.LowEnergyConnectorFactory");
    	}
    	catch (ClassNotFoundException e)
    	{
    		return null;
    	}
    	return (IStreamConnector) factory.getMethod("createInstance", String.class, String.class)
    			.invoke(null, URI, deviceName);
    }

    private static BluetoothAdapter adapter_ = null;

	/**
	 * Getting default Bluetooth Adapter.
	 * In case current thread is not the main thread, this method asks the main thread
	 * for the BluetoothAdapter.
	 * @return Bluetooth Adapter representing local Bluetooth node.
	 */
	static BluetoothAdapter getBluetoothAdapter()
	{
		// if the cached adapter was available on the past calling, this function
		//  never calls the wrapper methods.
		if (adapter_ != null)
		{
			return adapter_;
		}

		if (Looper.myLooper() == null)
		{
			// current thread has no looper; ask the main thread.
			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);

			class Result 
			{
				public volatile boolean done;
			}
			
			final Result gotresult = new Result();
			handler.post(new Runnable() 
			{
				public void run()
				{
					adapter_ = BluetoothAdapter.getDefaultAdapter();
					gotresult.done = true;
				}
			});			
			 
			// wait for arrival of a response.
			try
			{ 
				/* wait time 10ms x 1000 =10sec*/
				int timer = 1000;
				while (!gotresult.done && (timer--) > 0)
				{	
					Thread.sleep(10);
				}
				if(!gotresult.done){
					RuntimeException internalError = new RuntimeException("timeout");
					throw internalError;
				}
			}
			catch (InterruptedException e) 
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			// current thread has a looper; the adapter can be fetched directly.
			adapter_ = BluetoothAdapter.getDefaultAdapter();
		}
		return adapter_;
	}

}
