/*
 * Runs onStart on the main thread, then onBackground on the shared app executor, then onFinish
 * back on the main thread, strictly in that order.
 */
package com.obnerex.patron.crashreport;

import com.obnerex.patron.App;

import java.util.concurrent.ExecutorService;

public class ReportRunner {
	/**
	 * Shared by every runner, so reports queue on the app's common executor.
	 */
	public static ExecutorService executor = App.getExecutor();


	public void runReport() {

		App.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				onStart();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						onBackground();
						App.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								onFinish();
							}
						});
					}
				});
			}
		});
	}

	protected void onStart(){}

	protected void onBackground(){}

	protected void onFinish(){}
}
