/*
 * Checks that each SerializeType constant turns an Order into bytes and back into an equal Order,
 * and refuses the Order when the accepted prefix does not cover its class.
 */
package com.cyroza.rocketmq.client.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.Objects;

import org.junit.Test;

public class SerializeTypeTest {

	public static class Order implements Serializable {
		public String id;
		public int amount;

		public Order() {
		}

		public Order(String id, int amount) {
			this.id = id;
			this.amount = amount;
		}

		@Override
		public boolean equals(Object other) {
			// The comparison uses getClass, not instanceof, so a deserialized object of any other
			// class, even a subclass, does not count as equal.
			return other != null && other.getClass() == Order.class && Objects.equals(id, ((Order) other).id)
					&& amount == ((Order) other).amount;
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, amount);
		}
	}

	@Test
	public void eachTypeGivesBackAnEqualObjectOfTheSendersClass() {
		Order order = new Order("A-1", 3);
		for (SerializeType type : SerializeType.values()) {
			assertEquals(type.name(), order, type.deserialize(type.serialize(order), "com.cyroza."));
		}
	}

	@Test
	public void eachTypeRefusesAClassThatIsNotAccepted() {
		for (SerializeType type : SerializeType.values()) {
			try {
				// Order's class name is
				// com.cyroza.rocketmq.client.extension.SerializeTypeTest$Order, which the prefix
				// "com.cyroza.example." does not cover. Any RuntimeException counts as the
				// refusal.
				type.deserialize(type.serialize(new Order("A-1", 3)), "com.cyroza.example.");
				fail(type.name());
			} catch (RuntimeException expected) {
			}
		}
	}
}
