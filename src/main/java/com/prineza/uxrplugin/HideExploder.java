/*
 * Reads a recent task's thumbnail bitmap through reflection. It calls ActivityManager's
 * getTaskThumbnail(int) and takes the mainThumbnail field of the result. Both reflective handles
 * are cached in static fields and used under one lock. listAllObject logs a named class's declared
 * fields, methods and constructors, and calls only its no-argument constructors.
 */
package com.prineza.uxrplugin;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HideExploder{


		static final String TAG = "HideExploder";

		/**
		 * Guards the lazy lookup and the use of both cached handles, so concurrent callers do not
		 * race on them.
		 */
		private static final Object refLock = new Object();
		//ThumbBitmaps:
		private static Method getTaskThumbnails = null;
		private static Field taskThumbnailsBitmap = null;


		public static void listAllObject(String classname) {

				Class clazz;
				try {
						Log.i(TAG,"listAllObject classFullName: "+classname);

						clazz = Class.forName(classname);

						// GET ALL FIELD
						Field[] fields = clazz.getDeclaredFields();
						//GET ALL METHOD
						Method[] methods = clazz.getDeclaredMethods();
						//GET ALL  CONSTUCTOR
						Constructor[] costructors = clazz.getDeclaredConstructors();
						Log.i(TAG,"FIELD========");
						for (Field field : fields) {
								Log.i(TAG,"TYPE: "+field.getType() +" NAME: "+field.getName());

						}
						Log.i(TAG,"METHOD========");
						for (int i = 0; i < methods.length; i++) {
								Log.i(TAG,"METHOD NAME: "+methods[i].getName() );
						}
						Log.i(TAG,"CONSTUCTOR========");

						for (Constructor constructor : costructors) {
								Log.i(TAG,"NAME:"+constructor.getName());
								Class[] parameters = constructor.getParameterTypes();
								Object object = null;
								Object[] paraV = null;
								try {
										// Constructors that take parameters are only logged and
										// never invoked.
										if (parameters.length == 0){
												object = constructor.newInstance();
										} else {
												paraV = new Object[parameters.length];
										}
										Log.i(TAG,"object: "+object);

								} catch (Exception e) {
										e.printStackTrace();
								}


						}
				} catch (Exception e) {
						e.printStackTrace();
				}
		}

		public static Bitmap getTaskThumbnailsBitmap(ActivityManager mAM, int mainTaskId) {
				synchronized (refLock) {
						try {
								if (getTaskThumbnails == null) {
										// getDeclaredMethod searches only the runtime class
										// itself. If the method is absent it throws
										// NoSuchMethodException, which the catch turns into null,
										// and the handle stays unset so the next call retries.
										getTaskThumbnails = mAM.getClass().getDeclaredMethod("getTaskThumbnail", int.class);
								}
								if (getTaskThumbnails == null) {
										return null;
								}

								Object returnObj = getTaskThumbnails.invoke(mAM, mainTaskId);
								if (returnObj == null) {
										return null;
								}

								if (taskThumbnailsBitmap == null) {
										// getField finds public fields, inherited ones included.
										// The handle is taken from the first returned object's
										// class and reused afterwards.
										taskThumbnailsBitmap = returnObj.getClass().getField("mainThumbnail");
								}
								if (taskThumbnailsBitmap == null) {
										return null;
								}

								// Returns null when the field itself holds null.
								return (Bitmap) taskThumbnailsBitmap.get(returnObj);

						} catch (Exception e) {
								// Any reflection failure, such as a missing method or a denied
								// access, reaches the caller as null, just like a task with no
								// thumbnail.
								Log.w(TAG, "getTaskThumbnailsBitmap error:" + e);
								e.printStackTrace();
						}
				}
				return null;
		}



}
