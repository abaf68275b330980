/*
 * Shows and hides one shared indefinite progress dialog while a book opens, keeping it in the
 * activity's fragment manager under a fixed tag. show adds the single static instance only when no
 * fragment holds that tag, so repeated calls add it only once. hide removes whatever fragment
 * holds the tag.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

public class OpenBookProgressDialogFragment extends IndefiniteProgressDialogFragment 
{
    /**
     * Lazily created and then kept for the life of the process, so every show reuses the same
     * fragment object.
     */
    private static OpenBookProgressDialogFragment mInstance = null;
    
    public static OpenBookProgressDialogFragment getInstance()
    {
        // Created on first use and reused for every later show.
        if ( mInstance == null )
        {
            mInstance = new OpenBookProgressDialogFragment();
        }
        
        return mInstance;        
    }

    public static void show(Activity activity) 
    {
        if (activity != null)
        {
            // The tag lookup is what stops a second add while the dialog is already showing.
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("OpenBookProgressDialog");
            
            if ( fragment == null )
            {                
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();    
                ft.add(getInstance(), "OpenBookProgressDialog");
                ft.commit();
                // Runs the commit at once, so a show or hide that follows right away sees the
                // updated tag state.
                activity.getFragmentManager().executePendingTransactions();           
            }               
        }
    }
    
    public static void hide(Activity activity)
    {
        if ( activity != null )
        {          
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("OpenBookProgressDialog");
            
            if (fragment != null)
            {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction(); 
                ft.remove(fragment);
                ft.commit();  
                // Removes the fragment immediately instead of on the next main-loop pass, so a
                // later show finds no tag and adds it again.
                activity.getFragmentManager().executePendingTransactions();           
            }
        }
    }
}
