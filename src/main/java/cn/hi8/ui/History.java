/*
 * Shows the user's call records fetched from a web service, one row each with the called number,
 * date and bill, plus a refresh button that fetches them again. MyAdapter reads the activity's
 * list field on every call, so replacing list and calling notifyDataSetChanged is enough to
 * redraw. The back, call and end-call keys open the exit dialog.
 */
package cn.hi8.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.hi8.R;
import cn.hi8.api.HistoryAccessor;
import cn.hi8.model.UserCDR;

import java.util.ArrayList;
import java.util.List;

public class History extends BaseActivity {

	/**
	 * Replaced as a whole on each fetch; MyAdapter reads it directly instead of keeping a copy.
	 */
	private List<UserCDR> list = new ArrayList<UserCDR>();
	private MyAdapter adapter = null;
	
	static final int MENU_LOGOUT = Menu.FIRST + 1;

	/**
	 * Also used as the dialog id that onKeyDown shows.
	 */
	static final int MENU_EXIT = Menu.FIRST + 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_list);
		
		HistoryAccessor ha = new HistoryAccessor();
		// The first fetch runs on the UI thread inside onCreate, before the list view is set up.
		list = ha.getUserCDRFromWebService();
		
		TextView cdr = (TextView)findViewById(R.id.cdr);
		cdr.setText(R.string.history_label);
		
		adapter = new MyAdapter(this);
		ListView listView = (ListView) findViewById(android.R.id.list);
		// The empty view is shown whenever the list has no records.
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
		
		Button refresh = (Button)findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HistoryAccessor ha = new HistoryAccessor();
				
				Toast toast1 = Toast.makeText(History.this, History.this.getString(R.string.toast_refreshing), 1000);
				toast1.show();
				// The fetch runs on the UI thread between the two toasts, and the adapter then
				// redraws from the new list.
				list = ha.getUserCDRFromWebService();
				adapter.notifyDataSetChanged();
				Toast toast2 = Toast.makeText(History.this, History.this.getString(R.string.toast_refreshed), 1000);
				toast2.show();
				
			}
			
		});

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_CALL:
        // Back, call and end-call all open the exit dialog instead of their default handling, so back
        // never closes this screen directly.
        case KeyEvent.KEYCODE_BACK:
        	showDialog(MENU_EXIT);
            result = true;
            break;
            
        default:
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows the current list, so a refreshed list shows after
			// notifyDataSetChanged.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects or ids are exposed; getView builds each row from list by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when none is recycled. Its three text views are cached in a
			// ViewHolder tag so a reused row skips findViewById, and each record's called, date
			// and bm values then fill them as text.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.history_row_item, null);
				holder.called = (TextView) convertView
						.findViewById(R.id.called);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.bill = (TextView) convertView.findViewById(R.id.bill);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.called.setText(list.get(position).called.toString());
			holder.date.setText(list.get(position).date.toString());
			holder.bill.setText(list.get(position).bm.toString());

			return convertView;
		}

		public final class ViewHolder {
			public TextView called;
			public TextView date;
			public TextView bill;
		}
	}
}
