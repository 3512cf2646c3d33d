package com.telrerix.processing.core.source;

/**
 * 信号源访问器接口，用于访问信号源中的所有数据包
 *
 */
public interface SignalVisitor {

	/**
	 * 访问当前信号数据包
	 * 
	 * @param signal 信号数据包
	 */
	void visit(Signal signal);
}
