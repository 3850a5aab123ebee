/*
 * Supplies one row view for each IP address of a Server and handles the remove button on those
 * rows. setServer must be called before getCount, getItem or getView, which all read the server's
 * address list. A click is refused unless the server's state is "stopped". After a yes/no
 * confirmation, the address text shown in the row is passed to the server's release_ip.
 */
package fi.dalnovik.client;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valletix.utils.SimpleDialog;

public class IPList implements View.OnClickListener {
    private Server server = null;
    private Context context = null;
    private LayoutInflater mInflater;

    public IPList(Context context ) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }
    
    public void setServer( Server server ) {
    	this.server = server;
    }
    
	public int getCount() {
       return server.getIpAddresses().size();
	}

	public Object getItem(int position) {
       return server.getIpAddresses().get(position);
	}

	public long getItemId(int position) {
        return position;
	}
	
	public View getView(int position) {
        // The local is always null, so a new row is inflated on every call and no view is reused.
        View convertView = null;
    	if (convertView == null) { 
    		convertView = mInflater.inflate(R.layout.listitem_ipaddress, null);
        }
        
    	IPAddress ip = (IPAddress) getItem(position);
    	
    	((Button)convertView.findViewById(R.id.listitem_ipaddress_remove) ).setOnClickListener(this);
    	
    	// For a null entry only the address text is hidden; the label and remove button keep their
    	// layout defaults.
    	if( ip!=null ) {
    		if( ip.isPublic() ) {
    			((TextView)convertView.findViewById(R.id.listitem_ipaddress_ipaddress_info) ).setText("Public:");
    		}else {
    			((TextView)convertView.findViewById(R.id.listitem_ipaddress_ipaddress_info) ).setText("Private:");            			
    		}

    		((TextView)convertView.findViewById(R.id.listitem_ipaddress_ipaddress) ).setText( ip.getIp() );
    		((TextView)convertView.findViewById(R.id.listitem_ipaddress_ipaddress) ).setVisibility(TextView.VISIBLE);
    		
    		// Only public addresses can be removed, so private ones hide the button.
    		if( ip.isPublic() ) {
    			((Button)convertView.findViewById(R.id.listitem_ipaddress_remove) ).setVisibility(Button.VISIBLE);       			
    		}else {
    			((Button)convertView.findViewById(R.id.listitem_ipaddress_remove) ).setVisibility(Button.GONE);       			
    		}

    		
    	}else {
    		((TextView)convertView.findViewById(R.id.listitem_ipaddress_ipaddress) ).setVisibility(TextView.GONE);
    	}

        
        return convertView;
	}

	@Override
	public void onClick(View v) {
		// Relies on the button's direct parent being the row that contains the address TextView.
		final View convertView = (View)v.getParent();
    	// In any state other than "stopped", only the remove button shows a notice; other clicks
    	// are ignored without feedback.
    	if( !server.getState().equals("stopped") ) {
    		if( v.getId() == R.id.listitem_ipaddress_remove )
    			SimpleDialog.showNotification(this.context, "Invalid state", "Server must be stopped before removing IP.");
    		return;
    	}

    	if( v.getId() == R.id.listitem_ipaddress_remove ) {
    		final String ip = ((TextView)convertView.findViewById(R.id.listitem_ipaddress_ipaddress) ).getText().toString();
    		// An empty address text, as in a row whose address was hidden, opens no dialog.
    		if( ip.length() > 0 ) {
    			SimpleDialog.questionYesNo(v.getContext(), "Are you sure?",
    					"Do you really want to selected Ip-address?",
    					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Release ip address
				    			server.release_ip(ip);
				    			SimpleDialog.showNotification(IPList.this.context, "Request send", "Ip-address release request send. Update will take a while.");
	
							}
						}
    					, null
    					);
    		}

    	}
	}

}
