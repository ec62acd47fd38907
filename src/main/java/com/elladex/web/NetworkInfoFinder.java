/*
 * Lists mobile network entries: the constructor gets the ConnectivityManager from the context, and
 * getMobileNetworks keeps only the TYPE_MOBILE entries from getAllNetworkInfo.
 */
package com.elladex.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkInfoFinder {

	private Context context = null;
	private ConnectivityManager connectivityManager = null;
	
	/**
	 * Builds a new list on each call, empty when no entry matches.
	 */
	public List<NetworkInfo> getMobileNetworks() {
		NetworkInfo[] netInfos = this.connectivityManager.getAllNetworkInfo();
		List<NetworkInfo> mobileNets = new ArrayList<NetworkInfo>();
		
		for (NetworkInfo info : netInfos) {
			
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				mobileNets.add(info);
			}
		}
		
		return mobileNets;
	}
	
	public NetworkInfoFinder(Context context) {
		this.context = context;
		this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
