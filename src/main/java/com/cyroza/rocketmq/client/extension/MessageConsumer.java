/*
 * Callback contract for handing one deserialized message object to application code.
 */
package com.cyroza.rocketmq.client.extension;

import java.io.Serializable;

public interface MessageConsumer<E extends Serializable> {
	void consume(E message) throws Exception;

}
