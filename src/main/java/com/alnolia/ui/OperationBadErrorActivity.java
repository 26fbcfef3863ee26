/*
 * Shows a blocking error dialog for one cached operation, found through the "_id" intent extra,
 * and lets the user retry or ignore it. onCreate loads the operation from cacheDB and finishes if
 * there is none. The dialog is built once the dispatcher is bound and adds the prepared request
 * body to the message. Both buttons resolve the pending operation through the dispatcher, then
 * close the dialog and the activity.
 */
package com.alnolia.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.alnolia.R;
import com.alnolia.cache.Operation;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVTextView;

public class OperationBadErrorActivity extends ICVActivity {

	private Operation operation;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees the value during its own
		// onCreate.
		finishWhenStartingToInvalidateEntitiesDB = false;
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.overlay));

		// A missing extra gives -1; any negative id skips the lookup and leaves operation null,
		// which then finishes the activity.
		long operationId = getIntent().getLongExtra("_id", -1);
		if (operationId >= 0)
			operation = cacheDB.getOperation(operationId);

		if (operation == null)
			finish();
	}

	@Override
	public void onBindToServiceOperationDispatcher() {
		super.onBindToServiceOperationDispatcher();

		String message = getString(R.string.ui_fixError);

		// operation can be null here when onCreate found nothing, so the body is only appended
		// when both it and its body exist.
		if (operation != null && operation.body != null) {
			ICVServiceTask.Payload body = serviceOperationsDispatcher.prepareBody(operation);
			message += "\r\n\r\n" + body.prepareToSend();
		}

		View viewContent = getLayoutInflater().inflate(R.layout.operation_error, null, false);

		ICVButton buttonIgnore = (ICVButton) viewContent.findViewById(R.id.button_ignore);
		buttonIgnore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ignore();
			}
		});

		ICVButton buttonRetry = (ICVButton) viewContent.findViewById(R.id.button_retry);
		buttonRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retry();
			}
		});

		ICVTextView textMessage = (ICVTextView) viewContent.findViewById(R.id.text_message_error);
		textMessage.setText(message);

		// Non-cancelable, so the dialog closes only through the ignore or retry buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Dialog_Bad_Error);
		builder.setTitle(R.string.message_error);
		builder.setCancelable(false);
		builder.setView(viewContent);
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean navigationUpHandled() {
		return true;
	}

	@Override
	public boolean hasParentActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// hasParentActivity always returns false here, so Back does nothing and the user must
		// choose a button.
		if (hasParentActivity())
			super.onBackPressed();
	}

	private void retry() {
		// false marks the operation for a retry; ignore() passes true instead.
		serviceOperationsDispatcher.resolvePendingOperation(operation.id, false);
		dialog.dismiss();
		finish();
	}

	private void ignore() {
		serviceOperationsDispatcher.resolvePendingOperation(operation.id, true);
		dialog.dismiss();
		finish();
	}

}
