/*
 * Shows the about screen under the shared title bar and opens one of two web pages in an outside
 * viewer when one of its link views is tapped. onClick maps the tapped view id to a URL, and
 * openUrl builds the view intent and starts it.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends CommonTitileActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place when
		// CommonTitileActivity builds titleBar from this activity.
		setContentView(R.layout.about);
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.about);
		setListeners();
		initViews();
	}
	
	private void setListeners(){
			
		findViewById(R.id.tw).setOnClickListener(this);
		findViewById(R.id.gp).setOnClickListener(this);
	}
	
	private void initViews(){
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tw:
				openUrl("https://social.example/app");
				break;
			
			case R.id.gp:
				openUrl("https://community.example/app/posts");
		}
	} 
	
	
	
	public void openUrl(String url){
		// Any exception from starting the intent is swallowed, for example when no installed app
		// can open the URL, so the tap does nothing instead of crashing.
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}catch (Exception e){
			
		}
	}
	
}
