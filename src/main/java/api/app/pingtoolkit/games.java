/*
 * Shows a grid of fourteen games, each with a name and an icon, through gridadapter. Tapping a
 * cell opens the servers activity and passes the tapped game's title and icon resource in the
 * intent extras.
 */
package api.app.pingtoolkit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class games extends AppCompatActivity {

   GridView games;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition
                (R.anim.activity_enter,R.anim.activity_exit);
        setContentView(R.layout.activity_games);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        games = findViewById(R.id.gamesgrid);

        // The two lists are parallel: index i in each describes the same game, so every entry must
        // add to both lists in the same order. The capacity of 5 is only a starting size, and both
        // lists grow to fourteen.
        ArrayList<String> name = new ArrayList<>(5);
        ArrayList<Integer> icon = new ArrayList<>(5);

       
        name.add("PUBG");
        icon.add(R.drawable.pubg);
        
        name.add("ROCKET LEAGUE");
        icon.add(R.drawable.rocketleague);

        name.add("LEAGUE OF LEGENDS");
        icon.add(R.drawable.lol);

        name.add("DOTA 2");
        icon.add(R.drawable.dota);

        name.add("VALORANT");
        icon.add(R.drawable.valorant);

        name.add("CS:GO");
        icon.add(R.drawable.csgo);

        name.add("RAINBOW SIX SIEGE");
        icon.add(R.drawable.r6s);

        name.add("HALO INFINITE");
        icon.add(R.drawable.halo_infinite);

        name.add("OVERWATCH");
        icon.add(R.drawable.overwatch);

        name.add("ROGUE COMPANY");
        icon.add(R.drawable.roguecompany);

       

        name.add("FIFA UT");
        icon.add(R.drawable.fifa);

        name.add("WORLD OF WARCRAFT");
        icon.add(R.drawable.worldofwarcraft);

        name.add("FORTNITE");
        icon.add(R.drawable.fortnite);

        name.add("WORLD OF TANKS");
        icon.add(R.drawable.worldoftanks);


        gridadapter gridadapter = new gridadapter(this,name,icon);
        games.setAdapter(gridadapter);

        games.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The grid position indexes both lists, so the title and the icon resource id sent
                // as extras always belong to the tapped cell.
                startActivity(new Intent(getApplicationContext(),servers.class)
                        .putExtra("title",name.get(position))
                        .putExtra("icon",icon.get(position)));

            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse transition when leaving, matching the enter animation set in onCreate.
        overridePendingTransition
                (R.anim.activityback_enter,R.anim.activityback_exit);
    }

    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        return true;
    }


}
