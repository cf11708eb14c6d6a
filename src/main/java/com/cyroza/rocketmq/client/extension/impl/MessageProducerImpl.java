/*
 * Spring-managed producer whose name-server address comes from a diamond configuration listener
 * rather than from a property. After its properties are set, it registers the listener. Each
 * pushed value builds and starts a fresh producer, and only then is the new producer swapped in
 * and the old one shut down. The send methods wrap the payload with the configured topic and tags,
 * serializing objects through serializeType, and go through whichever producer is current; destroy
 * shuts that producer down.
 */
package com.cyroza.rocketmq.client.extension.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.cyroza.rocketmq.client.extension.MessageProducer;
import com.cyroza.rocketmq.client.extension.SerializeType;
import com.cyroza.utils.DiamondUtil;
import com.cyroza.utils.RunTimeUtil;
import com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MessageProducerImpl implements InitializingBean, DisposableBean,MessageProducer {
	private final static Logger log = LoggerFactory.getLogger(MessageProducerImpl.class);
	/**
	 * Used only by the object-taking send methods; the byte[] overload bypasses it.
	 */
	private SerializeType serializeType=SerializeType.FASTJSON;
	/**
	 * 4 × 1024 × 1024 = 4,194,304 bytes. It is read only when a producer is built, so a change
	 * takes effect at the next restart.
	 */
	private int maxMessageSize = 1024 * 1024 * 4;
	private String topic;
	private String tags;
	private DefaultMQProducer producer;
	private String dataId;
	private String group;

	@Override
	public void destroy() throws Exception {
		if (this.producer != null) {
			this.producer.shutdown();
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration reads group and dataId, so both setters must already have run, which Spring
		// guarantees before this callback.
		registDiamondListener();
	}

	/**
	 * 监听diamond配置变更
	 * */
	private void registDiamondListener() {
		DiamondUtil.registDiamondListener(new ManagerListenerAdapter() {

			@Override
			public void receiveConfigInfo(String configInfo) {
				// Every pushed value is used as the name-server address and triggers a restart,
				// even if it is unchanged.
				restartProducer(configInfo);
			}

		}, this.group, this.dataId);
	}

	/**
	 * 动态启动rocketmq
	 * 
	 * @param configInfo
	 *            nameserver地址信息
	 * */
	public synchronized void restartProducer(String configInfo) {

		// The method is synchronized, so overlapping pushes swap one at a time and each old
		// instance is shut down once.
		DefaultMQProducer producerNew = null;
		try {
			// The topic name doubles as the producer group.
			producerNew = new DefaultMQProducer(topic);
			producerNew.setNamesrvAddr(configInfo);
			producerNew.setMaxMessageSize(maxMessageSize);
			producerNew.setInstanceName(RunTimeUtil.getRocketMqUniqeInstanceName());
			producerNew.start();
		} catch (MQClientException e) {
			log.error("rocketmq restartProducer error ", e);
			// On a failed start, the previous producer, if any, stays in use.
			return;
		}

		DefaultMQProducer oldInstance = this.producer;
		// The new producer is published before the old one is shut down, so sends issued from here
		// on go to the started instance.
		this.producer = producerNew;

		if (oldInstance != null) {
			oldInstance.shutdown();
		}
	}

	public <E extends Serializable> SendResult send(String key, E messageObject) throws MQClientException,
			RemotingException, MQBrokerException, InterruptedException {
		Message msg = new Message(topic, tags, key, serializeType.serialize(messageObject));
		// Requires restartProducer to have succeeded at least once; until then, producer is null.
		SendResult sendResult = this.producer.send(msg);
		log.info("rocketmq send success,key=" + key + ";sendResult:" + sendResult);
		return sendResult;
	}

	@Override
	public SendResult send(String key, byte[] message) throws MQClientException,
			RemotingException, MQBrokerException, InterruptedException {

		Message msg = new Message(topic, tags, key, message);
		SendResult sendResult = this.producer.send(msg);
		log.info("rocketmq send success,key=" + key + ";sendResult:" + sendResult);
		return sendResult;
	}

	public <E extends Serializable> void send(String key, E messageObject, SendCallback sendCallback)
			throws MQClientException, RemotingException, InterruptedException {
		Message msg = new Message(topic, tags, key, serializeType.serialize(messageObject));
		// Returns once the send is dispatched. The outcome reaches sendCallback, so this log line
		// does not confirm delivery.
		this.producer.send(msg, sendCallback);
		log.info("rocketmq send key=" + key);
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/** 该属性只是为了兼容配置 */
	public void setDiamondIpList(String diamondIpList) {
		// The argument is ignored; only the warning is logged.
		log.warn("不推荐使用这行配置,"
				+ "建议配置diamond配置文件ServerAddress：<property name=\"diamondIpList\" value=\"${diamond.ipList}\" />");
	}

	public void setSerializeType(String serializeType) {
		// Parsing is case-insensitive, so "java" becomes JAVA. Null falls back to FASTJSON, and
		// any other unknown name throws IllegalArgumentException from valueOf.
		this.serializeType = SerializeType.valueOf(serializeType != null ? serializeType.toUpperCase() : "FASTJSON");
	}	
	
	public SerializeType getSerializeType() {
		return serializeType;
	}

	public void setSerializeType(SerializeType serializeType) {
		this.serializeType = serializeType;
	}

	@Override
	public MQProducer getMQProducer() {
		return producer;
	}

}
