package com.calrevo.reader.storeui.common;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Sends store UI requests to the Unity side, wraps the result and notification
 * callbacks, and converts their JSON payloads into Java values.
 */
@SuppressWarnings({ "TryFinallyCanBeTryWithResources", "resource" })
public class ReaderStoreUiBackEnd
{
    private UnityPlayerFactory.UnityPlayer mUnityPlayer = null;
    private Handler mMainThreadHandler = null;

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: CurrentSubscriptionOwnershipChangedNotificationCallback

    public interface CurrentSubscriptionOwnershipChangedNotificationCallback
    {
        public void call( ReaderStoreUiBackEndDataType.RDOwnership currentActiveOwnership );
    }

    // Turns the JSON string from the callback manager into an RDOwnership notification. Parse
    // errors throw RuntimeException.
    private static class CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private CurrentSubscriptionOwnershipChangedNotificationCallback mCallback = null;

        public CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper( CurrentSubscriptionOwnershipChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                // A top-level value that is not a JSON object throws ClassCastException, not
                // JSONException. It escapes the catch below.
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                // Only status 1 is delivered. Any other status drops the notification silently, so
                // the callback never sees a failure.
                if ( status == 1 )
                {
                    ReaderStoreUiBackEndDataType.RDOwnership currentActiveOwnership = null;
                    // A null or absent "v" is passed on as a null ownership rather than treated as
                    // an error.
                    if ( !argJsonObj.isNull( "v" ) )
                    {
                        JSONObject jsonObj = argJsonObj.getJSONObject( "v" );
                        currentActiveOwnership = new ReaderStoreUiBackEndDataType.RDOwnership( jsonObj );
                    }
                    mCallback.call( currentActiveOwnership );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: UserInfoChangedNotificationCallback

    public interface UserInfoChangedNotificationCallback
    {
        public void call( String authUserId, String displayUserId, String authSessionId );
    }

    // Unpacks user id, name and session id from the "v" object of a user info notification.
    private static class UserInfoChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private UserInfoChangedNotificationCallback mCallback = null;

        public UserInfoChangedNotificationCallbackWrapper( UserInfoChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    // "v" itself must be a non-null object or getJSONObject throws. Each field
                    // inside it may be null or missing on its own, and is then passed as null.
                    JSONObject jsonObj = argJsonObj.getJSONObject( "v" );

                    String userId = null;
                    String userName = null;
                    String sessionId = null;

                    if ( !jsonObj.isNull( "userId" ) )
                    {
                        userId = jsonObj.getString( "userId" );
                    }

                    if ( !jsonObj.isNull( "userName" ) )
                    {
                        userName = jsonObj.getString( "userName" );
                    }

                    if ( !jsonObj.isNull( "sessionId" ) )
                    {
                        sessionId = jsonObj.getString( "sessionId" );
                    }

                    // The callback parameters are named authUserId, displayUserId and
                    // authSessionId. They receive userId, userName and sessionId in that order.
                    mCallback.call( userId, userName, sessionId );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.UserInfoChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: UserSettingChangedNotificationCallback

    public interface UserSettingChangedNotificationCallback
    {
        public void call( boolean shouldAutoUpdate );
    }

    // Delivers the boolean "v" of a user setting notification when the status is 1.
    private static class UserSettingChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private UserSettingChangedNotificationCallback mCallback = null;

        public UserSettingChangedNotificationCallbackWrapper( UserSettingChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    // getBoolean throws JSONException if "v" is missing or null. That surfaces as
                    // the RuntimeException below, not as a skipped notification.
                    boolean shouldAutoUpdate = argJsonObj.getBoolean( "v" );
                    mCallback.call( shouldAutoUpdate );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.UserSettingChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: ServerSettingChangedNotificationCallback

    public interface ServerSettingChangedNotificationCallback
    {
        public void call( int currentServerHost );
    }

    // Delivers the integer "v" of a server setting notification when the status is 1.
    private static class ServerSettingChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private ServerSettingChangedNotificationCallback mCallback = null;

        public ServerSettingChangedNotificationCallbackWrapper( ServerSettingChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    int currentServerHost = argJsonObj.getInt( "v" );
                    mCallback.call( currentServerHost );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetSubscriptionManagementUrlResultCallback

    public interface GetSubscriptionManagementUrlResultCallback
    {
        public void call( UnityInteropError error, String subscriptionManagementUrl );
    }

    // Unpacks "subscriptionManagementUrl" from the "v" object, or an error when the status is 0.
    private static class GetSubscriptionManagementUrlResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetSubscriptionManagementUrlResultCallback mCallback = null;

        public GetSubscriptionManagementUrlResultCallbackWrapper( GetSubscriptionManagementUrlResultCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            UnityInteropError error = null;
            String subscriptionManagementUrl = null;

            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                // Status 0 means the call failed and "v" holds a serialized UnityInteropError; any
                // other status is success. Both branches leave one of error and
                // subscriptionManagementUrl null.
                if ( status == 0 )
                {
                    error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                }
                else
                {
                    subscriptionManagementUrl = argJsonObj.getJSONObject( "v" ).getString( "subscriptionManagementUrl" );
                }
            }
            catch ( JSONException e )
            {
                error = new UnityInteropError( "UnityInterop", "JSON_PARSING_ERROR", "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetSubscriptionManagementUrlResultCallbackWrapper.call():  " + e.getMessage() + " [JSON argument string = \"" + argJsonStr + "\"]", UnityInteropExceptionTranslatorSingleton.getInstance().translateException( e ) );
            }

            // On a parse failure an error assigned before the exception can still be replaced by
            // the parsing error. subscriptionManagementUrl may also have been set before it.
            mCallback.call( error, subscriptionManagementUrl );
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetServerApiVersionResultCallback

    public interface GetServerApiVersionResultCallback
    {
        public void call( UnityInteropError error, String serverApiVersion );
    }

    // Reads "v" as the version string on success, or as a serialized error when the status is 0.
    private static class GetServerApiVersionResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetServerApiVersionResultCallback mCallback = null;

        public GetServerApiVersionResultCallbackWrapper( GetServerApiVersionResultCallback callback )
        {
            mCallback = callback;
        }

        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                // Status 0 delivers the error with a null version; every other status delivers the
                // version with a null error. A parse failure throws instead of calling back.
                if ( status == 0 )
                {
                    UnityInteropError error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                    mCallback.call( error, null );
                }
                else
                {
                    String result = argJsonObj.getString( "v" );
                    mCallback.call( null, result );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetShouldPlayIntroVideoResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetAppLaunchMarketingImageResultCallback

    public interface GetAppLaunchMarketingImageResultCallback
    {
        public void call( UnityInteropError error, ReaderStoreUiBackEndDataType.RDMarketingSlot result );
    }

    // Builds an RDMarketingSlot from "v" on success; the slot may be null.
    private static class GetAppLaunchMarketingImageResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetAppLaunchMarketingImageResultCallback mCallback = null;

        public GetAppLaunchMarketingImageResultCallbackWrapper( GetAppLaunchMarketingImageResultCallback callback )
        {
            mCallback = callback;
        }

        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 0 )
                {
                    UnityInteropError error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                    mCallback.call( error, null );
                }
                else
                {
                    ReaderStoreUiBackEndDataType.RDMarketingSlot result = null;

                    // A null "v" with a success status gives a null slot and a null error. Callers
                    // must treat that as success with nothing to show.
                    if (!argJsonObj.isNull("v")) {
                        JSONObject result_obj = argJsonObj.getJSONObject("v");
                        result = new ReaderStoreUiBackEndDataType.RDMarketingSlot(result_obj);
                    }

                    mCallback.call( null, result );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetAppLaunchMarketingImageResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetReadingLevelFilterResultCallback

    public interface GetReadingLevelFilterResultCallback
    {
        public void call( UnityInteropError error, List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter);
    }

    // Converts the "v" array of ordinals back into a list of ReadingLevel values.
    private static class GetReadingLevelFilterResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetReadingLevelFilterResultCallback mCallback = null;

        public GetReadingLevelFilterResultCallbackWrapper( GetReadingLevelFilterResultCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 0 )
                {
                    UnityInteropError error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                    mCallback.call( error, null );
                }
                else
                {
                    JSONArray json_array = argJsonObj.getJSONArray( "v" );
                    List<ReaderStoreUiBackEndDataType.ReadingLevel> list = new ArrayList<>();
                    // This inner catch only covers json_array.get(i) inside the loop. It turns
                    // that failure into a RuntimeException before any callback runs.
                    try {
                        for (int i = 0; i < json_array.length(); i++) {
                            // Each array element is an enum ordinal, matched to the ordinal
                            // writing in setReadingLevelFilter. Reordering ReadingLevel changes
                            // what both sides mean. An index outside values() throws
                            // ArrayIndexOutOfBoundsException, and a non-Integer element throws
                            // ClassCastException; neither is caught here.
                            list.add ((ReaderStoreUiBackEndDataType.ReadingLevel.values()[( (Integer) json_array.get(i)).intValue()]));
                        }
                    }
                    catch ( JSONException e )
                    {
                        throw new RuntimeException( "Failed to parse JSON argument JSONArray passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e );
                    }
                    mCallback.call( null, list );
                }

            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetUserSettingResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: OperationResultCallback

    @SuppressWarnings("unused")
    public interface OperationResultCallback
    {
        public void call( UnityInteropError error );
    }

    // Shared by every request that reports only success or failure.
    private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private OperationResultCallback mCallback = null;

        public OperationResultCallbackWrapper( OperationResultCallback callback )
        {
            mCallback = callback;
        }

        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                // A null error passed to the callback means the operation succeeded. Every status
                // other than 0 counts as success and carries no payload.
                if ( status == 0 )
                {
                    JSONObject error = argJsonObj.getJSONObject( "v" );
                    mCallback.call( UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( error ) );
                }
                else
                {
                    mCallback.call( null );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    // The wrapper is registered before the message is sent, so its id exists when Unity answers.
    // The result is always delivered through mMainThreadHandler. This runs on the calling thread,
    // not on WorkQueue.
    public void cancelGooglePlayStoreSubscription( String productId, final OperationResultCallback resultCallback )
    {
        OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper( resultCallback );
        // The message below carries this handle's id as "resultCallbackId", which is how the reply
        // is routed back to resultCallbackWrapper.
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( resultCallbackWrapper, mMainThreadHandler, true );

        StringWriter strWriter = new StringWriter();
        try
        {
            android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
            // An empty indent makes JsonWriter emit the whole object on one line with no
            // whitespace.
            jsonWriter.setIndent( "" );
            jsonWriter.beginObject()
                    .name( "productId" ).value( productId )
                    .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                    .endObject()
                    .close();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.cancelGooglePlayStoreSubscription() call", e );
        }

        // Every request method dereferences mUnityPlayer here; it must be set before any request
        // is made.
        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "cancelGooglePlayStoreSubscription", strWriter.toString() );
    }

    // Same flow as cancelGooglePlayStoreSubscription: register on the main-thread handler first,
    // then send "promoCode" with the callback id.
    public void applyPromoCode( String promoCode, final OperationResultCallback resultCallback )
    {
        OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper( resultCallback );
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( resultCallbackWrapper, mMainThreadHandler, true );

        StringWriter strWriter = new StringWriter();
        try
        {
            android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
            jsonWriter.setIndent( "" );
            jsonWriter.beginObject()
                    .name( "promoCode" ).value( promoCode )
                    .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                    .endObject()
                    .close();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.applyPromoCode() call", e );
        }

        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "applyPromoCode", strWriter.toString() );
    }

    // Registration and sending happen later on WorkQueue, so this returns before the message
    // reaches Unity.
    public void getServerApiVersion(  final GetServerApiVersionResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule( new Runnable()
        {
            @Override
            public void run()
            {
                GetServerApiVersionResultCallbackWrapper callbackWrapper = new GetServerApiVersionResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                // When runCallbackOnMainThread is false, registerCallback gets a null handler
                // instead of mMainThreadHandler.
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    jsonWriter.beginObject()
                            .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                            .endObject()
                            .close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.getServerApiVersion() call", e );
                }

                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "getServerApiVersion", strWriter.toString() );
            }
        } );
    }

    // Queued on WorkQueue like getServerApiVersion. The reply is parsed by
    // GetAppLaunchMarketingImageResultCallbackWrapper.
    public void getAppLaunchMarketingImage( final GetAppLaunchMarketingImageResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule( new Runnable()
        {
            @Override
            public void run()
            {
                GetAppLaunchMarketingImageResultCallbackWrapper callbackWrapper = new GetAppLaunchMarketingImageResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    jsonWriter.beginObject()
                            .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                            .endObject()
                            .close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.getAppLaunchMarketingImage() call", e );
                }

                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "getAppLaunchMarketingImage", strWriter.toString() );
            }
        } );

    }

    // Queued on WorkQueue. The reply is an array of ReadingLevel ordinals, decoded by
    // GetReadingLevelFilterResultCallbackWrapper.
    public void getReadingLevelFilter(final GetReadingLevelFilterResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule( new Runnable()
        {

            @Override
            public void run() {
                GetReadingLevelFilterResultCallbackWrapper callbackWrapper = new GetReadingLevelFilterResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    jsonWriter.beginObject()
                            .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                            .endObject()
                            .close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.getReadingLevelFilter() call", e );
                }

                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "getReadingLevelFilter", strWriter.toString() );

            }

        } );
    }

    // The filter goes out as an array of ordinals under "readingLevelFilter", together with
    // "resultCallbackId". A null list throws NullPointerException on the queued thread when the
    // loop runs.
    public void setReadingLevelFilter( final List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter
            , final OperationResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule(new Runnable(){

            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    new JSONArray(readingLevelFilter);
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    jsonWriter.beginObject();
                    jsonWriter.name( "resultCallbackId" );
                    jsonWriter.value( resultCallbackHandle.getId() );
                    jsonWriter.name("readingLevelFilter");
                    jsonWriter.beginArray();
                    // Reading levels are sent by their ordinal
                    for( ReaderStoreUiBackEndDataType.ReadingLevel readingLevel : readingLevelFilter){
                        jsonWriter.value(readingLevel.ordinal());
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    jsonWriter.close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.setUserSetting() call", e );
                }

                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "setReadingLevelFilter", strWriter.toString() );
            }

        });
    }

    // Always delivers on mMainThreadHandler and runs on the calling thread, like
    // cancelGooglePlayStoreSubscription.
    public void testUnityInteropExceptionTranslation( OperationResultCallback resultCallback )
    {
        OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper( resultCallback );
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( resultCallbackWrapper, mMainThreadHandler, true );
        // The id is logged so this test request can be matched with its reply.
        Log.d( "ReaderStoreUiBackEnd", "testUnityInteropExceptionTranslation() - Registered result callback (ID = " + resultCallbackHandle.getId() + ")" );

        StringWriter msgArgsStrWriter = new StringWriter();
        try
        {
            android.util.JsonWriter jsonWriter = new android.util.JsonWriter( msgArgsStrWriter );
            jsonWriter.setIndent( "" );
            jsonWriter.beginObject()
                    .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                    .endObject()
                    .close();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.testUnityInteropExceptionTranslation() call", e );
        }

        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "testUnityInteropExceptionTranslation", msgArgsStrWriter.toString() );
    }

    // reason is passed as the raw message argument, not wrapped in JSON, and no result callback is
    // registered.
    public void exitSnappBook(String reason) {
        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "exitSnappBook", reason);
    }
}
