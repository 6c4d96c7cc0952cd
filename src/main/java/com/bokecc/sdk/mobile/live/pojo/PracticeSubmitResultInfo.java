/*
 * Turns a submitted-answer result from JSON into an object holding the question id, the type, the
 * answerResult code and a list of Option entries parsed in array order. All keys are read with
 * throwing getters, so a missing key in the result or in any option aborts construction with
 * JSONException.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题结果对象
 */
public class PracticeSubmitResultInfo {

	private String id; // 问题id
	private int type; // 问题类型
	private int answerResult; // 答题结果
	private ArrayList<Option> options; // 选项对象

	/**
	 * The options list is created before the array is read, but the constructor throws if
	 * "options" is absent, so no partly built object is returned.
	 */
	public PracticeSubmitResultInfo(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		type = jsonObject.getInt("type");
		answerResult = jsonObject.getInt("answerResult");
		options = new ArrayList<Option>();
		JSONArray optionArray = jsonObject.getJSONArray("options");
		for (int i = 0; i < optionArray.length(); i++) {
			options.add(new Option(optionArray.getJSONObject(i)));
		}
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getAnswerResult() {
		return answerResult;
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	public class Option {
		private String id; // 选项id
		private int index; // 选项索引
		private int count; // 选项人数
		private String percent; // 选项百分比
		private int correctFlag; // 是否是正确选项

		/**
		 * Every option needs id, index, count, percent and isCorrect.
		 */
		public Option(JSONObject jsonObject) throws JSONException {
			id = jsonObject.getString("id");
			index = jsonObject.getInt("index");
			count = jsonObject.getInt("count");
			percent = jsonObject.getString("percent");
			correctFlag = jsonObject.getInt("isCorrect");
		}

		public String getId() {
			return id;
		}

		public int getIndex() {
			return index;
		}

		public int getCount() {
			return count;
		}

		public String getPercent() {
			return percent;
		}

		/**
		 * True only when isCorrect was exactly 1.
		 */
		public boolean isCorrect() {
			return correctFlag == 1;
		}
	}

}
