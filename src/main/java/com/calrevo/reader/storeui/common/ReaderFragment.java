/*
 * Fragment base class that reports the start and end of its transaction animations to an optional
 * listener. When the transaction gives an animator resource and the fragment is attached, that
 * animator is loaded here and given hooks that call the two protected methods. Otherwise the
 * default animator is used and no events are sent.
 */
package com.calrevo.reader.storeui.common;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;

public class ReaderFragment extends Fragment
{
    public interface TransactionAnimationListener
    {
        void onTransactionAnimationStarted(Fragment fragment);
        
        void onTransactionAnimationEnded(Fragment fragment);
    }
    
    /**
     * A single optional listener, replaced by each call to the setter.
     */
    private TransactionAnimationListener mListener = null;
    
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) 
    {
        Animator animator = null;
        
        // With nextAnim 0 or no activity there is no resource to load, so no start or end
        // callbacks are sent for this transaction.
        if(nextAnim == 0 || getActivity() == null)
        {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        else
        {
            // Loaded with the activity as context, which the check above guarantees is non-null.
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            // The hooks call the protected methods rather than the listener directly, so
            // subclasses can override them and observe the animation themselves.
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {                 
                    onTransactionAnimationStarted();
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    onTransactionAnimationEnded();
                }
            });
        }
        
        return animator;
    }
    
    public void setTransactionAnimationListener(TransactionAnimationListener listener)
    {
        mListener = listener;
    }
 
    protected void onTransactionAnimationStarted()
    {
        if(mListener != null)
        {
            mListener.onTransactionAnimationStarted(this);
        }
    }
    
    protected void onTransactionAnimationEnded()
    {
        if(mListener != null)
        {
            mListener.onTransactionAnimationEnded(this);
        }
    }
}
