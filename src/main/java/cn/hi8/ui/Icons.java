/*
 * Shows a grid of 27 avatar drawables and hands the one the user taps back to the activity that
 * started this screen. onCreate binds the grid to AppsAdapter, whose getView builds or reuses
 * 50×50 ImageViews and gives each a click listener. Tapping an icon puts iconIds[position] into
 * the result Bundle under "iconBitmap" and finishes with result code 1. The cancel button finishes
 * with RESULT_CANCELED instead. The call and end-call keys are swallowed, and no options menu is
 * shown.
 */
package cn.hi8.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.hi8.R;
import cn.hi8.model.ContactStatus;

public class Icons extends BaseActivity {
    private static final String LOG_TAG = "Icons";

    // References to our images
    private static final Integer[] iconIds = {
            R.drawable.header_01,
            R.drawable.header_02,
            R.drawable.header_03,
            R.drawable.header_04,
            R.drawable.header_05,
            R.drawable.header_06,
            R.drawable.header_07,
            R.drawable.header_08,
            R.drawable.header_09,
            R.drawable.header_10,
            R.drawable.header_11,
            R.drawable.header_12,
            R.drawable.header_13,
            R.drawable.header_14,
            R.drawable.header_15,
            R.drawable.header_16,
            R.drawable.header_17,
            R.drawable.header_18,
            R.drawable.header_19,
            R.drawable.header_20,
            R.drawable.header_21,
            R.drawable.header_22,
            R.drawable.header_23,
            R.drawable.header_24,
            R.drawable.header_25,
            R.drawable.header_26,
            R.drawable.header_27,
    };
    private GridView icons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content;
        // swapping these two lines throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.icons);
        icons = (GridView) findViewById(R.id.icons_grid);
        icons.setAdapter(new AppsAdapter());
        Button backBtn = (Button) findViewById(R.id.icons_cancel_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ContactStatus.debuging)
                    Log.d(LOG_TAG, "Select Header Image Canceled");
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * For the call and end-call keys this returns true without calling super, so those keys are
     * consumed here. Every other key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean b=true;
    	if(keyCode!=KeyEvent.KEYCODE_CALL&&keyCode!=KeyEvent.KEYCODE_ENDCALL){
    		
    	    b=super.onKeyDown(keyCode, event);
    	}
    	return b;
    }
    public boolean onCreateOptionsMenu(Menu menu) {
    	 // Returning false means the options menu is never shown on this screen.
    	 return false;
    }
    public class AppsAdapter extends BaseAdapter {

        public AppsAdapter() {
        }

        public final int getCount() {
            return iconIds.length;
        }

        public final Object getItem(int position) {
            return iconIds[position];
        }

        public final long getItemId(int position) {
            // Rows have no ids of their own, so the position doubles as the id.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView i;

            // Scale type and the 50×50 layout params are set only on new views; a recycled
            // convertView already carries them from when it was created.
            if (convertView == null) {
                i = new ImageView(Icons.this);
                i.setScaleType(ImageView.ScaleType.FIT_CENTER);
                i.setLayoutParams(new GridView.LayoutParams(50, 50));
            } else {
                i = (ImageView) convertView;
            }

            i.setImageResource(iconIds[position]);
            // The listener is replaced on every bind because it captures this call's position. A
            // recycled view therefore always reports the icon it currently shows, not the one it
            // held before.
            i.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent mIntent = new Intent();
                    Bundle params = new Bundle();
                    params.putInt("iconBitmap", iconIds[position]);
                    mIntent.putExtras(params);
                    // Result code 1 is not RESULT_OK (which is -1), so the caller has to test for
                    // 1 to pick up the chosen icon.
                    Icons.this.setResult(1, mIntent);
                    if (ContactStatus.debuging)
                        Log.i(LOG_TAG, "Back to ContactEdit Activity");
                    Icons.this.finish();
                }
            });
            return i;

        }
    }
}
