/*
 * Saves and restores three string maps as one serialized HashMap in a per-user file on external
 * storage: the view and task maps held by SpaceViewHelper, and the upload map held by
 * NewUploadUtils. getInstance must run first, because it stores the Context and helpers that every
 * other method reads from static fields. serialize and deserialize do their file work in
 * AsyncTasks, and deserialize hands the restored maps back to the helpers in onPostExecute. The
 * two counters pair the calls: a successful read sets deserializeCount to 1, which blocks further
 * reads until a successful write brings it back to 0. Reads go through openMapStream, which
 * accepts only map and string classes.
 */
package com.CalviTia.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializeDeSerialize
{

    static final Logger LOG = LoggerFactory.getLogger(SerializeDeSerialize.class);

    /**
     * Opened by the serialize background task and closed in its finally block. It lives on the
     * instance, so it is shared between runs rather than local to one.
     */
    FileOutputStream fos;
    private static Context ctx;
    private static SpaceViewHelper spcHlpr;
    private static MintTimeManager mintTmMngr;
    private static NewUploadUtils nUpUtil;
    /**
     * Working File references reused across calls. tempfile is reassigned by each read and write
     * method, so its value only means something inside the method that just set it.
     */
    File dir,dirlog,file,logfile,tempfile;

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile SerializeDeSerialize singletonInstance = null;
    /**
     * serialize keeps its handle to avoid starting a second write while one is pending or running.
     * serialize and deSerialize each clear their own handle in onPostExecute.
     */
    private AsyncTask<Void, Void, Void> serialize,logSerialize,deSerialize;
    private String uploadInfoSaveDir;
    private String uploadInfoSavehMapFile;
    /**
     * serializeCount goes up by one per successful write and down by one per successful read,
     * never below 0. deserializeCount is the read gate: deserialize starts only while it is 0, a
     * successful read sets it to 1, and a successful write lowers it again (floored at 0).
     */
    public int serializeCount;
    public int deserializeCount = 0;

    private SerializeDeSerialize() {}

    /**
     * The Context, both helper references and a fresh MintTimeManager are reassigned on every
     * call, even when the instance already exists. The Context is held in a static field and used
     * later by the background tasks.
     */
    public static SerializeDeSerialize getInstance(Context context)
    {
        ctx = context;

        // The outer test skips the lock once the instance exists; the inner test stops two threads
        // that both saw null from each creating an instance.
        if (singletonInstance == null)
        {
            synchronized (SerializeDeSerialize.class)
            {
                if (singletonInstance == null)
                    singletonInstance = new SerializeDeSerialize();
            }
        }
        spcHlpr = SpaceViewHelper.getInstance(ctx);
        mintTmMngr = new MintTimeManager();
        nUpUtil = NewUploadUtils.getInstance(ctx);

        return singletonInstance;
    }

    /**
     * Does nothing without a stored user ID. In device control mode it first brings the app back
     * to the foreground. It then starts a background write, unless an earlier write task is still
     * pending or running, in which case the call is only logged. Returns at once; the file is
     * written later on the task's thread.
     */
    public synchronized void serialize()
    {
        if (!BuddyPreferences.getUserID().isEmpty())
        {
            if (DeviceControl.isDeviceControlMode())
            {
                LOG.warn("oksr- nuw- AkLCb restoreMintToForeground from SerializeDeSerialize");
                AppAktvtyStatus.addDefaultRestoreHeads();
                AppAktvtyStatus.restoreMintToForeground();

            }
            try
            {

                // An AsyncTask can execute only once, so a fresh task is built for each write; a
                // non-null handle in the RUNNING or PENDING state means a write is already queued.
                if (serialize != null && (serialize.getStatus() == AsyncTask.Status.RUNNING || serialize.getStatus() == AsyncTask.Status.PENDING))
                {
                    LOG.error("serialize is either running or pending");
                }
                else
                {
                    serialize = new AsyncTask<Void, Void, Void>()
                     {
                         HashMap<String, String> viewMapMap, taskMapMap;
                         HashMap<String, HashMap<String, String>> mapMaps = new HashMap<String, HashMap<String, String>>();
                         HashMap<String, String> uploadInfoMap = new HashMap<String, String>();

                         @Override
                         protected Void doInBackground(Void... params) {
                             try {
                                 // Builds <external storage root>/<app_name>/<user name>/ with a
                                 // trailing slash. deserialize rebuilds the same path inline, so
                                 // the two must change together.
                                 setUploadInfoSaveDir((String.valueOf(Environment.getExternalStorageDirectory()).concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/")));
                                 setUploadInfoSavehMapFile(".minthelper".concat(".txt"));

                                 // The mkdirs result is not checked; if the folder cannot be made,
                                 // opening the stream below fails and the IOException handler logs
                                 // it.
                                 dir = new File(getUploadInfoSaveDir());
                                 if (!dir.exists())
                                     dir.mkdirs();

                                 tempfile = new File(dir.getPath().concat(getUploadInfoSavehMapFile()));
                                 if (!tempfile.exists()) {
                                     file = new File(dir, getUploadInfoSavehMapFile());
                                 }

                                 // append is false, so each write replaces the whole file with the
                                 // latest snapshot.
                                 fos = new FileOutputStream(file, false);

                                 /* Serializing View Map  -- Starts */

                                 viewMapMap = spcHlpr.MapMaps("getViewMap", null);
                                 // The outer keys ViewMap, TaskMap and hMapUploadInfo are the ones
                                 // the readers look up, so renaming one here breaks restore.
                                 mapMaps.put("ViewMap", viewMapMap);
                                 /* Serializing View Map  -- End */

                                 /* Serializing Task Map  -- Starts */
                                 taskMapMap = spcHlpr.MapMaps("getTaskMap", null);
                                 mapMaps.put("TaskMap", taskMapMap);
                                 /* Serializing Task Map  -- Ends */

                                 /* Serializing Upload Info Map  -- Starts */
                                 uploadInfoMap = nUpUtil.MapMaps("getUpMap", null);
                                 mapMaps.put("hMapUploadInfo", uploadInfoMap);
                                 LOG.debug("oksr- nuw- getMapMaps -> mapMaps : " + mapMaps);
                                 /* Serializing Upload Info Map  -- Ends */


                                 ObjectOutputStream oos = new ObjectOutputStream(fos);
                                 // The upload map is the live one; cleanUploadMap removes from it
                                 // under the same lock.
                                 synchronized (nUpUtil) {
                                     oos.writeObject(mapMaps);
                                 }
                                 // Closing the ObjectOutputStream flushes its buffer into fos and
                                 // closes it. fos is closed again in finally for the paths that
                                 // never reach this line.
                                 oos.close();
                                 fos.close();
                                 // The counters change only after the object is written. For
                                 // example, after one read deserializeCount is 1; one write brings
                                 // it to 0, which lets the next deserialize run, and a second
                                 // write keeps it at 0.
                                 serializeCount++;
                                 deserializeCount--;
                                 if(deserializeCount < 0)
                                 {
                                     deserializeCount =0;
                                 }
                                 /*Mint time manager resume*/

                                 if (!mintTmMngr.isTimeServicesAvailable()) {
                                     LOG.debug("MintBootBroadCast is Starting MintTimeManager");
                                     Intent mintTimeMangerIntent = new Intent(ctx,
                                             MintTimeManager.class);
                                     ctx.startService(mintTimeMangerIntent);
                                 }
                             } catch (IOException ioe) {
                                 // A failure before the counter update leaves both counters
                                 // unchanged, so a closed read gate stays closed. The three
                                 // handlers differ only in their log text.
                                 LOG.warn("oksr- nuw- IOException - Failed To serialize MintMaps");
                                 LOG.warn("oksr- nuw- IOException Failure Cause : " + ioe.getCause());
                                 LOG.warn("oksr- nuw- IOException Failure Message : " + ioe.getMessage());
                                 LOG.warn("oksr- nuw- IOException Failure : " + ioe);
                             } catch (RuntimeException ioe) {
                                 LOG.warn("oksr- nuw- RuntimeException Failed To serialize MintMaps");
                                 LOG.warn("oksr- nuw- RuntimeException Failure Cause : " + ioe.getCause());
                                 LOG.warn("oksr- nuw- RuntimeException Failure Message : " + ioe.getMessage());
                                 LOG.warn("oksr- nuw- RuntimeExceptions Failure : " + ioe);
                             } catch (Exception ioe) {
                                 LOG.warn("oksr- nuw- Exception Failed To serialize MintMaps");
                                 LOG.warn("oksr- nuw- Exception Failure Cause : " + ioe.getCause());
                                 LOG.warn("oksr- nuw- Exception Failure Message : " + ioe.getMessage());
                                 LOG.warn("oksr- nuw- Exception Failure : " + ioe);
                             } finally {
                                 if (fos != null) {
                                     try {
                                         fos.close();
                                     } catch (IOException e) {
                                         LOG.warn("oksr- nuw- IOException closing MintMaps file : " + e);
                                     }
                                 }
                             }
                             return null;
                         }

                         @Override
                         protected void onPostExecute(Void result) {
                             // Runs on the main thread after doInBackground returns; clearing the
                             // handle lets the next serialize call build a new task.
                             serialize = null;
                         }
                     };
                    serialize.execute(null, null, null);
                }
            }
            catch (IllegalArgumentException ie)
            {
                LOG.warn("oksr- nuw- IllegalArgumentException -2- Failed To serialize MintMaps");
                LOG.warn("oksr- nuw- IllegalArgumentException -2- Failure Cause : " + ie.getCause());
                LOG.warn("oksr- nuw- IllegalArgumentException -2- Failure Message : " + ie.getMessage());
                LOG.warn("oksr- nuw- IllegalArgumentException -2- Failure : " + ie);
            }
            catch (RuntimeException ioe)
            {
                LOG.warn("oksr- nuw- RuntimeException -2- Failed To serialize MintMaps");
                LOG.warn("oksr- nuw- RuntimeException -2- Failure Cause : " + ioe.getCause());
                LOG.warn("oksr- nuw- RuntimeException -2- Failure Message : " + ioe.getMessage());
                LOG.warn("oksr- nuw- RuntimeExceptions -2- Failure : " + ioe);
            }
            catch (Exception ioe)
            {
                LOG.warn("oksr- nuw- Exception -2- Failed To serialize MintMaps");
                LOG.warn("oksr- nuw- Exception -2- Failure Cause : " + ioe.getCause());
                LOG.warn("oksr- nuw- Exception -2- Failure Message : " + ioe.getMessage());
                LOG.warn("oksr- nuw- Exception -2- Failure : " + ioe);
            }
        }
    }



    /**
     * Starts one background read of .minthelper.txt, but only when a user ID is stored and
     * deserializeCount is 0, meaning no successful read has happened since the last successful
     * write (or ever).
     */
    public synchronized void deserialize()
    {
        if (!BuddyPreferences.getUserID().isEmpty() && deserializeCount==0)
        {
            deSerialize = new AsyncTask<Void, Void, Void>()
            {
                HashMap<String, String> viewMapMap,taskMapMap;
                // Starts empty, so when the file is missing or the read fails, onPostExecute finds
                // no entries and passes null for each map to the helpers' setters.
                HashMap<String, HashMap<String, String>> mapMaps = new HashMap<String, HashMap<String, String>>();
                HashMap<String, String> uploadInfoMap = new HashMap<String, String>();
        

                @Override
                protected Void doInBackground(Void... params) {
                
                    // The same folder and file name that serialize writes, rebuilt inline.
                    String HashmapLocation= (String.valueOf(Environment.getExternalStorageDirectory()).concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat(".minthelper").concat(".txt"));
                    try {
                    	tempfile = new File(HashmapLocation);
                    	if (tempfile.exists()) {
	                    	try {	                    		
	                    		FileInputStream fis = new FileInputStream(HashmapLocation);
	                            try {
	                                // Any class other than HashMap, LinkedHashMap or String makes
	                                // openMapStream throw InvalidClassException, which the
	                                // IOException handler below catches.
	                                ObjectInputStream ois = openMapStream(fis);
	                                mapMaps =  (HashMap<String, HashMap<String, String>>) ois.readObject();
	                                ois.close();
	                            } finally {
	                                fis.close();
	                            }
	                            // Only a complete read closes the gate: deserializeCount becomes 1
	                            // until the next successful serialize. serializeCount drops by one
	                            // but not below 0, so 2 becomes 1 and 0 stays 0.
	                            deserializeCount = 1;
	                            serializeCount--;
	                            if(serializeCount < 0)
	                            {
	                                serializeCount =0;
	                            }
	                        } catch (IOException ioe) {
	                            LOG.warn("oksr- nuw- deserialize()- IOException");
	                            LOG.warn("oksr- nuw- deserialize()- IOException Cause : "+ioe.getCause());
	                            LOG.warn("oksr- nuw- deserialize()- IOException Message : "+ioe.getMessage());
	                            ioe.printStackTrace();
	                        } catch (ClassNotFoundException c) {
                                LOG.warn("oksr- nuw- deserialize()- ClassNotFoundException");
                                LOG.warn("oksr- nuw- deserialize()- ClassNotFoundException Cause : " + c.getCause());
                                LOG.warn("oksr- nuw- deserialize()- ClassNotFoundException Message : " + c.getMessage());
	                            c.printStackTrace();
	                        }
                    	} else {
                    		LOG.warn("oksr- nuw- deserializeMap File was Not found !!!!");
                    	}
                    } catch (Exception exp) {
                        LOG.warn("oksr- nuw- deserializeMap Exception");
                        exp.getCause();
                        exp.getMessage();
                        exp.printStackTrace();
                    }
                    return null;
                }             
                @Override
                protected void onPostExecute(Void result) {

                    // get returns null for any key the file lacked, and that null goes straight to
                    // the matching setter. The keys must match the ones serialize puts.
                    viewMapMap = mapMaps.get("ViewMap");
                    spcHlpr.MapMaps("setViewMap", viewMapMap);

                    taskMapMap = mapMaps.get("TaskMap");
                    spcHlpr.MapMaps("setTaskMap", taskMapMap);

                    uploadInfoMap = mapMaps.get("hMapUploadInfo");
                    LOG.debug("oksr- nuw- setmapMaps -> hMapUploadInfoMap : " + uploadInfoMap);
                    nUpUtil.MapMaps("setUpMap", uploadInfoMap);

                    deSerialize = null;

                }

             };deSerialize.execute(null, null, null);
        }
    }
    
    /**
     * Runs synchronously on the caller's thread and ignores the counters. It reads
     * spaceshelper.txt in the same per-user folder, not the .minthelper.txt file that serialize
     * writes, and applies only the ViewMap entry.
     */
    public synchronized void deserializeViewMap() {

        HashMap<String, String> viewMapMap;
        HashMap<String, HashMap<String, String>> getViewMap = new HashMap<String, HashMap<String, String>>();
        
        String HashmapLocation= (String.valueOf(Environment.getExternalStorageDirectory()).concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("spaceshelper").concat(".txt"));
        try {
        	tempfile = new File(HashmapLocation);
        	if (tempfile.exists()) {
            	try {
            		FileInputStream fis = new FileInputStream(HashmapLocation);
                    try {
                        ObjectInputStream ois = openMapStream(fis);
                        getViewMap =  (HashMap<String, HashMap<String, String>>) ois.readObject();
                        ois.close();
                    } finally {
                        fis.close();
                    }
                    viewMapMap = getViewMap.get("ViewMap");
                    spcHlpr.MapMaps("setViewMap", viewMapMap);
                } catch (IOException ioe) {
                    LOG.warn("oksr- nuw- deserializeViewMap()- IOException");
                    LOG.warn("oksr- nuw- deserializeViewMap()- IOException Cause : " + ioe.getCause());
                    LOG.warn("oksr- nuw- deserializeViewMap()- IOException Message : " + ioe.getMessage());
                    ioe.printStackTrace();
                } catch (ClassNotFoundException c) {
                    LOG.warn("oksr- nuw- deserializeViewMap()- ClassNotFoundException");
                    LOG.warn("oksr- nuw- deserializeViewMap()- ClassNotFoundException Cause : " + c.getCause());
                    LOG.warn("oksr- nuw- deserializeViewMap()- ClassNotFoundException Message : " + c.getMessage());
                    c.printStackTrace();
                }
        	} else {
        		LOG.warn("oksr- nuw- deserializeMap File was Not found !!!!");
        	}
        } catch (Exception exp) {
            LOG.warn("oksr- nuw- deserializeMap Exception");
            exp.getCause();
            exp.getMessage();
            exp.printStackTrace();
        }
    }


    /**
     * Same steps as deserializeViewMap on the same spaceshelper.txt file, but applies only the
     * TaskMap entry; the debug line is logged only after setTaskMap returns.
     */
    public synchronized void deserializeTaskMap() {

        HashMap<String, String> taskMapMap;
        HashMap<String, HashMap<String, String>> getTaskMap = new HashMap<String, HashMap<String, String>>();
        
        String HashmapLocation= (String.valueOf(Environment.getExternalStorageDirectory()).concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("spaceshelper").concat(".txt"));
        try {
        	tempfile = new File(HashmapLocation);
        	if (tempfile.exists()) {
            	try {
            		FileInputStream fis = new FileInputStream(HashmapLocation);
                    try {
                        ObjectInputStream ois = openMapStream(fis);
                        getTaskMap =  (HashMap<String, HashMap<String, String>>) ois.readObject();
                        ois.close();
                    } finally {
                        fis.close();
                    }
                    taskMapMap = getTaskMap.get("TaskMap");
                    spcHlpr.MapMaps("setTaskMap", taskMapMap);
                    LOG.debug("oksr- nuw- MintMaps DeSerialized Correctly  ");
                } catch (IOException ioe) {
                    LOG.warn("oksr- nuw- deserializeTaskMap()- IOException");
                    LOG.warn("oksr- nuw- deserializeTaskMap()- IOException Cause : " + ioe.getCause());
                    LOG.warn("oksr- nuw- deserializeTaskMap()- IOException Message : " + ioe.getMessage());
                    ioe.printStackTrace();
                } catch (ClassNotFoundException c) {
                    LOG.warn("oksr- nuw- deserializeTaskMap()- ClassNotFoundException");
                    LOG.warn("oksr- nuw- deserializeTaskMap()- ClassNotFoundException Cause : " + c.getCause());
                    LOG.warn("oksr- nuw- deserializeTaskMap()- ClassNotFoundException Message : " + c.getMessage());
                    c.printStackTrace();
                }
        	} else {
        		LOG.warn("oksr- nuw- deserializeMap File was Not found !!!!");
        	}
        } catch (Exception exp) {
            LOG.warn("oksr- nuw- deserializeMap Exception");
            exp.getCause();
            exp.getMessage();
            exp.printStackTrace();
        }
    }





    /**
     * Wraps the stream so that resolveClass resolves only HashMap, LinkedHashMap and String. Any
     * other class named in the data stops the read with InvalidClassException before an instance
     * of that class is created.
     */
    private static ObjectInputStream openMapStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!HashMap.class.getName().equals(name)
                        && !java.util.LinkedHashMap.class.getName().equals(name)
                        && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in stored map");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * These path parts are set at the start of each serialize run and read only within that run.
     */
    private String getUploadInfoSaveDir() {
        return uploadInfoSaveDir;
    }

    private void setUploadInfoSaveDir(String uploadInfoSaveDir) {
        this.uploadInfoSaveDir = uploadInfoSaveDir;
    }

    private String getUploadInfoSavehMapFile() {
        return uploadInfoSavehMapFile;
    }

    private void setUploadInfoSavehMapFile(String uploadInfoSavehMapFile) {
        this.uploadInfoSavehMapFile = uploadInfoSavehMapFile;
    }
    
}
