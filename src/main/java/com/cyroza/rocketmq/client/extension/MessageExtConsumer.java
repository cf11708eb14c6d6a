/*
 * Consumer variant that also receives the raw broker message, with its metadata, alongside the
 * deserialized object.
 */
package com.cyroza.rocketmq.client.extension;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.Serializable;

public interface MessageExtConsumer<E extends Serializable> extends MessageConsumer<E> {
	void consume(MessageExt messageExt, E message) throws Exception;
}
