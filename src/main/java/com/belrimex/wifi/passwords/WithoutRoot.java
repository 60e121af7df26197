/*
 * Shows three question panels in sequence: each step button hides the current panel and fades in
 * the next. Two restart buttons relaunch the app through its launch intent. Another button closes
 * the screen and starts a web search built from a localized phrase plus the device's brand and
 * model, falling back to a browser search URL if the web-search intent fails. The panels are kept
 * in fields so the click listeners can pass them to showWithFade.
 */
package com.belrimex.wifi.passwords;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

public class WithoutRoot extends Activity {
	
	protected Context mContext;
	protected Button btnRestart;
	protected Button btnRestart2;
	protected LinearLayout ll_question_1;
	protected LinearLayout ll_question_2;
	protected LinearLayout ll_question_3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sem_root);
		
		mContext = this.getApplicationContext();

		Button btnHowToRoot = (Button) findViewById(R.id.btnHowToRoot);
		btnHowToRoot.setOnClickListener(onClick_HowToRoot);
		
		btnRestart = (Button) findViewById(R.id.btnRestart);
		btnRestart.setOnClickListener(onClick_restart);
		
		btnRestart2 = (Button) findViewById(R.id.btnRestart2);
		btnRestart2.setOnClickListener(onClick_restart);

		ll_question_1 = (LinearLayout) findViewById(R.id.ll_question_1);
		ll_question_2 = (LinearLayout) findViewById(R.id.ll_question_2);
		ll_question_3 = (LinearLayout) findViewById(R.id.ll_question_3);
		
		Button btn_show_tv1 = (Button) findViewById(R.id.btn_show_tv1);
		btn_show_tv1.setOnClickListener(onClick_show_tv1);
		
		Button btn_show_tv2 = (Button) findViewById(R.id.btn_show_tv2);
		btn_show_tv2.setOnClickListener(onClick_show_tv2);
	}
	
	/**
	 * Hides v1 at once; v2 fades in over 1.5 seconds only when it is not already visible, so a
	 * repeated click does not replay the animation.
	 */
	public void showWithFade(View v1, View v2) {
		v1.setVisibility(View.GONE);
		if(v2.getVisibility() != View.VISIBLE)
		{
			AlphaAnimation fadeIn = new AlphaAnimation( 0.0f, 1.0f );
			fadeIn.setDuration( 1500 );
			v2.startAnimation( fadeIn );
			v2.setVisibility( View.VISIBLE );
		}
	}
	
	View.OnClickListener onClick_show_tv1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showWithFade(ll_question_1, ll_question_2);
		}
	};
	
	View.OnClickListener onClick_show_tv2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showWithFade(ll_question_2, ll_question_3);
		}
	};
	
	View.OnClickListener onClick_restart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				restartApp();
			} catch (Exception ex) {
    			ex.printStackTrace();
    		}
		}
	};
	
	/**
	 * Finishes this screen before starting the app's launch intent, so it is not left behind in
	 * the back stack; CLEAR_TOP removes activities above an existing instance of the launch
	 * activity.
	 */
	private void restartApp(){
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		this.startActivity(i);
	}
	
	View.OnClickListener onClick_HowToRoot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The screen is closed before the search starts, so it is gone whether or not either
			// search succeeds.
			WithoutRoot.this.finish();
			
			String googleQuery = null;
			String marcaModelo = null;
			boolean failWebSearch = false;
			
			try {
				String b = Build.MANUFACTURER;
				String brand = b.substring(0, 1).toUpperCase() + b.substring(1).toLowerCase();
				marcaModelo = brand + " " + Build.MODEL; 
				googleQuery = 
						getResources().getString(R.string.how_to_root_android)
						+" "+ marcaModelo;
			} catch (Exception ex) {
    			ex.printStackTrace();
    		}
			
			// If building the query failed, no search is attempted at all; the browser fallback
			// runs only when starting the web-search intent throws, for example when no app
			// handles it.
			if (googleQuery != null)
				try {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, googleQuery);
					WithoutRoot.this.startActivity(intent);
				} catch (Exception ex) {
	    			ex.printStackTrace();
	    			
	    			failWebSearch = true;
	    		}
			
			if (failWebSearch)
				try {
			        // try to bring up "google.com" in a browser, using the current string query:
			        final String screenQuery = "https://www.google.com/search?q=";
			        // Builds a search URL limited to one forum site, percent-encodes the query
			        // with Uri.encode, and lets the user choose a browser.
			        Uri uri = Uri.parse(screenQuery+Uri.encode("site:'http://forum.xda-developers.com' root "+marcaModelo));
			        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			        WithoutRoot.this.startActivity(Intent.createChooser(browserIntent, getResources().getString(R.string.choose_browser)));
			    } catch (Exception ex){
			    	ex.printStackTrace();
			    }
				
		}
	};
}
