package com.CalviTia.Networking;

import android.content.Context;
import android.util.Log;
import com.CalviTia.Entities.UserViewedContentModel;
import com.CalviTia.Entities.UserViewedContentModelRequestBudy;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Utilities;
import com.google.gson.Gson;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends user-viewed-content records to the server and, when offline, queues them in a local JSON
 * file for a later cached request.
 */
public class ServerRequests
{
    private static final String TAG = ServerRequests.class.getName();

    final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);


    private String result = null;

    private String url;
    private Context ctx;


    public boolean userViewedContent(String userid,String contentid,String spaceid,String starttime,String endtime,String timezone)
    {
        // Computed before the branch because both paths store it; for example, start 1000 and end
        // 4000 give a duration of 3000. A non-numeric time throws here, before any request or file
        // write.
        long user_viewed_content_duration = Long.parseLong(endtime) -Long.parseLong(starttime);

        if(isAlive())
        {

            Log.d(TAG, "userViewedContent() called with: " + "userID = [" + userid + "], currentServerContentID = [" + contentid + "], curentSpaceContentID = [" + spaceid + "], startTimeMillis = [" + starttime + "], endTime = [" + endtime + "], timeZone = [" + timezone + "]" + "  duration : " +user_viewed_content_duration);

            // Reset because result is an instance field, so a response left over from an earlier
            // call must not count as success.
            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/Contents/UserViewedContent");
            // Spaces in the base URL are sent as %20.
            url = url.replaceAll(" ", "%20");

            LOG.trace(String.format("started, url: %s", url));

            UserViewedContentModel userViewedContent = new UserViewedContentModel();
            userViewedContent.setUserId(Integer.parseInt(userid));
            userViewedContent.setContentId(Long.parseLong(contentid));
            userViewedContent.setSpaceId(Long.parseLong(spaceid));
            userViewedContent.setStartTime(Long.parseLong(starttime));
            userViewedContent.setEndTime(Long.parseLong(endtime));
            userViewedContent.setDuration(user_viewed_content_duration);
            userViewedContent.setTimeZone(Long.parseLong(timezone));

            UserViewedContentModelRequestBudy regBuddy = new UserViewedContentModelRequestBudy();
            List<UserViewedContentModel> array = new ArrayList<>();
            // A one-entry list keeps the live payload the same shape as the queued file, which
            // holds the same wrapper with many entries.
            array.add(userViewedContent);
            regBuddy.setUserViewedContentDtos(array);
            Gson gson = new Gson();
            try
            {
                // construct object to pass
                JSONObject jsonObject = new JSONObject(gson.toJson(regBuddy));
                result = PostHttpCon.executeJSONHttpPost(jsonObject, url);

            }
            catch (Exception e)
            {
                LOG.warn("warning", e);
            }

            boolean tempresult;
            // Any non-null response counts as success; a caught exception leaves result null, so
            // the call returns false.
            if (result != null)
            {
                tempresult = true;
            }
            else
            {
                tempresult = false;
            }

            LOG.trace(String.format("UserViewedContent ended, result: %s   %s ", result,String.valueOf(tempresult)));

            return tempresult;
        }
        else
        {
            // offline: keep the record in a local file for a later cached request
            UserViewedContentModel userViewedContent = new UserViewedContentModel();
            userViewedContent.setUserId(Integer.parseInt(userid));
            userViewedContent.setContentId(Long.parseLong(contentid));
            userViewedContent.setSpaceId(Long.parseLong(spaceid));
            userViewedContent.setStartTime(Long.parseLong(starttime));
            userViewedContent.setEndTime(Long.parseLong(endtime));
            userViewedContent.setDuration(user_viewed_content_duration);
            userViewedContent.setTimeZone(Long.parseLong(timezone));

            Gson gson = new Gson();
            String jsonArray = gson.toJson(userViewedContent);

            Log.i(TAG, "userViewedContent: array string : "+jsonArray);


            writeToJsonFileInInternalMemory(jsonArray.toString());

            // Returns false even though the record was queued, since nothing reached the server.
            return false;
        }



    }



    /**
     * Expects dataJson in the wrapper shape written by writeToJsonFileInInternalMemory. Parsing it
     * into the model and back keeps only fields the model knows, and a parse failure returns
     * false.
     */
    public boolean userViewedContentCashedReq(String dataJson)
    {

            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/Contents/UserViewedContent");
            url = url.replaceAll(" ", "%20");
            LOG.trace(String.format("started, url: %s", url));
            boolean tempresult = false;

            Gson gson = new Gson();

            try
            {
                UserViewedContentModelRequestBudy obj = gson.fromJson(dataJson,UserViewedContentModelRequestBudy.class);
                JSONObject jsonObject = new JSONObject(gson.toJson(obj));
                result = PostHttpCon.executeJSONHttpPost(jsonObject, url);
            }
            catch (Exception e)
            {
                LOG.warn("warning", e);
            }



            if (result != null)
            {
                tempresult = true;
            }
            else
            {
                tempresult = false;
            }

            LOG.trace(String.format("UserViewedContent ended, result: %s   %s ", result,String.valueOf(tempresult)));

            return tempresult;

    }


    /**
     * Appends one record to the queued list by rewriting the whole file; for example, a file
     * holding 2 records is rewritten with 3.
     */
    private void writeToJsonFileInInternalMemory(String jsonString)
    {
        File file = new File(ctx.getFilesDir() + File.separator + "user_viewed_content.json");


        String jsonAraystringTotal ;

        Gson gson = new Gson();
        if (file.exists())
        {
            jsonAraystringTotal = Utilities.readFileFromInternalMemory(ctx, "user_viewed_content.json");
            UserViewedContentModelRequestBudy regBuddy = gson.fromJson(jsonAraystringTotal, UserViewedContentModelRequestBudy.class);
            UserViewedContentModel jsonArray = gson.fromJson(jsonString, UserViewedContentModel.class);
            regBuddy.getUserViewedContentDtos().add(jsonArray);
            jsonAraystringTotal = gson.toJson(regBuddy);

        }
        else
        {

            UserViewedContentModelRequestBudy regBuddy = new UserViewedContentModelRequestBudy();
            UserViewedContentModel jsonArray = gson.fromJson(jsonString, UserViewedContentModel.class);
            List<UserViewedContentModel> array = new ArrayList<>();
            array.add(jsonArray);
            regBuddy.setUserViewedContentDtos(array);
            jsonAraystringTotal = gson.toJson(regBuddy);
        }



        BufferedWriter writer = null;


        try {
            // FileWriter without the append flag truncates the file, so the full list must already
            // be built in jsonAraystringTotal.
            writer = new BufferedWriter(new FileWriter(
                    file));
            writer.write(jsonAraystringTotal);
            writer.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
