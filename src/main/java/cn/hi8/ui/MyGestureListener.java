/*
 * Gesture callbacks for a ListView in which only flings do anything. A right fling longer than
 * SWIPE_MIN_DISTANCE, with horizontal speed above SWIPE_THRESHOLD_VELOCITY, finds the row under
 * the starting point and clicks that row's call control. A left fling that passes the same tests
 * is only reported as handled. All other callbacks return false or do nothing.
 */
package cn.hi8.ui;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.hi8.model.ContactStatus;
import cn.hi8.model.RowItem;

public class MyGestureListener implements GestureDetector.OnGestureListener {

private static final String LOG_TAG = "MyGestureListener";

public MyGestureListener(Activity activity, ListView listView){
  this.activity = activity;
  this.listView = listView;
}

/** 接收用户触摸互动事件 */
@Override
public boolean onDown(MotionEvent e) {
  return false;
}

/** 在屏幕上 物体的快速滑动 */
@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    float velocityY) {
  if(ContactStatus.debuging) Log.d(LOG_TAG, "enter onFling()");
  boolean result = false;
  // 关于速度有 水平方向的 velocityX, 垂直方向的 velocityY
  if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    // 向左滑动 Fling left
    if(ContactStatus.debuging) Log.d(LOG_TAG, "Fling to left");
    result = true;
  } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    // 向右滑动 Fling right
    if(ContactStatus.debuging) Log.d(LOG_TAG, "Fling to right");
    // 根据起点坐标 定位 行 pointToPosition
    if(listView != null){  
      // Uses e1, the start point, so the row is the one the finger first touched.
      int p = listView.pointToPosition((int)e1.getX(), (int)e1.getY());
      if(p != AdapterView.INVALID_POSITION){
        // pointToPosition gives an adapter position, but getChildAt counts only visible children.
        // For example, with first visible position 10 and p = 12, the row is child 2.
        View view = listView.getChildAt(p - listView.getFirstVisiblePosition());
        if(view != null){
          // The cast assumes each row view's tag is a RowItem; a null tag is skipped.
          RowItem rowItem = (RowItem)view.getTag();
          if(rowItem != null){
            rowItem.getActionCall().performClick();
          }
        }
      }  
    }
    // The fling counts as handled even when no row or RowItem was found.
    result = true;
  }
  return result;
}

/** 在屏幕上 手指按下通知一下 这个事件发生后120毫秒 还没有触发 onLongPress()，并且手指还没松开 或者 没有移动 */
@Override
public void onShowPress(MotionEvent e) {
}
  
/** 接收拖动事件 */
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
  return false;
}
  
/** 接收在屏幕上 所触发事件 手指轻触后抬起且没有拖动 */
@Override
public boolean onSingleTapUp(MotionEvent e) {
  return false;
}

/** 接收在屏幕上 所触发事件 手指按下后没有释放，且没有达到拖动事件的情况下，过一段时间（500毫秒）会执行，所以这事件不太可靠 */
@Override
public void onLongPress(MotionEvent e) {
}

private Activity activity;

private ListView listView;

/**
 * Horizontal distance in pixels between start and end points. For example, start x 300 and end x
 * 200 give 100, which exceeds 80, so that is a left fling if the speed passes.
 */
private static final int SWIPE_MIN_DISTANCE = 80;

/**
 * Compared with the absolute horizontal fling velocity, which GestureDetector reports in pixels
 * per second.
 */
private static final int SWIPE_THRESHOLD_VELOCITY = 150;

}
