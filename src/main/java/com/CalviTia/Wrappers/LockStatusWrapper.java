/*
 * Converts lock status between JSON and the LockStatus entity using the same four keys in both
 * directions, so the output of wrapLockStatusToJson reads back through wrapJSONToLockStatus. These
 * are instance methods with an instance logger, so callers need a LockStatusWrapper object.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.LockStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockStatusWrapper {
    private final Logger LOG = LoggerFactory.getLogger(LockStatusWrapper.class);


    public LockStatus wrapJSONToLockStatus(JSONObject json) {
        LOG.trace(String.format("wrapJSONToLockStatus started, with json: %s", json.toString()));
        LockStatus lockStatus = new LockStatus();
        // Each key is read in its own try block, so a missing or mistyped key is logged and only
        // that field is left unset.
        try {
            lockStatus.setLocked(json.getBoolean("locked"));
        } catch (JSONException e) {
            LOG.warn("warning", e);
        }
        try {
            lockStatus.setLockType(json.getInt("lockType"));
        } catch (JSONException e) {
            LOG.warn("warning", e);
        }

        try {
            lockStatus.setLockerId(json.getString("objectId"));
        } catch (JSONException e) {
            LOG.warn("warning", e);
        }

        try {
            lockStatus.setLockerName(json.getString("objectName"));
        } catch (JSONException e) {
            LOG.warn("warning", e);
        }

        LOG.trace("wrapJSONToLockStatus ended with LockStatus " + lockStatus.toString());
        return lockStatus;
    }

    public JSONObject wrapLockStatusToJson(LockStatus lockStatus) {
        LOG.trace(String.format("wrapLockStatusToJson started, with lockStatus %s", lockStatus.toString()));
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("locked", lockStatus.isLocked());
            jObj.put("lockType", lockStatus.getLockType());
            // The locker id and name are written under objectId and objectName, the keys the
            // reader maps back to them.
            jObj.put("objectId", lockStatus.getLockerId());
            jObj.put("objectName", lockStatus.getLockerName());
        } catch (JSONException e) {
            LOG.warn("warning", e);
        }
        LOG.trace(String.format("wrapLockStatusToJson ended, with json %s", jObj.toString()));
        return jObj;
    }
}
