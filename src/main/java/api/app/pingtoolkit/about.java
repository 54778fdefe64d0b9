/*
 * Runs the About screen, which has buttons that open store and social pages through ACTION_VIEW
 * intents and a hidden credit revealed by a drag gesture. After the first layout the icon's
 * position is recorded as its home. A touch listener on the tracking view then moves the icon
 * under the finger and notes whether the finger crossed the left and the right quarter of the
 * credit image. On release the icon glides home, and if both quarters were hit the hidden credit
 * fades in. Back and Up both close the screen with the reverse transition.
 */
package api.app.pingtoolkit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class about extends AppCompatActivity {
    ImageView appicon;
    TextView appversion;
    ImageView credit;
    /**
     * The icon's laid-out position, filled in after the first layout pass and used as the return
     * point after a drag; it is 0 until then.
     */
    float defposX;
    float defposY;
    ImageButton facebook;
    View hiddencredit;
    Button moreapps;
    Button rateandfeedback;
    View touchtracker;
    ImageButton twitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the content is set, so this activity opens with the custom enter and exit
        // animations.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("About Ping Toolkit");
        this.appicon = findViewById(R.id.appcion);
        this.appversion = findViewById(R.id.appversion);
        this.rateandfeedback = findViewById(R.id.rateandfeedback);
        this.moreapps = findViewById(R.id.moreapps);
        this.facebook = findViewById(R.id.facebook);
        this.twitter = findViewById(R.id.twitter);
        this.credit = findViewById(R.id.appcredit);
        this.touchtracker = findViewById(R.id.touchtracker);
        this.hiddencredit = findViewById(R.id.hiddencredit);
        this.appversion.setText("Version 4.0");
        this.rateandfeedback.setOnClickListener(v -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=api.app.pingtoolkit"));
            startActivity(marketIntent);
        });
        this.moreapps.setOnClickListener(v -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
            startActivity(marketIntent);
        });
        this.facebook.setOnClickListener(v -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://www.facebook.com/n/?ExampleDeveloper"));
            startActivity(marketIntent);
        });
        this.twitter.setOnClickListener(v -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://twitter.com/ExampleDeveloper"));
            startActivity(marketIntent);
        });
        // Posted so it runs after the first layout pass, when getX and getY report placed
        // positions instead of 0.
        new Handler().post(() -> {
            this.defposX = this.appicon.getX();
            this.defposY = this.appicon.getY();
        });
        // Dragging the icon across both ends of the credit image reveals the hidden credit
        this.touchtracker.setOnTouchListener(new View.OnTouchListener() {
            // Kept on the listener across events, so a drag can reach the two ends at different
            // moments; both are reset on release.
            boolean leftTouched = false;
            boolean rightTouched = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The icon follows the finger, centred under it.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    about.this.appicon.setX(event.getX() - (about.this.appicon.getWidth() / 2.0f));
                    about.this.appicon.setY(event.getY() - (about.this.appicon.getHeight() / 2.0f));
                    // Only moves inside the credit's vertical span count. With the credit at x 100
                    // and width 400, x from 100 up to but not including 200 marks left, x above
                    // 400 up to 500 marks right, and the middle half marks nothing.
                    if (event.getY() >= about.this.credit.getY() && event.getY() < about.this.credit.getY() + about.this.credit.getHeight()) {
                        if (event.getX() >= about.this.credit.getX() && event.getX() < about.this.credit.getX() + (about.this.credit.getWidth() / 4.0f)) {
                            this.leftTouched = true;
                        } else if (event.getX() > about.this.credit.getX() + ((about.this.credit.getWidth() * 3) / 4.0f) && event.getX() <= about.this.credit.getX() + about.this.credit.getWidth()) {
                            this.rightTouched = true;
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The icon glides back over 1500 ms, and the credit's reveal waits the same
                    // 1500 ms.
                    about.this.appicon.animate().x(about.this.defposX).y(about.this.defposY).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(1500L).start();
                    // Both ends must be hit within the same gesture, since the flags are cleared
                    // just below.
                    if (this.leftTouched && this.rightTouched) {
                        new Handler().postDelayed(() -> {
                            about.this.hiddencredit.setVisibility(View.VISIBLE);
                            about.this.hiddencredit.startAnimation(AnimationUtils.loadAnimation(about.this.getApplicationContext(), android.R.anim.fade_in));
                        }, 1500);
                    }
                    this.leftTouched = false;
                    this.rightTouched = false;
                }
                // Every event, including ACTION_DOWN, is consumed, which keeps the gesture's MOVE
                // and UP events coming to this view.
                return true;
            }
        });
        this.hiddencredit.setOnClickListener(v -> {
            this.hiddencredit.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
            // Gone, not just hidden, so the credit stops taking space and receiving clicks.
            this.hiddencredit.setVisibility(View.GONE);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed finishes the activity, so the closing uses the back
        // animations.
        overridePendingTransition(R.anim.activityback_enter, R.anim.activityback_exit);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back, and returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
