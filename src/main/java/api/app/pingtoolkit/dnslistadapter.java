/*
 * Adapts a list of DNS server entries to rows that show the name, the primary and secondary IP
 * addresses, and a ping value for each address. A ping of 999999 is shown as "timeout" and 0 as
 * "-"; any other value is printed in milliseconds and coloured by fixed speed bands.
 */
package api.app.pingtoolkit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class dnslistadapter extends ArrayAdapter<DnsServerItem> {

    private Activity context;
    private ArrayList<DnsServerItem> servers;

    dnslistadapter(Activity context, ArrayList<DnsServerItem> serversarray){
        super(context, R.layout.dnslistdesign,serversarray);
        this.context=context;
        servers = serversarray;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated from dnslistdesign on every call and filled from the entry at
        // this position.
        View view = inflater.inflate(R.layout.dnslistdesign,null,true);
        TextView dnsname;
        TextView dnsip;
        TextView dnsping;
        TextView dnssecondaryip;
        TextView dnssecondaryping;

        dnsname = view.findViewById(R.id.dnsname);
        dnsip = view.findViewById(R.id.dnsprimaryip);
        dnsping  = view.findViewById(R.id.dnsprimaryping);
        dnssecondaryip  = view.findViewById(R.id.dnssecondaryip);
        dnssecondaryping  = view.findViewById(R.id.dnssecondaryping);

        dnsname.setText(servers.get(position).getName());
        dnsip.setText(servers.get(position).getIp());
        dnssecondaryip.setText(servers.get(position).getsecIp());

        // The ping is labelled according to its value: 999999 gives "timeout", 0 gives "-", and
        // anything else gives the number with "ms", such as 42 becoming "42ms".
        if (servers.get(position).getPing()==999999){
            dnsping.setText("timeout");
        }else
        if(servers.get(position).getPing()==0){
            dnsping.setText("-");
        }else
        dnsping.setText(servers.get(position).getPing()+"ms");

        if (servers.get(position).getsecPing()==999999){
            dnssecondaryping.setText("timeout");
        }else
        if(servers.get(position).getsecPing()==0){
            dnssecondaryping.setText("-");
        }else
        dnssecondaryping.setText(servers.get(position).getsecPing()+"ms");

        // Colour bands: 999999 and 0 use lost2, values below 101 use good, values from 101 to 149
        // use acceptable, and 150 or more use bad. For example 120 is acceptable.
        if(servers.get(position).getPing()==999999 || servers.get(position).getPing()==0){
          dnsping.setTextColor(context.getResources().getColor(R.color.lost2));
      }else if(servers.get(position).getPing()<101){
            dnsping.setTextColor(context.getResources().getColor(R.color.good));
        }else if(servers.get(position).getPing()<150){
            dnsping.setTextColor(context.getResources().getColor(R.color.acceptable));
        }else{
            dnsping.setTextColor(context.getResources().getColor(R.color.bad));
        }

        // The same labels and bands apply to the secondary server's ping.
        if(servers.get(position).getsecPing()==999999 || servers.get(position).getsecPing()==0){
            dnssecondaryping.setTextColor(context.getResources().getColor(R.color.lost2));
        }else if(servers.get(position).getsecPing()<101){
            dnssecondaryping.setTextColor(context.getResources().getColor(R.color.good));
        }else if(servers.get(position).getsecPing()<150){
            dnssecondaryping.setTextColor(context.getResources().getColor(R.color.acceptable));
        }else{
            dnssecondaryping.setTextColor(context.getResources().getColor(R.color.bad));
        }

        return view;
    }
}
