package com.lordavel.practicebox;

import android.Manifest;
import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * This is the main menu, for starting the game, viewing app 
 * settings and doing other housekeeping tasks.
 * 
 */
public class StartScreenActv extends AppCompatActivity {
	/**
	 * Must match the request code checked in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 21;
	private boolean mHasAudioPermission;
	/** The endless ball animation, cancelled when the screen is destroyed. */
	private ValueAnimator mAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_screen_actv);

		// Loads persistent game settings
		GameConfiguration.getInstance().load(this);

		// Load sound samples
		MediaFileNotePlayer.loadSamples(this);

		// The answer arrives later in onRequestPermissionsResult. Until then mHasAudioPermission
		// stays false.
		checkAndRequestPermission();

		// Set up background and ball animations
		NoteBallsView.setupBackground(this);

        // Balls animations
		final NoteBallsView bBottom = (NoteBallsView)findViewById(R.id.ballsBottom);
		final NoteBallsView bTop = (NoteBallsView)findViewById(R.id.ballsTop);
		bBottom.setCurrentBallScale(1.15f);
		bTop.setCurrentBallScale(1.15f);

		// Counts 0..50 every 4 s, with a linear interpolation and endless repeats, so each step
		// lasts about 80 ms.
		ValueAnimator animation = ValueAnimator.ofInt(0, 50);
		animation.setInterpolator(new TimeInterpolator() {
			@Override
			public float getInterpolation(float input) {
				return input;
			}
		});
		animation.setRepeatCount(ValueAnimator.INFINITE);
		animation.setDuration(4000);
		// This frame delay is global and applies to every animator in the app, not only this one.
		ValueAnimator.setFrameDelay(100);

		// Updates on the animator will set this up
		final int [] triggerValues = { 10, 10 };

		// Each time the animator restarts, we reset the trigger values
		final Runnable randomizeTriggers = new Runnable() {
			@Override
			public void run() {
				// Random value in interval [5, 45)
				triggerValues[0] = (int)(Math.random() * 40 + 5);
				triggerValues[1] = (int)(Math.random() * 40 + 5);
			}
		};

		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				randomizeTriggers.run();
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
				randomizeTriggers.run();
			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		});

		// Update the two paint-balls
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animatedValue = (int)animation.getAnimatedValue();
				int offset = animatedValue  - triggerValues[0];
				// The ball steps through indexes -1..3 as the count passes its trigger. For
				// example, trigger 20 covers values 19..23. The largest trigger, 44, ends at 47,
				// so the whole window always fits within one 0..50 cycle.
				if (offset >= -1 && offset <= 3) {
					bTop.setCurrentIndex(offset);
				}
				offset = animatedValue - triggerValues[1];
				if (offset >= -1 && offset <= 3) {
					bBottom.setCurrentIndex(offset);
				}
			}
		});

		animation.start();
		mAnimation = animation;
	}

	@Override
	protected void onDestroy() {
		mAnimation.cancel();
		super.onDestroy();
	}
	
	private void checkAndRequestPermission() {
		mHasAudioPermission =
				ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
					== PackageManager.PERMISSION_GRANTED;
		
		if (mHasAudioPermission == false) {		
			// Permission is not granted, so we request it
			ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String[] permissions,
											int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RECORD_AUDIO: {
				// If request is cancelled, the result arrays are empty.					
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {					
					// permission was granted
					mHasAudioPermission = true;
				} 
				else {
					// Permission denied, then the normal behaviour isn't possible
					showPermissionDeniedError();
				}
				return;
			}
		}
	}

	private void showPermissionDeniedError() {
		AlertDialog.Builder builder=new AlertDialog.Builder(StartScreenActv.this);
		builder
		.setMessage("The Music Practice Box needs audio recording permission to analyse what note you are playing in the microphone !\n\n" +
				"Please restart the app and grant the permission to go any further.")
		.setPositiveButton("Ok", null)
		.setTitle("Permission needed");
		AlertDialog d = builder.create();
		d.show();
	}

	public void startLevelMode(View v) {
		// Without the permission this button does nothing; the denial dialog has already told the
		// user why.
		if (mHasAudioPermission) {
			Intent intent = new Intent(this, SelectStageActv.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean handled = true;
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(SettingsActv.getIntent(this));
		}
		else if (id == R.id.action_about) {
			startActivity(AboutActv.getIntent(this));
		}
		else if (id == R.id.action_help) {
			startActivity(HelpActv.getIntent(this));
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
