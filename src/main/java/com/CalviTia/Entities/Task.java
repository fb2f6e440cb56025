/*
 * Bundles what one queued task refers to: its type, link, file name, content, space and parent
 * identifiers, timestamps, retry count and a few extra parameters, all set through plain
 * accessors. Most text fields start as empty strings. A static comparator orders tasks by numeric
 * priority.
 */
package com.CalviTia.Entities;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * model holding data of a single task needed for task manager.
 *
 */

public class Task {
	/**
	 * Sorts by priority ascending as numbers, not as text, so "3" comes before "10" even though
	 * "10" sorts before "3" as strings. Every task's priority must hold a decimal long by then, or
	 * Long.valueOf throws NumberFormatException.
	 */
	public static Comparator<Task> priorityComparator = new Comparator<Task>() {
		public int compare(Task t1, Task t2) {
			return  Long.valueOf(t1.getPriority()).compareTo(Long.valueOf(t2.getPriority()));
		}

	};


	/**
	 * Generic payload list with no initializer, so it is null until setObjects is called; the
	 * setter stores the given list reference as is.
	 */
	private ArrayList<Object> objects;
	private String priority = ""; // long
	private String type = "";
	private String link = "";
	private String fileName = "";
	private String contentID = "";
	private String spaceID = ""; //space ID
	private String spaceTimeStamp = "";
	private String contentTimeStamp = "";
	private String parentSpaceID = "";
	private String movedSpaceParent = "";
	/**
	 * Trial counter starting at 0; the accessors only read and assign, so counting retries is left
	 * to callers.
	 */
	private int noOfTrials = 0;
	private String sessionMessage = "";
	/**
	 * Boxed Boolean, so unlike the other fields it can be set to null.
	 */
	private Boolean booleanParam = false;

	public Task() {

	}
	
	/**
	 * Fills type, link, file name and content id only; priority and the other text fields stay
	 * empty, and noOfTrials stays 0.
	 */
	public Task(String type, String link, String fileName, String contentId) {
		super();
		this.type = type;
		this.link = link;
		this.fileName = fileName;
		this.contentID = contentId;
	}

	public ArrayList<Object> getObjects() {
		return objects;
	}
	public void setObjects(ArrayList<Object> objects) {
		this.objects = objects;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getfileName() {
		return fileName;
	}
	public void setfileName(String fileName) {
		this.fileName = fileName;
	}
	public String getContentID() {
		return contentID;
	}
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}
	public String getSpaceID() {
		return spaceID;
	}
	public void setSpaceID(String spaceID) {
		this.spaceID = spaceID;
	}

	public String getSpaceTimeStamp() {
		return spaceTimeStamp;
	}

	public void setSpaceTimeStamp(String spaceTimeStamp) {
		this.spaceTimeStamp = spaceTimeStamp;
	}

	public String getContentTimeStamp() {
		return contentTimeStamp;
	}

	public void setContentTimeStamp(String contentTimeStamp) {
		this.contentTimeStamp = contentTimeStamp;
	}

	public String getParentSpaceID() {
		return parentSpaceID;
	}

	public void setParentSpaceID(String parentSpaceID) {
		this.parentSpaceID = parentSpaceID;
	}

	public String getMovedSpaceParent() {
		return movedSpaceParent;
	}

	public void setMovedSpaceParent(String movedSpaceParent) {
		this.movedSpaceParent = movedSpaceParent;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public int getNoOfTrials() {
		return noOfTrials;
	}

	public void setNoOfTrials(int noOfTrials) {
		this.noOfTrials = noOfTrials;
	}

	@Override
	public String toString() {
		// Leaves out objects, sessionMessage and booleanParam, and %d matches the int noOfTrials.
		String taskSTR = String.format("type: %s, priority: %s, link: %s, filename: %s, contentID: %s, spaceID: %s," +
				"spaceTimeStamp: %s, contentTimeStamp: %s, parentSpaceID: %s, movedSpaceParent: %s, noOfTrials: %d",
				type, priority, link, fileName, contentID, spaceID, spaceTimeStamp,
				contentTimeStamp, parentSpaceID, movedSpaceParent, noOfTrials);
		return taskSTR;
	}

	public String getSessionMessage() {
		return sessionMessage;
	}

	public void setSessionMessage(String sessionMessage) {
		this.sessionMessage = sessionMessage;
	}

	public Boolean getBooleanParam() {
		return booleanParam;
	}

	public void setBooleanParam(Boolean booleanParam) {
		this.booleanParam = booleanParam;
	}
}
