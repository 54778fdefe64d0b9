/*
 * Turns a list of ServerItem into rows showing the name, an optional address and the last ping.
 * The ping text and colour are chosen from sentinel values and latency bands, and a new row view
 * is inflated on every getView call.
 */
package api.app.pingtoolkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class listadapter extends ArrayAdapter<ServerItem> {

    private Activity context;
    private ArrayList<ServerItem> servers;
    /**
     * When false, every row hides its address.
     */
    private boolean showip;

    //constructor
    //we are calling an ArrayAdapter constructor
    //with a layout file R.layout.listdesign
    //to bind data to the custom view we pass the data itemlist
    listadapter(Activity context, ArrayList<ServerItem> servers, boolean showip){

        super(context, R.layout.listdesign, servers);
        this.context=context;
        this.servers=servers;
        this.showip=showip;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater=context.getLayoutInflater();
        View view=layoutInflater.inflate(R.layout.listdesign, null, true);

        TextView tv_servername=view.findViewById(R.id.listservername);
        TextView tv_serverip=view.findViewById(R.id.listserverip);
        TextView tv_ping=view.findViewById(R.id.listping);

        tv_servername.setText(servers.get(position).getName());
        if(showip){
            tv_serverip.setText(servers.get(position).getIp());
        }
        else{
            // GONE rather than INVISIBLE, so the hidden address takes no space and the row
            // shrinks.
            tv_serverip.setVisibility(View.GONE);
        }

        // 999999 is shown as a timeout and 0 as a dash; both get the lost colour below.
        if(servers.get(position).getPing() == 999999){
            tv_ping.setText("timeout");
        }
        else if(servers.get(position).getPing() == 0){
            tv_ping.setText("-");
        }
        else{
            tv_ping.setText(servers.get(position).getPing() + "ms");
        }

        if(servers.get(position).getPing() == 999999 || servers.get(position).getPing() == 0){
            tv_ping.setTextColor(context.getResources().getColor(R.color.lost2));
        }
        else{
            // Bands are 1 to 100 good, 101 to 149 acceptable, and 150 and above bad: 120 ms is
            // acceptable, 150 ms is bad. Negative values also land in good.
            if(servers.get(position).getPing() < 101){
                tv_ping.setTextColor(context.getResources().getColor(R.color.good));
            }
            else if(servers.get(position).getPing() < 150){
                tv_ping.setTextColor(context.getResources().getColor(R.color.acceptable));
            }
            else{
                tv_ping.setTextColor(context.getResources().getColor(R.color.bad));
            }
        }

        return view;
    }
}
