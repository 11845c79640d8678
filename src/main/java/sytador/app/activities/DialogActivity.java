/*
 * Shows one of six prompts in a single dialog-styled activity: a disclaimer, a rating request, a
 * storage choice, sign-in, a purchase request, or a thank-you. Boolean intent extras are checked
 * in that fixed order, so only the first one that is true is shown. onCreate binds the views,
 * scales the dialog in, and fills its text and click listeners for the chosen mode. Choices are
 * saved to the "sytador" shared preferences or returned through setResult. dismissWithAnimation
 * shows a closing title, shrinks the dialog and finishes, and onResume calls it when the user
 * comes back after opening the rating page.
 */
package sytador.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sytador.app.R;

import storage.StorageInfo;

public class DialogActivity extends Activity {
	/**
	 * Mode flags, all false unless the matching intent extra says otherwise; the onCreate if/else
	 * chain gives the earlier ones priority when several are set.
	 */
	boolean showDisclaimer = false,
			showRating = false,
			showDirectory = false,
			showSignIn = false,
			showPurchaseRequest = false,
			showGratitude = false;
	/**
	 * Assigned in onCreate and used by dismissWithAnimation to post the finish step, so that
	 * method must not run before onCreate has set it.
	 */
	Handler handler;
	CheckBox primaryCheckBox, secondaryCheckBox, cancelCheckBox;
	TextView messageText, titleText;
	ImageView iconView;
	Button positiveButton, confirmButton;
	LinearLayout dialogContainer, signInLayout;
	SharedPreferences prefs;
	/**
	 * Set when the user taps the rating accept option; onResume uses it to dismiss once the user
	 * returns from the store page, and dismissWithAnimation uses it to pick the closing title.
	 */
	boolean ratingCompleted = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.dialog );

		// Turns off the window transition because the dialog animates itself with the scale effect
		// below.
		overridePendingTransition( R.anim.none, R.anim.none );

		prefs = getSharedPreferences( "sytador", Context.MODE_PRIVATE );

		showDisclaimer = getIntent().getBooleanExtra( "disclaimer", showDisclaimer );
		showRating = getIntent().getBooleanExtra( "rating", showRating );
		showDirectory = getIntent().getBooleanExtra( "directory", showDirectory );
		showSignIn = getIntent().getBooleanExtra( "signIn", showSignIn );
		showPurchaseRequest = getIntent().getBooleanExtra( "purchaseRequest", showPurchaseRequest );
		showGratitude = getIntent().getBooleanExtra( "gratitude", showGratitude );

		// Counts rating prompts shown; it runs on every onCreate, so each creation of this
		// activity in rating mode adds one (0 becomes 1 on the first showing).
		if( showRating )
			prefs.edit().putInt( "ratingDialogs", prefs.getInt( "ratingDialogs", 0 ) + 1 ).apply();

		signInLayout = findViewById( R.id.signInLayout );
		positiveButton = findViewById( R.id.signInButton );
		cancelCheckBox = findViewById( R.id.cancelCheckBox );
		dialogContainer = findViewById( R.id.dialogContainer );
		primaryCheckBox = findViewById( R.id.primaryCheckBox );
		secondaryCheckBox = findViewById( R.id.secondaryCheckBox );
		messageText = findViewById( R.id.messageText );
		titleText = findViewById( R.id.titleText );
		iconView = findViewById( R.id.icon );
		confirmButton = findViewById( R.id.confirmButton );

		// The container starts at zero size and grows to full size over 500 ms; both animate()
		// calls act on the same view animator, so X and Y scale together.
		dialogContainer.setScaleX( 0 );
		dialogContainer.setScaleY( 0 );
		dialogContainer.animate().scaleX( 1 ).setInterpolator( new AccelerateDecelerateInterpolator() ).setDuration( 500 );
		dialogContainer.animate().scaleY( 1 ).setInterpolator( new AccelerateDecelerateInterpolator() ).setDuration( 500 );

		// Replaces each literal "This app" in the layout's default title with the app's name
		// resource.
		titleText.setText( titleText.getText().toString().replace( "This app", getResources().getString( R.string.appName ) ) );

		// Held in a final local so the anonymous click listeners below can capture it.
		final String packageName = getPackageName();

		handler = new Handler();

		if( showDisclaimer ) {
			String message = getResources().getString( R.string.disclaimerMessage );

			// Replaces each two-character backslash-n sequence in the resource text with the
			// system line separator; if the property is null, the text is left as is.
			if (System.getProperty( "line.separator" ) != null) {
				message = message.replace( "\\n", System.getProperty( "line.separator" ) );
			}

			messageText.setText( message );
			titleText.setText( getResources().getString( R.string.disclaimerTitle ) );
			primaryCheckBox.setText( getResources().getString( R.string.disclaimerAccept ) );
			secondaryCheckBox.setText( getResources().getString( android.R.string.cancel ) );

			primaryCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Accepting records the consent flag and sets launchTimes to 1, using two
					// separate edits that are each applied.
					prefs.edit().putInt( "launchTimes", 1 ).apply();
					prefs.edit().putBoolean( "disclaimerConsent", true ).apply();

					titleText.setText( getResources().getString( R.string.disclaimerConsentTitle ) );
					titleText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );

					secondaryCheckBox.setVisibility( View.GONE );
					primaryCheckBox.setText( getResources().getString( android.R.string.ok ) );
					primaryCheckBox.setChecked( false );
					// Swaps the listener so that the second tap, on the box now labelled OK,
					// dismisses the dialog instead of saving consent again; setChecked(false)
					// clears the tick left by the first tap.
					primaryCheckBox.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							dismissWithAnimation();
						}
					} );
				}
			} );

			secondaryCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Declining closes every activity in this task and then ends the process with
					// status 0.
					finishAffinity();
					System.exit( 0 );
				}
			} );
		} else if( showRating ) {
			String message = getResources().getString( R.string.ratingMessage );

			if (System.getProperty( "line.separator" ) != null) {
				message = message.replace( "\\n", System.getProperty( "line.separator" ) );
			}

			messageText.setText( message );
			titleText.setText( R.string.ratingTitle );
			primaryCheckBox.setText( R.string.ratingAccept );
			secondaryCheckBox.setText( R.string.ratingDecline );

			primaryCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Opens the store page for this package while this activity stays open
					// underneath; when the user comes back, onResume sees ratingCompleted and
					// dismisses.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
					startActivity( intent );

					prefs.edit().putBoolean( "ratingComplete", true ).apply();
					ratingCompleted = true;
				}
			} );

			secondaryCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Declining closes the dialog without writing any preference; the
					// ratingDialogs count has already been increased.
					DialogActivity.this.finish();
					DialogActivity.this.overridePendingTransition( 0, 0 );
				}
			} );
		} else if( showDirectory ) {
			iconView.setVisibility( View.GONE );
			confirmButton.setVisibility( View.VISIBLE );

			messageText.setText( R.string.directoryMessage );
			primaryCheckBox.setText( R.string.directoryInternal );
			secondaryCheckBox.setText( R.string.directoryExternal );

			primaryCheckBox.setButtonDrawable( R.drawable.check_box );
			secondaryCheckBox.setButtonDrawable( R.drawable.check_box );

			// When no choice has been stored, the default is true, so internal storage starts
			// ticked.
			if( prefs.getBoolean( "internalStorage", true ) ) {
				primaryCheckBox.setChecked( true );
				secondaryCheckBox.setChecked( false );
			} else {
				primaryCheckBox.setChecked( false );
				secondaryCheckBox.setChecked( true );
			}

			// Replaces the title with the text produced by StorageInfo.describe for this context.
			titleText.setText( StorageInfo.describe( this ).toString() );
			titleText.setTypeface( null );

			primaryCheckBox.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					// Makes the two boxes behave like radio buttons. A CheckBox toggles itself
					// before onClick runs, so unchecked here means the user just cleared it, and
					// it is ticked again. Example: primary is ticked, the user taps it, it becomes
					// unchecked, and this branch re-checks it, so one box always stays ticked.
					if( primaryCheckBox.isChecked() ) {
						secondaryCheckBox.setChecked( false );
					} else {
						primaryCheckBox.setChecked( true );
					}
				}

			} );

			secondaryCheckBox.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					if( secondaryCheckBox.isChecked() ) {
						primaryCheckBox.setChecked( false );
					} else {
						secondaryCheckBox.setChecked( true );
					}
				}

			} );

			confirmButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					// Saves true when the primary (internal) box is ticked and false when the
					// secondary one is.
					prefs.edit().putBoolean( "internalStorage", primaryCheckBox.isChecked() ).apply();

					DialogActivity.this.finish();
					DialogActivity.this.overridePendingTransition( 0, 0 );
				}

			} );
		} else if( showSignIn ) {
			signInLayout.setVisibility( View.VISIBLE );
			positiveButton.setVisibility( View.VISIBLE );
			cancelCheckBox.setVisibility( View.VISIBLE );
			titleText.setTypeface( null );
			messageText.setTypeface( null );

			messageText.setText( R.string.signInMessage );

			// The optional sendAudio extra changes only the title text.
			if( getIntent().getBooleanExtra( "sendAudio", false ) ) {
				titleText.setText( R.string.signInSendAudioTitle );
			} else {
				titleText.setText( R.string.signInTitle );
			}

			primaryCheckBox.setVisibility( View.GONE );
			secondaryCheckBox.setVisibility( View.GONE );

			positiveButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The result goes to whichever activity started this one for a result.
					setResult( Activity.RESULT_OK );

					DialogActivity.this.finish();
					DialogActivity.this.overridePendingTransition( 0, 0 );
				}
			} );

			cancelCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					setResult( Activity.RESULT_CANCELED );

					DialogActivity.this.finish();
					DialogActivity.this.overridePendingTransition( 0, 0 );
				}
			} );
		} else if( showPurchaseRequest ) {
			messageText.setText( R.string.purchaseMessage );
			titleText.setText( R.string.purchaseTitle );
			primaryCheckBox.setText( R.string.purchaseAccept );
			secondaryCheckBox.setText( R.string.purchaseDecline );

			primaryCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// An empty intent is attached as the result data along with RESULT_OK.
					Intent intent = new Intent();
					setResult( Activity.RESULT_OK, intent );

					dismissWithAnimation();
				}
			} );

			// Declining finishes without calling setResult, so the caller gets Android's default
			// RESULT_CANCELED.
			secondaryCheckBox.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					DialogActivity.this.finish();
					DialogActivity.this.overridePendingTransition( 0, 0 );
				}
			} );
		} else if( showGratitude ) {
			String message = getResources().getString( R.string.gratitudeMessage );

			if (System.getProperty( "line.separator" ) != null) {
				message = message.replace( "\\n", System.getProperty( "line.separator" ) );
			}

			messageText.setText( message );
			titleText.setText( R.string.gratitudeTitle );
			// Runs the "This app" substitution again, because setting the gratitude title replaced
			// the text that was substituted earlier in onCreate.
			titleText.setText( titleText.getText().toString().replace( "This app", getResources().getString( R.string.appName ) ) );
			primaryCheckBox.setText( "" );
			secondaryCheckBox.setText( "" );

			primaryCheckBox.setVisibility( View.GONE );
			secondaryCheckBox.setVisibility( View.GONE );

			// Closes the dialog on its own: dismissWithAnimation runs at 2000 ms, the dialog
			// shrinks starting at 3000 ms, and the activity finishes at 3500 ms.
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					dismissWithAnimation();
				}
			}, 2000 );
		}
	}

	/**
	 * Closing sequence used by the disclaimer OK option, purchase acceptance, the gratitude timer,
	 * and the return from the rating page. It first shows a closing title for the disclaimer, or
	 * for a completed rating when the saved flag (or showPurchaseRequest) is also set. It hides
	 * the secondary box as INVISIBLE, which keeps its layout space. After 1000 ms the container
	 * shrinks to zero over 500 ms, and at 1500 ms the activity finishes with no transition, just
	 * as the shrink ends.
	 */
	private void dismissWithAnimation() {
		if( showDisclaimer ) {
			titleText.setText( getResources().getString( R.string.disclaimerFinalTitle ) );
			messageText.setText( "" );
			titleText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 24 );
		} else if( showRating && ratingCompleted ) {
			if( prefs.getBoolean( "ratingComplete", false ) || showPurchaseRequest ) {
				messageText.setText( "" );
				titleText.setText( getResources().getString( R.string.ratingFinalTitle ) );
			}
		}

		if( secondaryCheckBox.getVisibility() == View.VISIBLE ) {
			secondaryCheckBox.setVisibility( View.INVISIBLE );
		}

		new Handler().postDelayed( new Runnable() {

			@Override
			public void run() {
				dialogContainer.animate().scaleX( 0 ).setInterpolator( new AccelerateDecelerateInterpolator() ).setDuration( 500 );
				dialogContainer.animate().scaleY( 0 ).setInterpolator( new AccelerateDecelerateInterpolator() ).setDuration( 500 );
			}

		}, 1000 );

		handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				DialogActivity.this.finish();
				DialogActivity.this.overridePendingTransition( 0, 0 );
			}
		}, 1500 );
	}

	/**
	 * Also runs right after onCreate, when ratingCompleted is still false, so dismissal only
	 * happens on a later resume after the user has tapped the rating option.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if( ratingCompleted ) {
			dismissWithAnimation();
		}
	}
}
