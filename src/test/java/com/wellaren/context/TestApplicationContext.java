/*
 * Prepares SoLoader and Fresco, then runs the app's own start.
 */
package com.wellaren.context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

/** Robolectric's application: Fresco without native code, which Robolectric can't load. */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
	SoLoader.setInTestMode();
	// Done before super.onCreate, whose hasBeenInitialized check then skips the default setup.
	Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
	super.onCreate();
    }
}
