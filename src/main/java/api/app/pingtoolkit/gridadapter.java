package api.app.pingtoolkit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid tiles built from two parallel lists: name[i] and icon[i] describe the same tile.
 */
public class gridadapter extends ArrayAdapter<String> {

    private Activity context;
    private ArrayList<String> name;
    private ArrayList<Integer> icon;

    //constructor
    //we are calling an ArrayAdapter constructor
    //with a layout file R.layout.griddesign
    //to bind data to the custom view we pass the data arrayList
    gridadapter(Activity context, ArrayList<String> name, ArrayList<Integer> icon){

        // The item count comes from name, so icon needs at least as many entries as name.
        super(context, R.layout.griddesign, name);
        this.context=context;
        this.name=name;
        this.icon=icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater=context.getLayoutInflater();
        // A new tile is inflated on every call; convertView is not reused.
        View view=layoutInflater.inflate(R.layout.griddesign, null, true);

        TextView textView=view.findViewById(R.id.gridtitle);
        ImageView imageView=view.findViewById(R.id.gridicon);

        textView.setText(name.get(position));
        imageView.setImageResource(icon.get(position));

        return view;
    }
}
