package com.cyroza.rocketmq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.constant.PermName;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import com.cyroza.utils.DiamondUtil;
import com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The real RocketMQ name server and broker, started in this JVM on 127.0.0.1 for the tests and the example;
 * each start keeps its files in a new folder under target/rocketmq.
 */
public class LocalRocketMQ {
	public static final String NAMESRV_ADDR = "127.0.0.1:9876";
	private static BrokerController broker;

	public static synchronized void start() throws Exception {
		if (broker != null) {
			return;
		}
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		File home = new File("target/rocketmq/" + System.currentTimeMillis()).getAbsoluteFile();

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(home + "/kvConfig.json");
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(9876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr(NAMESRV_ADDR);
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(10911);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(home + "/store");
		storeConfig.setStorePathCommitLog(home + "/store/commitlog");
		storeConfig.setMapedFileSizeCommitLog(16 * 1024 * 1024);
		broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
		broker.initialize();
		broker.start();
	}

	/** Creates the topic on the broker, so that a consumer started before the first send sees it at once. */
	public static void createTopic(String topic) {
		broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
		broker.registerBrokerAll(true, false);
	}

	/**
	 * The diamond client calls each new listener once more, soon after DiamondUtil's own call, and the beans restart
	 * on it: returns once the listeners of group and dataId have had that call, so that a send does not meet a
	 * producer being replaced.
	 */
	public static void awaitDiamondListeners(String group, String dataId) throws InterruptedException {
		CountDownLatch calls = new CountDownLatch(2);
		DiamondUtil.registDiamondListener(new ManagerListenerAdapter() {

			@Override
			public void receiveConfigInfo(String configInfo) {
				calls.countDown();
			}
		}, group, dataId);
		if (!calls.await(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("no call from the diamond client for " + group + "/" + dataId);
		}
	}
}
