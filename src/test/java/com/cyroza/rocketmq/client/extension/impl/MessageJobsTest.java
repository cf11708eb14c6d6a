/*
 * Runs MessageProducerImpl and MessagePushConsumerImpl end to end. The helpers write a name-server
 * address into the Diamond snapshot folder, configure and start each bean through
 * afterPropertiesSet, and then wait for the Diamond client's second listener call. Tests send
 * Orders through the local broker and read what the Recorder queues captured. They reach the
 * wrapped RocketMQ clients through getMQProducer or by reflection, and destroy the beans at the
 * end.
 */
package com.cyroza.rocketmq.client.extension.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.cyroza.rocketmq.LocalRocketMQ;
import com.cyroza.rocketmq.client.extension.MessageConsumer;
import com.cyroza.rocketmq.client.extension.MessageExtConsumer;
import com.cyroza.rocketmq.client.extension.SerializeType;
import com.cyroza.rocketmq.client.extension.SerializeTypeTest.Order;
import com.cyroza.utils.DiamondUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each job through the real beans, started as Spring starts them, against the local broker and a Diamond folder under target/. */
public class MessageJobsTest {
	/**
	 * This is the folder the JM.SNAPSHOT.PATH property points at; diamond() writes its values
	 * beneath it.
	 */
	private static final File DIAMOND = new File("target/diamond").getAbsoluteFile();

	@BeforeClass
	public static void startServers() throws Exception {
		// These are set in @BeforeClass, so they are already in place when the first test builds a
		// bean that reads from Diamond.
		System.setProperty("DIAMOND.SERVER.IPS", "127.0.0.1");
		System.setProperty("JM.SNAPSHOT.PATH", DIAMOND.getPath());
		// LocalRocketMQ.start returns at once if a broker already exists, so every test in this
		// JVM shares one name server and broker.
		LocalRocketMQ.start();
	}

	/**
	 * For example, group test and dataId LiveTopic store the value in
	 * target/diamond/diamond/default_diamond/data/config-data/test/LiveTopic. A later call for the
	 * same key replaces the file.
	 */
	private static void diamond(String group, String dataId, String value) throws Exception {
		File file = new File(DIAMOND, "diamond/default_diamond/data/config-data/" + group + "/" + dataId);
		file.getParentFile().mkdirs();
		// written aside and moved in, so the client never reads a half-written file
		File written = new File(DIAMOND, dataId);
		Files.write(written.toPath(), value.getBytes("UTF-8"));
		// ATOMIC_MOVE throws an exception rather than copying when the move cannot be atomic. That
		// is why the temporary file sits under DIAMOND, on the same file system as the target.
		Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * The value is written before afterPropertiesSet, so the bean's first read from Diamond finds
	 * the local address. The method returns only after awaitDiamondListeners, because the client's
	 * later call restarts the bean.
	 */
	private static MessageProducerImpl producer(String topic, String tags) throws Exception {
		diamond("test", topic, LocalRocketMQ.NAMESRV_ADDR);
		MessageProducerImpl producer = new MessageProducerImpl();
		producer.setGroup("test");
		producer.setDataId(topic);
		producer.setTopic(topic);
		producer.setTags(tags);
		producer.afterPropertiesSet();
		LocalRocketMQ.awaitDiamondListeners("test", topic);
		return producer;
	}

	/**
	 * This works like producer(), but it also creates the topic first so the consumer sees its
	 * queues at once. Deserialization accepts only classes under "com.cyroza.".
	 */
	@SafeVarargs
	private static MessagePushConsumerImpl consumer(String topic, String subExpression, boolean orderly,
			MessageConsumer<Serializable>... messageConsumers) throws Exception {
		diamond("test", topic, LocalRocketMQ.NAMESRV_ADDR);
		LocalRocketMQ.createTopic(topic);
		MessagePushConsumerImpl consumer = new MessagePushConsumerImpl();
		consumer.setGroup("test");
		consumer.setDataId(topic);
		consumer.setTopic(topic);
		consumer.setSubExpression(subExpression);
		consumer.setOrderly(orderly);
		consumer.setAcceptTypes(new String[] { "com.cyroza." });
		consumer.setMessageConsumers(Arrays.asList(messageConsumers));
		consumer.afterPropertiesSet();
		LocalRocketMQ.awaitDiamondListeners("test", topic);
		return consumer;
	}

	/**
	 * The wrapped client is read afresh on each call, so after a restart it returns the current
	 * DefaultMQPushConsumer, not one a test saved earlier.
	 */
	private static DefaultMQPushConsumer rocketConsumer(MessagePushConsumerImpl consumer) throws Exception {
		Field field = MessagePushConsumerImpl.class.getDeclaredField("consumer");
		field.setAccessible(true);
		return (DefaultMQPushConsumer) field.get(consumer);
	}

	/** Records what it is given, and throws the first {@code failures} times. */
	static class Recorder implements MessageExtConsumer<Serializable> {
		final BlockingQueue<MessageExt> messageExts = new LinkedBlockingQueue<>();
		final BlockingQueue<Serializable> messages = new LinkedBlockingQueue<>();
		/**
		 * This is the number of leading two-argument calls that throw after recording.
		 */
		int failures;

		/**
		 * The two-argument form also calls this method, so messages gets one entry per delivery,
		 * including deliveries that then throw.
		 */
		public void consume(Serializable message) {
			messages.add(message);
		}

		public void consume(MessageExt messageExt, Serializable message) throws Exception {
			consume(message);
			messageExts.add(messageExt);
			// The decrement happens after the test. With failures = 1, the first call sees 1 > 0
			// and throws, leaving 0; the next sees 0 > 0, returns normally, and leaves -1.
			if (failures-- > 0) {
				throw new Exception("failing on purpose");
			}
		}
	}

	@Test
	public void producerSendsObjectsBytesAndWithCallback() throws Exception {
		MessageProducerImpl producer = producer("ProducerTopic", "tagP");
		Recorder recorder = new Recorder();
		MessagePushConsumerImpl consumer = consumer("ProducerTopic", "*", false, recorder);
		// Each key equals its Order's id, so a received message can be matched through getKeys().
		// The raw bytes are FASTJSON output and must come back unchanged as the body.
		byte[] bytes = SerializeType.FASTJSON.serialize(new Order("bytes", 1));
		CountDownLatch sent = new CountDownLatch(1);
		producer.send("object", new Order("object", 1));
		producer.send("bytes", bytes);
		producer.send("callback", new Order("callback", 1), new SendCallback() {
			public void onSuccess(SendResult sendResult) {
				sent.countDown();
			}

			public void onException(Throwable e) {
			}
		});
		// onException is empty, so a failed callback send shows up only as this 10-second wait
		// timing out.
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		// Three deliveries are expected in any order, which is why contains is used rather than
		// comparing in sequence. The key "bytes" must also decode to Order("bytes", 1).
		for (int i = 0; i < 3; i++) {
			MessageExt messageExt = recorder.messageExts.poll(30, TimeUnit.SECONDS);
			assertEquals("ProducerTopic", messageExt.getTopic());
			assertEquals("tagP", messageExt.getTags());
			assertTrue(recorder.messages.contains(new Order(messageExt.getKeys(), 1)));
			if (messageExt.getKeys().equals("bytes")) {
				assertArrayEquals(bytes, messageExt.getBody());
			}
		}
		producer.destroy();
		consumer.destroy();
	}

	@Test
	public void consumerFiltersTagsAndRedeliversWhenAConsumerThrows() throws Exception {
		BlockingQueue<Serializable> plain = new LinkedBlockingQueue<>();
		Recorder recorder = new Recorder();
		recorder.failures = 1;
		// The subscription is tagA only, so producerB's message must never arrive. plain is listed
		// before recorder, and recorder throws on its first call.
		MessagePushConsumerImpl consumer = consumer("ConsumerTopic", "tagA", false, plain::add, recorder);
		MessageProducerImpl producerB = producer("ConsumerTopic", "tagB");
		MessageProducerImpl producerA = producer("ConsumerTopic", "tagA");
		producerB.send("b", new Order("b", 1));
		producerA.send("a", new Order("a", 1));
		assertEquals(new Order("a", 1), recorder.messages.poll(30, TimeUnit.SECONDS));
		// The redelivery after the thrown exception gets the longer wait.
		assertEquals(new Order("a", 1), recorder.messages.poll(90, TimeUnit.SECONDS));
		// Both deliveries reached plain, so it holds two copies of Order a and nothing from tagB.
		assertEquals(Arrays.asList(new Order("a", 1), new Order("a", 1)), Arrays.asList(plain.toArray()));
		producerA.destroy();
		producerB.destroy();
		consumer.destroy();
	}

	@Test
	public void orderlyConsumerRedeliversWhenAConsumerThrows() throws Exception {
		Recorder recorder = new Recorder();
		recorder.failures = 1;
		MessagePushConsumerImpl consumer = consumer("OrderlyTopic", "*", true, recorder);
		// With orderly = true, the bean must register an orderly listener on the wrapped client.
		assertTrue(rocketConsumer(consumer).getMessageListener() instanceof MessageListenerOrderly);
		MessageProducerImpl producer = producer("OrderlyTopic", "tagO");
		producer.send("o", new Order("o", 1));
		// For the orderly consumer, the first delivery gets the long wait, and the redelivery
		// after the throw is expected within 30 seconds.
		assertEquals(new Order("o", 1), recorder.messages.poll(90, TimeUnit.SECONDS));
		assertEquals(new Order("o", 1), recorder.messages.poll(30, TimeUnit.SECONDS));
		producer.destroy();
		consumer.destroy();
	}

	@Test
	public void newDiamondValueRestartsProducerAndConsumer() throws Exception {
		MessageProducerImpl producer = producer("LiveTopic", "tagL");
		Recorder recorder = new Recorder();
		MessagePushConsumerImpl consumer = consumer("LiveTopic", "*", false, recorder);
		producer.send("before", new Order("before", 1));
		assertEquals(new Order("before", 1), recorder.messages.poll(30, TimeUnit.SECONDS));
		// These first clients are kept so the loop below can watch them shut down once the new
		// Diamond value arrives.
		DefaultMQProducer oldProducer = (DefaultMQProducer) producer.getMQProducer();
		DefaultMQPushConsumer oldConsumer = rocketConsumer(consumer);
		long start = System.currentTimeMillis();
		// localhost:9876 names the same name server in another spelling, so the restart shows in
		// getNamesrvAddr while messages still flow.
		diamond("test", "LiveTopic", "localhost:9876");
		// This polls every 100 ms and fails once 10 seconds pass without both old clients reaching
		// SHUTDOWN_ALREADY.
		while (oldProducer.getDefaultMQProducerImpl().getServiceState() != ServiceState.SHUTDOWN_ALREADY
				|| oldConsumer.getDefaultMQPushConsumerImpl().getServiceState() != ServiceState.SHUTDOWN_ALREADY) {
			assertTrue("old producer and consumer still running", System.currentTimeMillis() - start < 10000);
			Thread.sleep(100);
		}
		assertEquals("localhost:9876", ((DefaultMQProducer) producer.getMQProducer()).getNamesrvAddr());
		assertEquals("localhost:9876", rocketConsumer(consumer).getNamesrvAddr());
		producer.send("after", new Order("after", 1));
		assertEquals(new Order("after", 1), recorder.messages.poll(30, TimeUnit.SECONDS));

		// setNamesrvAddr followed by restartConsumer changes the address without Diamond. With an
		// empty address, restartConsumer must throw IllegalStateException.
		consumer.setNamesrvAddr(LocalRocketMQ.NAMESRV_ADDR);
		consumer.restartConsumer();
		assertEquals(LocalRocketMQ.NAMESRV_ADDR, rocketConsumer(consumer).getNamesrvAddr());
		consumer.setNamesrvAddr("");
		try {
			consumer.restartConsumer();
			fail();
		} catch (IllegalStateException expected) {
		}
		producer.destroy();
		consumer.destroy();
	}

	@Test
	public void decThreadNumLowersTheCorePoolSize() throws Exception {
		// The consumer is built with no MessageConsumers. After decThreadNum(5), the wrapped
		// client's consume service must report a core pool size of 5.
		MessagePushConsumerImpl consumer = consumer("ThreadTopic", "*", false);
		consumer.decThreadNum(5);
		assertEquals(5, rocketConsumer(consumer).getDefaultMQPushConsumerImpl().getConsumeMessageService().getCorePoolSize());
		consumer.destroy();
	}

	@Test
	public void destroyShutsProducerAndConsumerDown() throws Exception {
		MessageProducerImpl producer = producer("DestroyTopic", "tagD");
		MessagePushConsumerImpl consumer = consumer("DestroyTopic", "*", false);
		producer.destroy();
		consumer.destroy();
		// Both states are read after destroy, through getMQProducer and the reflected field.
		// Destroy must therefore leave those references pointing at the shut-down clients.
		assertEquals(ServiceState.SHUTDOWN_ALREADY, ((DefaultMQProducer) producer.getMQProducer()).getDefaultMQProducerImpl().getServiceState());
		assertEquals(ServiceState.SHUTDOWN_ALREADY, rocketConsumer(consumer).getDefaultMQPushConsumerImpl().getServiceState());
	}

	@Test
	public void diamondUtilMainPrintsTheValue() throws Exception {
		diamond("rocketmq", "url", LocalRocketMQ.NAMESRV_ADDR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is captured while DiamondUtil.main runs, and the finally block restores it
		// even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			DiamondUtil.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// The output must contain "restart service : " followed by the address that was just
		// written for rocketmq/url.
		assertTrue(out.toString().contains("restart service : " + LocalRocketMQ.NAMESRV_ADDR));
	}
}
