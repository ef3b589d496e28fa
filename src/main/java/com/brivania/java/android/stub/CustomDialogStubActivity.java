package com.brivania.java.android.stub;

import android.app.Activity;
import android.content.Context;
import android.test.ActivityInstrumentationTestCase2;

import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.ListRecordWithCustomDialog;

/**
 * Stub activity whose list dialog records dismiss and accept calls in the flags inherited from
 * DialogStubActivity.
 */
public class CustomDialogStubActivity extends DialogStubActivity implements CustomDialog.CustomDialogInterface {

    private ListRecordWithCustomDialog _listRecordCustomDialog;

    /**
     * Create a new CustomDialogStubActivity using the {@link ActivityInstrumentationTestCase2#launchActivity(String, Class, android.os.Bundle)} method.
     *
     * @param testCase ActivityInstrumentationTestCase2 for which the activity should be launched.
     * @param <T> The activity type
     * @return Return the new CustomDialogStubActivity instance.
     */
    public static <T extends Activity> T startDialogActivity(ActivityInstrumentationTestCase2<T> testCase) {
        Context targetContext = testCase.getInstrumentation().getTargetContext();
        // Launches this subclass; the cast to T is unchecked, so T must be a type this activity
        // can be assigned to.
        Activity activity = testCase.launchActivity(targetContext.getPackageName(), CustomDialogStubActivity.class, null);
        // Waits until the main thread is idle, so onCreate has run before the test touches the
        // activity.
        testCase.getInstrumentation().waitForIdleSync();
        return (T) activity;
    }

    /**
     * Create and return a new ListRecordWithCustomDialog instance.
     *
     * @return Return the new ListRecordWithCustomDialog instance.
     */
    public ListRecordWithCustomDialog createListRecordCustomDialog() {
        _listRecordCustomDialog = new MockedListRecordCustomDialog(this, this);
        return _listRecordCustomDialog;
    }

    /* Mock a ListRecordWithCustomDialog that shows on the UI thread and records dismiss and accept calls. */
    public class MockedListRecordCustomDialog extends ListRecordWithCustomDialog {

        public MockedListRecordCustomDialog(Context context, final CustomDialog.CustomDialogInterface dialogListener) {
            super(context, dialogListener);
            // Only the dismiss flag is reset per new dialog; once set, the accept flag stays true
            // for the activity's lifetime.
            CustomDialogStubActivity.this._isDismissCalled = false;
        }

        @Override
        public void show() {
            // Posts to the UI thread so tests can call show from the instrumentation thread;
            // called off the UI thread, it returns before the dialog is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MockedListRecordCustomDialog.super.show();
                }

            });
        }

        @Override
        public void dismiss() {
            CustomDialogStubActivity.this._isDismissCalled = true;
            super.dismiss();
        }

        @Override
        public void onAccept() {
            CustomDialogStubActivity.this._isAcceptCalled = true;
            super.onAccept();
        }
    }

}
