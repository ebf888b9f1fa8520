/*
 * Runs a music player screen that shows saved or searched tracks, plays them with a MediaPlayer,
 * and saves or deletes track files. Requests go to the Cparse callback on a background
 * HandlerThread through newhandler, usually after writing worker.reqstring. Replies come back as
 * codes on mainhand on the main looper, which reads results from worker fields such as itemk,
 * musicstring or bmp. A row click copies the shown list into currentplay, and curtrackpos indexes
 * that copy, so playback order survives later changes to the shown list. Saving goes through
 * DownloadManager into the savedtracks folder, and a broadcast receiver counts finished downloads.
 */
package com.belrabex.savedtracks;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity implements
View.OnClickListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Third item of the inflated menu; its icon shows whether the current track can be downloaded,
	 * is just saved, or can be deleted.
	 */
	private MenuItem downloaditem;
	private CustomUsersAdapter adapter;
	/**
	 * List handed to the adapter; cantdownd removes rows from it directly, then notifies the
	 * adapter.
	 */
	private ArrayList<items> arrayOfUsers = new ArrayList<items>();
	/**
	 * Id of the loaded track; the initial "" never matches a real id, so the first nexttrack
	 * always loads.
	 */
	private String cureid = "";
	/**
	 * Index into currentplay, not into the shown list.
	 */
	private int curtrackpos = 0;
	private Random random = new Random();
	/**
	 * True when the current track's id is not among the saved ids, so the download action saves;
	 * false makes it delete.
	 */
	private boolean candown = true;
	/**
	 * Cleared only by nexttrack; while true, the download action opens like() instead. It is set
	 * again after a save is queued.
	 */
	private boolean presseddown = true;
	private boolean randomtrack = false;
	private boolean rever = false;
	private boolean downloading = false;
	/**
	 * False only for the track that fset preloads, so onPrepared does not start it; changeaudio
	 * sets it back to true.
	 */
	private boolean notfirstplay = true;
	private String waitdown;
	private String wassaved;
	private String nodel;
	private String yesdel;
	private String nocon;
	private String savedaudios;
	private String audios;
	private String labe;
	private boolean lolipopbool = false;

	/**
	 * Downloads queued but not yet reported complete; deleting is refused while any are pending.
	 */
	private int downloadingsize = 0;

	private DownloadManager mgr = null;

	private SeekBar seekBarProgress;

	private ImageView im1;
	private ImageView im2;
	private ImageView im3;

	private TextView tt1;
	private TextView tt2;
	private TextView tt3;
	private TextView tt4;

	private MediaPlayer mediaPlayer;
	/**
	 * Duration taken in onPrepared; the seek bar and the remaining-time label scale against it.
	 */
	private int mediaFileLengthInMilliseconds;
	private final Handler handler = new Handler();

	/**
	 * Shared with the worker thread: the main thread sets reqstring before sending a code and
	 * reads result fields after the reply.
	 */
	private Cparse worker;
	private Handler mainhand;
	private Handler newhandler;

	/**
	 * Index of the current track in worker.saveitemstring and saveitems, set when nexttrack finds
	 * it saved; cantdownd removes at this index.
	 */
	private int saveditemid;

	private ArrayList<items> currentplay;

	private items curel;

	/**
	 * The same codes are sent to the worker on newhandler and come back on mainhand, which acts
	 * only on 0, 3, 4, 6, 8 and 9.
	 */
	private final int START_OCR = 0;
	private final int GET_BY_TRUE = 1;
	private final int GET_BY_FALSE = 2;
	private final int GET_BY_TRUE_FINAL = 3;
	private final int GET_BY_FALSE_FINAL = 4;
	private final int SAVE_SAVE = 5;
	private final int CAPTCHA_SHOW = 6;
	private final int CAPTCHA_RES = 7;
	private final int NO_CON = 8;
	private final int GETAMUSIC = 9;

	/*
	 * 0 при создании и закачке сохраненных треков
	 * 1 при поиске по строке
	 * 2 при получении дополнительных данных по тому же трэку
	 * 3 при получении списка в результате ПОИСКА по словам
	 * 4 при выводе дополнительных данных на экран
	 * 5 запись файла для сохранения
	 * 6 получить капчу
	 * 7 заслать капчу
	 * 8 вывод к-л сообщения
	 * 9 получение трека по ссылке
	 * */

	private Notification.Builder builder;
	private NotificationManager notificationManager;
	/**
	 * One id from the current time, reused so each notifchange replaces the same notification.
	 */
	private int notifint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		waitdown = getString(R.string.waitdown);
		wassaved = getString(R.string.wassaved);
		nodel = getString(R.string.nodel);
		yesdel = getString(R.string.yesdel);
		nocon = getString(R.string.nocon);
		savedaudios = getString(R.string.savedaudios);
		audios = getString(R.string.audios);
		labe = getString(R.string.labe);



		//смена цвета
		lolipopbool = Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.LOLLIPOP;

		ActionBar actionbar = getActionBar();
		if (lolipopbool) {
			actionbar.setElevation(0);
		} else {

			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setBackgroundDrawable(new ColorDrawable(
					Color.parseColor("#0F9D58")));
			// On older versions the title is built as white bold HTML text from the labe string.
			actionbar.setTitle(Html.fromHtml("<font color='#FFFFFF' ><b><big>" + labe +  "</b>" + 
					" </font>"
					));
		}
		//настройка приема результатов закачки
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// The receiver and the target folder are set up before any download can be queued.
		downloaderstart();

		initView();		
		populateUsersList();
		// Started last: the first reply runs fset, which needs the views, the player and the
		// adapter already built.
		workerstarter();
	}

	private void downloaderstart() {
		mgr = (DownloadManager) this.
				getSystemService(Context.DOWNLOAD_SERVICE);
		registerReceiver(onComplete, new IntentFilter(DownloadManager.
				ACTION_DOWNLOAD_COMPLETE));

		File directory1 = Environment.
				getExternalStoragePublicDirectory("savedtracks");
		// The result of mkdirs is ignored; it also returns false when the folder already exists.
		directory1.mkdirs();

	}

	private void workerstarter() {
		mainhand = new Handler(Looper.getMainLooper()) {


			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case START_OCR:
					fset();					
					break;

				case GET_BY_TRUE_FINAL:					
					createlist(worker.itemk);					
					break;

				case GET_BY_FALSE_FINAL:
					textdial();
					break;

				case CAPTCHA_SHOW:
					showdial();
					break;

				case NO_CON:
					Toast.makeText(MainActivity.this, nocon, Toast.LENGTH_LONG).show();
					break;

				case GETAMUSIC:
					changeaudio(worker.musicstring);
					break;

				default:
					System.out.println("!!! Неизвестный код в мейн классе !!! == " + msg.what);
					break;
				}

			}}; 

			// The worker's messages run one at a time, in order, on this thread's looper, off the
			// main thread.
			HandlerThread ht = new HandlerThread("subThread");
			ht.start();
			Looper lo = ht.getLooper();

			// The worker gets mainhand so it can post its replies back to the main looper.
			worker = new Cparse(mainhand, getApplicationContext());
			newhandler = new Handler(lo, worker);

			// First request; its START_OCR reply runs fset.
			newhandler.sendEmptyMessage(START_OCR);

	}

	private void fset() {
		createlist(worker.saveitems);
		// Shallow copy, so later edits to saveitems do not shift the playlist positions.
		currentplay = (ArrayList<items>) worker.saveitems.clone();

		if (currentplay.size() > 0) {

			curel = currentplay.get(0);

			tt1.setText(curel.title);
			tt2.setText(curel.singers());

			tt3.setText(curel.tracktime());

			// Rounds bytes to the nearest KB, then to the nearest MB: 3,670,016 bytes gives 3584
			// KB, then (3584+512)/1024 = 4 MB. A missing file has length 0 and shows 0MB.
			tt4.setText("" + (((((new File(filename()).length() + 512) / 1024) + 512) / 1024)) + "MB");

			if (mediaPlayer != null) {
				try {
					// The first saved track is prepared but not started; setting cureid makes a
					// first click on its row toggle play instead of reloading it.
					mediaPlayer.setDataSource(filename());

					cureid = curel.id;					
					curtrackpos = 0;
					notfirstplay = false;
					mediaPlayer.prepare();
				} catch (IllegalArgumentException e) {				
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	private void populateUsersList() {
		// Create the adapter to convert the array to views
		adapter = new CustomUsersAdapter(this, arrayOfUsers);
		// Attach the adapter to a ListView
		ListView listView = (ListView) findViewById(R.id.lvMain);
		listView.setAdapter(adapter);

		if (!lolipopbool) {
			listView.setSelector(new ColorDrawable(Color.parseColor("#FFDFDFDF")));			
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The copy makes the clicked position line up with currentplay even if the shown
				// list is replaced later.
				currentplay = (ArrayList<items>) arrayOfUsers.clone();
				nexttrack(position);
			}});
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu, menu);

		final MenuItem searchViewItem = menu.findItem(R.id.menu_item_search);
		final SearchView searchView = (SearchView) searchViewItem.getActionView();


		if (!lolipopbool) {
			// Before API 21 the query field is found by its framework id name and its text and
			// hint are turned white.
			int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
			EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
			searchEditText.setTextColor(Color.WHITE);
			searchEditText.setHintTextColor(Color.WHITE);
		}

		searchView.setQueryHint(audios);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				callSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing the query goes back to the saved list.
				if (TextUtils.isEmpty(newText)) {
					Toast.makeText(MainActivity.this, savedaudios, 
							Toast.LENGTH_LONG).show();
					createlist(worker.saveitems);
				}
				return true;
			}

			public void callSearch(String query) {


				searchView.clearFocus();
				worker.reqstring = query;
				// The worker answers with GET_BY_TRUE_FINAL, and mainhand shows worker.itemk.
				newhandler.sendEmptyMessage(GET_BY_TRUE);

			}

		});

		// Taken by position, so the menu layout must keep the download item third.
		downloaditem = menu.getItem(2);
		this.menu = menu;


		return super.onCreateOptionsMenu(menu);
	}

	private Menu menu;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

		case R.id.menu_item_search:
			createlist(worker.saveitems);
			break;

		case R.id.textload:
			if (curel != null) {
				// Asks for extra data on the current track by id; the GET_BY_FALSE_FINAL reply
				// opens textdial.
				worker.reqstring = curel.id;
				newhandler.sendEmptyMessage(GET_BY_FALSE);
			}
			break;

		case R.id.download:			
					// With a track picked, it saves an unsaved track or deletes a saved one;
					// otherwise it opens like().
					if (currentplay.size() > 0 & presseddown == false) {

						if (candown) {
							candownd();
						} else {						
							cantdownd();
						}
					}
					else {

						like();					
					}


			break;


		}
		return true;
	}

	private void like() {
		String urlis = "https://play.google.com/store/apps/details?id=com.belrabex.savedtracks";
		// Opens the app's store page with whatever app handles ACTION_VIEW for that URL.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlis));
		startActivity(intent);

	}

	private void candownd() {
		// Until the worker has answered with the chosen track's stream link there is nothing to save.
		if (worker.musicstring == null) {
			return;
		}
		downloading = true;
		downloadingsize++;

		// Saves the stream link under mp3name() in savedtracks, over wifi or mobile but not
		// roaming, with a notice only on completion.
		DownloadManager.Request request = new DownloadManager.
				Request(Uri.parse(worker.musicstring))
				.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
				.setNotificationVisibility(DownloadManager.
						Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
						.setAllowedOverRoaming(false)
						.setTitle(mp3name())
						.setDescription("Something useful. No, really.")
						.setDestinationInExternalPublicDir("savedtracks", mp3name());

		mgr.enqueue(request);

		// The track is listed as saved at once, before the download finishes; SAVE_SAVE has the
		// worker write the lists.
		worker.saveitems.add(0, curel);
		worker.saveitemstring.add(0, curel.id);
		newhandler.sendEmptyMessage(SAVE_SAVE);			

		// A second press now opens like() until another track is picked.
		presseddown = true;

		downloaditem.setIcon(getResources().getDrawable(R.drawable.ic_favorite_white_36dp));
	}

	private void cantdownd() {
		// Deleting is refused while downloads are pending, and the toast shows how many remain.
		if (downloading == false) {
			mediaPlayer.pause();

			// The shown row is removed only when the shown list has a row at the playlist's position
			// and its id is the playing track, since the shown list can differ from the playlist.
			if (curtrackpos < arrayOfUsers.size() && cureid.equals(arrayOfUsers.get(curtrackpos).id)) {

				arrayOfUsers.remove(curtrackpos);
				adapter.notifyDataSetChanged();
			}
			// Stays false when the file is missing, so the toast reports that nothing was deleted.
			boolean kdel = false;

			File file = new File(filename());
			if (file.exists()) {
				kdel = file.delete();
			}

			Toast.makeText(MainActivity.this, (kdel) ? yesdel : nodel, 
					Toast.LENGTH_SHORT).show();

				// The track leaves both the playlist and the saved lists before the move. takeleft
				// then picks the previous one: deleting index 1 of 3 plays index 0, and deleting
				// index 0 plays the new last track.
				currentplay.remove(curtrackpos);

				//currid delete
				worker.saveitemstring.remove(saveditemid);
				//saves array delete
				worker.saveitems.remove(saveditemid);
				newhandler.sendEmptyMessage(SAVE_SAVE);

				if (currentplay.size() > 0) {
					takeleft();
				}else {
					mediaPlayer.reset();
				}		

		} else {
			Toast.makeText(MainActivity.this, waitdown 
					+ " " + downloadingsize, Toast.LENGTH_LONG).show();	
		}
	}

	private String mp3name() {
		String name = curel.title + " - " + curel.singers();
		// Backslash, slash, star, brackets, braces, dots and carets become "_" before ".mp3" is
		// added. "A.B - C" becomes "A_B - C.mp3". The download target and filename both use this
		// name, so they always point to the same file.
		name = name.replaceAll("[\\\\/\\*\\[\\]\\{\\}\\.\\^]", "_") + ".mp3";
		return name;
	}

	/**
	 * Builds the path from the external storage root plus savedtracks, the same folder candownd
	 * uses as the download destination.
	 */
	private String filename() {
		String name = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/savedtracks/" + mp3name();
		return name;
	}

	/**
	 * Replaces only what is shown; currentplay and the playing track stay as they were.
	 */
	public void createlist(List<items> itemk) {
		adapter.clear();
		adapter.addAll(itemk);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Picking the loaded track toggles pause. Any other track is looked up by id among the saved
	 * ids: a saved one plays from its file, an unsaved one waits for the worker's link.
	 */
	private void nexttrack(int position) {

		curtrackpos = position;

		curel = currentplay.get(position);

		// Compared by id, not position, so the same track reached through a different list still
		// only toggles.
		if (cureid.equals(curel.id)) {
			pauseplay();
		} else {

			cureid = curel.id;

			int k = worker.saveitemstring.indexOf(cureid);

			presseddown = false;


			if (k == -1) {
				candown = true;
				// musicstring is cleared so candownd does nothing until the GETAMUSIC reply brings
				// the link, which mainhand passes to changeaudio.
				worker.reqstring = currentplay.get(position).storageDir;
				worker.musicstring = null;
				newhandler.sendEmptyMessage(GETAMUSIC);
				downloaditem.setIcon(getResources().getDrawable(R.drawable.ic_file_download_white_36dp));
				tt4.setText("");
			} else {
				candown = false;
				changeaudio(filename());

				saveditemid = k;
				downloaditem.setIcon(getResources().getDrawable(R.drawable.ic_delete_white_36dp));

				tt4.setText("" + (((((new File(filename()).length() + 512) / 1024) + 512) / 1024)) + "MB");
			}
			tt1.setText(curel.title);
			tt2.setText(curel.singers());

			tt3.setText(curel.tracktime());

			// The notification starts with the full track time; primarySeekBarProgressUpdater
			// later replaces it with the remaining time.
			notifchange(curel.tracktime());

			im1.setImageResource(R.drawable.ic_pause_black_48dp);
		}
	}

	public void showdial() {

		// Shows worker.bmp and cannot be closed by touching outside; the typed text goes back as
		// reqstring with CAPTCHA_RES.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.kpt);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		ImageView imageView = (ImageView) dialog
				.findViewById(R.id.dialog_imageview);

		imageView.setImageBitmap(worker.bmp);

		Button bon = (Button) dialog.findViewById(R.id.btRight);

		bon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) dialog.findViewById(R.id.editT2);
				String txt = et.getText().toString();
				worker.reqstring = txt;
				newhandler.sendEmptyMessage(CAPTCHA_RES);
				dialog.dismiss();
			}});
	}

	public void textdial() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.notification_lay);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();



		ImageView imageView = (ImageView) dialog
				.findViewById(R.id.textimview);
		// Falls back to a built-in image when the worker has no picture.
		if (worker.bmp == null) {
			imageView.setImageResource(R.drawable.noim);
		} else {
			imageView.setImageBitmap(worker.bmp);
		}

		TextView textview = (TextView) dialog.findViewById(R.id.lyrtext);
		textview.setText(worker.textstring);

		TextView textview2 = (TextView) dialog.findViewById(R.id.trackanartist);
		textview2.setText(curel.title + " - " + curel.singers());

		Button bon = (Button) dialog.findViewById(R.id.closebut);

		bon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
	}

	// ================ Player start ===============	

	private void initView() {

		seekBarProgress=(SeekBar) findViewById(R.id.songProgressBar1);
		// Progress is a percentage of mediaFileLengthInMilliseconds; see
		// primarySeekBarProgressUpdater and onStopTrackingTouch.
		seekBarProgress.setMax(99); seekBarProgress.setOnSeekBarChangeListener(this);

		if (!lolipopbool) {
			seekBarProgress.getProgressDrawable().
			setColorFilter(Color.parseColor("#0F9D58"), PorterDuff.Mode.SRC_IN);
			seekBarProgress.getThumb().setColorFilter(Color.parseColor("#0F9D58"), 
					PorterDuff.Mode.SRC_IN);
		}

		tt1 = (TextView) findViewById(R.id.textView1);
		tt2 = (TextView) findViewById(R.id.textView2);
		tt3 = (TextView) findViewById(R.id.textView3);

		tt4 = (TextView) findViewById(R.id.trt4);

		im1 = (ImageView) findViewById(R.id.imageView1);

		im2 = (ImageView) findViewById(R.id.imageView4);
		im3 = (ImageView) findViewById(R.id.imageView5);

		// Created here, before workerstarter, because fset prepares the first saved track on it.
		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		AudioManager.OnAudioFocusChangeListener afChangeListener = 
				new AudioManager.OnAudioFocusChangeListener() {
			// Focus changes are ignored; playback is not paused when focus is lost.
			public void onAudioFocusChange(int focusChange) {}
		}; 

		// Request audio focus for playback
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, 
				AudioManager.AUDIOFOCUS_GAIN);

		notifstart();

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {


				// Only a load from changeaudio starts at once and begins the progress ticks.
				if (notfirstplay) {

					mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); 
					mediaPlayer.start();
					primarySeekBarProgressUpdater();

				} else {

					mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
				}
			}
		});
	}

	// Notification section
	private void notifstart() {
		// Tapping the notification returns to the existing activity through SINGLE_TOP and
		// CLEAR_TOP rather than opening a new one.
		Context context = getApplicationContext();

		Intent notificationIntent = new Intent(context, MainActivity.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent serviceIntent = new Intent(MainActivity.this, 
				MyService.class);
		startService(serviceIntent);


		notificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Ongoing and not auto-cancelled, so it stays until onDestroy cancels all notifications.
		builder = new Notification.Builder(context)

		.setPriority(Notification.PRIORITY_HIGH)
		.setContentIntent(contentIntent) 
		.setAutoCancel(false)                                        
		.setOngoing(true)
		.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

		// setShowWhen needs API 17 and setColor needs API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setShowWhen(false);
			
			if (lolipopbool) {
				builder.setColor(Color.parseColor("#0F9D58"));
			}
		}

		notifint = (int) System.currentTimeMillis();
	}

	private void notifchange(String time) {
		// Does nothing until a track has been chosen.
		if (curel != null) {
			builder.setContentTitle(curel.title)
			.setContentText(curel.singers())
			.setContentInfo(time);

			notificationManager.notify(notifint, 
					builder.build());
		}
	}

	/**
	 * While playing, sets the percentage and the remaining m:ss, then reposts itself after one
	 * second; once playback stops the chain ends, and pauseplay or onPrepared starts it again.
	 * Example: length 200000 ms and position 50000 ms give progress 25 and "2:30".
	 */
	private void primarySeekBarProgressUpdater() {
		if (mediaPlayer.isPlaying()) {
			seekBarProgress.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/mediaFileLengthInMilliseconds)*100)); 

			int td = (mediaFileLengthInMilliseconds - mediaPlayer.getCurrentPosition()) / 1000;				
			String mj =  (td/60) + ":" + String.format("%02d", td%60);	

			notifchange(mj);
			tt3.setText(mj);

			Runnable notification = new Runnable() {
				public void run() {
					primarySeekBarProgressUpdater();
				}};

				handler.postDelayed(notification,1000);
		}
	}

	/**
	 * Takes a stream link or a local file path; reset lets a new source be set in any state, and
	 * onPrepared starts playback because notfirstplay is true.
	 */
	private void changeaudio(String url) {
		notfirstplay = true;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();

		} catch (Exception e) {			
			e.printStackTrace();			
		}

	}

	private void pauseplay() {

		if (!mediaPlayer.isPlaying()) {
			// The preloaded first track never posted a notification, so it is posted when it first
			// starts.
			if (notfirstplay == false) {
				notifchange(curel.tracktime());
			}
			mediaPlayer.start();
			primarySeekBarProgressUpdater();

			im1.setImageResource(R.drawable.ic_pause_black_48dp);			

		}
		else {
			mediaPlayer.pause();			
			im1.setImageResource(R.drawable.ic_play_arrow_black_48dp);
		}
	}

	private void takeleft() {
		int k = currentplay.size();
		if (k == 0) {
			return;
		}

		// Wraps around: from index 0 it goes to the last track.
		if (curtrackpos <= 0) {
			this.nexttrack(k - 1);
		} else
			this.nexttrack(curtrackpos - 1);
	}

	private void takeright() {
		int k = currentplay.size();

		if (k == 0) {
			return;
		}
		// Wraps around: from the last index it goes to 0, so with 4 tracks index 3 goes to 0.
		if (curtrackpos >= (k - 1)) {
			this.nexttrack(0);

		} else
			this.nexttrack(curtrackpos + 1);
	}

	private void replay() {
		// Repeat and random exclude each other; turning repeat on turns random off and resets both
		// tints.
		if (rever) {
			rever = false;		
			im2.setColorFilter(Color.parseColor("#000000"));
		}
		else {
			rever = true;
			randomtrack = false;	

			im2.setColorFilter(Color.parseColor("#0F9D58"));
			im3.setColorFilter(Color.parseColor("#000000"));
		}
	}

	private void randomtrack() {
		if (randomtrack) {
			randomtrack = false;
			im3.setColorFilter(Color.parseColor("#000000"));
		}
		else {
			randomtrack = true;
			rever = false;
			im3.setColorFilter(Color.parseColor("#0F9D58"));
			im2.setColorFilter(Color.parseColor("#000000"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView1:
			pauseplay();
			break;

		case R.id.imageView2:
			// In random mode both the previous and next buttons pick a random track.
			if (randomtrack == true) {
				this.randomnext();
			} else {
				takeleft();
			}
			break;

		case R.id.imageView5:
			randomtrack();
			break;

		case R.id.imageView4:
			replay();
			break;

		case R.id.imageView3:
			if (randomtrack == true) {
				this.randomnext();
			} else {
				takeright();
			}
			break;

		}
	}

	private void randomnext() {
		// nothing to pick from an empty playlist
		if (currentplay.size() == 0) {
			return;
		}
		int kl = random.nextInt(currentplay.size());
		// Picking the current index would only toggle pause in nexttrack, so it moves to the next
		// track instead.
		if (kl == curtrackpos) {
			takeright();
		}else
			nexttrack(kl);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		if (currentplay.size() > 0) {
			if (rever) {
				// After completion the player is stopped, so pauseplay starts it again from 0.
				mediaPlayer.seekTo(0);
				pauseplay();
			} else if (randomtrack) {
				this.randomnext();
			} else {
				takeright();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, 
			boolean fromUser) { 
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int playPositionInMilliseconds = 
				(mediaFileLengthInMilliseconds / 100) * seekBar.getProgress();
		mediaPlayer.seekTo(playPositionInMilliseconds);

	}

	BroadcastReceiver onComplete=new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {

			// Runs once per download-complete broadcast; reaching 0 allows deletes again.
			downloadingsize--;
			if (downloadingsize <= 0) {
				downloading = false;

			}

			Toast.makeText(MainActivity.this, wassaved + " " + downloadingsize, Toast.LENGTH_SHORT).show();	
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(onComplete);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		mediaPlayer = null;
		// Ends the whole process, including the worker thread and its looper.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();

	}
}
