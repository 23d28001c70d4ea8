package com.telrenix.survey;

import com.facebook.react.ReactActivity;

/**
 * The launcher: hosts the React Native app. The services' notifications open it.
 */
public class MainActivity extends ReactActivity {

    /**
     * The name the JS bundle registers its root component under.
     */
    @Override
    protected String getMainComponentName() {
        return "survey";
    }
}
