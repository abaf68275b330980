/*
 * Wraps the Unity engine's player behind a small interface so a caller can pick, when it creates
 * the player, between a real engine-backed player and a do-nothing one. createUnityPlayer picks
 * one of two private holder classes based on createDummy. The real implementation keeps one
 * com.unity3d.player.UnityPlayer built from the given context and forwards each interface call to
 * it. The dummy keeps only the context, ignores lifecycle and messaging calls, and returns fresh
 * empty objects or false. Callers see only the interface, so the rest of the app runs the same way
 * with either choice.
 */
package com.calrevo.reader.storeui.common;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayerFactory
{
  private UnityPlayerFactory()
  {
  }


  /**
   * Subset of the Unity player's API that the app uses: setup, messages to engine objects, the
   * view to embed, and activity lifecycle, configuration, focus and key events to pass on.
   */
  public interface UnityPlayer
  {
    /**
     * In the real implementation the arguments are passed unchanged to the engine's init. The
     * dummy ignores them.
     */
    void init(int glesMode, boolean useTrueColor8888);


    void UnitySendMessage(String gameObject, String method, String message);


    Bundle getSettings();


    View getView();


    void resume();


    void pause();


    void quit();


    void configurationChanged(Configuration newConfig);


    void windowFocusChanged(boolean hasFocus);


    boolean onKeyMultiple(int keyCode, int count, KeyEvent event);


    boolean onKeyDown(int keyCode, KeyEvent event);


    boolean onKeyUp(int keyCode, KeyEvent event);

  }


  /**
   * Only the chosen holder's factory method runs, so the Unity engine class is instantiated only
   * when createDummy is false. Either way a new instance is built on each call, tied to the given
   * context.
   */
  public static UnityPlayer createUnityPlayer(
      ContextWrapper ownerActivityContextWrapper,
      boolean createDummy)
  {
    if (createDummy)
    {
      return DummyUnityPlayerFactoryHolder
          .createUnityPlayer(ownerActivityContextWrapper);
    }
    else
    {
      return ActualUnityPlayerFactoryHolder
          .createUnityPlayer(ownerActivityContextWrapper);
    }

  }

  private static class ActualUnityPlayerFactoryHolder
  {
    public static UnityPlayer createUnityPlayer(
        ContextWrapper ownerActivityContextWrapper)
    {
      return new ActualUnityPlayer(ownerActivityContextWrapper);
    }

    private static class ActualUnityPlayer implements UnityPlayer
    {
      /**
       * One engine player per wrapper, created in the constructor. Every instance method below
       * delegates to it.
       */
      private com.unity3d.player.UnityPlayer mUnityPlayer;


      public ActualUnityPlayer(ContextWrapper ownerActivityContextWrapper)
      {
        mUnityPlayer =
            new com.unity3d.player.UnityPlayer(ownerActivityContextWrapper);
      }


      @Override
      public void init(int glesMode, boolean useTrueColor8888)
      {
        mUnityPlayer.init(glesMode, useTrueColor8888);
      }


      @Override
      public void UnitySendMessage(
          String gameObject,
          String method,
          String message)
      {
        // This is a static engine call, so the message is not routed through mUnityPlayer and does
        // not depend on which instance sends it.
        com.unity3d.player.UnityPlayer.UnitySendMessage(
            gameObject,
            method,
            message);
      }


      @Override
      public Bundle getSettings()
      {
        return mUnityPlayer.getSettings();
      }


      @Override
      public View getView()
      {
        return mUnityPlayer.getView();
      }


      @Override
      public void resume()
      {
        mUnityPlayer.resume();
      }


      @Override
      public void pause()
      {
        mUnityPlayer.pause();
      }


      @Override
      public void quit()
      {
        mUnityPlayer.quit();
      }


      @Override
      public void configurationChanged(Configuration newConfig)
      {
        mUnityPlayer.configurationChanged(newConfig);
      }


      @Override
      public void windowFocusChanged(boolean hasFocus)
      {
        mUnityPlayer.windowFocusChanged(hasFocus);
      }


      @Override
      public boolean onKeyMultiple(
          int keyCode,
          int repeatCount,
          KeyEvent event)
      {
        // The parameter is named repeatCount here and count in the interface. It is the same
        // value, passed on unchanged.
        return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
      }


      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        return mUnityPlayer.onKeyDown(keyCode, event);
      }


      @Override
      public boolean onKeyUp(int keyCode, KeyEvent event)
      {
        return mUnityPlayer.onKeyUp(keyCode, event);
      }

    }

  }

  private static class DummyUnityPlayerFactoryHolder
  {
    public static UnityPlayer createUnityPlayer(
        ContextWrapper ownerActivityContextWrapper)
    {
      return new DummyUnityPlayer(ownerActivityContextWrapper);
    }

    /**
     * Every void method is empty, and the key handlers return false, so key events are left
     * unconsumed for the caller's default handling.
     */
    private static class DummyUnityPlayer implements UnityPlayer
    {
      private ContextWrapper mContextWrapper;


      public DummyUnityPlayer(ContextWrapper ownerActivityContextWrapper)
      {
        // The context is kept only so that getView can build a View.
        mContextWrapper = ownerActivityContextWrapper;
      }


      @Override
      public void init(int glesMode, boolean useTrueColor8888)
      {
      }


      @Override
      public void UnitySendMessage(
          String gameObject,
          String method,
          String message)
      {
      }


      @Override
      public Bundle getSettings()
      {
        // Each call returns a new empty Bundle, so settings written into it are not seen by later
        // calls.
        return new Bundle();
      }


      @Override
      public View getView()
      {
        // Each call creates a new blank View. Two calls never return the same View instance.
        return new View(mContextWrapper);
      }


      @Override
      public void resume()
      {
      }


      @Override
      public void pause()
      {
      }


      @Override
      public void quit()
      {
      }


      @Override
      public void configurationChanged(Configuration newConfig)
      {
      }


      @Override
      public void windowFocusChanged(boolean hasFocus)
      {
      }


      @Override
      public boolean onKeyMultiple(
          int keyCode,
          int repeatCount,
          KeyEvent event)
      {
        return false;
      }


      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        return false;
      }


      @Override
      public boolean onKeyUp(int keyCode, KeyEvent event)
      {
        return false;
      }

    }

  }

}
