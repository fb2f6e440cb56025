/*
 * Collects a lock group's id, name, admin password, seven weekday flags and a lock and release
 * time of day from a form, and sends them as one request. onCreateView inflates the layout, stores
 * each widget in a field and wires the submit button to submitRequest. submitRequest reads those
 * fields, so it depends on onCreateView having run first. It builds a LockGroupEntity, serialises
 * it to JSON with Gson and hands the string to a LockGroupApi task created with this fragment.
 * updateUI turns a result entity into a toast: any non-null entity counts as success and null
 * counts as failure.
 */
package com.CalviTia.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.CalviTia.AsyncTasks.LockGroupApi;
import com.CalviTia.Entities.LockGroupEntity;
import com.CalviTia.Entities.LockTimeEntity;
import com.CalviTia.buddy.R;
import com.google.gson.Gson;

public class LockGroupFragment extends Fragment{
    /**
     * These widget references stay null until onCreateView has inflated the layout, and
     * submitRequest reads all of them.
     */
    private EditText groupId;
    private EditText groupName;
    private EditText adminPassword;

    private CheckBox satCheckBox;
    private CheckBox sunCheckBox;
    private CheckBox monCheckBox;
    private CheckBox tusCheckBox;
    private CheckBox thrCheckBox;
    private CheckBox wenCheckBox;
    private CheckBox friCheckBox;

    private TimePicker timePicker_lockTime;
    private TimePicker timePicker_realseTime;

    private Button button_submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_test_session, container, false);
        groupId = (EditText) view.findViewById(R.id.editText_groupId);
        groupName = (EditText) view.findViewById(R.id.editText_groupName);
        adminPassword = (EditText) view.findViewById(R.id.editText_adminPassword);

        satCheckBox = (CheckBox) view.findViewById(R.id.checkBox_sat);
        sunCheckBox = (CheckBox) view.findViewById(R.id.checkBox_sun);
        monCheckBox = (CheckBox) view.findViewById(R.id.checkBox_mon);
        tusCheckBox = (CheckBox) view.findViewById(R.id.checkBox_tus);
        thrCheckBox = (CheckBox) view.findViewById(R.id.checkBox_thr);
        wenCheckBox = (CheckBox) view.findViewById(R.id.checkBox_wen);
        friCheckBox = (CheckBox) view.findViewById(R.id.checkBox_fri);

        timePicker_lockTime = (TimePicker) view.findViewById(R.id.timePicker_lockTime);
        // Only the display changes: getCurrentHour returns 0–23 in either mode, and that value
        // goes into LockTimeEntity.
        timePicker_lockTime.setIs24HourView(true);

        timePicker_realseTime = (TimePicker) view.findViewById(R.id.timePicker_realseTime);
        timePicker_realseTime.setIs24HourView(true);

        button_submit = (Button)view.findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
    public void submitRequest()
    {
        Gson gson = new Gson();
        LockGroupEntity lockGroupEntityParamters = new LockGroupEntity();
        // The group id is the only field that is checked. Empty text, text such as "12a", or a
        // number beyond int range such as "99999999999" throws here, shows a toast and returns
        // before any request is built or sent.
        try {
            lockGroupEntityParamters.setGroupId(Integer.parseInt(groupId.getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "invalid group id", Toast.LENGTH_LONG).show();
            return;
        }
        lockGroupEntityParamters.setGroupName(groupName.getText().toString());
        lockGroupEntityParamters.setSan(getCheckBoxValue(sunCheckBox));
        lockGroupEntityParamters.setSat(getCheckBoxValue(satCheckBox));
        lockGroupEntityParamters.setFri(getCheckBoxValue(friCheckBox));
        lockGroupEntityParamters.setThr(getCheckBoxValue(thrCheckBox));
        lockGroupEntityParamters.setTue(getCheckBoxValue(tusCheckBox));
        lockGroupEntityParamters.setWed(getCheckBoxValue(wenCheckBox));
        lockGroupEntityParamters.setMon(getCheckBoxValue(monCheckBox));
        // Each time is taken as the picker's hour and minute, so 22:30 becomes LockTimeEntity(22,
        // 30).
        lockGroupEntityParamters.setLockTime(new LockTimeEntity(timePicker_lockTime.getCurrentHour(),timePicker_lockTime.getCurrentMinute()));
        lockGroupEntityParamters.setRelaseTime(new LockTimeEntity(timePicker_realseTime.getCurrentHour(), timePicker_realseTime.getCurrentMinute()));
        lockGroupEntityParamters.setUpdateTime(new LockTimeEntity(timePicker_realseTime.getCurrentHour(),timePicker_realseTime.getCurrentMinute()));
        lockGroupEntityParamters.setAdminPassword(adminPassword.getText().toString());

        // The whole entity goes to the task as a single JSON string parameter. The fragment is
        // passed so the task has a reference back to it.
        new LockGroupApi(this).execute(gson.toJson(lockGroupEntityParamters));
    }

    /**
     * A null entity is treated as failure. Any non-null entity is reported as success, whatever
     * its contents.
     */
    public void updateUI(LockGroupEntity lockGroupEntity)
    {
        if(lockGroupEntity != null){
            Toast.makeText(getActivity(), "result : sucess", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getActivity(), "result : failed", Toast.LENGTH_LONG).show();
        }
    }
    private boolean getCheckBoxValue(CheckBox checkBox){
        return checkBox.isChecked();
    }

}
