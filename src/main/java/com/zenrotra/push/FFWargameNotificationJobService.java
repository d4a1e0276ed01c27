/*
 * Scheduled job that reads requestCode, title and message from its extras and shows the
 * notification through the same call the push service uses.
 */
package com.zenrotra.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

@TargetApi(21)
public class FFWargameNotificationJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		int requestCode = params.getExtras().getInt("requestCode");
		String title = params.getExtras().getString("title");
		String message = params.getExtras().getString("message");

		FFWargamePlugin.showNotification(getApplicationContext(), requestCode, title, message);
		
		// Returning false tells the scheduler the work finished synchronously.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return true;
	}

}
