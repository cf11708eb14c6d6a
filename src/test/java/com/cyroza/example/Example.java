package com.cyroza.example;

import com.cyroza.rocketmq.LocalRocketMQ;
import com.cyroza.rocketmq.client.extension.MessageConsumer;
import com.cyroza.rocketmq.client.extension.MessageProducer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The example: starts the local RocketMQ name server and broker, loads example.xml (a producer and a consumer that
 * read the name-server address from Diamond, group rocketmq, dataId url), sends each word given on the command line
 * and waits until the consumer has printed it as received.
 */
public class Example {
	private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

	/** Prints each message it receives. */
	public static class PrintingConsumer implements MessageConsumer<String> {

		@Override
		public void consume(String message) {
			System.out.println("received: " + message);
			RECEIVED.add(message);
		}
	}

	public static void main(String[] args) throws Exception {
		LocalRocketMQ.start();
		LocalRocketMQ.createTopic("ExampleTopic");
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
		LocalRocketMQ.awaitDiamondListeners("rocketmq", "url");
		MessageProducer producer = context.getBean(MessageProducer.class);
		for (String word : args) {
			producer.send(word, word);
			System.out.println("sent: " + word);
		}
		Set<String> waiting = new HashSet<>(Arrays.asList(args));
		while (!waiting.isEmpty()) {
			String word = RECEIVED.poll(60, TimeUnit.SECONDS);
			if (word == null) {
				throw new IllegalStateException("not received: " + waiting);
			}
			waiting.remove(word);
		}
		context.close();
		// the local broker's threads would keep the JVM alive
		System.exit(0);
	}
}
