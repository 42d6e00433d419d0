/*
 * Holds constant strings for the Alipay payment integration: the partner and seller identifiers,
 * the merchant's RSA private key and Alipay's public key, all exposed as public static fields.
 */
package com.melvalor.xuanwen.alipay;

public final class Keys {
	/**
	 * 合作身份者id，以2088开头的16位纯数字
	 */
	public static final String DEFAULT_PARTNER = "YOUR_PARTNER_ID";

	/**
	 * 收款支付宝账号，一般情况下收款账号就是签约账号
	 */
	public static final String DEFAULT_SELLER = "YOUR_PARTNER_ID";

	/**
	 * 商户（RSA）私钥
	 */
	public static final String PRIVATE = "YOUR_RSA_PRIVATE_KEY";

	/**
	 * 支付宝公钥
	 */
	public static final String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnxj/9qwVfgoUh/y2W89L6BkRAFljhNhgPdyPuBV64bfQNN1PjbCzkIM6qRdKBoLPXmKKMiFYnkd6rAoprih3/PrQEB/VsW8OoM8fxn67UDYuyBTqA23MML9q1+ilIZwBC2AQ2UBVOrFXfFl75p6/B5KsiNG9zpgmLCUYuLkxpLQIDAQAB";
}
