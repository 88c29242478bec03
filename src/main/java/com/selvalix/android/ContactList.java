/*
 * Collects contact entries in three parallel static vectors and shows them as a list dialog
 * started from a new thread. initLists must run before addEntry. Each value starts with a type
 * prefix, matched case-insensitively: "_w=" for web, "_c=" for phone, "_e=" for email.
 * showContactDialog builds the display rows, hands labels, subtexts and types to
 * ContactListAdapter, and gives the command strings to ContactClickListener, which runs the one
 * tapped.
 */
package com.selvalix.android;

import android.app.AlertDialog;

import java.util.Vector;

public final class ContactList {

	public static Vector types = null;
	public static Vector labels = null;
	public static Vector values = null;	
	
	public static void initLists() {
		types = new Vector();
		labels = new Vector();
		values = new Vector();
	}
	
	public static void addEntry(String recentLabel, String recentValue) {
		// A value with any other prefix adds a label and a value but no type, so types lines up
		// with labels only when every value has one of the three prefixes.
		if ( recentValue.toLowerCase().startsWith("_w=") )
			types.add("web");
		if ( recentValue.toLowerCase().startsWith("_c=") )
			types.add("phone");
		if ( recentValue.toLowerCase().startsWith("_e=") )
			types.add("email");
		labels.add(recentLabel);
		values.add(recentValue);
	}
	
	public static void showContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CoreAndroid.context);
        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
        // The title reads "webs" only when every value is a web entry; an empty list also counts
        // as all web.
        boolean allWeb = true;
        for(int i=0; i<values.size(); i++) {
        	String value = (String) values.get(i);
        	allWeb = allWeb && value.toLowerCase().startsWith("_w=");        	
        }        
        builder.setTitle( allWeb ? CoreDialogYesNo.localize("webs") : CoreDialogYesNo.localize("contacts") );
        
    	String[] myLabels = new String[labels.size()];
    	String[] mySubtexts = new String[labels.size()];
    	String[] myValues = new String[labels.size()];
    	String[] types = new String[labels.size()];
    	for(int i=0; i<labels.size(); i++) {
            String label = (String)labels.get(i);
            String contactType = (String)ContactList.types.get(i);
            String value = (String)values.get(i);
            String subtext = "";
            String actionValue = "";
            
            if ( value.toLowerCase().startsWith("_c=") ) {
            	subtext = value.substring(3);
            	actionValue = value;
            }
            
            if ( value.toLowerCase().startsWith("_e=") ) {
            	subtext = value.substring(3).toLowerCase();
            	actionValue = value;
            }
            
            if ( value.toLowerCase().startsWith("_w=") ) {
            	subtext = value.substring(3).toLowerCase();
            	if ( subtext.startsWith("http://") ) subtext = subtext.substring(7,subtext.length());
            	int tmp = subtext.indexOf('/');
            	if ( tmp != -1 ) subtext = subtext.substring(0, tmp) + "/...";
            } else {
            	// Web entries keep their full value as the click command, phone and email keep
            	// theirs through actionValue, and a value with no known prefix gets an empty
            	// command.
            	value = actionValue;
            }
            
            myLabels[i] = label;
            mySubtexts[i] = subtext;
            myValues[i] = value;
            types[i] = contactType;
        }
        ContactListAdapter.setData(myLabels, mySubtexts, types);
        
        // setup click handler
        builder.setAdapter(new ContactListAdapter(), new ContactClickListener(myValues));
        
        (new Thread( new DialogRunnable(builder) )).start();
	}
}
