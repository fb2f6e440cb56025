/*
 * Callback interface that receives a task status integer through its single UpdateButton method.
 */
package com.CalviTia.Listners;

public interface UpdateSubmitAssignmentButton {
	
	public void UpdateButton(int taskStatus);

}
