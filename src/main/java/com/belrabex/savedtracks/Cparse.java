/*
 * Handles the activity's jobs one message at a time. The message's what code picks a branch in
 * work, which does file or network I/O, stores the outcome in the public fields and then posts a
 * code back to mainhand so the activity reads those fields only after they are filled. Every
 * request goes through one OkHttp client whose cookie jar persists cookies, to a server read from
 * preferences on each call. A 403 answer parks the job's code and text and shows a captcha; a
 * successful CAPTCHA_RES replays the parked job. Any IOException is reported as NO_CON.
 */
package com.belrabex.savedtracks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * MainActivity's worker: handles its requests on a background looper, leaves the results in the
 * public fields and replies to the main-thread handler with the message codes MainActivity uses.
 */
public class Cparse implements Handler.Callback {

	/**
	 * The same numbers serve as requests and as replies, so START_OCR and GETAMUSIC are answered
	 * with their own code while the two GET_BY codes answer with their _FINAL partners.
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

	/**
	 * The argument of the next job, read when the job runs; for CAPTCHA_RES it holds the typed
	 * answer rather than the search text.
	 */
	public String reqstring = "";
	public ArrayList<items> saveitems = new ArrayList<items>();
	/**
	 * The ids of saveitems, appended in list order when the file is loaded.
	 */
	public ArrayList<String> saveitemstring = new ArrayList<String>();
	public List<items> itemk = new ArrayList<items>();
	/**
	 * Filled just before GET_BY_FALSE_FINAL, GETAMUSIC or CAPTCHA_SHOW is posted; bmp is shared by
	 * the cover and the captcha picture.
	 */
	public String textstring;
	public String musicstring;
	public Bitmap bmp;

	private Handler mainhand;
	private Context context;
	private Gson gson = new Gson();
	private OkHttpClient client;
	private File savefile;

	// The request that met a captcha, made again once the captcha is answered.
	private int captchawhat;
	private String captchareq;
	private String captchakey;

	public Cparse(Handler mainhand, Context context) {
		this.mainhand = mainhand;
		this.context = context;
		// The cookie jar reloads cookies stored in preferences, so a new Cparse after a restart
		// sends them again.
		client = new OkHttpClient.Builder().cookieJar(new CookieStore(context)).build();
		savefile = new File(context.getFilesDir(), "saveitems.json");
	}

	@Override
	public boolean handleMessage(Message msg) {
		work(msg.what);
		return true;
	}

	private void work(int what) {
		try {
			String body;
			switch (what) {
			case START_OCR:
				// Without the file, saveitems keeps its current list, empty at first, and
				// START_OCR is still answered.
				if (savefile.exists()) {
					Reader reader = new FileReader(savefile);
					saveitems = gson.fromJson(reader, new TypeToken<ArrayList<items>>(){}.getType());
					reader.close();
				}
				for (items item : saveitems) {
					saveitemstring.add(item.id);
				}
				mainhand.sendEmptyMessage(START_OCR);
				break;

			case SAVE_SAVE:
				// FileWriter truncates the file, so it always holds the whole current list; no
				// reply is posted.
				Writer writer = new FileWriter(savefile);
				gson.toJson(saveitems, writer);
				writer.close();
				break;

			case GET_BY_TRUE:
				// HttpUrl encodes the query, so the text "a.b cy" is sent as text=a.b%20cy; a null
				// body means a captcha is showing, so nothing is posted.
				body = get(url("search").addQueryParameter("text", reqstring), what);
				if (body != null) {
					itemk = gson.fromJson(body, SearchResult.class).tracks.items;
					mainhand.sendEmptyMessage(GET_BY_TRUE_FINAL);
				}
				break;

			case GET_BY_FALSE:
				body = get(url("track").addQueryParameter("track", reqstring), what);
				if (body != null) {
					Textparse text = gson.fromJson(body, Textparse.class);
					textstring = text.lyrics();
					// The cover is fetched on this thread before the reply, so text and picture
					// arrive together; without ogImage bmp becomes null.
					bmp = (text.track.ogImage == null) ? null : image(text.track.ogImage);
					mainhand.sendEmptyMessage(GET_BY_FALSE_FINAL);
				}
				break;

			case GETAMUSIC:
				// reqstring becomes a path segment: s7 gives /download-info/s7.
				body = get(url("download-info").addPathSegment(reqstring), what);
				if (body != null) {
					DownloadInfo link = gson.fromJson(body, DownloadInfo.class);
					musicstring = "http://" + link.host + "/get-mp3/" + link.s + "/" + link.ts + link.path;
					mainhand.sendEmptyMessage(GETAMUSIC);
				}
				break;

			case CAPTCHA_RES:
				// A right answer sets the cookie that lets the kept request through.
				if (get(url("checkcaptcha").addQueryParameter("key", captchakey)
						.addQueryParameter("rep", reqstring), what) != null) {
					// reqstring held the answer, so the parked text is restored before the parked
					// job reruns synchronously on this thread.
					reqstring = captchareq;
					work(captchawhat);
				}
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			mainhand.sendEmptyMessage(NO_CON);
		}
	}

	private HttpUrl.Builder url(String call) {
		// Read on every call, so a changed preference takes effect on the next request.
		String server = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("server", "http://localhost:8080");
		return HttpUrl.parse(server).newBuilder().addPathSegment(call);
	}

	// The body of a successful answer, or null after a captcha demand, which is shown instead.
	private String get(HttpUrl.Builder url, int what) throws IOException {
		Response response = call(url.build().toString());
		// The body is read before the status check because the 403 answer carries the captcha
		// JSON.
		String body = response.body().string();
		if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
			JsonObject captcha = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("captcha");
			// A 403 from checkcaptcha itself keeps the first parked job and only takes the new key
			// and picture, so the next answer still replays the original request.
			if (what != CAPTCHA_RES) {
				captchawhat = what;
				captchareq = reqstring;
			}
			captchakey = captcha.get("key").getAsString();
			bmp = image(captcha.get("img-url").getAsString());
			mainhand.sendEmptyMessage(CAPTCHA_SHOW);
			return null;
		}
		// Any other non-2xx code becomes an IOException naming the URL and code, which work
		// reports as NO_CON.
		if (!response.isSuccessful()) {
			throw new IOException(response.request().url() + ": " + response.code());
		}
		return body;
	}

	private Bitmap image(String url) throws IOException {
		// BitmapFactory returns null for data it cannot decode.
		return BitmapFactory.decodeStream(call(url).body().byteStream());
	}

	private Response call(String url) throws IOException {
		// execute blocks until the response headers arrive, so this runs only on the worker's
		// thread.
		return client.newCall(new Request.Builder().url(url).build()).execute();
	}
}
