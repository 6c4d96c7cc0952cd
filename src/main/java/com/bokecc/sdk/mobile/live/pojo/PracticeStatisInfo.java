/*
 * Builds a read-only view of per-question answer statistics from a JSON object: the outer
 * constructor copies the question-level counts, then turns each entry of the "options" array into
 * an OptionStatis, in array order. Every key is read with a throwing getter, so one missing or
 * mistyped key at either level makes the whole construction fail with JSONException. The rate and
 * percentage values stay strings exactly as received; nothing is computed from the counts.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题统计对象
 */
public class PracticeStatisInfo {

	private String id; // 问题id
	private int type; // 问题类型
	private int status; // 答题status操作
	private int answerPersonNum; // 答题人数
	private int correctPersonNum; // 正确答题人数
	private String correctRate; // 正确率
	private ArrayList<OptionStatis> options; // 选项统计

	/**
	 * Needs id, type, status, answerPersonNum, correctPersonNum, correctRate and options; an empty
	 * options array yields an empty list.
	 */
	public PracticeStatisInfo(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		type = jsonObject.getInt("type");
		status = jsonObject.getInt("status");
		answerPersonNum = jsonObject.getInt("answerPersonNum");
		correctPersonNum = jsonObject.getInt("correctPersonNum");
		correctRate = jsonObject.getString("correctRate");

		JSONArray optionArray = jsonObject.getJSONArray("options");
		options = new ArrayList<OptionStatis>();
		for (int i = 0; i < optionArray.length(); i++) {
			options.add(new OptionStatis(optionArray.getJSONObject(i)));
		}
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public int getAnswerPersonNum() {
		return answerPersonNum;
	}

	public int getCorrectPersonNum() {
		return correctPersonNum;
	}

	public String getCorrectRate() {
		return correctRate;
	}

	/**
	 * Returns the list held by this object, so changes a caller makes to it show up here.
	 */
	public ArrayList<OptionStatis> getOptionStatis() {
		return options;
	}

	/**
	 * Inner (non-static) class, created inside the outer constructor with that instance as its
	 * enclosing object.
	 */
	public class OptionStatis {

		private String id; // 选项id
		private int index; // 选项索引
		private int count; // 选项人数
		private String percent; // 选项百分比
		private int correctFlag; // 是否是正确选项

		public OptionStatis(JSONObject jsonObject) throws JSONException {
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
		 * Only a flag of exactly 1 counts as correct; 0, 2 or -1 all give false.
		 */
		public boolean isCorrect() {
			return correctFlag == 1;
		}
	}

}
