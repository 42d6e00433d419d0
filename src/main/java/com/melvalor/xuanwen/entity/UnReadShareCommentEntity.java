/*
 * Wraps one ShareEntity in a single public field, with no other logic.
 */
package com.melvalor.xuanwen.entity;

public class UnReadShareCommentEntity { 
	public ShareEntity share;
}
