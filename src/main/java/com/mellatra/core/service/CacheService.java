/*
 * Maps keys to stored text; inserting a key again keeps only its newest text.
 */
package com.mellatra.core.service;

/**
 * Text kept under a key across starts.
 */
public interface CacheService {

	/**
	 * The text last inserted under key, or null.
	 */
	String getData(String key);

	void insert(String key, String data);
}
