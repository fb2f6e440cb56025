/*
 * Lists file paths, showing each file's name and, when showSize is set, its size in kilobytes;
 * without sizes the size view is hidden and the name centered. Rows are reused through
 * convertView.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.CalviTia.buddy.R;

import java.io.File;
import java.util.ArrayList;

public class ReaderFilesListAdapter extends BaseAdapter {

    ArrayList<String> filePaths;
    Context ctx;
    boolean showSize;
    public ReaderFilesListAdapter(Context context, ArrayList<String> filePaths, boolean showSize){
        this.filePaths = filePaths;
        ctx = context;
        this.showSize = showSize;
    }

    @Override
    public int getCount() {
        return filePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; showSize is fixed for the adapter, so every reused row
        // already has the same size visibility.
        View row = convertView;
        if (row == null){
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.reader_files_list_row,parent,false);
        }
        TextView txtFileName = (TextView) row.findViewById(R.id.txtFileName);
        TextView txtFileSize = (TextView) row.findViewById(R.id.txtFileSize);
        File file = new File(filePaths.get(position));
        // Shows only the last path segment: "docs/notes.pdf" shows "notes.pdf".
        txtFileName.setText(file.getName());
        if(showSize) {
            // Integer division rounds down: 1536 bytes show "1Kb", anything under 1024 bytes shows
            // "0Kb", and File.length returns 0 for a missing file.
            txtFileSize.setText(String.valueOf(file.length() / 1024) + "Kb");
        } else {
            txtFileSize.setVisibility(View.GONE);
            txtFileName.setGravity(Gravity.CENTER);
        }
        return row;
    }
}
