/*
 * Holds the single report-handling instance, with a callback that only logs the outcome of a
 * string request, and a switch that turns off the global silent mode.
 */
package com.zalratec.control;

import unnamed.GlobalConfig;
import unnamed.LogUtil;

/**
 * 上报管理类
 */
public class ReportManager {

	private static ReportManager instance;    //单例模式
	
	
	/**
	 * Writes success results and failure messages to the log under one tag; it does nothing else.
	 */
	private CachedFetcher.StringCallback reportCallback = new CachedFetcher.StringCallback() {
		
		@Override
		public void onSuccess(String result) {
			LogUtil.info("mReportCallback", "success:" + result);
		}
		
		@Override
		public void onError(String message) {
			LogUtil.info("mReportCallback", "failure:" + message);
		}
		
	};
	
	
	private ReportManager() {
		
	}
	
	
	/**
	 *  获取单例模式
	 * @return 实例
	 */
	public static ReportManager getInstance() {
		if (instance == null)
			instance = new ReportManager();
		return instance;
	}
	
	
	
	/**
	 * 关闭静默模式标志
	 */
	public void clearFlag() {
		// Only clears the flag, so calling this when silent mode is already off changes nothing.
		if (GlobalConfig.silentMode) {
			GlobalConfig.silentMode = false;
		}
	}
	
	
}
