package com.brivania.java.android.stub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.test.ActivityInstrumentationTestCase2;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.dialog.ListRecordDialog;
import com.brivania.java.android.ui.dialog.OAWebViewDialog;

/**
 * This stub activity is designed to test dialogs. It creates mocked dialogs and
 * gives info about dismiss, accept of a dialog, and the result of a dialog.
 */
public class DialogStubActivity extends AppCompatActivity implements CustomDialog.CustomDialogInterface {

    private ListRecordDialog _listRecordDialog;
    private OAWebViewDialog _webViewDialog;
    /**
     * Set from dialog callbacks on the UI thread; tests should wait for idle sync before reading
     * them.
     */
    protected boolean _isDismissCalled;
    protected boolean _isAcceptCalled;
    protected DialogResult _dialogResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the stub a window that the mocked dialogs can attach to.
        setContentView(R.layout.dialog_stub_layout);

    }

    /**
     * Create a new DialogStubActivity using the {@link ActivityInstrumentationTestCase2#launchActivity(String, Class, android.os.Bundle)} method.
     *
     * @param testCase ActivityInstrumentationTestCase2 for which the activity should be launched.
     * @param <T> The activity type
     * @return Return the new DialogStubActivity instance.
     */
    public static <T extends Activity> T startDialogActivity(ActivityInstrumentationTestCase2<T> testCase) {
        Context targetContext = testCase.getInstrumentation().getTargetContext();
        Activity activity = testCase.launchActivity(targetContext.getPackageName(), DialogStubActivity.class, null);
        // Returns only after onCreate and any queued UI work have run.
        testCase.getInstrumentation().waitForIdleSync();
        return (T) activity;
    }

    /**
     * Create and return a new ListRecordDialog instance.
     *
     * @return Return the new ListRecordDialog instance.
     */
    public ListRecordDialog createListRecordDialog() {
        // Each call replaces the stored dialog; this activity is the listener, so the result
        // arrives in onDialogResult.
        _listRecordDialog = new MockedListRecordDialog(this, this);
        return _listRecordDialog;
    }

    public OAWebViewDialog createWebViewDialog() {
        _webViewDialog = new MockedWebViewDialog(this, this);
        return _webViewDialog;
    }

    /**
     * Keeps only the latest result; resultCode and dialogId are dropped, so results from different
     * dialogs overwrite each other.
     */
    @Override public void onDialogResult(int resultCode, int dialogId, DialogResult dialogResult) {
        _dialogResult = dialogResult;
    }

    /**
     * Null until some dialog has reported a result.
     */
    public DialogResult getDialogResult() {
        return _dialogResult;
    }

    public boolean isDismissCalled() {
        return _isDismissCalled;
    }

    public boolean isAcceptCalled() {
        return _isAcceptCalled;
    }

    /* Mock a ListRecordDialog that shows on the UI thread and records dismiss and accept calls. */
    public class MockedListRecordDialog extends ListRecordDialog {

        public MockedListRecordDialog(Context context, final CustomDialog.CustomDialogInterface dialogListener) {
            super(context, null, dialogListener);
            // Resets the dismiss flag so isDismissCalled reflects only the newest dialog.
            DialogStubActivity.this._isDismissCalled = false;
        }

        @Override public void show() {
            // Lets tests call show off the UI thread; the dialog appears only after the posted
            // task runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MockedListRecordDialog.super.show();
                }

            });
        }

        @Override public void dismiss() {
            // The flag is set before the real dismiss, so it is recorded even if that call fails.
            DialogStubActivity.this._isDismissCalled = true;
            super.dismiss();
        }


        @Override public void onAccept() {
            DialogStubActivity.this._isAcceptCalled = true;
            super.onAccept();
        }
    }

    /* Mock a OAWebViewDialog that shows on the UI thread and records dismiss and accept calls. */
    public class MockedWebViewDialog extends OAWebViewDialog {

        public MockedWebViewDialog(Context context, final CustomDialog.CustomDialogInterface dialogListener) {
            super(context, dialogListener, 1, "init test", "init test");
            DialogStubActivity.this._isDismissCalled = false;
        }

        @Override public void show() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MockedWebViewDialog.super.show();
                }

            });
        }

        @Override public void dismiss() {
            DialogStubActivity.this._isDismissCalled = true;
            super.dismiss();
        }

        /**
         * Only stores the text in the inherited field; nothing here updates a dialog that is
         * already shown.
         */
        public void setMessage(String message) {
            _message = message;
        }

        /**
         * Replaces the superclass behaviour with a plain field write.
         */
        @Override public void setTitle(String titleText) {
            _titleText = titleText;
        }

        @Override public void onAccept() {
            // Set before super.onAccept, so the flag is recorded even if accepting also dismisses
            // the dialog.
            DialogStubActivity.this._isAcceptCalled = true;
            super.onAccept();
        }
    }

}
