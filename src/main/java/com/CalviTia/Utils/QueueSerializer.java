/*
 * Saves a priority queue of Task objects to a per-user file as a JSON array and rebuilds tasks
 * from that file. serliazeQueue drains the queue in priority order. For each task it writes the
 * string fields, a boolean and an optional "objectsArr" of nested objects. deserilaizeQueue parses
 * the file and adds a new Task per entry to the queue it is given. Nested objects carry a "type"
 * key holding their class name, and only LockStatus entries are converted, through
 * LockStatusWrapper. Both methods resolve the directory from the stored user name, so they find
 * the same file only under the same user name.
 */
package com.CalviTia.Utils;

import android.content.Context;

import com.CalviTia.Entities.LockStatus;
import com.CalviTia.Entities.Task;
import com.CalviTia.Wrappers.LockStatusWrapper;
import com.CalviTia.buddy.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueSerializer {

	static final Logger LOG = LoggerFactory.getLogger(QueueSerializer.class);
	/**
	 * The queue is fully drained before the file is opened, so pBq is empty on return and also
	 * when writing throws IOException.
	 */
	public static void serliazeQueue( PriorityBlockingQueue<Task> pBq, String fileName, Context ctx) throws InterruptedException, JSONException, IOException
	{
		LOG.debug(String.format("Queue Size: %d",pBq.size()));		
		
		JSONArray jsonTasksArray=new JSONArray();
		
		while(pBq.size()>0)
		{
			// take() does not block here because the loop only runs while the queue is non-empty;
			// the array therefore follows the queue's priority order.
			Task task=pBq.take();
			LOG.debug(String.format("Serilazing: Task: %s",task.getfileName()));
			LOG.debug(String.format("Serilazing: Queue Size: %d",pBq.size()));
			
			JSONObject jsonTaskObj=new JSONObject();
			// put() with a null value drops the key, and deserilaizeQueue then reads that
			// missing key back as null (or false for booleanParam).
			jsonTaskObj.put("Type",task.getType());
			jsonTaskObj.put("contentID",task.getContentID());
			jsonTaskObj.put("fileName",task.getfileName());
			jsonTaskObj.put("spaceID",task.getSpaceID());
			jsonTaskObj.put("link",task.getLink());
			jsonTaskObj.put("spaceTimeStamp",task.getSpaceTimeStamp());
			jsonTaskObj.put("contentTimeStamp",task.getContentTimeStamp());
			jsonTaskObj.put("parentSpaceID",task.getParentSpaceID());
			jsonTaskObj.put("movedSpaceParent", task.getMovedSpaceParent());
			jsonTaskObj.put("priority",task.getPriority());
			jsonTaskObj.put("sessionMessage",task.getSessionMessage());
			jsonTaskObj.put("booleanParam",task.getBooleanParam());
			
			
			// Null for a task with no objects, so "objectsArr" is left out and later read back as
			// absent.
			final JSONArray jsonArray = addObjectsArrayToJson(task);

			if(jsonArray!=null){
				jsonTaskObj.put("objectsArr", jsonArray);
			}
			
			jsonTasksArray.put(jsonTaskObj);
		}
		
		LOG.debug(String.format("jsonTasksArray: %s",jsonTasksArray));
		LOG.debug(String.format("Queue Size 2: %s",pBq.size()));
				
		// mkdirs creates the user directory when it is missing, and its result is not checked.
		File dir=queueDir(ctx);dir.mkdirs();
		File file=new File(dir,fileName);
		// Append is false, so the file is replaced with a single line of JSON text.
		FileOutputStream f=new FileOutputStream(file,false);
		PrintStream p=new PrintStream(f);

		p.println( jsonTasksArray);
		p.close();
		f.close();
		
	}

	private static File queueDir(Context ctx) {
		return new File(ctx.getFilesDir(), BuddyPreferences.getUserName());
	}

	/**
	 * Returns null for a null or empty list. A LockStatus becomes its wrapped JSON plus "type";
	 * any other element becomes an object holding only "type".
	 */
	private static JSONArray addObjectsArrayToJson(final Task task) {

        JSONArray jsonArray = null;

        if (task.getObjects()!= null && task.getObjects().size()>0) {
            jsonArray = new JSONArray();
            for (int i = 0; i < task.getObjects().size(); i++) {
				JSONObject jsonObjToAdd = new JSONObject();
				if(task.getObjects().get(i) instanceof LockStatus){
					LockStatusWrapper wrapper = new LockStatusWrapper();
					jsonObjToAdd = wrapper.wrapLockStatusToJson((LockStatus)task.getObjects().get(i));
				}
				try {
					jsonObjToAdd.put("type",task.getObjects().get(i).getClass().getName());
				}catch (JSONException e){
					LOG.warn("warning ",e);
				}
                jsonArray.put(jsonObjToAdd);

            }
        }
        
        return jsonArray;

    }
	
	/**
	 * Returns null for a null array, otherwise only the LockStatus entries. Entries of other
	 * types, or without "type", are skipped, so for example an array of a LockStatus and a String
	 * yields a list of one.
	 */
	private static ArrayList<Object> getObjectsArrayFromJson(final JSONArray jsonArray) {

		ArrayList<Object> objectArrayList =null;

        if (jsonArray != null) {
			objectArrayList =new ArrayList<Object>();
            for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jObj = jsonArray.getJSONObject(i);
					LOG.debug(String.format("type %s, lockStatusName %s",jObj.getString("type"),LockStatus.class.getName()));
					if(jObj.getString("type").equalsIgnoreCase(LockStatus.class.getName())){
                        LockStatusWrapper wrapper = new LockStatusWrapper();
                        objectArrayList.add(wrapper.wrapJSONToLockStatus(jObj));
					}
				}catch (JSONException e){
					LOG.warn("warning ",e);
				}
            }
        }

        return objectArrayList;

    }

	public static void deserilaizeQueue(PriorityBlockingQueue<Task> pBq, String fileName, Context ctx) throws JSONException
	{
		File dir=queueDir(ctx);
		File file=new File(dir,fileName);

		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are rejoined with '\n', which the JSON parser treats as whitespace.
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
			// an unreadable file leaves the text as read so far
		}

		String tasksArr=text.toString();
		
		// A missing or empty file leaves the text empty, and parsing it throws JSONException out
		// of this method.
		JSONArray jsonTasksArray=new JSONArray(tasksArr);
		LOG.debug(String.format("deserilaizeQueue: jsonTasksArray: %s",jsonTasksArray));
		
		
		// An entry that is not an object throws out of the loop, and tasks added before it stay in pBq.
		for(int i=0;i<jsonTasksArray.length();i++)
		{
			Task task=new Task();
			
			task.setContentID( jsonTasksArray.getJSONObject(i).optString("contentID", null));
			task.setType( jsonTasksArray.getJSONObject(i).optString("Type", null));
			task.setfileName( jsonTasksArray.getJSONObject(i).optString("fileName", null));
			task.setSpaceID( jsonTasksArray.getJSONObject(i).optString("spaceID", null));
			task.setLink( jsonTasksArray.getJSONObject(i).optString("link", null));
			task.setSpaceTimeStamp( jsonTasksArray.getJSONObject(i).optString("spaceTimeStamp", null));
			task.setContentTimeStamp( jsonTasksArray.getJSONObject(i).optString("contentTimeStamp", null));
			task.setParentSpaceID( jsonTasksArray.getJSONObject(i).optString("parentSpaceID", null));
			task.setMovedSpaceParent(jsonTasksArray.getJSONObject(i).optString("movedSpaceParent", null));
			task.setPriority( jsonTasksArray.getJSONObject(i).optString("priority", null));
			task.setSessionMessage( jsonTasksArray.getJSONObject(i).optString("sessionMessage", null));
			// optBoolean returns false when the key is absent.
			task.setBooleanParam( jsonTasksArray.getJSONObject(i).optBoolean("booleanParam"));

            ArrayList<Object> objectArrayList = new ArrayList<Object>();
			try {
				// getJSONArray throws when "objectsArr" is absent, as for tasks written without
				// objects; the catch below then leaves the task's objects unset.
				objectArrayList = getObjectsArrayFromJson(jsonTasksArray.getJSONObject(i).getJSONArray("objectsArr"));
			}catch(Exception e){
				objectArrayList =null;
				LOG.warn("failed to parse objectsArr, ",e);
			}
            if (objectArrayList != null) {
                task.setObjects(objectArrayList);
            }
			// The trial count is not stored in the file and restarts at 0 on every reload.
			task.setNoOfTrials(0);
			
			// Tasks are ordered by the queue's own comparison, not by their position in the file.
			pBq.add(task);
		}
		
		
	}
	

}
