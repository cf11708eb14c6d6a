/*
 * Spring-managed push consumer that takes its name-server address from a diamond listener and
 * replaces its RocketMQ consumer on each pushed value. Every restart builds a new consumer from
 * the stored settings, subscribes it, attaches an orderly or concurrent listener and starts it;
 * only then is it swapped in and the old one shut down. The listener decodes each body once with
 * serializeType and acceptTypes and passes the object to every MessageConsumer in list order. Any
 * consumer exception turns into a retry of the batch. Connection settings take effect only at the
 * next restart.
 */
package com.cyroza.rocketmq.client.extension.impl;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.cyroza.rocketmq.client.extension.MessageConsumer;
import com.cyroza.rocketmq.client.extension.MessageExtConsumer;
import com.cyroza.rocketmq.client.extension.SerializeType;
import com.cyroza.utils.DiamondUtil;
import com.cyroza.utils.RunTimeUtil;
import com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MessagePushConsumerImpl implements InitializingBean, DisposableBean {
	private final static Logger log = LoggerFactory.getLogger(MessagePushConsumerImpl.class);
	/**
	 * Chooses how deserializeMsg decodes bodies and is read on every message.
	 */
	private SerializeType serializeType=SerializeType.FASTJSON;	
	private String consumerGroup;
	private String topic;
	private String subExpression;
	/**
	 * Name of a MessageModel constant; null keeps the client default. An unknown name throws
	 * inside the restart's try block, so that restart is abandoned.
	 */
	private String messageModel;
	/**
	 * Null thread and batch settings leave the client defaults in place.
	 */
	private Integer consumeThreadMin;
	private Integer consumeThreadMax;
	private Integer consumeMessageBatchMaxSize;
	private DefaultMQPushConsumer consumer;
	private String dataId;
	private String group;
	private String namesrvAddr;
	private String instanceName;// 相同JVM下，如果监听多个集群则instanceName必须保持唯一，否则集群监听不生效
	/**
	 * Called in list order for every message; all of them receive the same decoded object.
	 */
	private List<MessageConsumer<Serializable>> messageConsumers;
	private boolean orderly = false;	
	/**
	 * Passed to every deserialize call.
	 */
	private String[] acceptTypes = {};// 消息中允许反序列化的类名前缀

	@Override
	public void destroy() throws Exception {
		if (this.consumer != null) {
			this.consumer.shutdown();
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		registDiamondListener();
	}

	/**
	 * 监听diamond配置变更
	 * */
	private void registDiamondListener() {
		DiamondUtil.registDiamondListener(new ManagerListenerAdapter() {

			@Override
			public void receiveConfigInfo(String configInfo) {
				log.info("group=" + group + ","+"dataId=" + dataId + "==>receiveConfigInfo=" + configInfo);
				restartConsumer(configInfo);
			}

		}, this.group, this.dataId);
	}

	/**
	 * Restarts with the address already held, for example one set by setNamesrvAddr or remembered
	 * from the last push. A null or empty address throws IllegalStateException.
	 */
	public void restartConsumer() {
		if (this.namesrvAddr == null || "".equals(this.namesrvAddr)) {
			throw new IllegalStateException("namesrvAddr is empty! ");
		}
		restartConsumer(this.namesrvAddr);
	}

	/**
	 * The method is synchronized, so pushes and manual restarts swap one at a time and each old
	 * instance is shut down once.
	 */
	public synchronized void restartConsumer(String configInfo) {
		// The address is recorded before anything can fail, so a later no-argument
		// restartConsumer() reuses it even if this start fails.
		this.namesrvAddr = configInfo;
		// 先创建一个新的实例 用以代替原来的实例 这个新的实例要成功的关闭原有实例
		// 这样可以解决因 配置信息NameServer 的变化，而没有消费者来监听这个MQ
		DefaultMQPushConsumer consumerNew = new DefaultMQPushConsumer(
				StringUtils.defaultIfBlank(consumerGroup, topic));
		// The group chosen just above falls back to topic when consumerGroup is blank, so " " with
		// topic "orders" gives "orders". An unset instanceName is replaced by a generated one.
		if (this.instanceName != null) {
			consumerNew.setInstanceName(this.instanceName);
		} else {
			consumerNew.setInstanceName(RunTimeUtil.getRocketMqUniqeInstanceName());
		}
		consumerNew.setNamesrvAddr(configInfo);

		try {
			// Subscription and every setting below happen before start. Any exception in this
			// block abandons the new instance and keeps the current one.
			consumerNew.subscribe(topic, subExpression);
			if (messageModel != null) {
				consumerNew.setMessageModel(MessageModel.valueOf(messageModel));
			}
			if (consumeThreadMin != null) {
				consumerNew.setConsumeThreadMin(consumeThreadMin);
			}
			if (consumeThreadMax != null) {
				consumerNew.setConsumeThreadMax(consumeThreadMax);
			}
			if (consumeMessageBatchMaxSize != null) {
				consumerNew.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
			}
			// A group with no stored progress starts from the earliest retained message rather
			// than the newest.
			consumerNew.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
            
            if (orderly) {
                consumerNew.registerMessageListener(new MessageListenerOrderly() {
                    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                        for (MessageExt msg : msgs) {
                        	// Decoded once per message, outside the try, so one object is shared
                        	// by all consumers.
                        	Object messageObject = deserializeMsg(msg.getBody());
                            for (MessageConsumer<Serializable> messageConsumer : messageConsumers) {
                                try {
                                    log.info("rocketmq consumer instance=" + messageConsumer +",receive message:" + msg);
                                    // A MessageExtConsumer also receives the raw message, and its
                                    // one-argument consume is not called here. A body that decodes
                                    // to a non-Serializable object fails the cast inside the try
                                    // and counts as a consumer failure.
                                    if (messageConsumer instanceof MessageExtConsumer) {
                                    	((MessageExtConsumer<Serializable>) messageConsumer).consume(msg, (Serializable)messageObject);
									}else {
										messageConsumer.consume((Serializable)messageObject);
									}
								} catch (Exception e) {
                                    log.error("rocketmq consumer instance=" + messageConsumer +",receive message:" + msg, e);
                                    // The first failure ends the whole batch, so work already done
                                    // is repeated when the queue resumes. For example, with
                                    // consumers [A, B] and batch [m1, m2], B failing on m2 means A
                                    // receives m1 and m2 again.
                                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                                }
                            }
                        }
                        return ConsumeOrderlyStatus.SUCCESS;
                    }
                });
            } else {
                consumerNew.registerMessageListener(new MessageListenerConcurrently() {
                    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                            ConsumeConcurrentlyContext context) {
                        for (MessageExt msg : msgs) {
                        	Object messageObject = deserializeMsg(msg.getBody());
                            for (MessageConsumer<Serializable> messageConsumer : messageConsumers) {
                                try {
                                    log.info("rocketmq consumer instance=" + messageConsumer +",receive message:" + msg);
                                    if (messageConsumer instanceof MessageExtConsumer) {
                                    	((MessageExtConsumer<Serializable>) messageConsumer).consume(msg, (Serializable)messageObject);
									}else {
										messageConsumer.consume((Serializable)messageObject);
									}
								} catch (Exception e) {
                                    log.error("rocketmq consumer instance=" + messageConsumer +",receive message:" + msg, e);
                                    // Same rule as the orderly branch, except the batch is handed
                                    // back for later redelivery instead of pausing the queue.
                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                }
                            }
                        }
                        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                    }
                });
            }

            // Start failures are caught below like configuration errors, leaving the running
            // consumer untouched.
            consumerNew.start();
            log.info(" DefaultMQPushConsumer Started.");
        } catch (Exception e) {
            log.error("rocketmq restartConsumer error", e);
            return;
        }

		// The old and new consumers both run until the shutdown below, so consumption does not
		// stop during the switch.
		DefaultMQPushConsumer oldInstance = this.consumer;
		this.consumer = consumerNew;

		if (oldInstance != null) {
			oldInstance.shutdown();
		}
	}

	/**
     * 反序列化二进制消息
     */
    protected Object deserializeMsg(byte[] body){
        // Protected, so a subclass can change decoding for both listener kinds in one place.
        return serializeType.deserialize(body, acceptTypes);
    }

	/**
	 * 动态减线程数
	 */
	public void decThreadNum(int corePoolSize) {
		// Acts only on the current consumer and requires one to have been started. The next
		// restart builds a fresh consumer from consumeThreadMin and consumeThreadMax, so this
		// change is lost.
		this.consumer.getDefaultMQPushConsumerImpl().getConsumeMessageService().updateCorePoolSize(corePoolSize);
	}

	public void setConsumerGroup(String consumerGroup) {
		this.consumerGroup = consumerGroup;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setSubExpression(String subExpression) {
		this.subExpression = subExpression;
	}

	public void setMessageConsumers(List<MessageConsumer<Serializable>> messageConsumers) {
		this.messageConsumers = messageConsumers;
	}

	public String getMessageModel() {
		return messageModel;
	}

	public void setMessageModel(String messageModel) {
		this.messageModel = messageModel;
	}

	public void setConsumeThreadMax(Integer consumeThreadMax) {
		this.consumeThreadMax = consumeThreadMax;
	}

	public void setConsumeThreadMin(Integer consumeThreadMin) {
		this.consumeThreadMin = consumeThreadMin;
	}

	public void setConsumeMessageBatchMaxSize(Integer consumeMessageBatchMaxSize) {
		this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setNamesrvAddr(String namesrvAddr) {
		this.namesrvAddr = namesrvAddr;
	}

	public String getNamesrvAddr() {
		return namesrvAddr;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/** 该属性只是为了兼容配置 */
	public void setDiamondIpList(String diamondIpList) {
		// The argument is ignored; only the warning is logged.
		log.warn("不推荐使用这行配置,"
				+ "建议配置diamond配置文件ServerAddress：<property name=\"diamondIpList\" value=\"${diamond.ipList}\" />");
	}

	public void setSerializeType(String serializeType) {
		// Parsing is case-insensitive; null means FASTJSON and any other unknown name throws
		// IllegalArgumentException.
		this.serializeType = SerializeType.valueOf(serializeType != null ? serializeType.toUpperCase() : "FASTJSON");
	}	
	
	public SerializeType getSerializeType() {
		return serializeType;
	}

	public void setSerializeType(SerializeType serializeType) {
		this.serializeType = serializeType;
	}

	public boolean isOrderly() {
		return orderly;
	}

	public void setOrderly(boolean orderly) {
		this.orderly = orderly;
	}

	public void setAcceptTypes(String[] acceptTypes) {
		// Takes effect on the next decoded message without a restart, because deserializeMsg reads
		// the field each time.
		this.acceptTypes = acceptTypes;
	}

}
