/*
 * Drives the intro screen, whose buttons and logos deliver their clicks to onButtonClick and
 * onLogoClick. The key and species list buttons both look up the key named by the key_main integer
 * resource and initialise it on the shared LucidPlayer instance from a new background thread. Each
 * then hands its intent to startIntentFromMain so the activity starts from the main looper. The
 * tutorial and about buttons build their intents on the calling thread, and logo taps open a URL
 * from string resources in a viewing app.
 */
package com.belbeza.mobile.denali_species;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.app.MainActivity;
import com.belbeza.lucid.mobile.app.WebViewActivity;
import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.mobile.denali_species.species_list.SpeciesListActivity;

public class IntroActivity extends LucidActivity implements Constants	{
	
	private final String LOG_TAG = IntroActivity.class.getSimpleName();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
	}
	
	/**
	 * Dispatches on the clicked view's id; all three key-based buttons use the same key_main id,
	 * and any other id does nothing.
	 */
	public void onButtonClick(View view) {
		L.d(LOG_TAG, "onButtonClick, view: " + view);
		
		if ( view.getId() == R.id.intro_button_key )	{
			int keyId = getResources().getInteger(R.integer.key_main);
			startMainWithKey(keyId);
			
		}
		else if ( view.getId() == R.id.intro_button_species_list )	{
			int keyId = getResources().getInteger(R.integer.key_main);
			showSpeciesListWithKey(keyId);
		}
		else if ( view.getId() == R.id.intro_button_tutorial )	{
			int keyId = getResources().getInteger(R.integer.key_main);
			showTutorial(keyId);
		}
		else if ( view.getId() == R.id.intro_button_about )	{
			showAbout();
		}
	}
	
	public void onLogoClick(View view) {
		L.d(LOG_TAG, "onLogoClick, view: " + view);
		
		// Stays null for any view other than the two logos, which makes the tap a no-op.
		String destUrl = null;
		switch (view.getId())	{
			case R.id.intro_logo_nps:
				destUrl = getResources().getString(R.string.logo_nps_url);
				break;
			case R.id.intro_logo_lucid:
				destUrl = getResources().getString(R.string.logo_lucid_url);
				break;
		}	
		
		if ( destUrl != null )	{
			L.d(LOG_TAG, "onLogoClick, opening destUrl: " + destUrl);
			
			// An ACTION_VIEW intent with the URL as data lets the system choose the app that opens
			// it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(destUrl));
			
			startActivity(i);
		}
	}
	
	private void startMainWithKey(final int keyId)	{
		L.i(LOG_TAG, "startMainWithKey, keyId: " + keyId);
		
		Thread t = new Thread(new Runnable() {
		    public void run() {
				// Runs off the main thread; when the key id is unknown only a warning is logged
				// and no screen opens.
				Key key = LucidPlayer.getInstance().getKeyById(keyId);
				
				if ( key == null )	{
					L.w(LOG_TAG, "null key for keyId: " + keyId);					
				}
				else	{
					LucidPlayer.getInstance().initKey(key);
					
					Intent intent = new Intent(IntroActivity.this, MainActivity.class);
					
					// The welcome flag comes from LucidPlayerConfig; _on_start is set true here,
					// and SpeciesListActivity removes it from its intent after reading it.
					intent.putExtra("_welcome_on_start", LucidPlayerConfig.showWelcomeMessage());
					intent.putExtra("_on_start", true);
					
					startIntentFromMain(intent);
				}
		    }
		});
		
		t.start();
	
	}
	
	private void showSpeciesListWithKey(final int keyId)	{
		L.i(LOG_TAG, "showSpeciesListWithKey, keyId: " + keyId);
		
		Thread t = new Thread(new Runnable() {
		    public void run() {
				Key key = LucidPlayer.getInstance().getKeyById(keyId);
				
				if ( key == null )	{
					L.w(LOG_TAG, "null key for keyId: " + keyId);					
				}
				else	{
					LucidPlayer.getInstance().initKey(key);
					
					Intent intent = new Intent(IntroActivity.this, SpeciesListActivity.class);
					
					intent.putExtra("_on_start", true);
					
					startIntentFromMain(intent);
				}
		    }
		});
		
		t.start();
	
	}
	
	private void showTutorial(int keyId)	{
		L.d(LOG_TAG, "showTutorial...");
		
		Intent intent = new Intent();
		
		// The tutorial screen is reached by the action name from LucidPlayerConfig rather than by
		// a class; an unknown key gives an empty _filename.
		intent.setAction(LucidPlayerConfig.tutorialActionName());
		intent.putExtra("_filename", getTutorialPath(keyId));
		
		startActivity(intent);
	}
	
	private void showAbout()	{
		L.d(LOG_TAG, "showAbout...");
		
		Intent intent = new Intent(this, WebViewActivity.class);
		
		intent.putExtra("_content_path", getString(R.string.about_path));
		intent.putExtra("_title", getResources().getString(R.string.about_title));
		intent.putExtra("_load_data", false);
		
		startActivity(intent);
	}
	
	private String getTutorialPath(int keyId)	{
		Key key = LucidPlayer.getInstance().getKeyById(keyId);
		
		return ( key != null ) ? key.getTutorialPath() : "";		
	}
	
	// starts an intent on the ui thread, for intents created on a background thread
	
    private void startIntentFromMain(final Intent intent)	{
		// A Handler on the main looper queues the start, so startActivity runs on the UI thread
		// even when called from the worker threads above.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post( new Runnable() {
			public void run() {
				startActivity(intent);
			}
		});
    }
   
	
}
