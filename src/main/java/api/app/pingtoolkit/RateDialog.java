/*
 * Shows a rating prompt whose stars and buttons appear one after another, then records the user's
 * choice. The first star animates at once and the rest of the views are revealed by runnables
 * posted with growing delays to one main-thread handler, which is cleared when the view goes away.
 * Each button writes to the "RateDialog" preferences and then dismisses the dialog, and Rate also
 * opens the app's store page.
 */
package api.app.pingtoolkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class RateDialog extends DialogFragment {
    /**
     * Created in onViewCreated and shared by every reveal step, so onDestroyView can cancel all
     * pending steps at once.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ratedialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent window background leaves only the layout's own drawing visible around its
        // content.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = view.findViewById(R.id.ratedialog_title);
        final ImageView star1 = view.findViewById(R.id.ratedialog_star);
        final ImageView star2 = view.findViewById(R.id.ratedialog_star2);
        final ImageView star3 = view.findViewById(R.id.ratedialog_star3);
        final ImageView star4 = view.findViewById(R.id.ratedialog_star4);
        final ImageView star5 = view.findViewById(R.id.ratedialog_star5);
        Button rate = view.findViewById(R.id.ratedialog_rate);
        final Button later = view.findViewById(R.id.ratedialog_later);
        final Button never = view.findViewById(R.id.ratedialog_never);
        // Hidden views keep their space, so revealing them later does not shift the layout.
        star2.setVisibility(View.INVISIBLE);
        star3.setVisibility(View.INVISIBLE);
        star4.setVisibility(View.INVISIBLE);
        star5.setVisibility(View.INVISIBLE);
        rate.setVisibility(View.INVISIBLE);
        later.setVisibility(View.INVISIBLE);
        never.setVisibility(View.INVISIBLE);
        star1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.ratedialog_star));
        // Bound to the main looper so the reveal runnables change views on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Each delay counts from here, 350 ms apart: stars two and three at 350 ms, four and five
        // at 700 ms, then Rate, Later and Never at 1050, 1400 and 1750 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                star2.setVisibility(View.VISIBLE);
                star3.setVisibility(View.VISIBLE);
                star2.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), android.R.anim.fade_in));
                star3.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), android.R.anim.fade_in));
            }
        }, 350L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                star4.setVisibility(View.VISIBLE);
                star5.setVisibility(View.VISIBLE);
                star4.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), android.R.anim.fade_in));
                star5.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), android.R.anim.fade_in));
            }
        }, 700L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rate.setVisibility(View.VISIBLE);
                rate.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), R.anim.ratedialog_buttons));
            }
        }, 1050L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                later.setVisibility(View.VISIBLE);
                later.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), R.anim.ratedialog_buttons));
            }
        }, 1400L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                never.setVisibility(View.VISIBLE);
                never.startAnimation(AnimationUtils.loadAnimation(RateDialog.this.getContext(), R.anim.ratedialog_buttons));
            }
        }, 1750L);
        // The flag is stored before the app is left, and the store URL is built from the running
        // package name; dismiss follows, so the dialog is gone on return.
        rate.setOnClickListener(v -> {
            getActivity().getSharedPreferences("RateDialog", Context.MODE_PRIVATE).edit().putBoolean("rated", true).apply();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
            startActivity(marketIntent);
            dismiss();
        });
        later.setOnClickListener(v -> {
            // Later writes appOpenCount back to 1 and leaves rated alone.
            getActivity().getSharedPreferences("RateDialog", Context.MODE_PRIVATE).edit().putInt("appOpenCount", 1).apply();
            dismiss();
        });
        never.setOnClickListener(v -> {
            // Never stores the same rated flag as Rate, so the saved state does not tell the two
            // choices apart.
            getActivity().getSharedPreferences("RateDialog", Context.MODE_PRIVATE).edit().putBoolean("rated", true).apply();
            dismiss();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reveals still pending when the dialog closes early would run without a context.
        handler.removeCallbacksAndMessages(null);
    }
}
