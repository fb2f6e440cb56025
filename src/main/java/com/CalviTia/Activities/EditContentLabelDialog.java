/*
 * A dialog-styled screen that relabels one or more content items in one space. onCreate reads the
 * "spaceId" and "contentIds" extras. It loads that space's existing labels into an autocomplete
 * field and resolves the parent space and each content item through the Navigator singleton.
 * onDoneEditingClick splits the items into those whose label already equals the typed text and
 * those that need changing. It then either closes at once or runs EditContentLabel on the ones
 * that differ. That task writes each new label locally, queues a sync Task for items known to the
 * server, then broadcasts "updateUI" and closes.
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

import com.CalviTia.Entities.Content;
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

public class EditContentLabelDialog extends Activity
{
    final Logger LOG = LoggerFactory.getLogger(EditContentLabelDialog.class);
    String localSpaceId;
    AutoCompleteTextView etLabel;
    Context ctx;
    Navigator nav;
    ArrayList<String> contentIds;
    List<Content> contentsList;
    ServerRequests sr;
    List<String> labels;
    Space parentSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);

        View view = LayoutInflater.from(ctx).inflate(R.layout.edit_content_label_dialog, null);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the screen behind the dialog to half brightness; combined with
        // setFinishOnTouchOutside below, the activity behaves like a modal popup.
        lp.dimAmount = 0.5f;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        setContentView(view, lp);

        contentsList = new ArrayList<Content>();
        etLabel = (AutoCompleteTextView) findViewById(R.id.contentLabel);

        // The local space id travels as a string and is parsed as an int here and below; a
        // non-numeric value makes parseInt throw.
        localSpaceId = getIntent().getExtras().getString("spaceId");
        contentIds = getIntent().getStringArrayListExtra("contentIds");
        labels = nav.getContentLabelsByLocalSpaceId(Integer.parseInt(localSpaceId));

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, labels);
        etLabel.setAdapter(adapter);

        parentSpace = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

        // The field is prefilled only when exactly one item is selected; with several items it is
        // left as the layout defines it.
        if(contentIds.size() == 1)
        {
            Content content = nav.getContentByLocalID(Integer.parseInt(contentIds.get(0)));
            if(content != null)
                etLabel.setText(content.getContentLabel().trim());
        }

        for(int i = 0; i < contentIds.size(); i++)
        {
            // contentsList keeps the same order as contentIds and is what onDoneEditingClick
            // compares against.
            contentsList.add(nav.getContentByLocalID(Integer.parseInt(contentIds.get(i))));
        }

        setFinishOnTouchOutside(true);
    }

    public void onDoneEditingClick(View v)
    {
        // Counts items whose label already matches the typed text, ignoring case and surrounding
        // spaces. Example: labels "Math", " math " and "Art" with input "MATH" give count 2, and
        // only "Art" goes into toBeEditedContent.
        int count = 0;
        boolean labelNotChanged = false;
        List<Content> toBeEditedContent = new ArrayList<Content>();

        for(int i = 0; i < contentsList.size(); i++)
        {
            if(etLabel.getText().toString().trim().toLowerCase().equals(contentsList.get(i).getContentLabel().trim().toLowerCase()))
                count++;
            else
                toBeEditedContent.add(contentsList.get(i));
        }

        // With an empty contentsList, 0 equals 0, so the edit counts as unchanged and the dialog
        // just closes.
        if(count == contentsList.size())
            labelNotChanged = true;

        if(labelNotChanged)
        {
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
            finish();
        }
        else
        {
            // An empty label is rejected only when some item would actually change.
            if(!etLabel.getText().toString().trim().isEmpty())
                new EditContentLabel(toBeEditedContent).execute();
            else
                AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.contentLabelEmpty), ctx);
        }
    }

    public class EditContentLabel extends AsyncTask<String, String, String>
    {
        ProgressDialog pd;
        List<Content> toBeEditedContent;

        public EditContentLabel(List<Content> toBeEditedContent)
        {
            this.toBeEditedContent = toBeEditedContent;

            // Shown from the constructor, before execute(), as an indeterminate dialog that cannot
            // be cancelled; onPostExecute dismisses it.
            pd = ProgressDialog.show(ctx, getString(R.string.editingLabel), getString(R.string.pleaseWait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {

            for(int i = 0; i < toBeEditedContent.size(); i++)
            {
                // Each item is updated locally first, whether or not it is later synced.
                nav.updateContentLabelByLocalID(toBeEditedContent.get(i).getLocalContentId(), etLabel.getText().toString().trim());

                // A sync task is queued only when both the content item and its parent space
                // already have server ids; local-only items keep just the local change.
                if(toBeEditedContent.get(i).getServerContentID() != null && !toBeEditedContent.get(i).getServerContentID().isEmpty())
                {
                    if(parentSpace.getServerSpaceId() != null && !parentSpace.getServerSpaceId().isEmpty())
                    {
                        Task t = new Task();
                        // The task carries local ids, not server ids, and the new label goes in
                        // the fileName field.
                        t.setSpaceID(String.valueOf(parentSpace.getLocalSpaceId()));
                        t.setContentID(String.valueOf(toBeEditedContent.get(i).getLocalContentId()));
                        t.setfileName(etLabel.getText().toString().trim());
                        t.setType("EditContentLabel");
                        // The current time in milliseconds, as a string, serves as the task
                        // priority.
                        t.setPriority(String.valueOf(System.currentTimeMillis()));

                        // If no service is bound, no task is queued and the label change stays
                        // local only.
                        if(ExecuteBind.mBoundService != null){
                            ExecuteBind.mBoundService.addTask(t);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pd.dismiss();

            // Runs on the UI thread after every item is processed; the "updateUI" broadcast lets
            // listening screens reload the labels.
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
            finish();
        }
    }
}
