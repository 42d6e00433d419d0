/*
 * Holds a single ShareEntity in one public field and adds no behavior.
 */
package com.melvalor.xuanwen.entity;

public class UnReadShareEntity {
	public ShareEntity share;
}
