/*
 * Lists a folder by passing the path and a fixed -19 to BetterHttpGetXmlFolderDataTask, relays the
 * result or exception to onResultReady or onFail, and submits itself to
 * JottaAsyncTask.SERIAL_EXECUTOR instead of the default executor.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.List;

public abstract class  BetterGetFolderTask3  extends BetterHttpGetXmlFolderDataTask{

	protected BetterGetFolderTask3(String httpPath) {
		super(httpPath, -19);
	}


	@Override
	protected void handleResult(List<UploadListItem> result) {
		onResultReady(result);
	}

	@Override
	protected void handleException() {
		onFail(exception);
	}


	@Override
	public void execute() {
		executeOnExecutor(JottaAsyncTask.SERIAL_EXECUTOR, parameterT);
	}

	public abstract void onFail(Exception e);

	public abstract void onResultReady(List<UploadListItem> result);

}
