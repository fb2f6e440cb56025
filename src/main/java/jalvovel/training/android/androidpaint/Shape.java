package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.View;

import com.CalviTia.Activities.AnnotationActivity;
import com.fenranix.annotation.AnnotaionInfo;

import net.londatiga.android.QuickAction;

/**
 * Base for drawable annotations. The empty methods are hooks that subclasses override, and the
 * base versions do nothing. ctx is never assigned here, so a subclass constructor must set it
 * before showInfoDialog runs.
 */
public class Shape {
	protected float oldScale = 1.0f;

	public void setEdButtonsShown(boolean edButtonsShown) {
		this.edButtonsShown = edButtonsShown;
	}

	/**
	 * Starts true, so the info dialog is not opened from a redraw until something calls
	 * setDialogShown(false).
	 */
	private boolean dialogShown = true;
	protected static final String TAG = "Shape";
	 public  int id;
	 public  int pageNo;
	 QuickAction edQuickAction;
	 boolean tapSelectionMode;
	 protected Path pathOfShape = new Path();
	 private boolean visiable;
	 protected float strokeWidth=3.f;
	 boolean selected=false;
	 int[] edLocation = new int[2];
	 public boolean edButtonsShown=false;
	private AnnotaionInfo info = new AnnotaionInfo();
	private String drawingParameters;
	private String contentLocalID;
	View edView;
	protected int zommLevel;
	Context ctx;
	/**
	 * @param edView the edView to set
	 */
	public void setEdView(View edView) {
		this.edView = edView;
	}

	/**
	 * @return the edQuickAction
	 */
	public QuickAction getEdQuickAction() {
		return edQuickAction;
	}
	
	/**
	 * Hook for the selection outline. Subclasses call it from draw() while selected, so it runs on
	 * every redraw.
	 */
	public void drawSelectionect(Canvas g,Paint paint,float scale) {
		
	}

	/**
	 * @return the info
	 */
	public AnnotaionInfo getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(AnnotaionInfo info) {
		this.info = info;
	}

	/**
	 * @return the pathOfShape
	 */
	public Path getPath() {
		return pathOfShape;
	}

	/**
	 * @param pathOfShape the pathOfShape to set
	 */
	public void setPath(Path pathOfShape) {
		this.pathOfShape = pathOfShape;
	}

	/**
	 * @return the visiable
	 */
	public boolean isVisiable() {
		return visiable;
	}

	/**
	 * @param visiable the visiable to set
	 */
	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		// Clearing edButtonsShown on deselect lets the edit/delete buttons show again the next
		// time this shape is selected.
		if(!selected)
		{
			edButtonsShown=false;
		}
	}

	/**
	 * @return the pageNo
	 */
	public int getPageNo() {
		return pageNo;
	}

	/**
	 * @param pageNo the pageNo to set
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setStrokeWidth(float width)
	{
		this.strokeWidth=width;
	}
	public float getStrokeWidth()
	{
		return this.strokeWidth;
	}
	
	public void scale(float scale)
	{
		
	}
	
	/**
	 * Move the shape by (snx, sny), keeping it within the max positions. The base version ignores
	 * the move.
	 */
	public void translate(float snx,float sny,float maxXPoistion,float maxYPosition)
	{
		
	}
	
	
	public void createShape(float value1,float value2)
	{
		
	}
	
	public void updateShape(float value1,float value2)
	{
		
	}
	
	public void finishShape(float value1,float value2)
	{
		
	}
	
	public void select(int x , int y,boolean tapSelectionMode)
	{
		
	}
	
	public void draw(Canvas canvas,Paint paint, float scale,int xTransation,int yTransation,boolean isContentScaling)
	{
		
	}
	public void showEditDeleteDialog(int x,int y,int type)
	{
		
	}
	
	public void showInfoDialog(int type)
	{
		Log.i(TAG, "show info dialog started");
		
		Intent infoIntent = new Intent();
		infoIntent.setClass(ctx, AnnotationActivity.class);
		// Needed because ctx may not be an Activity, and starting an activity from another context
		// requires a new task.
		infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		infoIntent.putExtra("id", id);
		infoIntent.putExtra("page", pageNo);
		// mode is always 1 from this path; id, page and type identify the annotation to open.
		infoIntent.putExtra("mode", 1);
		Log.i(TAG, "contentLocalID: "+contentLocalID);
		infoIntent.putExtra("contentLocalID", contentLocalID);
		infoIntent.putExtra("type", type);
		infoIntent.putExtra("tapMode", tapSelectionMode);
		
		ctx.startActivity(infoIntent);
	}

	/**
	 * @return the dialogShown
	 */
	public boolean isDialogShown() {
		return dialogShown;
	}

	/**
	 * @param showingTextDialog the dialogShown to set
	 */
	public void setDialogShown(boolean showingTextDialog) {
		this.dialogShown = showingTextDialog;
	}

	/**
	 * @return the drawingParameters
	 */
	public String getDrawingParameters() {
		return drawingParameters;
	}

	/**
	 * @param drawingParameters the drawingParameters to set
	 */
	public void setDrawingParameters(String drawingParameters) {
		this.drawingParameters = drawingParameters;
	}

	/**
	 * @return the contentLocalID
	 */
	public String getContentLocalID() {
		return contentLocalID;
	}

	/**
	 * @param contentLocalID the contentLocalID to set
	 */
	public void setContentLocalID(String contentLocalID) {
		this.contentLocalID = contentLocalID;
	}

}
