package com.telrerix.processing.core.source;

/**
 * 信号接口
 */
public interface Signal {
	
	/**
	 * 获取当前信号值列表
	 */
	double[] getValues();
	
	/**
	 * 获取当前信号
	 */
	double getValue();
}
