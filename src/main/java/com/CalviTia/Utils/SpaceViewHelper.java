/*
 * Keeps in-memory indexes keyed by local content ID, each value a JSON string: a view index of how
 * each content item is shown, a task index of upload and download tasks with a status string, and
 * a map of consumption counters. The maps are static and reached through one instance that
 * getInstance creates with double-checked locking. indexContentView writes view entries on an
 * AsyncTask, and getOriginalView reads them back, reloading the view map through
 * SerializeDeSerialize when it is empty. addToTaskIndex adds task entries, updatTaskStatus changes
 * their status and myTaskStatus reads it, while cleanTaskMap drops finished entries and pending
 * ones the bound download service no longer queues. Several instance fields act as scratch JSON
 * holders that many of these methods write in turn.
 */
package com.CalviTia.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Task;
import com.CalviTia.Services.UploadDownloadQueue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("DefaultLocale")
public class SpaceViewHelper {

		final static Logger LOG = LoggerFactory.getLogger(SpaceViewHelper.class);
	
	////-------------------------------------------------------------------------VARIABLES-------------------------------------------------------------------?///////
		
		AsyncTask<Void, Void, Void> indexTask;
		AsyncTask<Void, Void, Void> indexContent;
		
		/**
		 * searchpBq assigns a new empty queue here on each call before reading it; no other method
		 * fills it.
		 */
		PriorityBlockingQueue<Task> pBq;
		/**
		 * Scratch holders for task entries, together with jObjTempString, written by
		 * getTaskStatus, setTaskStatus, indexTask, newSearchpBq and cleanTaskMap. Nested calls
		 * overwrite them: inside cleanTaskMap, newSearchpBq parses the same taskMap entry into
		 * jObj again, so the taskstatus read afterwards is unchanged.
		 */
		private JSONObject jObj;
		/**
		 * Built fresh for each new view-index entry inside the background task of
		 * buildIndexContentView.
		 */
		private JSONObject jObjContent;
		/**
		 * Parsed copy of one viewMap entry, paired with jObjContentTempString;
		 * buildIndexContentView and getOriginalViewStatus both hold the instance lock while they
		 * use it.
		 */
		private JSONObject jObjContentTemp;
		private JSONObject jObjClean;
		/**
		 * Parsed or newly built consumption record for tasksConsumption; whatever it holds after a
		 * failure is what gets written back to the consumption map.
		 */
		private JSONObject jObjConsumption;
		/**
		 * Scratch copy of a viewMap entry for the favourite and new-content updates, reset to an
		 * empty object after each successful write.
		 */
		private JSONObject jobjUpdateUItemp = new JSONObject();
		private String returnResult;
		private String jobjUpdateUItempString = "";
		private String jObjTempString;
		private String jObjContentTempString;
		private String jObjConsumptionTempString;
		
		boolean taskIndexing =false;
		
		AsyncTask<Void, Void, Void> updateFavoritIndex;
		AsyncTask<Void, Void, Void> updateTaskIndex;
		
		PriorityBlockingQueue<Task> getPBq; 
		UploadDownloadQueue upDwnQu;
		
		/**
		 * Only getTaskMap, MapMaps, getTaskStatus, setTaskStatus, myTaskStatus, updatTaskStatus,
		 * the view map methods and the AsyncTask in buildIndexContentView lock the instance. Other
		 * methods reach these maps without a lock.
		 */
		private static HashMap<String, String> viewMap;
		/**
		 * Values are the task JSON from indexTask; taskstatus starts as the empty string and only
		 * setTaskStatus changes it.
		 */
		private static HashMap<String, String> taskMap;
		/**
		 * Created lazily by getTaskConsumptionMap, not by the constructor; values hold
		 * localContentID, consumptionStatus and waitingConsumptionCount.
		 */
		private static HashMap<String, String> taskConsumptionMap;
		/**
		 * getOriginalViewStatus points this at the current viewMap, so both names refer to one map
		 * until it is reset to a new empty map.
		 */
		private static HashMap<String, String> swipeMap;
		/**
		 * Holds the map handed out by the latest get case of MapMaps; the set cases and unknown
		 * names return it as it stands.
		 */
		private static HashMap<String, String> returnMap;
		
		/**
		 * Fetched again from ctx on each getOriginalViewStatus call.
		 */
		static SerializeDeSerialize serDeSer; 
		
		/**
		 * Evaluated once during construction, before the constructor body runs; getTaskMap creates
		 * the still-null static map here, so the value is 0 and it is never refreshed.
		 */
		public int taskMapSize = getTaskMap().size();
		/**
		 * Only updated when getViewMapSize is called.
		 */
		public int viewMapSize;
	
		/**
		 * Overwritten on every getInstance call, so it holds the most recent Context passed in,
		 * even after the instance exists.
		 */
		private static Context ctx;
		
	////-------------------------------------------------------------------------End VARIABLES-------------------------------------------------------------------?///////

	////-------------------------------------------------------------------------SELF/THIS CLASS-------------------------------------------------------------------?///////		

		private static volatile SpaceViewHelper singletonInstance = null;
		/**
		 * The second null check inside the class lock, with the volatile field, makes threads that
		 * race on the first call share one instance.
		 */
		public static SpaceViewHelper getInstance(Context ctx){
			
			SpaceViewHelper.setCtx(ctx);
			
			if (singletonInstance == null) {
				
				synchronized (SpaceViewHelper.class ) {
					if (singletonInstance == null) {
						singletonInstance = new SpaceViewHelper();
					}

				}
			}
			return singletonInstance;
		}
		
		/**
		 * Replaces the static maps with new empty ones, so the task map made by the taskMapSize
		 * initializer is discarded; taskConsumptionMap is left for lazy creation.
		 */
		private SpaceViewHelper() {
			
			setTaskMap(new HashMap<String, String>());
			setViewMap(new HashMap<String, String>());
			setSwipeMap(new HashMap<String, String>());
			
			returnMap = new HashMap<String, String>();
		}
		
		
		
		/**
		 * Selects a map by name. The get cases return the live static map, not a copy, and the set
		 * cases replace it without changing returnMap. For example, after MapMaps("getTaskMap",
		 * null) a later MapMaps("setViewMap", m) still returns the task map.
		 */
		public synchronized HashMap<String, String> MapMaps(String mapName , HashMap<String, String> setMap){

			LOG.info("AP(3)- getMap(" + mapName +") +++STARTED+++");
			
				switch (mapName) {
				
					case "getViewMap":
					
						LOG.debug("AP(3)- getViewMap selected");
						returnMap = getViewMap();
						break;
						
					case "getTaskMap":
						
						LOG.debug("AP(3)- getTaskMap selected");
						returnMap = getTaskMap();
						break;
						
					case "setViewMap":
						
						LOG.debug("AP(3)- setViewMap selected");
						setViewMap(setMap);
						break;
						
					case "setTaskMap":
						
						LOG.debug("AP(3)- setTaskMap selected");
						setTaskMap(setMap);
						break;
					
					default:
					
						LOG.warn("AP(3)- WRONG SELECTION - UNKNOWN HashMAP : ");
						break;
				}
			
				LOG.info("AP(3)- getMap(" + mapName +") ---END---");
			
				return returnMap;
			}
		
		private static void setCtx(Context ctx){
	
			SpaceViewHelper.ctx = ctx;

		}
////-------------------------------------------------------------------------END OF SELF/THIS CLASS--------------------------------------------------------------?///////

////-----------------------------------------------------------------------GETs/SETs CLASS-----------------------------------------------------------------------?///////
		public int getViewMapSize(){
			
			// Caches the size in the public field as well as returning it.
			this.viewMapSize = this.getViewMap().size();
			
			return this.viewMapSize;
		}
		
		public HashMap<String, String> getTaskConsumptionMap () {

			try {
				
				if (taskConsumptionMap == null) {
					
					taskConsumptionMap = new HashMap<String, String>();
				}
			} catch (Exception e) {

				LOG.warn("svA_hlpr- getTaskConsumptionMap() Failed to initialize TaskConsumptionMap");
			}
			return taskConsumptionMap;
		}

		public void setTaskConsumptionMap (HashMap<String, String> taskConsumptionMap ){
			
			SpaceViewHelper.taskConsumptionMap = taskConsumptionMap;
		}
		
		private HashMap<String, String> getViewMap () {

			try {
				
				if (viewMap == null) {
					
					viewMap = new HashMap<String, String>();
				}
			} catch (Exception x) {

				LOG.warn("svA_hlpr- getViewMap() Failed to initialize ViewMap");
				LOG.warn("svA_hlpr- getTaskMap() Failed to initialize TaskMap Cause : " + x.getCause());
				LOG.warn("svA_hlpr- getTaskMap() Failed to initialize TaskMap Message : " + x.getMessage());
				x.printStackTrace();	
			}
			return viewMap;
		}

		private void setViewMap (HashMap<String, String> viewMap ){
			
			SpaceViewHelper.viewMap = viewMap;
		}
		

		/**
		 * The lock covers only the lazy creation; callers use the returned map after the lock is
		 * released unless they hold the instance lock themselves.
		 */
		private synchronized HashMap<String, String> getTaskMap (){

			try {
				
				if (taskMap == null) {
					
					taskMap = new HashMap<String, String>();
				}
			} catch (Exception x) {

				LOG.warn("svA_hlpr- getTaskMap() Failed to initialize TaskMap");
				LOG.warn("svA_hlpr- getTaskMap() Failed to initialize TaskMap Cause : " + x.getCause());
				LOG.warn("svA_hlpr- getTaskMap() Failed to initialize TaskMap Message : " + x.getMessage());
				x.printStackTrace();
			}
			return taskMap;
		}

		private void setTaskMap (HashMap<String, String> taskMap ){
			
			SpaceViewHelper.taskMap = taskMap;
		}
		
		public HashMap<String, String> getSwipeMap () {

			try {
				
				if (swipeMap == null) {
					
					swipeMap = new HashMap<String, String>();
				}
			} catch (Exception x) {

				LOG.warn("svA_hlpr- getSwipeMap() Failed to initialize SwipeMap");
				LOG.warn("svA_hlpr- getSwipeMap() Failed to initialize SwipeMap Cause : " + x.getCause());
				LOG.warn("svA_hlpr- getSwipeMap() Failed to initialize SwipeMap Message : " + x.getMessage());
				x.printStackTrace();
				
			}
			return swipeMap;
		}

		public void setSwipeMap (HashMap<String, String> swipeMap ){
			
			SpaceViewHelper.swipeMap = swipeMap;
		}
		
		private void setjObj(JSONObject jObj) {
			this.jObj = jObj;
		}

		private JSONObject getjObj() {
			return jObj;
		}

		private JSONObject getjObjContentTemp() {
			return jObjContentTemp;
		}

		private void setjObjContentTemp(JSONObject jObjContentTemp) {
			this.jObjContentTemp = jObjContentTemp;
		}

		public JSONObject getJobjUpdateUItemp() {
			return jobjUpdateUItemp;
		}

		public void setJobjUpdateUItemp(JSONObject jobjUpdateUI) {
			this.jobjUpdateUItemp = jobjUpdateUI;
		}

		public JSONObject getjObjConsumption() {
			return jObjConsumption;
		}

		public void setjObjConsumption(JSONObject jObjConsumption) {
			this.jObjConsumption = jObjConsumption;
		}

		private String getjObjTempString() {
			return jObjTempString;
		}

		private void setjObjTempString(String jObjTempString) {
			this.jObjTempString = jObjTempString;
		}
		private String getjObjContentTempString() {
			return jObjContentTempString;
		}

		private void setjObjContentTempString(String jObjContentTempString) {
			this.jObjContentTempString = jObjContentTempString;
		}

		public String getJobjUpdateUItempString() {
			return jobjUpdateUItempString;
		}

		public void setJobjUpdateUItempString(String jobjUpdateUItempString) {
			this.jobjUpdateUItempString = jobjUpdateUItempString;
		}

		public String getjObjConsumptionTempString() {
			return jObjConsumptionTempString;
		}

		public void setjObjConsumptionTempString(String jObjConsumptionTempString) {
			this.jObjConsumptionTempString = jObjConsumptionTempString;
		}
//------------------------------------------------------------------------END OF GETs/SETs CLASS-------------------------------------------------------------//////////////
		
		
//---------------------------------------------------------------------------PUBLIC METHOD COLLECTION--------------------------------------------------------------?///////
		
		
		public void indexContentView(final Content content, final String localContentID) {
			
			buildIndexContentView(content, localContentID);
		}
		
		/**
		 * Upserts a view-index entry for localContentID on a background AsyncTask; the work waits
		 * for the instance lock, so it does not interleave with the synchronized view-map methods.
		 */
		private void buildIndexContentView(final Content content, final String localContentID){
			
			
			indexContent =  new AsyncTask<Void, Void, Void>() {
				
				
			@Override
			protected Void doInBackground(Void... params) {
				synchronized (SpaceViewHelper.this) {
				
				try {
					
					if(!getViewMap().containsKey(localContentID)){
						
						
						jObjContent = new JSONObject();
						// contentID comes from content.getLocalContentId(), while the map key is
						// the separate localContentID argument.
						jObjContent.put("contentID", content.getLocalContentId());
						jObjContent.put("originalview", content.getContentStatus());
						jObjContent.put("filename", content.getName()); 
						jObjContent.put("spaceID", content.getSpaceContentID());
						jObjContent.put("serverID", content.getServerContentID());
						jObjContent.put("isFavorite", content.isFavorite());
						jObjContent.put("isIschecked", content.isIschecked());
						jObjContent.put("IsNewContent", content.getIsNewContent());
						
						getViewMap().put(localContentID , jObjContent.toString());

					}
					else{
						
						try {
							
							setjObjContentTemp(new JSONObject());
							setjObjContentTempString("");

							setjObjContentTempString(getViewMap().get(localContentID));
							setjObjContentTemp(new JSONObject(getjObjContentTempString()));

							boolean viewChanged = false;

							// For an existing entry only originalview is refreshed; filename, IDs
							// and the flags keep their stored values, and the favourite and new
							// flags change only through updateViewFavorites and
							// updateViewIsNewContent.
							if (!getjObjContentTemp().get("originalview").equals(content.getContentStatus())) {
								
								getjObjContentTemp().put("originalview", content.getContentStatus());
								viewChanged = true;
							}
							
							// The map is rewritten only when the status differs, so an unchanged
							// status leaves the stored string as it is.
							if(viewChanged){
								
								getViewMap().put(localContentID, getjObjContentTemp().toString());
							}
							
						} catch (JSONException e) {
							
							LOG.warn("svA_hlpr- bi- Failed to update view status of (" + localContentID);
							LOG.warn("svA_hlpr- bi- update Failure cause : " + e.getCause());
							LOG.warn("svA_hlpr- bi- update Failure Message : " + e.getMessage());
							e.printStackTrace();
						}	
					}
				
				} catch (JSONException e) {
					
					LOG.warn("svA_hlpr- bi- Failed to wrap the Task object into JSON");
					LOG.warn("svA_hlpr- bi- Failure cause : " + e.getCause());
					LOG.warn("svA_hlpr- bi- Failure Message : " + e.getMessage());
					e.printStackTrace();
				}

				}
				return null;
			}
		};
		// doInBackground runs off the calling thread, so the entry may not exist yet when
		// indexContentView returns; indexContent keeps only the latest task.
		indexContent.execute(null,null,null);
		}
		
		/**
		 * Returns the stored taskstatus or one of getTaskStatus's markers; the initial value is
		 * always replaced.
		 */
		public synchronized  String myTaskStatus(String localContentID){
			String myTaskStatusis ="NoStatus";
			
			myTaskStatusis =getTaskStatus(localContentID);
			
			return myTaskStatusis;
		}
		
		/**
		 * Returns the taskstatus string of the entry, "notfound" when the ID is absent, or "fail"
		 * when its JSON cannot be read.
		 */
		private synchronized  String getTaskStatus(String uniqueContentID) {
			
			String status = "notfound";
			try {
				
				// An empty, non-null map makes this condition false, so it goes to the else branch
				// and ends with "notfound" there.
				if (getTaskMap().isEmpty() && (getTaskMap() == null)) {

					LOG.warn("tsk- @getTaskStatus- getTaskMap() is either = NULL or EMPTY");
					status = "notfound";

				} else {
					if (getTaskMap().containsKey(uniqueContentID)) {

						setjObjTempString(getTaskMap().get(uniqueContentID));
						try {
							jObj = new JSONObject(getjObjTempString());

							// getString throws when taskstatus is missing, giving "fail"; a task
							// indexed but never updated returns the empty string set by indexTask.
							status = jObj.getString("taskstatus");
							
						} catch (JSONException e) {
							
							status = "fail";
							LOG.warn("tsk- @getTaskStatus- Failed to fetch (" + uniqueContentID + ") status !!! ");
							LOG.warn("tsk- @getTaskStatus- Failure cause : " + e.getCause());
							LOG.warn("tsk- @getTaskStatus- Failure Message : " + e.getMessage());
							LOG.warn("tsk- JSONException : " + e);
						}
						setjObjTempString("");
					}
					else{

						LOG.warn("tsk- @getTaskStatus- object " + uniqueContentID + " NOT FOUND !!!");
					}
				}
				
			} catch (Exception e) {
				
				status = "fail";
				LOG.warn("tsk- getTaskStatus-() Failed to getTaskStatus()");
				LOG.warn("tsk- getTaskStatus- Failure cause : " + e.getCause());
				LOG.warn("tsk- getTaskStatus- Failure Message : " + e.getMessage());
				e.printStackTrace();
			}
			return status;
		}
		
		/**
		 * Tries searchpBq first and uses newSearchpBq only when that reports "notfound", so the
		 * result is "found", "notfound", "searchfail" or the empty string.
		 */
		public String searchPriorityBlockingQueue(String localContentID) {
			
			String searchpBq = searchpBq(localContentID);
			
			if(searchpBq.equals("notfound")){
				
				searchpBq = newSearchpBq(localContentID);
			}
			return searchpBq;
		}
		
		private String searchpBq(String uniqueContentID) {

				// A new queue, initial capacity 500, ordered by Task.priorityComparator, replaces
				// the field on every call.
				pBq =  new  PriorityBlockingQueue<Task>(500, Task.priorityComparator);

				String searchpBqResult = "notfound";
				
				int pBqSize = pBq.size();
				
				if( pBqSize > 0){

				Task[] tasks = pBq.toArray(new Task[pBq.size()]);
				
					Arrays.sort(tasks);

					for (int i= 0; i < tasks.length; i++) {
						
						Task Tasky = tasks[i];
						
						jObjClean = new JSONObject();
						try {
							jObjClean.put("contentID", Tasky.getContentID());	
						
							// A match sets i past the array length so the for condition stops the
							// scan with "found" kept.
							if(jObjClean.get("contentID").equals(uniqueContentID)){
								
								// ends the loop
								i = (tasks.length + 2);
								
								searchpBqResult = "found";
						
							}
						
						} catch (JSONException e) {
							
							searchpBqResult = "notfound";
							LOG.warn("tsk- searchpBq-() Failed to wrap the (Tasky) into JSON");
							LOG.warn("tsk- searchpBq- Failure cause : " + e.getCause());
							LOG.warn("tsk- searchpBq- Failure Message : " + e.getMessage());
							e.printStackTrace();
						}
					}
				}
				
			return searchpBqResult;
		}
		
		/**
		 * Maps the local ID to the task's own contentID through its taskMap JSON, then looks for
		 * that contentID in the bound download service's queue.
		 */
		private String newSearchpBq(String uniqueContentID){
			
			String nSearchpBqResult = "";
			String comparableContentID ="";
			
			if(getTaskMap().containsKey(uniqueContentID)){
				
				setjObj(new JSONObject());
				setjObjTempString("");
				
				
				setjObjTempString(getTaskMap().get(uniqueContentID));
				try {
					setjObj(new JSONObject(getjObjTempString()));
					
					comparableContentID = getjObj().getString("contentID");
					
					LOG.debug("tsk- NsearchpBq-() comparableContentID : " + comparableContentID);
				
				} catch (JSONException e) {
					
					LOG.warn("tsk- NsearchpBq-() Failed to wrap getTaskMap().containsKey(" + uniqueContentID + ") into JSON");
					LOG.warn("tsk- NsearchpBq- Failure cause : " + e.getCause());
					LOG.warn("tsk- NsearchpBq- Failure Message : " + e.getMessage());
					LOG.warn("tsk- NsearchpBq- JSONException e : " + e );
					
					// A stored entry that is not valid JSON or lacks contentID ends the search at
					// once.
					return ("searchfail");
				}
			}
			
			// Empty when the key was absent from taskMap or the stored contentID was empty; both
			// give "searchfail".
			if(comparableContentID.isEmpty()){
				
				nSearchpBqResult = "searchfail";

			}else{
				
				// When no download service is bound the result stays the empty string, which is
				// neither "found" nor "notfound".
				if(ExecuteBind.mBoundDownloadService !=null){
					
					Iterator<Task> i = ExecuteBind.mBoundDownloadService.getQueue().iterator();
					
					nSearchpBqResult = "notfound";
					
					while (i.hasNext()){
						
					    Task task = i.next();
					    
					    LOG.debug("tsk- NsearchpBq-() searching task : " + task);
					    LOG.debug("tsk- NsearchpBq-() searching task.getContentID : " + task.getContentID());

					    if(task.getContentID().equals(comparableContentID)){

							nSearchpBqResult = "found";
							
							break;
						}
					}

				}
			}
			
			return nSearchpBqResult;
		}
		
		public JSONObject getOriginalView(String localContentID) {

				
			JSONObject originalView = new JSONObject();
			originalView = getOriginalViewStatus(localContentID);

			return originalView;
		}

		
		/**
		 * Returns the four display fields of a view entry as a JSON object, falling back to empty
		 * strings for every field it cannot fill.
		 */
		private synchronized JSONObject getOriginalViewStatus(String uniqueContentID) {

				
				serDeSer = SerializeDeSerialize.getInstance(ctx);
				
				JSONObject ov = new JSONObject();
				
				try {
					// Defaults returned whenever the entry is missing or cannot be read.
					ov.put("originalview", "");
					ov.put("isFavorite", "");
					ov.put("isIschecked", "");
					ov.put("IsNewContent", "");
				
				} catch (JSONException e) {

					e.printStackTrace();
				}
				
				if(getViewMap().containsKey(uniqueContentID)){
					
					try {
						
						setjObjContentTemp(new JSONObject());
						setjObjContentTempString("");
						
						setjObjContentTempString(getViewMap().get(uniqueContentID));
						
						setjObjContentTemp(new JSONObject(getjObjContentTempString()));
						
						// getString returns stored booleans as text such as "true"; a missing key
						// throws, leaving the fields after it at their empty defaults.
						ov.put("originalview", getjObjContentTemp().getString("originalview"));
						ov.put("isFavorite", getjObjContentTemp().getString("isFavorite"));
						ov.put("isIschecked", getjObjContentTemp().getString("isIschecked"));
						ov.put("IsNewContent", getjObjContentTemp().getString("IsNewContent"));

					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
				}
				else{
					
					// swipeMap now refers to the same map object as viewMap.
					setSwipeMap(getViewMap());
						// A non-empty map that lacks the ID skips all of the reload below and
						// returns the empty defaults.
						if(getViewMap().isEmpty())
						{
							// swipeMap keeps its reference to the map present before this reload,
							// so mixMaps below can fold those entries into whatever viewMap is
							// afterwards.
							serDeSer.deserializeViewMap ();
							
							if(getViewMap().isEmpty()){
							
								try {
									ov.put("originalview", "");
									ov.put("isFavorite", "");
									ov.put("isIschecked", "");
									ov.put("IsNewContent", "");
								} catch (JSONException e) {
									e.printStackTrace();
								}

						}else{
							LOG.trace("svA_hlpr- gOVS- Comparing & filling Maps missing Values ");
							// With an empty old map and a reloaded map of 5 entries, the reloaded
							// map is larger, becomes the main map and gains nothing.
							mixMaps(getSwipeMap(), getViewMap());
							
						if(getViewMap().containsKey(uniqueContentID)){
							
							try {
								
								setjObjContentTemp(new JSONObject());
								setjObjContentTempString("");
								
								setjObjContentTempString(getViewMap().get(uniqueContentID));
								
								setjObjContentTemp(new JSONObject(getjObjContentTempString()));
								
								ov.put("originalview", getjObjContentTemp().getString("originalview"));
								ov.put("isFavorite", getjObjContentTemp().getString("isFavorite"));
								ov.put("isIschecked", getjObjContentTemp().getString("isIschecked"));
								ov.put("IsNewContent", getjObjContentTemp().getString("IsNewContent"));
								
								// Dropping the alias here means later changes to viewMap no longer
								// show through swipeMap.
								setSwipeMap( new HashMap<String, String>());
								
							} catch (JSONException e) {
								
								LOG.warn("svA_hlpr- gOVS- Failed to getOriginalViewStatus of (" + uniqueContentID);
								LOG.warn("svA_hlpr- gOVS- Failure cause : " + e.getCause());
								LOG.warn("svA_hlpr- gOVS- Failure Message : " + e.getMessage());
								e.printStackTrace();
							}
							
						}else{

							try {
								ov.put("originalview", "");
								ov.put("isFavorite", "");
								ov.put("isIschecked", "");
								ov.put("IsNewContent", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							setSwipeMap( new HashMap<String, String>());

						}
						}				
				}
				
				}

			return ov;
		}

////----------------------------------------------------------------------PUBLIC TASK QUEUE INDEXING-----------------------------------------------------------------?///////
		
		
			public void addToTaskIndex(final Task task, final String localContentID) {
				
					// The Task argument is what indexTask casts its Object parameter to.
					indexTask(task, localContentID);
			}
	
			/**
			 * Serializes the task's fields into JSON under uniqueContentID; re-indexing an ID
			 * replaces the whole entry and resets its taskstatus to the empty string.
			 */
			private  void indexTask(Object copiedTaskobj, String uniqueContentID ) {
						
				LOG.info("tsk- indexTask() +++STARTED+++");
				
				
				// Uses the shared jObj field and runs without the instance lock.
				jObj = new JSONObject();
						
				try {

					jObj.put("contentID", ((Task) copiedTaskobj).getContentID());
					jObj.put("type", ((Task) copiedTaskobj).getType());
					jObj.put("filename", ((Task) copiedTaskobj).getfileName());
					jObj.put("taskstatus", "");
					jObj.put("priority", ((Task) copiedTaskobj).getPriority());
					jObj.put("link", ((Task) copiedTaskobj).getLink());
					jObj.put("spaceID", ((Task) copiedTaskobj).getSpaceID());
					jObj.put("spaceTimeStamp", ((Task) copiedTaskobj).getSpaceTimeStamp());
					jObj.put("contentTimeStamp", ((Task) copiedTaskobj).getContentTimeStamp());
					jObj.put("parentSpaceID", ((Task) copiedTaskobj).getParentSpaceID());
					jObj.put("movedSpaceParent", ((Task) copiedTaskobj).getMovedSpaceParent());
					jObj.put("noOfTrials", ((Task) copiedTaskobj).getNoOfTrials());
			
					getTaskMap().put(uniqueContentID , jObj.toString());
			
				} catch (JSONException e) {

					LOG.warn("tsk- @indexTask() Failed to wrap the Task object into JSON");
					LOG.warn("tsk- @indexTask- Failure cause : " + e.getCause());
					LOG.warn("tsk- @indexTask- Failure Message : " + e.getMessage());
					e.printStackTrace();
				}
				LOG.info("tsk- indexTask() ---END---");
				
			}
			
			public synchronized void updatTaskStatus(String updateValue,String localContentID) {
				
				setTaskStatus(updateValue,localContentID);
				
			}
	
			/**
			 * Rewrites only taskstatus; unknown IDs are logged and ignored, so a status set before
			 * addToTaskIndex for that ID is lost.
			 */
			private synchronized void setTaskStatus(String updateValue, String uniqueContentID) {
				
				LOG.info("tsk- setTaskStatus() +++STARTED+++");
	
						if(getTaskMap().containsKey(uniqueContentID)){
					
							LOG.debug("tsk- @setTaskStatus- object " + uniqueContentID +" found");
							
							setjObjTempString(getTaskMap().get(uniqueContentID));
							try {
								jObj = new JSONObject(getjObjTempString());
								jObj.put("taskstatus", updateValue);
								getTaskMap().put(uniqueContentID, jObj.toString());
							} catch (JSONException e) {

								LOG.warn("tsk- setTaskStatus() Failed to setTaskStatus (" + uniqueContentID + ") status !!! ");
								LOG.warn("tsk- setTaskStatus() Failure cause : " + e.getCause());
								LOG.warn("tsk- setTaskStatus() Failure Message : " + e.getMessage());
								e.printStackTrace();
							}
							setjObjTempString("");
						}else{
							
							LOG.warn("tsk- setTaskStatus() object " + uniqueContentID +" NOT FOUND !!!");
						}
				
				LOG.info("tsk- setTaskStatus() ---END---");
			}
	
			/**
			 * Counts how often a content item has waited for consumption. A status of "consume" on
			 * a known ID deletes its record and returns 0; any other status on a known ID raises
			 * the stored count by one.
			 */
			public int tasksConsumption(String localContentID, String tasksConsumptionStatus) {
				
				int consumptionCount = 0;
					
					if(getTaskConsumptionMap().containsKey(localContentID)){
						
						if(!tasksConsumptionStatus.equals("consume")){
							
							try {
								
								setjObjConsumption(new JSONObject());
								setjObjConsumptionTempString("");
								
								setjObjConsumptionTempString(getTaskConsumptionMap().get(localContentID));
								
								setjObjConsumption(new JSONObject(getjObjConsumptionTempString()));
								
								// If the stored count is 2, the pre-increment below writes 3 and 3
								// is returned.
								consumptionCount = getjObjConsumption().getInt("waitingConsumptionCount");
								
								// stores and returns the incremented count
								getjObjConsumption().put("waitingConsumptionCount", ++consumptionCount);
								
								
							} catch (JSONException e) {
								consumptionCount = 100;
								LOG.warn("tsk- tasksConsumption() Failed to set tasksConsumption fpr ("+ localContentID +") status");
								LOG.warn("tsk- tasksConsumption() Failure cause : " + e.getCause());
								LOG.warn("tsk- tasksConsumption() Failure Message : " + e.getMessage());
								e.printStackTrace();
							}
							getTaskConsumptionMap().put(localContentID, getjObjConsumption().toString());
						}else{
			
							getTaskConsumptionMap().remove(localContentID);
						}				

					}else{
						
						// A first call creates the record whatever the status, "consume" included;
						// consumptionStatus is recorded only here and never updated.
						try {
							setjObjConsumption(new JSONObject());
							getjObjConsumption().put("localContentID", localContentID);
							getjObjConsumption().put("consumptionStatus", tasksConsumptionStatus);
							// The postfix increment stores 0 as the starting count.
							getjObjConsumption().put("waitingConsumptionCount", consumptionCount++);
				
							getTaskConsumptionMap().put(localContentID, getjObjConsumption().toString());
						
						} catch (JSONException e) {
							consumptionCount = 100;
							LOG.warn("tsk tasksConsumption() Failed to tasksConsumption tracing object for content ("+ localContentID +")");
							LOG.warn("tsk- tasksConsumption() Failure cause : " + e.getCause());
							LOG.warn("tsk- tasksConsumption() Failure Message : " + e.getMessage());
							e.printStackTrace();
						}
					}
				
				return consumptionCount;
			}
	
		//---------------------------------------------------------------------------EXTERNAL RELATION--------------------------------------------------------------?///////
			
			public void updateFavoriteInContentIndexView(final String localContentID, final boolean favoriteValue) {
					
							updateViewFavorites(localContentID, favoriteValue);
			}
			
			/**
			 * Sets isFavorite as a JSON boolean on an existing view entry; IDs not in viewMap are
			 * ignored, and getOriginalViewStatus later reads the value back as text.
			 */
			private synchronized void updateViewFavorites(String localContentID, boolean favoriteValue) {
				if(getViewMap().containsKey(localContentID)){
					
					try {
						
						setJobjUpdateUItemp(new JSONObject());
						setJobjUpdateUItempString("");
						
						setJobjUpdateUItempString(getViewMap().get(localContentID));
						setJobjUpdateUItemp(new JSONObject(getJobjUpdateUItempString()));
						
						
						getJobjUpdateUItemp().put("isFavorite", favoriteValue);
						
						getViewMap().put(localContentID, getJobjUpdateUItemp().toString());
						setJobjUpdateUItemp(new JSONObject());

					} catch (Exception e) {
						
						LOG.warn("svA_hlpr- uVfav- Failed to retive OriginalViewObject of (" + localContentID);
						LOG.warn("svA_hlpr- uVfav- Failure cause : " + e.getCause());
						LOG.warn("svA_hlpr- uVfav- Failure Message : " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			
		public void updateIsNewContentInContentIndexView(final String localContentID,final boolean isNewContentValue) {
				
						updateViewIsNewContent(localContentID, isNewContentValue);
		}
		
		/**
		 * Same read, change, write cycle as updateViewFavorites, applied to IsNewContent; missing
		 * IDs are ignored.
		 */
		private synchronized void updateViewIsNewContent(String localContentID, boolean isNewContentValue) {
			if(getViewMap().containsKey(localContentID)){
				
				try {
					
					setJobjUpdateUItemp(new JSONObject());
					setJobjUpdateUItempString("");
					
					setJobjUpdateUItempString(getViewMap().get(localContentID));
					setJobjUpdateUItemp(new JSONObject(getJobjUpdateUItempString()));
					
					getJobjUpdateUItemp().put("IsNewContent", isNewContentValue);
					
					getViewMap().put(localContentID, getJobjUpdateUItemp().toString());
					setJobjUpdateUItemp(new JSONObject());

				} catch (Exception e) {
					
					LOG.warn("svA_hlpr- uVisNew- Failed to retive OriginalViewObject of (" + localContentID);
					e.printStackTrace();
				}
			}
		}
		
		
//------------------------------------------------------------PRIVATE METHOD COLLECTION------------------------------------------------------------------------------///////
			
			//------------------------------MIXING MAPS------------------------------///////
			
			private void mixMaps(HashMap<String, String> swipeMap ,HashMap<String, String> viewMap ) {
				// Merges two view maps by copying every key of the smaller map that the larger one
				// lacks, then installs the larger map, mutated in place, as viewMap. Called only
				// from getOriginalViewStatus while it holds the instance lock.
				LOG.trace("svA_hlpr- mixMaps() +++STARTED+++");

				LOG.trace("svA_hlpr- Received swipeMap : " + swipeMap);
				LOG.trace("svA_hlpr- Received viewMap : " + viewMap);
				
				int swipeMapSize =	swipeMap.size();
				LOG.debug("svA_hlpr- Received swipeMap Size : " + swipeMap);
				int viewMapSize = viewMap.size();
				LOG.debug("svA_hlpr- Received viewMap Size : " + viewMap);
				
				HashMap<String, String> mainMap;
				new HashMap<String, String>();
				HashMap<String, String> missingMap;
				
				// choose the largest set as the center core for pouring the other
				// set's "missing" contents

				if (swipeMapSize >= viewMapSize) {
					
					// Equal sizes keep swipeMap as the main map.
					mainMap = swipeMap;
					missingMap = viewMap;

				} else {
					
					mainMap = viewMap;
					missingMap = swipeMap;
				}
				
				
					Iterator<Map.Entry<String, String>> iterate = missingMap.entrySet().iterator();
					
					if (iterate.hasNext()){ 
					
						while (iterate.hasNext()) 
						{
						Map.Entry<String, String> Entry1 = iterate.next();
						
						// Keys present in both maps keep the main map's value; for example swipe
						// {a,b,c} and view {b,d} give {a,b,c,d} with swipe's value for b.
						if (!mainMap.containsKey(Entry1.getKey()))
						{
							mainMap.put(Entry1.getKey(), Entry1.getValue());
							LOG.trace("svA_hlpr- Missing Value found while Mixing Maps");
							
						}
						}
					}
					
					setViewMap(mainMap);
					
					LOG.trace("svA_hlpr- mixMaps() +++STARTED+++");
			}
			
			//------------------------------End MIXING MAPS------------------------------///////
	//------------------------------CLEAN Task Map------------------------------///////
			
			public void cleanTaskMap() {
				
				// Prunes the task index and runs without the instance lock. Entries whose status
				// is "done", "destroy" or "removetask" are dropped, as are "addtask" entries no
				// longer in the download queue; other statuses, including the empty initial one,
				// stay.
				jObjClean = new JSONObject();
				setjObj(new JSONObject());
				setjObjTempString("");
				boolean taskIsFound = false;
				
				// Removing through the iterator is what lets entries be deleted while the map is
				// being walked without a ConcurrentModificationException.
				Iterator<Map.Entry<String, String>> iterator = getTaskMap().entrySet().iterator();
				
				if (iterator.hasNext()){
					
					while (iterator.hasNext()) 
					{
						Map.Entry<String, String> Entry1 = iterator.next();
						
						setjObjTempString(Entry1.getValue());
						
						try {
							setjObj(new JSONObject(getjObjTempString()));
							
							if(jObj.getString("taskstatus").equals("addtask") ){
								
								
								// Any result but "found" removes the entry, including "searchfail"
								// and the empty string returned when no download service is bound.
								if(searchPriorityBlockingQueue(Entry1.getKey()).equals("found")){
									
									taskIsFound = true;
								}else{
									
									taskIsFound = false;
								}
													
								if(!taskIsFound)
								{
									iterator.remove();

								}

							}else if(jObj.getString("taskstatus").equals("done")){
	
								iterator.remove();
								
							}else if(jObj.getString("taskstatus").equals("destroy")){
								
								iterator.remove();
								
							}else if(jObj.getString("taskstatus").equals("removetask")){
								
								iterator.remove();
								
							}
							
							// The checks below only log; they neither remove nor change entries.
							if(jObj.getString("taskstatus").equals("done")){
								
								
								LOG.debug("taskstatus", "done jane roe");
							}else if(jObj.getString("taskstatus").equals("inprogress")){
								
								
							}else if(jObj.getString("taskstatus").equals("consume")){
								
								
							}
							
						} catch (JSONException e) {
							// An entry whose JSON cannot be parsed or lacks taskstatus is kept.
							taskIsFound = false;
							LOG.warn("svA_hlpr- @cleanTaskMap -7- Taskfound : " + taskIsFound);
							LOG.warn("svA_hlpr- Failed to get jObj to clean" );
							LOG.warn("svA_hlpr- Failure cause : " + e.getCause());
							LOG.warn("svA_hlpr- Failure Message : " + e.getMessage());
							e.printStackTrace();
						}
					}
						jObjClean = new JSONObject();
						setjObj(new JSONObject());
						setjObjTempString(""); 	
				}else{
					
					LOG.debug("svA_hlpr- TaskMap is empty");
				}
			
			}
			
			//------------------------------End CLEAN Task Map------------------------------///////
		
	//------------------------Delete View Index Entry Interface-----------------------------///////

			public void deleteFromIndexView(final String localContentID) {
				
				cleanViewMap(localContentID);
			}
			
			private synchronized void cleanViewMap(String localContentID) {
				
				// Unknown IDs are ignored without a log line.
				if(getViewMap().containsKey(localContentID)){
					
					// HashMap.remove returns null here only when the key was mapped to a null
					// value, which still removes the key but logs the warning.
					if (getViewMap().remove(localContentID) != null) {
						
						LOG.debug("svA_hlpr- cvm- " + localContentID + " Removed from Space view Catalog");
						
					} else {
						
						LOG.warn("svA_hlpr- cvm- unable to Remove " + localContentID + " Space view Catalog !!!");
					}
				}
			}
			
			private void cleanConsumptionMap(String uniqueContentID) {

			}

			private synchronized String getOriginalViewObject(String uniqueContentID)
			{
				LOG.info("svA_hlpr- gOVv- getOriginalViewObject-() +++START+++");
				
				if(getViewMap().containsKey(uniqueContentID)){
					
					LOG.info("svA_hlpr- gOVv- " + uniqueContentID + " Found");
					
					try {
					
					setjObjContentTemp(new JSONObject());
					setjObjContentTempString("");
					
					setjObjContentTempString(getViewMap().get(uniqueContentID));
					returnResult = getjObjContentTempString();
					
					LOG.debug("svA_hlpr- gOVv- jObj- viewStatus : " + returnResult);
					
					} catch (Exception e) {
						
						LOG.warn("svA_hlpr- gOVv- Failed to getOriginalViewObject of (" + uniqueContentID);
						LOG.warn("svA_hlpr- gOVv- Failure cause : " + e.getCause());
						LOG.warn("svA_hlpr- gOVv- Failure Message : " + e.getMessage());
						e.printStackTrace();
					}		
				}else{
					
					LOG.warn("svA_hlpr- gOVv- Cannot find the Content" + uniqueContentID + " in the ViewMap Catalog!!!");
					returnResult = "fail";
				}
				
				LOG.info("svA_hlpr- gOVv- getOriginalViewObject-() ---END/FIN---");
				return returnResult;
			}
}
