package com.ixrilia.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * Ixrilia android SDK common utility
 */
public final class AndroidLibUtil
{
	private static final String TAG = AndroidLibUtil.class.getSimpleName();

	/** shared preference app name */
	public static final String SHARED_APP_NAME = "com.ixrilia.android.js1.quickstart";
	/** shared preference file name */
	public static final String PREFERENCE_FILE = "preference";
	/** shared preference name to save connect-mode */
	public static final String KEY_CONNECT_MODE = "connect-mode";
	/** 
	 * max value of connect-mode 
	 * @see getIntSharedPreference(String)
	 */
	public static final int MAX_CONNECT_MODE = 5;

	/**
	 * to repalce syncronize block
	 */
	static class _syncObject
	{
		private boolean spinLock = true;
		public _syncObject(){}
		public void unlock(){this.spinLock=false;}
		public boolean hasLock(){return spinLock;}
	}

	/**
	 * get the current application object
	 * @return the instance of Application
	 */
	private static Application mCurrentApplication = null;
	public static final Application getApplication()
	{
		if ( mCurrentApplication != null )
		{
			return mCurrentApplication;
		}

		if ( Looper.myLooper() == null )
		{
			// running on worker thread (background thread)

			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);

			// Workaround to access the app instance on background thread
			final _syncObject lock = new _syncObject();
			handler.post(new Runnable(){
				@Override
				public void run(){
					try{
						getApplicationInner();
						synchronized(lock){
							try{
								lock.unlock();
								lock.notify();
							}catch(Exception ex){}
						}
					}catch(Exception ex){}
				}
			});

			synchronized (lock)
			{
				while(lock.hasLock())
				{
					try{
						lock.wait(100);
					} catch(Exception ex){}
				}
			}
		}
		else
		{
			// it is a part of main thread.
			getApplicationInner();
		}
		return mCurrentApplication;
	}
	private static final void getApplicationInner()
	{
		try{
			// get ActivityThread to access the application context.
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread", (Class[]) null)
	        		.invoke(activityThreadClass, (Object[]) null);
	        // set the object to static field.
			mCurrentApplication = (Application) activityThreadClass.getMethod("getApplication", (Class[]) null)
	        		.invoke(activityThread, (Object[]) null);
		}catch(ExceptionInInitializerError e){
			Log.e(TAG, e.toString());
		}catch(LinkageError e){
			Log.e(TAG, e.toString());
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Get int data from shared preference
	 * @param key the key to retrieve
	 * @return data value if it is available. -1 does not exist the key. -2 error
	 */
	public static int getIntSharedPreference(String key)
	{
		int value = -1;
		try{
			Context ctxt = AndroidLibUtil.getApplication().createPackageContext(AndroidLibUtil.SHARED_APP_NAME, Context.CONTEXT_RESTRICTED);
			SharedPreferences share = ctxt.getSharedPreferences(AndroidLibUtil.PREFERENCE_FILE, Context.MODE_PRIVATE);
			value = share.getInt(key, -1); // return -1 if key doesn't exists
		}catch(Exception err){
			Log.e(TAG, err.toString());
			value = -2;
		}
		return value;
	}

	/**
	 * get a pointer for shared file
	 * @param file file path
	 * @return a file object if it exists.
	 */
	public static FileInputStream getSharedInputFile(String file)
	{
		FileInputStream is = null;
		try{
			Context ctxt = AndroidLibUtil.getApplication().createPackageContext(
					AndroidLibUtil.SHARED_APP_NAME, Context.CONTEXT_RESTRICTED);
			File f = ctxt.getFileStreamPath(file);
			if ( !f.exists() )
			{
				return null;
			}
			is = ctxt.openFileInput(f.getName());
		}catch(Exception err){
			Log.e(TAG, err.toString());
		}
		return is;
	}
}
