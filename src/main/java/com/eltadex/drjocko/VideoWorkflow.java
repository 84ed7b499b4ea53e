/*
 * Loads a video navigation graph from a JSON web API and walks it as the user touches cells of a
 * three-column grid. The constructor fetches the default resting state, every movie, and the
 * gestures, questions and symbols that start from that state. applyGesture picks the gesture for a
 * touched cell and moves to the resting state its movie leads to. It fetches that state's
 * gestures, questions and symbols only on the first visit. Per-cell touch counters live in the
 * default SharedPreferences, and every request goes through GET, which blocks for up to three
 * seconds per timeout.
 */
package com.eltadex.drjocko;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class VideoWorkflow {
	
	/* class Gesture
	 * Container class for acquired data relative to gestures.
	 * 
	 */
	public class Gesture {
		public int id;
		public int order;
		public int xCell;
		public int yCell;
		public int nextMovie;
		
		public Gesture()
		throws Throwable {
			super();
		}
		
		/**
		 * area_id numbers the cells row by row in rows of three: area_id 7 gives yCell 7/3 = 2 and
		 * xCell 7 - 6 = 1. A movie_id of 0 sets order to -1, which applyGesture never searches
		 * for, so such a gesture is never chosen.
		 */
		public Gesture(JSONObject data)
		throws Throwable {
			id = data.getInt("id");
			order = data.getInt("gesture_order");
			yCell = data.getInt("area_id") / 3;
			xCell = data.getInt("area_id") - 3 * yCell;
			nextMovie = data.getInt("movie_id");
			if (nextMovie == 0) {
				order = -1;
			}
		}
	}
	
	/* class Movie
	 * Container class for acquired data relative to movies.
	 * 
	 */
	public class Movie {
		public int id;
		public String uri;
		public String name;
		public int nextRestingState;
		public boolean isRemote;
		
		public Movie()
		throws Throwable {
			super();
		}
		
		/**
		 * name falls back from filename to description to a fixed placeholder; isRemote is true
		 * when the remote field is 0.
		 */
		public Movie(JSONObject data)
		throws Throwable {
			id = data.getInt("id");
			uri = data.getString("path");
			
			if (data.has("filename")) {
				name = data.getString("filename");
			} else {
				if (data.has("description")) {
					name = data.getString("description");
				} else {
					name = "(No name)";
				}
			}
			
			nextRestingState = data.getInt("next_resting_state_id");
			isRemote = data.getInt("remote") == 0;
		}
	}
	
	/* class RestingState
	 * Container class for acquired data relative to resting states.
	 * 
	 */
	public class RestingState {
		public int id;
		public int movie;
		public String sound_url;
		public String firstFrameUri;
		
		public RestingState()
		{
			super();
		}
		
		/**
		 * An absent sound_url key and an explicit JSON null both leave sound_url null; any other
		 * missing key throws from the org.json getter.
		 */
		public RestingState(JSONObject data)
		throws Throwable {
			try {
				id = data.getInt("id");
				movie = data.getInt("movie_id");
				if (data.has("sound_url")) {
					if (data.isNull("sound_url")) {
						sound_url = null;
					} else {
						sound_url = data.getString("sound_url");
					}
				} else {
					sound_url = null;
				}
				firstFrameUri = data.getString("path");
			} catch (Throwable t) {
				throw t;
			}
		}
	}
	
	/* class Question
	 * Container class for acquired data relative to questions.
	 * 
	 */
	public class Question {
		public int id;
		public String name;
		public int nextMovie;
		
		public Question()
		throws Throwable {
			super();
		}
		
		public Question(JSONObject data)
		throws Throwable {
			id = data.getInt("id");
			name = data.getString("question");
			nextMovie = data.getInt("movie_id");
		}
	}
	
	/* class Symbol
	 * Container class for acquired data relative to symbols.
	 * 
	 */
	public class Symbol {		
		public int id;
		public String icon;
		public int nextMovie;
		
		public Symbol()
		throws Throwable {
			super();
		}
		
		/**
		 * Integer.decode throws NumberFormatException when the text after the first character is
		 * not hexadecimal.
		 */
		public Symbol(JSONObject data)
		throws Throwable {
			String character = data.getString("character");
			// the character comes as a CSS escape, e.g. "\f101"; keep only the first UTF-16 unit
			String iconChar = String.valueOf(Character.toChars(Integer.decode("0x" + character.substring(1)))[0]);
			
			id = data.getInt("id");
			icon = iconChar;
			nextMovie = data.getInt("movie_id");
		}
	}
	
	private static final String API_ROOT_URI = "http://video-api.example/admin/public/index.php/api/";
	
	/**
	 * Every movie, loaded once in the constructor; applyGesture resolves a gesture's next movie
	 * through movies_by_id.
	 */
	public List<Movie> movies;
	public SparseArray<Movie> movies_by_id;
	/**
	 * The current lists belong to currentRestingState. Each by_rstate cache maps a resting state
	 * id to its list, so a revisited state reuses the same list objects without a request.
	 */
	public List<Gesture> currentGestures;
	private SparseArray<List<Gesture>> gestures_by_rstate;
	public List<Question> currentQuestions;
	private SparseArray<List<Question>> questions_by_rstate;
	public List<Symbol> currentSymbols;
	private SparseArray<List<Symbol>> symbols_by_rstate;
	public RestingState currentRestingState;
	
	private VideoViewActivity parent;
	
	public VideoWorkflow(VideoViewActivity parent)
	throws Throwable{
		super();
		
		this.parent = parent;

		JSONArray data;
		int i;
		
		// The default resting state is fetched first because its id keys the three queries below;
		// only the first element of data is used.
		data = GET("drj_resting_states?by_default=1").getJSONArray("data");
		currentRestingState = new RestingState(data.getJSONObject(0));
		
		data = GET("drj_movies").getJSONArray("data");
		movies = new ArrayList<Movie>(data.length());
		movies_by_id = new SparseArray<Movie>();
		for (i = 0; i < data.length(); i++) {
			Movie m = new Movie(data.getJSONObject(i));
			movies.add(m);
			movies_by_id.append(m.id, m);
		}
				
		data = GET("drj_gestures?starting_resting_state_id=" + currentRestingState.id).getJSONArray("data");
		currentGestures = new ArrayList<Gesture>(data.length());
		gestures_by_rstate = new SparseArray<List<Gesture>>();
		// The list is cached before it is filled; the cache holds the same object, so the entries
		// added below appear there too.
		gestures_by_rstate.append(currentRestingState.id, currentGestures);
		for (i = 0; i < data.length(); i++) {
			Gesture g = new Gesture(data.getJSONObject(i));
			currentGestures.add(g);
		}
		
		data = GET("drj_questions?starting_resting_state_id=" + currentRestingState.id).getJSONArray("data");
		currentQuestions = new ArrayList<Question>(data.length());
		questions_by_rstate = new SparseArray<List<Question>>();
		questions_by_rstate.append(currentRestingState.id, currentQuestions);
		for (i = 0; i < data.length(); i++) {
			Question q = new Question(data.getJSONObject(i));
			currentQuestions.add(q);
		}
		
		data = GET("drj_symbols?starting_resting_state_id=" + currentRestingState.id).getJSONArray("data");
		currentSymbols = new ArrayList<Symbol>(data.length());
		symbols_by_rstate = new SparseArray<List<Symbol>>();
		symbols_by_rstate.append(currentRestingState.id, currentSymbols);
		for (i = 0; i < data.length(); i++) {
			Symbol s = new Symbol(data.getJSONObject(i));
			currentSymbols.add(s);
		}
	}
	
	/**
	 * Returns the movie to play for the touched cell, or null when the cell has no gesture in the
	 * current resting state. On success it also replaces currentRestingState and the current
	 * lists.
	 */
	public Movie applyGesture(int xCell, int yCell)
	throws Throwable{
		/* Algorithm:
		 * Pull the SharedPreferences for the number of times the user has called this gesture,
		 * then pick the gesture of this cell with that order, falling back to the first one.
		 * 
		 */
		
		String KEY = Integer.toString(xCell) + Integer.toString(yCell);
		int order;
		Gesture g = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
		
		// The per-cell counter is stored under the column digits followed by the row digits, so
		// cell (1, 2) uses "12". It starts at 1 on the first touch, rises by one on each later
		// touch, and is saved before the search.
		order = prefs.getInt(KEY, -1);
		if (order == -1) {
			order = 1;
		} else {
			order += 1;
		}
		prefs.edit().putInt(KEY, order).commit();
		
		for (Gesture g2 : currentGestures) {
			if (g2.xCell == xCell) {
				if (g2.yCell == yCell) {
					if (g2.order == order) {
						g = g2;
						break;
					}
				}
			}
		}
		// When no gesture has that order, the counter restarts at 1. With orders 1 and 2 on a
		// cell, touches pick 1, then 2, then 1 again on the third touch.
		if (g == null) {
			order = 1;
			prefs.edit().putInt(KEY, order).commit();
			
			for (Gesture g2 : currentGestures) {
				if (g2.xCell == xCell) {
					if (g2.yCell == yCell) {
						if (g2.order == order) {
							g = g2;
							break;
						}
					}
				}
			}
			if (g == null) {
				Log.d("debug", "There is no video associated with this cell: " + xCell + ", " + yCell);
				return null;
			}
		}
		
		Movie m = movies_by_id.get(g.nextMovie);
		
		// The new resting state is always requested from the server; only its gestures, questions
		// and symbols are cached.
		JSONArray data = GET("drj_resting_states?id=" + m.nextRestingState).getJSONArray("data");
		currentRestingState = new RestingState(data.getJSONObject(0));
		
		// indexOfKey is negative when the state has never been loaded, so its list is fetched and
		// cached; otherwise the cached list becomes current.
		if (gestures_by_rstate.indexOfKey(currentRestingState.id) < 0) {
			data = GET("drj_gestures?starting_resting_state_id=" + currentRestingState.id).getJSONArray("data");
			currentGestures = new ArrayList<Gesture>(data.length());
			gestures_by_rstate.append(currentRestingState.id, currentGestures);
			for (int i = 0; i < data.length(); i++) {
				Gesture g2 = new Gesture(data.getJSONObject(i));
				currentGestures.add(g2);
			}
		} else {
			currentGestures = gestures_by_rstate.get(currentRestingState.id);
		}
		
		if (questions_by_rstate.indexOfKey(currentRestingState.id) < 0) {
			data = GET("drj_questions?starting_resting_state_id=" + currentRestingState.id).getJSONArray("data");
			currentQuestions = new ArrayList<Question>(data.length());
			questions_by_rstate.append(currentRestingState.id, currentQuestions);
			for (int i = 0; i < data.length(); i++) {
				Question q = new Question(data.getJSONObject(i));
				currentQuestions.add(q);
			}
		} else {
			currentQuestions = questions_by_rstate.get(currentRestingState.id);
		}
		
		if (symbols_by_rstate.indexOfKey(currentRestingState.id) < 0) {
			data = GET("drj_symbols?starting_resting_state_id=" + currentRestingState.id).getJSONArray("data");
			currentSymbols = new ArrayList<Symbol>(data.length());
			symbols_by_rstate.append(currentRestingState.id, currentSymbols);
			for (int i = 0; i < data.length(); i++) {
				Symbol s = new Symbol(data.getJSONObject(i));
				currentSymbols.add(s);
			}
		} else {
			currentSymbols = symbols_by_rstate.get(currentRestingState.id);
		}
		
		return m;
	}
	
	private JSONObject GET(String relative_uri)
	throws Throwable {
		JSONObject res;
		
		try {
		    // The same three-second limit applies to connecting and to waiting for data.
		    int TIMEOUT_MILLISEC = 3000;
		    HttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		    HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
		    
			httpParams.setParameter("user", "1");
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			// The api_root_uri preference overrides the built-in root, and relative_uri is
			// appended as is, query string included.
			String url = PreferenceManager.getDefaultSharedPreferences(parent).getString("api_root_uri", API_ROOT_URI) + relative_uri;
			HttpGet req = new HttpGet(url);
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws an
				// HttpResponseException, a kind of ClientProtocolException, for statuses of 300
				// and above.
				String responseBody = httpclient.execute(req, responseHandler);
				res = new JSONObject(responseBody);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				// A new client is built for each request, and its connection manager is shut down
				// here whether the request succeeded or failed.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
		
		return res;
	}
}
