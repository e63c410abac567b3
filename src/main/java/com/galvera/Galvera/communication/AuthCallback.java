package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Gets the result of an activity started by ActivityLauncher: 2 success, 1 failure, 0 cancel.
 */
public interface AuthCallback {
	void onResult(int result, Intent intent, Bundle data);
}
