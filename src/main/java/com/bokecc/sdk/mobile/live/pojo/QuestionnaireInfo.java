/*
 * Parses a questionnaire pushed as JSON into its id, title, two control flags and a list of
 * Subject entries, each holding its own Option list. Subjects and options are kept in array order.
 * Options are only read for subject types 0 and 1, so other subject types always carry an empty
 * list. Missing flags default to 0 rather than failing, but a missing id, title, subjects array or
 * required subject or option key throws JSONException.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷对象
 */
public class QuestionnaireInfo {

	private String id; // 问卷id
	private String title; // 问卷标题
	private int submitedAction; // 已经提交问卷,是否可以继续提交 1表示不可以, 0 表示可以
	private int forcibly; // 停止广播 1表示强制退出, 0 表示不能 也就是主播结束问卷时是强制学生提交还是停留在当前页面等待提交
	private ArrayList<Subject> subjects; // 题目列表导引

	public QuestionnaireInfo(JSONObject jsonObject) throws JSONException {

		id = jsonObject.getString("id");
		title = jsonObject.getString("title");
		if (jsonObject.has("submitedAction")) {
			submitedAction = jsonObject.getInt("submitedAction");
		} else {
			submitedAction = 0;
		}

		// Subjects are parsed before forcibly, so a bad subject throws before that flag is looked
		// at.
		subjects = new ArrayList<Subject>();
		JSONArray subjectArray = jsonObject.getJSONArray("subjects");
		for (int i = 0; i < subjectArray.length(); i++) {
			subjects.add(new Subject(subjectArray.getJSONObject(i)));
		}

		if (jsonObject.has("forcibly")) {
			forcibly = jsonObject.getInt("forcibly");
		} else {
			forcibly = 0;
		}
		
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<Subject> getSubjects() {
		return subjects;
	}
	
	public int getSubmitedAction() {
		return submitedAction;
	}
	
	public int getForcibly() {
		return forcibly;
	}

	public class Subject {

		private String id; // 题目id
		private int index; // 题目对应索引
		private int type; // 题目类型 0: 单选, 1：多选
		private String content; // 题目内容
		private ArrayList<Option> options; // 选项列表

		/**
		 * A subject of type 0 or 1 without "options" still gets an empty list rather than null.
		 */
		public Subject(JSONObject subjectJsonObject) throws JSONException {
			id = subjectJsonObject.getString("id");
			index = subjectJsonObject.getInt("index");
			type = subjectJsonObject.getInt("type");
			content = subjectJsonObject.getString("content");
			options = new ArrayList<Option>();
			if (type == 0 || type == 1) {
				if (subjectJsonObject.has("options")) {
					JSONArray optionArray = subjectJsonObject
							.getJSONArray("options");
					for (int i = 0; i < optionArray.length(); i++) {
						options.add(new Option(optionArray.getJSONObject(i)));
					}
				}
			}
		}

		public String getId() {
			return id;
		}

		public int getIndex() {
			return index;
		}

		public int getType() {
			return type;
		}

		public String getContent() {
			return content;
		}

		public ArrayList<Option> getOptions() {
			return options;
		}

	}

	public class Option {
		private String id; // 选项id
		private int index; // 选项对应索引
		private int correct; // 是否是正确结果 非后台发送的值都为0
		private String content; // 选项内容

		/**
		 * correct falls back to 0 when the key is absent, so getCorrect cannot tell an absent
		 * value from an explicit 0.
		 */
		public Option(JSONObject optionJsonObject) throws JSONException {
			id = optionJsonObject.getString("id");
			index = optionJsonObject.getInt("index");
			if (optionJsonObject.has("correct")) {
				correct = optionJsonObject.getInt("correct");
			} else {
				correct = 0;
			}
			content = optionJsonObject.getString("content");
		}

		public String getId() {
			return id;
		}

		public int getIndex() {
			return index;
		}

		public int getCorrect() {
			return correct;
		}

		public String getContent() {
			return content;
		}
	}
}
