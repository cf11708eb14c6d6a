/*
 * Sending contract for keyed messages. Objects are serialized before sending, raw bytes are sent
 * as they are, and the callback form reports its result through the callback instead of returning
 * it.
 */
package com.cyroza.rocketmq.client.extension;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.MQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.remoting.exception.RemotingException;

import java.io.Serializable;

public interface MessageProducer {
	<E extends Serializable> SendResult send(String key, E messageObject) throws MQClientException,
			RemotingException, MQBrokerException, InterruptedException;

	SendResult send(String key, byte[] messageBody) throws MQClientException,
			RemotingException, MQBrokerException, InterruptedException;

	<E extends Serializable> void send(String key, E messageObject, SendCallback sendCallback)
			throws MQClientException, RemotingException, InterruptedException;

	/**
	 * Exposes the underlying RocketMQ client for operations this interface does not wrap.
	 */
	MQProducer getMQProducer();
}
