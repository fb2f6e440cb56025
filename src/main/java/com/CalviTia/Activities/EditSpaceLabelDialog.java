/*
 * A dialog-styled screen that renames one or more spaces to a shared label. onCreate reads the
 * "spacesIds" and "label" extras and prefills the field with the given label. It offers all
 * existing space labels as autocomplete suggestions and resolves each space through the Navigator
 * singleton. onDoneEditingClick closes if the trimmed text equals the original label ignoring
 * case. Otherwise, if the text is non-empty, it runs EditSpaceLabelTask, which reuses the spelling
 * of a matching existing label. The task updates each space locally and queues an "EditSpaceLabel"
 * Task for each space that has a server id.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSpaceLabelDialog extends Activity
{
    final Logger LOG = LoggerFactory.getLogger(EditContentLabelDialog.class);
    AutoCompleteTextView etLabel;
    Context ctx;
    Navigator nav;
    ArrayList<String> spacesIds;
    List<Space> spacesList;
    ServerRequests sr;
    String label;
    List<String> labels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);

        View view = LayoutInflater.from(ctx).inflate(R.layout.edit_content_label_dialog, null);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        setContentView(view, lp);

        spacesList = new ArrayList<Space>();
        etLabel = (AutoCompleteTextView) findViewById(R.id.contentLabel);

        spacesIds = getIntent().getStringArrayListExtra("spacesIds");
        labels = nav.getAllSpaceLabels();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, labels);
        etLabel.setAdapter(adapter);

        label = getIntent().getStringExtra("label");
        // The caller must supply the "label" extra, since trim() is called on it directly; this
        // single original value is the comparison base for every selected space.
        etLabel.setText(label.trim());

        for(int i = 0; i < spacesIds.size(); i++)
        {
            spacesList.add(nav.getSpaceByLocalID(Integer.parseInt(spacesIds.get(i))));
        }

        setFinishOnTouchOutside(true);
    }

    public void onDoneEditingClick(View v)
    {
        // The check is against the one label passed in, not each space's own label, so spaces with
        // different current labels are either all updated or none.
        if(etLabel.getText().toString().trim().toLowerCase().equals(label.trim().toLowerCase()))
        {
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
            finish();
        }
        else
            if(!etLabel.getText().toString().trim().isEmpty())
                new EditSpaceLabelTask(etLabel.getText().toString().trim()).execute();
            else
                AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.spaceLabelEmpty), ctx);
    }

    public class EditSpaceLabelTask extends AsyncTask<String, String, String>
    {
        ProgressDialog pd;
        String newLabel;

        public EditSpaceLabelTask(String newLabel)
        {
            this.newLabel = newLabel;
            // Indeterminate, non-cancellable progress dialog, dismissed in onPostExecute.
            pd = ProgressDialog.show(ctx, getString(R.string.editingLabel), getString(R.string.pleaseWait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {

            // Reuse the spelling of an existing label that matches ignoring case
            for(String label : labels)
            {
                // newLabel arrives already trimmed; existing labels are compared untrimmed.
                // Example: typing "math" when "Math" exists stores "Math", and the first match
                // wins.
                if(newLabel.trim().equalsIgnoreCase(label))
                {
                    newLabel = label;
                    break;
                }
            }

            for(int i = 0; i < spacesList.size(); i++)
            {
                // The local label is written for every selected space, before any sync decision.
                nav.updateSpaceLabelByLocalID(spacesList.get(i).getLocalSpaceId(), newLabel);

                // A server id that is null, empty or the literal text "null" marks a space not yet
                // on the server, and only the local label is changed.
                if(spacesList.get(i).getServerSpaceId() != null && !spacesList.get(i).getServerSpaceId().isEmpty()
                        && !spacesList.get(i).getServerSpaceId().equals("null"))
                {
                    Task task = new Task();
                    task.setType("EditSpaceLabel");
                    task.setSpaceID(String.valueOf(spacesList.get(i).getLocalSpaceId()));
                    task.setfileName(newLabel);
                    task.setPriority(String.valueOf(System.currentTimeMillis()));
                    // Without a bound service, the task is dropped and only the local label change
                    // remains.
                    if(ExecuteBind.mBoundService != null){
                        ExecuteBind.mBoundService.addTask(task);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pd.dismiss();

            // "updateUI" is sent once after all spaces are processed, so listening screens can
            // refresh labels before this dialog closes.
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
            finish();
        }
    }
}
