/*
 * Exposes the vibration controller to Unity. A lazily created singleton, obtained through
 * instance(), forwards vibration, cancel and haptic feedback calls to a VibrationController built
 * with the plugin itself as its IExtensionContext. The controller reaches the current Unity
 * activity through getActivity and sends events back through dispatchEvent, which packs a code and
 * data into JSON for UnitySendMessage. Feedback generators are created by style and then addressed
 * by the returned id string.
 */
package com.elsarix.extension.vibration;

import android.app.Activity;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.vibration.controller.FeedbackGenerator;
import com.elsarix.extension.vibration.controller.VibrationController;
import com.elsarix.extension.vibration.utils.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class VibrationUnityPlugin implements IExtensionContext
{
    private static final String TAG = "VibrationUnityPlugin";
    private static VibrationUnityPlugin _instance = null;
    /**
     * Creates the instance on first call and publishes it as Vibration.context; a plugin built
     * directly with the public constructor is not registered there.
     */
    public static VibrationUnityPlugin instance()
    {
        if( _instance == null )
        {
            _instance = new VibrationUnityPlugin();
            Vibration.context = _instance;
        }
        return _instance;
    }

    private VibrationController _controller = null;
    private VibrationController controller()
    {
        if( _controller == null )
        {
            _controller = new VibrationController( this );
        }
        return _controller;
    }

    /**
     * Creates the controller during construction, passing this plugin as its context.
     */
    public VibrationUnityPlugin()
    {
        super();
        controller();
    }

    public static boolean isSupported ()
    {
        Logger.d( TAG, "isSupported()" );
        return instance().controller().isSupported();
    }

    public String implementation()
    {
        Logger.d( TAG, "implementation()" );
        return Vibration.IMPLEMENTATION;
    }

    public String version()
    {
        Logger.d( TAG, "version()" );
        return Vibration.VERSION;
    }

    public boolean canVibrate()
    {
        return controller().canVibrate();
    }

    public boolean vibrate( int repeat, long[] timings, int amplitude )
    {
        return controller().vibrate( repeat, timings, amplitude );
    }

    public void cancel()
    {
        controller().cancel();
    }

    public boolean canProvideFeedback ()
    {
        return controller().canProvideFeedback();
    }

    /**
     * Returns an empty string instead of a generator id when the controller cannot provide
     * feedback.
     */
    public String feedbackgenerator_create( String style )
    {
        if( controller().canProvideFeedback() )
        {
            return controller().createFeedbackGenerator( style);
        }
        return "";
    }

    /**
     * An id with no generator is ignored, so nothing is prepared.
     */
    public void feedbackgenerator_prepare( String id )
    {
        FeedbackGenerator generator = controller().getFeedbackGenerator( id );
        if (generator != null)
        {
            generator.prepare();
        }
    }

    public void feedbackgenerator_performFeedback( String id )
    {
        FeedbackGenerator generator = controller().getFeedbackGenerator( id );
        if (generator != null)
        {
            generator.performFeedback();
        }
    }

    @Override
    public void dispatchEvent( String code, String data )
    {
        try
        {
            JSONObject obj = new JSONObject();
            // Null code or data become empty strings, so the JSON always holds both keys.
            obj.put( "code", (code == null ? "" : code) );
            obj.put( "data", (data == null ? "" : data) );
            UnityPlayer.UnitySendMessage(Vibration.ID, "Dispatch", obj.toString() );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

}
