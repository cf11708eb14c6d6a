/*
 * Converts message objects to and from bytes in one of two formats. On the way back, it limits
 * which classes may be rebuilt to the given class-name prefixes. FASTJSON parser configurations
 * are cached in one static map shared by all callers, keyed by the prefix list, so repeated
 * messages reuse the same configuration.
 */
package com.cyroza.rocketmq.client.extension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cyroza.utils.SerializeUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public enum SerializeType {
	FASTJSON, JAVA;

	/** 每组类名前缀只建一次ParserConfig, 不在每条消息上重建 */
	private static final ConcurrentMap<List<String>, ParserConfig> PARSER_CONFIGS = new ConcurrentHashMap<>();
	
	public byte[] serialize(Serializable messageObject){
		byte[] messageBody = null; 
		switch (this) {
		case FASTJSON:
			// WriteClassName embeds the class name in the JSON, so deserialize can rebuild the
			// concrete type instead of a generic JSON structure.
			messageBody = JSON.toJSONBytes(messageObject, SerializerFeature.WriteClassName, SerializerFeature.BrowserCompatible);
			break;
		case JAVA:
			messageBody = SerializeUtil.serialize(messageObject);
			break;
		default:
			throw new UnsupportedOperationException("serializeType is not supported. "); 
		} 
		return messageBody;
	}
	
	/**
	 * @param acceptTypes
	 *            类名前缀, 只有以其开头的类才会被反序列化
	 */
	public Object deserialize(byte[] messageBody, String... acceptTypes){
		Object obj = null;
		switch (this) {
		case FASTJSON:
			// The array is copied so that a caller changing it later cannot alter a cached key.
			// Keys compare by content and order, so {"a","b"} and {"b","a"} create two entries.
			ParserConfig parserConfig = PARSER_CONFIGS.computeIfAbsent(Arrays.asList(acceptTypes.clone()), types -> {
				ParserConfig config = new ParserConfig();
				for (String acceptType : types) {
					config.addAccept(acceptType);
				}
				return config;
			});
			// With Object as the target type, the embedded class name decides the result type,
			// subject to the accepted prefixes.
			obj = JSON.parseObject(messageBody, StandardCharsets.UTF_8, Object.class, parserConfig, null, JSON.DEFAULT_PARSER_FEATURE, new Feature[0]);
			break;
		case JAVA:
			// The prefixes are passed through unchanged to the Java-serialization path.
			obj = SerializeUtil.deserializeObject(messageBody, acceptTypes);
			break;
		default:
			throw new UnsupportedOperationException("serializeType is not supported. ");
		}
		return obj;
	}

}
