/*
 * Final class holding seven public int constants with consecutive values, RESOURCE_ID_1 lowest and
 * RESOURCE_ID_7 highest, each one above the one before.
 */
package com.google.android.gms.ads.resources;

public final class AdResourceIds {
	public static final int RESOURCE_ID_1 = 2131624141;
	public static final int RESOURCE_ID_2 = 2131624142;
	public static final int RESOURCE_ID_3 = 2131624143;
	public static final int RESOURCE_ID_4 = 2131624144;
	public static final int RESOURCE_ID_5 = 2131624145;
	public static final int RESOURCE_ID_6 = 2131624146;
	public static final int RESOURCE_ID_7 = 2131624147;
}
