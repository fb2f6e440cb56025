/*
 * Builds a GroupEntity from one server group JSON object, including its shared users, each of
 * which is handed to UsersWrapper.wrapUser. Errors are logged and the partly built group is
 * returned.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.GroupEntity;
import com.CalviTia.Entities.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupWrapper {

    static final Logger LOG = LoggerFactory.getLogger(GroupWrapper.class);

    /**
     * Convert JSONObject to Group Object
     *
     * @param json group JSON object
     * @return group
     */

    public static GroupEntity wrapGroup(JSONObject json) {

        LOG.trace(String.format("started, wrappping Group"));
        GroupEntity group = new GroupEntity();
        try {

            group.setGroupID(String.valueOf(json.getInt("GroupId")).trim());
            group.setGroupName(json.getString("GroupName").trim());
            group.setIsShared(String.valueOf(json.getBoolean("IsShared")));

            // The value is cast directly, so a UserSharedDTOList that is not an array throws
            // ClassCastException, which the generic handler catches; the group then keeps id, name
            // and shared flag but no user list. An empty array gives an empty list.
            JSONArray arr = (JSONArray) json.get("UserSharedDTOList");
            ArrayList<User> users = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                users.add(UsersWrapper.wrapUser(arr.getJSONObject(i)));
            }
            group.setUserDTOList(users);
        } catch (JSONException e) {
            LOG.warn("warning", e);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }
        return group;
    }

}
