/*
 * Shows the image file attached to one saved point from the application's shared point list and
 * lets the user step between points that have images, using arrow buttons or a horizontal fling.
 * The starting index comes from the launching intent, and showPoint fills every view for the
 * current index. The application holds a reference to this activity from onCreate until onDestroy,
 * and refreshPoint updates the status text and reload button when the shown point changes. The
 * reload button resets the point's image status to 0 and asks the application to refresh.
 */
package su.peldelia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import androidx.appcompat.app.AppCompatActivity;

public class BumperImageActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
	private GestureDetector gestureDetector;

    public static String EXTRA_POINT_NUM = "PointNum";
    
	ImageView imageView;
	Button openInGalleryButton;
	TextView transferStatusView;
	TextView pointNameView;
	TextView imgFileNameView;
	Button reloadButton;
	
    int currentIndex;
    
    /**
     * Click handler for an arrow button; each instance holds the fixed step (-1 or +1) passed to
     * moveToNeighbor.
     */
    class ArrowClickListener implements View.OnClickListener {
    	int offset;
    	ArrowClickListener(int _offset) {
    		offset = _offset;
    	}
		public void onClick(View button) {
			BumperImageActivity.this.moveToNeighbor(offset);
		}
    }

    // Moves to the next point in the given direction that has an image file, wrapping around
    private void moveToNeighbor(int offset){
    	final Vector<FixPointApplication.SavedPoint> storage = FixPointApplication.getInstance().store.points;
    	int num = storage.size();
    	int nextIndex = this.currentIndex;
    	// Steps one index at a time and skips points without an image file name. If it comes back
    	// to the starting index, no other point qualifies and the view stays as it is. For
    	// example, with 3 points, current 2 and offset 1, it tries 0, then 1, then stops at 2.
    	do {
    		nextIndex = this.wrapIndex(nextIndex, offset, num);
        	if (nextIndex == this.currentIndex)
        		return;
    	} while(storage.elementAt(nextIndex).bumperImageFileName == null);
    	this.showPoint(nextIndex);
    }
    
    
    /**
     * Maps a numeric image status to its display message, and any unlisted code gives "Unknown".
     */
    static String statusText(int i){
    	switch(i){
    	case 0:
    		return "Загрузка в процессе...";
    	case 1:
    		return "Загрузка завершена";
    	case 2:
    		return "Загрузка: Файл не найден";
    	case 3:
			return "Загрузка: Ошибка чтения файла";
    	case 4:
			return "Загрузка: Ошибка Hash суммы";
    	case 5:
			return "Загрузка: Изображение не найдено";
    	case 6:
			return "Загрузка: Ошибка на сервере";
    	case 7:
			return "Загрузка: Ошибка сети";
    	default:
    		return "Unknown";
    	}
    }

    /**
     * Wraps only a single step past either end: with 4 points, 3+1 gives 0 and 0-1 gives 3. Larger
     * steps are not wrapped.
     */
    private int wrapIndex(int i, int deltaIndex, int numDonePoints){
    	int idx = i + deltaIndex;
    	if(idx == numDonePoints) idx = 0;
    	if(idx == -1) idx = numDonePoints - 1;
    	return idx;
    }
    
    private void showPoint(int idx){
    	// Both optional buttons are hidden first so a previous point's state does not carry over.
    	// The gallery button reappears only on the image-load failure path, and the reload button
    	// only through updateReloadButton.
    	openInGalleryButton.setVisibility(View.INVISIBLE);
    	reloadButton.setVisibility(View.INVISIBLE);
		// currentIndex is stored before the range check. An out-of-range index, including the -1
		// default from onCreate, shows a toast, returns RESULT_CANCELED and closes the activity.
		this.currentIndex = idx;

    	final FixPointApplication application = FixPointApplication.getInstance();
    	if(this.currentIndex < 0 || this.currentIndex >= application.store.points.size()){
    		final Toast toast = Toast.makeText(this, "Точка не найдена!",
    				Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    		toast.show();
    		this.setResult(RESULT_CANCELED, new Intent());
    		this.finish();
    		return;
    	}
		
    	final FixPointApplication.SavedPoint p = application.store.points.elementAt(this.currentIndex);
    	
    	pointNameView.setText(p.name);
    	imgFileNameView.setText(p.bumperImageFileName);
    	this.showPointInfo(p);

    	try {
    		imageView.setImageURI(Uri.fromFile(new File(p.bumperImageFileName)));
    	} catch(java.lang.OutOfMemoryError e){
    		imageView.setImageResource(R.drawable.ic_cameraimage);
			openInGalleryButton.setVisibility(View.VISIBLE);
			openInGalleryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			Intent i = new Intent();
	    			i.setAction(android.content.Intent.ACTION_VIEW);
	    			i.setDataAndType(Uri.fromFile(new File(p.bumperImageFileName)),"image/*");
	    			startActivity(i);
				}});
		}}
    
    private void showPointInfo(FixPointApplication.SavedPoint p){
    	transferStatusView.setText(statusText(p.imageStatus));
    	this.updateReloadButton(p.imageStatus);
    }
    
    /**
     * Statuses 0, 1 and 5 hide the reload button with GONE, and every other status shows it.
     */
    public void updateReloadButton(int status){
    	reloadButton.setVisibility(status == 0 ||
    			status == 1 ||
    			status == 5  ?
    			View.GONE : View.VISIBLE);
    }
    
    /**
     * Only acts when idx is the point on screen, and only re-renders the status text and reload
     * button, not the image.
     */
    public void refreshPoint(int idx){
		if(this.currentIndex == idx){
	    	final FixPointApplication application = FixPointApplication.getInstance();
	    	if(this.currentIndex >= 0 && this.currentIndex < application.store.points.size()){
	        	final FixPointApplication.SavedPoint p = application.store.points.elementAt(this.currentIndex);
	        	this.showPointInfo(p);
	    	}
		}
    }

	@SuppressLint("ClickableViewAccessibility") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((FixPointApplication)this.getApplication()).bindBumperActivity(this);
		super.setContentView(R.layout.activity_bumper_image);
		imageView = this.findViewById(R.id.bumperImage);
		openInGalleryButton = this.findViewById(R.id.openInGallery);
		transferStatusView = this.findViewById(R.id.transferStatus);
	
		class TouchFeedbackListener implements android.view.View.OnTouchListener
	    {
	        public boolean onTouch (View v, MotionEvent e)
	        {
	            // Returning false lets the touch go on to the click listener, so the scale
	            // animation is only extra feedback.
	            v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale));
	            return false;
	        }
        };
		
		ImageButton prevBut = this.findViewById(R.id.prevImage);
		prevBut.bringToFront();
	    prevBut.setOnClickListener( new ArrowClickListener(-1));
	    prevBut.setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
	    prevBut.setOnTouchListener ( new TouchFeedbackListener());
	    
		ImageButton nextBut = this.findViewById(R.id.nextImage);
	    nextBut.setOnClickListener( new ArrowClickListener(1));
	    nextBut.bringToFront();
		nextBut.setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
	    nextBut.setOnTouchListener ( new TouchFeedbackListener());
	    
	    reloadButton = this.findViewById(R.id.reloadButton);
	    pointNameView = this.findViewById(R.id.pointName);
	    imgFileNameView = this.findViewById(R.id.imageFileName);
	    reloadButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				FixPointApplication app = FixPointApplication.getInstance();
				int  st = FixPointApplication.getGameState();
				// Reloading is ignored while the game is in STATE_PREPARING or
				// STATE_FINISHED_SENT.
				if(st == FixPointApplication.STATE_PREPARING || st == FixPointApplication.STATE_FINISHED_SENT) return;
				FixPointApplication.SavedPoint p = app.store.points.elementAt(currentIndex);
		    	app.getTracker().setPointImageSaved(p, 0);
		    	showPointInfo(p);
		    	app.refreshIfActive();
			}});
	    // Runs after all the views used by showPoint and showPointInfo have been looked up,
	    // because showPoint reads them.
	    this.showPoint(this.getIntent().getExtras().getInt(BumperImageActivity.EXTRA_POINT_NUM, -1));
	    openInGalleryButton.bringToFront();
	    reloadButton.bringToFront();
	    transferStatusView.bringToFront();
		pointNameView.bringToFront();
		imgFileNameView.bringToFront();
	    // Created last. onTouchEvent forwards to this detector, which calls back into onFling.
	    this.gestureDetector = new GestureDetector(this, this);
	}
	
	protected void onDestroy() {
		((FixPointApplication)getApplication()).bindBumperActivity(null);
		super.onDestroy();
	}

	/**
	 * ARGB color that tints both arrow buttons through SRC_ATOP.
	 */
	static int highlightColor = 0xFF00FF00;
	
	

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// A vertical movement of more than 250 pixels is not treated as a horizontal swipe.
			if (Math.abs(e1.getY() - e2.getY()) > 250)
				return false;
			// A leftward swipe longer than 120 pixels with more than 100 horizontal velocity moves
			// to the previous point, and a rightward swipe moves to the next. Any exception leaves
			// the position unchanged, and the method still returns true.
			if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 100){
				moveToNeighbor(-1);
			} else if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 100){
				moveToNeighbor(1);
			}
		} catch (Exception e) {
			
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
    public boolean onTouchEvent(MotionEvent event) {
    	return this.gestureDetector.onTouchEvent(event);
    }
}
