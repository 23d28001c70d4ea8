/*
 * Connects an activity to the embedded web app runtime through its core lifecycle callbacks.
 * onCoreReady sets up the SDK, requests all features and starts the image loader. onCoreInitEnd
 * starts the web app at a fixed app path with the launch args and watches its webview. The app's
 * main view is added hidden when the webview reports ready, shown on the later state callback, and
 * removed from rootView when the app stops, so rootView and app are the state these callbacks
 * share.
 */
package com.zenterex.yipeitong;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.sdk.SDK;

class WebappModeListener implements ICore.ICoreStatusListener,IOnCreateSplashView {
	
	public static final String TAG="SDK_WebApp";
	View splashView=null;
	Activity activity;
	ViewGroup rootView;
	IApp app=null;
	String args;
	public WebappModeListener(Activity activity, ViewGroup rootView, String args) {
		this.activity=activity;
		this.rootView=rootView;
		this.args = args; 
	}

	// sdk初始化成功回调
	public void onCoreInitEnd(ICore coreHandler) {
		//启动应用
		app=SDK.startWebApp(activity, "/apps/H5435BFAB", 
		        args,  
		        new IWebviewStateListener(){
					@Override
					public Object onCallBack(int pType, Object pArgs) {
						switch(pType){
						case -1:{
							// webview 就绪：先隐藏再加入根布局
							IWebview pWebview = (IWebview) pArgs;
							View webappRootWebview = pWebview.obtainApp().obtainWebAppRootView().obtainMainView();
							webappRootWebview.setVisibility(View.INVISIBLE);
							// Index 0 places the web view beneath any views already in rootView.
							rootView.addView(webappRootWebview,0);
						}break;
						case 0:{
							break;
						}
						// Reads app, the value startWebApp returned, rather than pArgs.
						case 1:{
							// 显示应用根视图
							app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
							break;
						}
						}
						return null;
					}
		        	},
		        	WebappModeListener.this
		        
		        );
		app.setIAppStatusListener(new IApp.IAppStatusListener() {
			
			@Override
			public void onStart() {
				Log.e(TAG, "IAppStatusListener----onStart-----");
			}
			
			@Override
			public boolean onStop() {
				Log.e(TAG, "IAppStatusListener-----onStop----");
				// Detaching the main view lets a later start add it again, since addView refuses a
				// view that already has a parent.
				rootView.removeView(app.obtainWebAppRootView().obtainMainView());
				return false;
			}
			
			@Override
			public void onPause(IApp paramIApp, IApp paramIApp1) {
				Log.e(TAG, "IAppStatusListener----onPause-----");
			}
			
			@Override
			public String onStoped(boolean paramBoolean, String paramString) {
				Log.e(TAG, "IAppStatusListener----onStoped-----");			
				return null;
			}
		});
	}
	
	//SDK资源加载成功回调
	public void onCoreReady(ICore coreHandler) {
		Log.e(TAG,"onNewIntent-----onCoreReady----");
		SDK.initSDK(coreHandler);
		SDK.requestAllFeature();
		ImageLoaderUtil.initImageLoaderL(activity);
	}
	
	//SDK关闭回调
	public boolean onCoreStop() {
		return false;
	}
	
	//Splash创建回调
	public Object onCreateSplash(Context context) {
		// Returning null supplies no custom splash view.
		return null;
	}

	public void onCloseSplash() {
	}
}
