/*
 * Declares a type holding one private string id with no methods.
 */
package com.bokecc.sdk.mobile.live.replay.local;

public class Request {
	private String id;
}
