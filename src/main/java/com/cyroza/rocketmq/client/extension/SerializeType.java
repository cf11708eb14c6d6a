package com.cyroza.rocketmq.client.extension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cyroza.utils.SerializeUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public enum SerializeType {
	FASTJSON, JAVA;
	
	public byte[] serialize(Serializable messageObject){
		byte[] jsonBytes = null; 
		switch (this) {
		case FASTJSON:
			jsonBytes = JSON.toJSONBytes(messageObject, SerializerFeature.WriteClassName, SerializerFeature.BrowserCompatible);
			break;
		case JAVA:
			jsonBytes = SerializeUtil.serialize(messageObject);
			break;
		default:
			throw new UnsupportedOperationException("serializeType is not supported. "); 
		} 
		return jsonBytes;
	}
	
	/**
	 * @param acceptTypes
	 *            类名前缀, 只有以其开头的类才会被反序列化
	 */
	public Object deserialize(byte[] messageBody, String... acceptTypes){
		Object obj = null;
		switch (this) {
		case FASTJSON:
			ParserConfig parserConfig = new ParserConfig();
			for (String acceptType : acceptTypes) {
				parserConfig.addAccept(acceptType);
			}
			obj = JSON.parseObject(messageBody, StandardCharsets.UTF_8, Object.class, parserConfig, null, JSON.DEFAULT_PARSER_FEATURE, new Feature[0]);
			break;
		case JAVA:
			obj = SerializeUtil.deserializeObject(messageBody, acceptTypes);
			break;
		default:
			throw new UnsupportedOperationException("serializeType is not supported. ");
		}
		return obj;
	}

}
