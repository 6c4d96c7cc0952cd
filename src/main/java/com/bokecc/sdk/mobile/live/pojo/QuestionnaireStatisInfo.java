/*
 * Parses questionnaire statistics from JSON: the questionnaire id, title and number of viewers who
 * submitted, then a list of Subject entries, each with Option entries carrying how many viewers
 * chose them. All top-level and option keys are required, so any missing one throws JSONException
 * and no object is built. Subjects and options keep their array order.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷统计对象
 */
public class QuestionnaireStatisInfo {

	private String id; // 问卷id
	private String title; // 问卷题目
	private int submitAnswerViewerCount;
	private ArrayList<Subject> subjects; // 习题列表

	public QuestionnaireStatisInfo(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		title = jsonObject.getString("title");
		submitAnswerViewerCount = jsonObject.getInt("submitAnswerViewerCount");
		subjects = new ArrayList<Subject>();
		JSONArray subjectArray = jsonObject.getJSONArray("subjects");
		for (int i = 0; i < subjectArray.length(); i++) {
			subjects.add(new Subject(subjectArray.getJSONObject(i)));
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getSubmitAnswerViewerCount() {
		return submitAnswerViewerCount;
	}

	public ArrayList<Subject> getSubjects() {
		return subjects;
	}

	public class Subject {
		private String id; // 自身id
		private int index; // 题目对应的题号
		private int type; // 题目类型 0:单选, 1:多选
		private String content; // 题目内容
		private ArrayList<Option> options; // 选项

		/**
		 * Only types 0 and 1 read options, and only when the key exists; any other type, or a
		 * missing key, leaves an empty list.
		 */
		public Subject(JSONObject jsonObject) throws JSONException {
			id = jsonObject.getString("id");
			index = jsonObject.getInt("index");
			type = jsonObject.getInt("type");
			content = jsonObject.getString("content");
			options = new ArrayList<Option>();
			if (type == 0 || type == 1) {
				if (jsonObject.has("options")) {
					JSONArray optionArray = jsonObject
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
		private int index; // 选项对应的索引
		private String content; // 选项内容
		private int selectedCount; // 选择此选项人数
		private int correct; // 是否是正确选项

		/**
		 * Unlike QuestionnaireInfo.Option, correct is required here, as is selectedCount.
		 */
		public Option(JSONObject jsonObject) throws JSONException {
			id = jsonObject.getString("id");
			index = jsonObject.getInt("index");
			content = jsonObject.getString("content");
			selectedCount = jsonObject.getInt("selectedCount");
			correct = jsonObject.getInt("correct");
		}

		public String getId() {
			return id;
		}

		public int getIndex() {
			return index;
		}

		public String getContent() {
			return content;
		}

		public int getSelectedCount() {
			return selectedCount;
		}

		/**
		 * The raw value as sent; no mapping to a boolean is applied.
		 */
		public int getCorrect() {
			return correct;
		}
	}

}
