/*
 * Wraps one ArticleEntity in a single public field, with no other logic.
 */
package com.melvalor.xuanwen.entity;

public class UnReadArticleCommentEntity { 
	public ArticleEntity article;
}
