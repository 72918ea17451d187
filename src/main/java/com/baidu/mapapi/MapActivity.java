/*
 * Base activity that ties a map view to its activity's lifecycle. It stores a manager of type d,
 * set through a(d), and at most one MapView, bound through a(MapView, ...). onCreate sets the
 * running flag in GlobalStore, and onDestroy clears it. onStop and onRestart forward to the
 * manager's c_2 with a() and b(). onDestroy calls b_() on each item in the manager's f collection
 * and saves the cache file of g when one exists. It then closes the map view, recycles its bitmap,
 * and drops both references.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * MapActivity用于管理地图相关资源。一个MapActivity只能绑定一个MapView。
 */
public abstract class MapActivity extends Activity {
	private d manager = null ;
	private MapView mapView;
	/**
	 * Defaults to MAP_MODE_BITMAP (0x2); setMapMode stores any int without checking it against the
	 * two constants.
	 */
	private int mapMode = MAP_MODE_BITMAP;
	public static int MAP_MODE_VECTOR = 0x1;// 矢量地图
	public static int MAP_MODE_BITMAP = 0x2; // 栅格地图

	final void a(d manager) {
		this.manager = manager;
	}

	final d a() {
		return this.manager;
	}

	/**
	 * 设置底图类型
	 * 
	 * @param mapMode
	 *            底图类型
	 */
	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
	}

	/**
	 * 获取底图类型
	 * 
	 * @return 底图类型
	 */
	public int getMapMode() {
		return this.mapMode;
	}

	/**
	 * 将一个MapActivity 与 一个MapView连接。
	 * 
	 * @param mapview
	 *            与MapActivity相连
	 * @param context
	 *            处于运行状态的单元
	 * @throws IllegalStateException
	 *             如果当前MapActivity已经绑定了MapView
	 */
	final void a(MapView mapview, Context context, String key,String version) {
		// mapView is only cleared in onDestroy, so a second bind on the same activity instance
		// always throws.
		if (this.mapView != null) {
			throw new IllegalStateException(
					"You are only allowed to have a single MapView in a MapActivity");
		}
		this.mapView = mapview;
		// The environment is initialised only after the reference is stored, so the guard above
		// already rejects a second view even if initialisation fails.
		this.mapView.initEnviornment(context, key,version);
	}

	/**
	 * 测试是否显示位置层
	 * 
	 * @return 没有显示位置层，则返回false
	 */
	protected boolean isLocationDisplayed() {
		return false;
	}

	/**
	 * 测试是否显示路径层
	 * 
	 * @return false
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		GlobalStore.setsIsRuning(true);   //设置程序正在运行

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (manager != null) {
			// The b_() calls run before saveCachFile, and both run before the map view is closed.
			d.a cleanup = manager.c_2;
			for (U releasable : cleanup.this$0.e_2.f) {
				releasable.b_();
			}
			// g is optional, so its cache is saved only when present.
			if(cleanup.this$0.e_2.g != null){
				cleanup.this$0.e_2.g.saveCachFile();
			}
		}
		
		GlobalStore.setsIsRuning(false);  //应用程序退出,设置标志位
		
		if(mapView != null){
			mapView.closeMapview();    //退出程序自动退出地图
		   
		   // The bitmap is recycled only when nativeMap is set. Any Throwable is logged so that
		   // the rest of onDestroy still runs.
		   if(mapView.nativeMap != null){
			   try {
				   mapView.VmapBitMap.recycle();
				   mapView.VmapBitMap = null;
			   } catch (Throwable e) {
				e.printStackTrace();
			}
		   }
		}
		manager = null;
		mapView = null;
		System.gc();      //程序退出，手动释放内存
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		// This calls super.onRestart, then resumes the manager through c_2.b().
		super.onRestart();
		// The manager is null if a(d) was never called, so the c_2 calls are skipped.
		if (manager != null) {
			manager.c_2.b();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (manager != null) {
			manager.c_2.a();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
