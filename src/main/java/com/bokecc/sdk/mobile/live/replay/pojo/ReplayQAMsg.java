package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups one replay question with its answers, kept in time order. The answers are held in a
 * TreeSet ordered by ReplayAnswerMsg's comparator. This class also serves as its own comparator,
 * ordering question-and-answer groups by the question's time.
 */
public class ReplayQAMsg implements Comparator<ReplayQAMsg>{
	
	private ReplayQuestionMsg questionMsg;
	private TreeSet<ReplayAnswerMsg> answerMsgs;
	private int time;
	
	public ReplayQAMsg(){
		answerMsgs = new TreeSet<ReplayAnswerMsg>(new ReplayAnswerMsg());
	}

	
	/**
	 * The group's time is read from the question object, so getTime returns 0 until this method
	 * has been called.
	 */
	public void setQuestionMsg(JSONObject questionObject) throws JSONException {
		time = questionObject.getInt("time");
		questionMsg = new ReplayQuestionMsg(questionObject);
	}

	
	/**
	 * Answers with equal times are all kept, because the comparator never returns 0.
	 */
	public void setAnswerMsg(JSONObject answerObject) throws JSONException {
		answerMsgs.add(new ReplayAnswerMsg(answerObject));
	}
	
	public int getTime(){
		return time;
	}
	
	public ReplayQuestionMsg getReplayQuestionMsg(){
		return questionMsg;
	}
	
	public TreeSet<ReplayAnswerMsg> getReplayAnswerMsgs(){
		return answerMsgs;
	}


	/**
	 * Equal times return 1, so groups sharing a time stay distinct in sorted sets. Otherwise the
	 * order is ascending by time.
	 */
	@Override
	public int compare(ReplayQAMsg lhs, ReplayQAMsg rhs) {
		Integer left = lhs.getTime();//使用时间进行排序
		Integer right =  rhs.getTime();
		if(left.equals(right)){
			return 1;
		}
		return left.compareTo(right);//使用升序
	}

	@Override
	public String toString() {
		if(answerMsgs == null){
			return "question:"+questionMsg.toString();
		}
		return "question:"+ questionMsg.toString()+"answer:"+answerMsgs.toString();
	}
}
