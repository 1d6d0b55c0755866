/*
 * A unit of work: an integer id from the TASK_ constants plus a map of named parameters, which
 * RowItem queues on MainService.allTask.
 */
package cn.hi8.model;

import java.util.Map;

public class Task {
	
	public final static int TASK_CONTACTS = 0;
	public final static int TASK_ROOM = 1;
	public final static int TASK_HISTORY = 2;
	public final static int TASK_MYINFO = 3;
	public final static int TASK_CON_TO_ROOM = 4;
	public final static int TASK_SL_TO_ROOM = 5;
	
	private int taskid;
	private Map<String,Object> params;
	
	public Task(){
		
	}
	
	/**
	 * The map is kept by reference, so later changes the caller makes to it are seen by the task.
	 */
	public Task(int taskid, Map<String,Object> params){
		this.taskid = taskid;
		this.params = params;
	}
	public int getTaskid() {
		return taskid;
	}
	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}
	public Map<String,Object> getParams() {
		return params;
	}
	public void setParams(Map<String,Object> params) {
		this.params = params;
	}
}
