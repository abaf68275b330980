/*
 * String tags naming where book resources come from, matched case-insensitively against the
 * configured resource type.
 */
package com.calrevo.snappviewerx;

public class Constants {
	public static final String RESOURCE_TYPE_LOCAL  = "LOCAL";
	public static final String RESOURCE_TYPE_GOOGLE_EXPANSION = "GOOGLE_EXPANSION";
	public static final String RESOURCE_TYPE_ZIP = "ZIP";
	public static final String RESOURCE_TYPE_MGB = "MGB";
}
