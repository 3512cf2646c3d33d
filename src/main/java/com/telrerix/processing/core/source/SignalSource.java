/*
 * Lets a SignalVisitor be handed the signals a source holds.
 */
package com.telrerix.processing.core.source;

/**
 * 信号源接口
 */
public interface SignalSource {
	void accept(SignalVisitor visitor);

	void acceptScaled(SignalVisitor visitor, double frequency);
}
