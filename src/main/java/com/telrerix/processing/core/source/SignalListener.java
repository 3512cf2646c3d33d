package com.telrerix.processing.core.source;

import com.telrerix.processing.core.model.Feature;

import java.util.List;

/**
 * 信号监听器
 */
public interface SignalListener {

	/**
	 * 接收信号事件
	 * 
	 * @param value 信号值
	 */
	void onSample(double value);
	
	/**
	 * 接收特征值事件
	 * 
	 * @param value 信号值
	 */
	void onSampleWithFeature(double value, Feature feature, List<Object> args);

	/**
	 * 窗口结束事件
	 * 
	 * @param feature 当前计算的特征值
	 */
	void onWindowEnd(double feature);

}
