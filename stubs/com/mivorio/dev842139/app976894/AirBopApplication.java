package com.mivorio.dev842139.app976894;

import android.app.Application;

/**
 * Stand-in for the push-notification client's application base class. The real one registers the
 * device with its push server; this one only is an Application, so no push messages arrive.
 */
public class AirBopApplication extends Application {
}
