/*
 * Reports whether the device has an active network over cellular, Wi-Fi or Ethernet, returning
 * false for a null context, a missing ConnectivityManager or any exception.
 */
package it.velreto.icolib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil
{
    public static boolean isNetworkConnected(Context contesto)
    {
        if(null != contesto)
        {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) contesto.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(null != connectivityManager)
            {
                // Any exception, including SecurityException when the app lacks network-state
                // permission, ends in the final return false.
                try
                {
                    // From API 29 the active network's capabilities decide; null capabilities, or
                    // no cellular, Wi-Fi or Ethernet transport, give false.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        // Android 10+: use NetworkCapabilities API for network state check.
                        Network network = connectivityManager.getActiveNetwork();
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            return  capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                 || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                 || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                           }
                    }
                    else
                    {
                        //noinspection deprecation
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // Before API 29 the deprecated NetworkInfo is used, and only a connected
                        // active network counts.
                        return (null != networkInfo) && networkInfo.isConnected();
                    }
                }
                catch(SecurityException security)
                {
                    // treated as not connected
                } 
                catch(Exception ignore)
                {
                    // treated as not connected
                }
            }
        }
        return false;
    }
}
