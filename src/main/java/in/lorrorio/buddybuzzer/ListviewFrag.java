/*
 * A list page hosted by MainActivity at index pos of ref.frags. Page 0 lists friends from the
 * service, or from ref.mainArrayList while stoprefresh is set; other pages list favourites. Each
 * row is a list of strings: uid, name, status, picture url. getlist builds the adapter once the
 * service is ready; until then it shows progress and retries every 5 seconds through a handler
 * that onPause cancels. Pictures come from ref.mMemoryCache, then a file cache, then the network.
 */
package in.lorrorio.buddybuzzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListviewFrag extends ListFragment {
    public static final String ARG_SECTION_NUMBER = "section_number";
	private View rview;
	private MainActivity ref;
	private int scrollPosition = 0;
	private int pos = 0;
	private MySimpleArrayAdapter m_adapter;
	private ArrayList<List<String>> rows;
	private long lastime;
	/**
	 * Non-null only while a retry is pending, so getlist schedules at most one at a time.
	 */
	private Handler getlist_reload_handler;
	private Runnable runCallback = new Runnable() {

		@Override
		public void run() {
			// Cleared before getlist runs, so a still-unready service can schedule the next retry.
			getlist_reload_handler = null;
			getlist();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bnd = getArguments();
		ref = (MainActivity) getActivity();
		rows = new ArrayList<List<String>>();
		pos = bnd.getInt("pos");
	}

	/**
	 * Returns true only when the adapter was built; false means a retry is pending.
	 */
	public boolean getlist() {
		if (ref.service != null)
			if (pos == 0) {
				rows = ref.stoprefresh ? ref.mainArrayList : ref.service
						.getfriendList();
				// A missing or empty friend list becomes one three-entry row whose first entry is
				// "title". With fewer than 4 entries it is drawn and handled as a message row.
				if (rows== null|| rows.size() == 0) {
					rows = new ArrayList<List<String>>();
					rows.add(new ArrayList<String>() {
						{
							add("title");
							add("No friends Online");
							add("Use search button to find");
						}

					});
				}

			} else {
				rows = ref.service.getFavs();
			}
		// Without a service, rows keeps its previous contents and only the retry path runs.
		if (ref.service != null && ref.service.isReady()) {
			ArrayList<String> uids = new ArrayList<String>();
			// The adapter's values are the uids, the first entry of each row, so its count matches
			// rows.
			for (int i = 0; rows!=null && i < rows.size(); i++)
				uids.add(rows.get(i).get(0));

			// scrollPosition below 1 means no saved scroll position, so take the current one. It is
			// restored below and then reset.
			if (scrollPosition < 1)
				scrollPosition = getListView().getFirstVisiblePosition();

			m_adapter = new MySimpleArrayAdapter(uids, rows);
			setListAdapter(m_adapter);

			getListView().setOnItemClickListener(new Listclicker());
			getListView().setSelection(scrollPosition);
			scrollPosition = 0;
			ref.hideProgressBar();
			ref.setTopmsg(0,"");
			return true;
		} else {
			ref.showProgressBar();
			ref.setTopmsg(2,"Loading friends list");
			// A retry is already scheduled.
			if (getlist_reload_handler != null)
				return false;
			getlist_reload_handler = new Handler();
			getlist_reload_handler.postDelayed(runCallback, 5000);
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// A null ref or frags here makes the hosting activity recreate instead of loading the
			// list.
			ref.frags.set(pos, this);
		}catch(NullPointerException e){
			ref.recreate();
			return;
		}
		getlist();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the pending retry from running while paused; onResume schedules a new one.
		if (getlist_reload_handler != null)
			getlist_reload_handler.removeCallbacks(runCallback);
		getlist_reload_handler = null;
	}

	@Override
	protected void finalize() {
		// Flags the activity that this fragment was collected.
		ref.frag_removed = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rview = inflater.inflate(R.layout.listview, container, false);
		return rview;
	}

	/**
	 * Loads a row icon keyed by uid. A file older than 24 hours is still decoded and shown, but
	 * deleted, so the next file lookup for that uid downloads again.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		String uid;
		Bitmap tmp;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... usd) {
			uid = usd[1];
			if (uid != null)
				tmp = ref.mMemoryCache.get(uid);
			Bitmap mIcon11;
			if (tmp != null) {
				mIcon11 = tmp;
			} else {
				String urldisplay = usd[0].replace("&amp;", "&");
				mIcon11 = null;

				File file = new File(ref.getApplicationContext().getFilesDir(),
						"\\imcache\\" + uid);
				if (file.exists()) {
					try {
						FileInputStream fin = new FileInputStream(file);
						mIcon11 = BitmapFactory.decodeStream(fin);
						fin.close();
						final Date lastModDate = new Date(file.lastModified());
						final Date today = new Date();
						// cached copy older than a day is dropped so it gets fetched again
						if (today.getTime() - lastModDate.getTime() >= 24 * 60 * 60 * 1000) {
							file.delete();
						}
					} catch (Exception e) {
					}
				}

				// The network is used only when no file copy could be decoded.
				if (mIcon11 == null)
					try {
						InputStream in1 = new java.net.URL(urldisplay)
								.openStream();
						mIcon11 = BitmapFactory.decodeStream(in1);
						in1.close();
						if (mIcon11 != null) {
							file.createNewFile();
							FileOutputStream out = new FileOutputStream(file);
							// Saved as JPEG at quality 90 under the uid's name.
							mIcon11.compress(Bitmap.CompressFormat.JPEG, 90,
									out);
							out.close();
						}
					} catch (Exception e) {
					}
				// Successful loads go into the memory cache, so later rows with the same uid skip
				// file and network.
				if (mIcon11 != null)
					ref.mMemoryCache.put(uid, mIcon11);
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null)
				bmImage.setImageBitmap(result);
		}
	}

	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final ArrayList<List<String>> rows;

		public MySimpleArrayAdapter(ArrayList<String> values,
				ArrayList<List<String>> rows) {
			// The values list supplies the count; display data is read from rows by the same
			// position.
			super(getActivity(), R.layout.filler, values);
			context = getActivity();
			this.rows = rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.filler, parent, false);
			// Positions past the end of rows with rows empty turn off stoprefresh and reload from
			// the service.
			if (position >= rows.size()) {
				if (rows.size() == 0) {
					ref.stoprefresh = false;
					getlist();
				}
			} else {
				TextView textView = (TextView) rowView
						.findViewById(R.id.titline);
				TextView stat = (TextView) rowView
						.findViewById(R.id.secondLine);
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.icon); 
				List<String> tmp=rows.get(position)==null?new ArrayList<String>():rows.get(position);
				// A row with fewer than 4 entries is a message row: no icon, blue title and grey
				// second line, using entries 1 and 2.
				if(tmp.size()<4){
					imageView.setVisibility(View.INVISIBLE);
					textView.setText(tmp.get(1));
					textView.setTextColor(0xff0099ff);
					stat.setText(tmp.get(2));
					stat.setTextColor(0xff777777);
				}else{
					textView.setText(rows.get(position).get(1));
					String status = rows.get(position).get(2);
					stat.setText(status);
					// Green only when the status is exactly "active", in lower case.
					stat.setTextColor(status.equals("active") ? 0xff00ff00: 0xff777777);
					
					DownloadImageTask loader = new DownloadImageTask(imageView);
					// Picture url first, uid second, matching the task's parameters.
					loader.execute(rows.get(position).get(3), rows.get(position).get(0));
				}	
			}
			return rowView;
		}
	}

	class Listclicker implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,
				long id) {
			// Null, placeholder and other message rows open nothing.
			if (rows.get(position)!=null && rows.get(position).get(0)!="title" && rows.get(position).size()>3){
				// The four row entries are passed under the extra names DetailsActivity reads.
				Intent inte = new Intent(getActivity(), DetailsActivity.class);
				inte.putExtra("uid", rows.get(position).get(0));
				inte.putExtra("username", rows.get(position).get(1));
				inte.putExtra("stat", rows.get(position).get(2));
				inte.putExtra("pic", rows.get(position).get(3));
				ListviewFrag.this.startActivity(inte);
			}
		}
	}

}
