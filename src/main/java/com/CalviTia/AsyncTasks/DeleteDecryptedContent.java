/*
 * Deletes decrypted content on a background thread. For non-HTML content it removes dirPath
 * through FileManager and tries to delete the cache directory, behind a progress dialog. For HTML
 * it runs deleteRecursiveHtml instead. When isHtml is false, ctx is cast to Activity, so it must
 * be one.
 */
package com.CalviTia.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.buddy.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDecryptedContent extends
		AsyncTask<String, String, Boolean> {

	final Logger LOG = LoggerFactory.getLogger(DeleteDecryptedContent.class);

	Context ctx;
	ProgressDialog pd;
	FileManager fileMngr;
	String dirPath;
	boolean isHtml;

	public DeleteDecryptedContent(Context ctx, String dirPath,boolean isHtml) {
		this.ctx = ctx;
		this.dirPath = dirPath;
		this.isHtml=isHtml;

		fileMngr = FileManager.getInstance(Navigator.getInstance(ctx), ctx);

		// The dialog is shown only while the activity is neither finishing nor destroyed.
		if(!isHtml)	if (!((Activity) ctx).isFinishing()&&!((Activity) ctx).isDestroyed())pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
				ctx.getString(R.string.pleaseWait),true,false);

	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		if(!isHtml)
		{
		 LOG.info("deleting decrypted content from internal storage");
		fileMngr.deleteRecursive(new File(dirPath));
		
		if (ctx.getCacheDir() != null) {

			// File.delete on a directory succeeds only when it is empty, so done can be false.
			boolean done = (ctx.getCacheDir()).delete();
			LOG.debug(String.format("done deleting: %b", done));
		}
		}else
		{
			LOG.info("deleting decrypted html content from external storage");
			deleteRecursiveHtml(new File(dirPath));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// The dialog is dismissed when it exists and the activity is either not finishing or not
		// destroyed.
		if(!isHtml)	if (pd != null && (!((Activity) ctx).isFinishing()||!((Activity) ctx).isDestroyed()))pd.dismiss();
		
		LOG.debug("done deleting");

	}
	
	private void deleteRecursiveHtml(File fileOrDirectory) {
	    // Children are handled first, so a directory's files are checked before the directory
	    // itself.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	deleteRecursiveHtml(child);

	    // Because && binds tighter than ||, it deletes any non-directory .html file other than
	    // main.html whose name lacks "Encrypted", or any path containing "assets/images" whose
	    // name lacks "Encrypted". For example, page2.html is deleted while main.html and
	    // Encrypted1.html are kept.
	    if(!fileOrDirectory.isDirectory() && fileOrDirectory.getName().endsWith(".html") && !fileOrDirectory.getName().equals("main.html") && !fileOrDirectory.getName().contains("Encrypted") || fileOrDirectory.getAbsolutePath().contains("assets/images") && !fileOrDirectory.getName().contains("Encrypted"))
	    fileOrDirectory.delete();
	}

}
