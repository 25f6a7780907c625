// Stand-in for the Cocos2d-x engine's activity: no GL thread and no native library, so the runnables queued for the GL thread are kept, never run.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxActivity extends Activity {

	public final List<Runnable> glQueue = new ArrayList<Runnable>();
	protected FrameLayout mFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
	}

	public void runOnGLThread(Runnable runnable) {
		// Only stores the runnable; the engine queues it on its GL view.
		glQueue.add(runnable);
	}
}
