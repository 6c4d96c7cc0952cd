/*
 * Parses the logged-in viewer from JSON, with name, key and id all required and groupId optional.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class Viewer {
	
 	// 姓名
	private String name;
	
	// 用户key，一次登录的key，在同ID登录新客户端时原有客户端被踢下线，不唯一
	private String key;
	
	// 用户ID，同一账号在线时，不能多端登录，踢掉之前登录的，唯一
	private String id;

	// 分组id
	private String groupId;

	public Viewer(JSONObject jsonObject) throws JSONException {
		name = jsonObject.getString("name");
		key = jsonObject.getString("key");
		id = jsonObject.getString("id");
		if(jsonObject.has("groupId")){
			groupId = jsonObject.getString("groupId");
		}else{
			// Absent groupId becomes an empty string, so getGroupId returns null only after
			// setGroupId(null).
			groupId = "";
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
}
