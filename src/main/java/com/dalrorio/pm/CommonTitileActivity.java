/*
 * Adds a PmTitleView titleBar on top of ValidActivity. Subclasses set their layout before calling
 * super.onCreate and use titleBar only afterwards.
 */
package com.dalrorio.pm;

import android.os.Bundle;

import com.dalrorio.pm.view.PmTitleView;

public class CommonTitileActivity extends ValidActivity{
	protected PmTitleView titleBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = new PmTitleView(this);
	}
}
